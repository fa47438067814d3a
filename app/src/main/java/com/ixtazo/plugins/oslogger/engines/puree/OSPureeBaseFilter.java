package com.ixtazo.plugins.oslogger.engines.puree;

import com.cookpad.puree.PureeFilter;
import com.google.gson.JsonObject;

/**
 * Reads the log's type for the filters that extend it.
 */
public class OSPureeBaseFilter implements PureeFilter {

    /**
     * The log carries its type under this key, as an OSLogType ordinal.
     */
    public static final String LOG_TYPE = "logType";

    /**
     * The OSLogType ordinal of the log that apply was last given.
     */
    protected int logTypeIndex;

    @Override
    public JsonObject apply(JsonObject logJson) {
        // Every log must carry a numeric logType. Without it, get returns null and this line
        // throws.
        logTypeIndex = logJson.get(LOG_TYPE).getAsInt();
        return logJson;
    }
}
