package com.ixtazo.plugins.oslogger.engines;

public interface OSTagIdManager {

    void getTagId(TagIdCallback callback);

    /**
     * Drops the cached tag id, so the next getTagId fetches a new one.
     */
    void invalidateTagId();

    interface TagIdCallback {
        /**
         * newTagId is true when the tag id has just been fetched, false when it came from the cache.
         */
        void onSuccess(String tagId, boolean newTagId);

        void onError(Exception error);
    }
}
