package com.ixtazo.plugins.oslogger.helpers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OSUtils {
    private static final String VERSION = "12.9.0";

    /**
     * Returns 1 if @param version1 is higher than @param version2
     * Returns -1 if @param version2 is higher than @param version1
     * Returns 0 if @param version2 and @param version1 are equal
     */
    public static int compareVersions(String version1, String version2) {
        // Segments are compared as integers, so 12.10 is higher than 12.9; missing segments count
        // as 0, so 1.0 equals 1. A segment that is not a number throws NumberFormatException.
        String[] version1Segments = version1.split("[.]");
        String[] version2Segments = version2.split("[.]");
        for (int i = 0, max = Math.max(version1Segments.length, version2Segments.length); i < max; i++) {
            Integer v1 = i < version1Segments.length ? Integer.parseInt(version1Segments[i]) : 0;
            Integer v2 = i < version2Segments.length ? Integer.parseInt(version2Segments[i]) : 0;
            int compare = v1.compareTo(v2);
            if (compare != 0) {
                // Integer.compareTo returns -1, 0 or 1 here.
                return compare;
            }
        }
        return 0;
    }

    /**
     * Add the elements from "toMerge" into "object" elements
     */
    public static JsonObject mergeInto(JsonObject object, JsonObject toMerge) {
        for (Map.Entry<String, JsonElement> entry : toMerge.entrySet()) {
            // Keys already present in object are replaced by the values from toMerge, and object
            // itself is changed.
            object.add(entry.getKey(), entry.getValue()); // Merges objects
        }
        return object;
    }

    /**
     * Converts the top-level values of "object" to a key-value map,
     * skipping nested objects and arrays
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<>(object.length());
        Iterator<String> keysItr = object.keys();

        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            // Nested objects and arrays are skipped; JSONObject.NULL and primitive values are
            // kept.
            if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                map.put(key, value);
            }
        }

        return map;
    }

    public static String getVersion() {
        return VERSION;
    }

}
