package com.ixtazo.plugins.oslogger.engines.tagid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixtazo.plugins.oslogger.engines.OSTagIdManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches the logging tag id from client settings and caches it in shared preferences; concurrent
 * callers share a single request.
 */
public class OSOTLPTagIdManager implements OSTagIdManager {

    private final String SHARED_PREFERENCES_NAME = "com.ixtazo.plugins.oslogger.preferences";
    private final String SHARED_PREFERENCES_KEY_TAGID = "com.ixtazo.plugins.oslogger.key.tagid";

    private final String REQUEST_ACCEPT_HEADER_NAME = "Accept";
    private final String REQUEST_ACCEPT_HEADER_VALUE = "application/json";

    private final Object lock;

    private final List<TagIdCallback> callbacks;

    private final SharedPreferences preferences;

    private final OkHttpClient httpClient;
    private final Gson gson;
    private final String hostname;
    private final String applicationName;

    /**
     * Volatile, but it is read and written under lock in getTagId and in the request callback.
     */
    private volatile boolean requesting;

    /**
     * A single thread delivers all callbacks, in the order they are submitted, away from the HTTP
     * threads.
     */
    private final ExecutorService callbackExecutor = Executors.newFixedThreadPool(1);

    public OSOTLPTagIdManager(Context context, OkHttpClient client, Gson gson, String hostname, String applicationName) {
        this.preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        this.lock = new Object();
        this.httpClient = client;
        this.gson = gson;
        this.hostname = hostname;
        this.applicationName = applicationName;
        this.requesting = false;
        this.callbacks = new ArrayList<>();
    }

    private String getTagIdFromSharedPreferences() {
        return this.preferences.getString(SHARED_PREFERENCES_KEY_TAGID, null);
    }

    private void storeTagIdInSharedPreferences(String tagId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(SHARED_PREFERENCES_KEY_TAGID, tagId);
        editor.apply();
    }

    /**
     * Delivers either onSuccess or onError exactly once for each request, always through
     * callbackExecutor.
     */
    void requestTagId(TagIdCallback callback) {

        Request request = new Request.Builder()
            .addHeader(REQUEST_ACCEPT_HEADER_NAME, REQUEST_ACCEPT_HEADER_VALUE)
            .url(this.buildUrl())
            .get()
            .build();

        this.httpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures are passed on unchanged.
                callbackExecutor.execute(() -> callback.onError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // Each step tolerates a missing piece; any missing body, object or field
                    // leaves tagId null and ends in an error.
                    String responseBody = null;

                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();

                        if (body != null) {
                            responseBody = body.string();
                        }

                        JsonObject parsedResponse = null;

                        if (responseBody != null) {
                            parsedResponse = gson.fromJson(responseBody, JsonObject.class);
                        }

                        JsonObject clientSettings = null;

                        if (parsedResponse != null) {
                            clientSettings = parsedResponse.getAsJsonObject("clientSettings");
                        }

                        String tagId = null;

                        if (clientSettings != null) {
                            JsonElement jsonElement = clientSettings.get("LoggingTagID");

                            if (jsonElement != null) {
                                tagId = jsonElement.getAsString();
                            }
                        }

                        // An empty tag id is treated the same as a missing one.
                        if (tagId != null && !tagId.isEmpty()) {
                            String finalTagId = tagId;
                            callbackExecutor.execute(() -> callback.onSuccess(finalTagId, true));
                        } else {
                            callbackExecutor.execute(() -> callback.onError(new IOException("An unexpected error has occurred")));
                        }
                    } else {
                        callbackExecutor.execute(() -> callback.onError(new IOException("Request failed with error code " + response.code())));
                    }
                } catch (Exception e) {
                    // Making sure all exceptions from JSON parsing are caught and passed along
                    callbackExecutor.execute(() -> callback.onError(e));
                } finally {
                    // Closed in all cases, including after a parse exception.
                    response.close();
                }
            }

        });
    }

    String buildUrl() {
        return "https://" + this.hostname + '/' + this.applicationName +"/moduleservices/clientsettingsinfo";
    }

    @Override
    public void invalidateTagId() {
        synchronized (this.lock) {
            // Storing null removes the cached value, so the next getTagId fetches it again.
            this.storeTagIdInSharedPreferences(null);
        }
    }

    @Override
    public void getTagId(TagIdCallback callback) {
        synchronized (this.lock) {
            // Check if we already have a cached version of the tagId
            String tagId = getTagIdFromSharedPreferences();

            // A cached tag id is returned with newTagId false and needs no request.
            if (tagId != null) {
                callbackExecutor.execute(() -> callback.onSuccess(tagId, false));
                return;
            }

            // Store the callback to be used
            // when fetching the tagId in onResponse or onFailure
            this.callbacks.add(callback);

            // Check if we are already in the process of fetching the tagId
            // If so, retain the callback,
            // and return the result when fetching the tagId in onResponse or onFailure
            if (this.requesting) {
                return;
            }

            // Set the requesting flag to true, retain the
            // callback, and fetch the tagId
            this.requesting = true;

            // This inner callback runs on callbackExecutor and takes the lock, so it cannot run
            // until the current getTagId call has released it.
            this.requestTagId(new TagIdCallback() {
                @Override
                public void onSuccess(String tagId, boolean newTagId) {
                    synchronized (lock) {
                        // Persist new value for tagId in shared preferences
                        storeTagIdInSharedPreferences(tagId);

                        // Call each of the retained callbacks, with the tagId value
                        // (which should definitely not be null at this point)
                        for (TagIdCallback cb : callbacks) {
                            // Each waiting caller gets newTagId true, because the value has just
                            // been fetched.
                            callbackExecutor.execute(() -> cb.onSuccess(tagId, true));
                        }

                        // Clear the callbacks array
                        callbacks.clear();

                        // Set the requesting flag to false
                        requesting = false;
                    }
                }

                @Override
                public void onError(Exception ex) {
                    synchronized (lock) {
                        // Call each of the retained callbacks, with the error response
                        for (TagIdCallback cb : callbacks) {
                            callbackExecutor.execute(() -> cb.onError(ex));
                        }

                        // Clear the callbacks array
                        callbacks.clear();

                        // Set the requesting flag to false
                        requesting = false;
                    }
                }
            });
        }
    }

}
