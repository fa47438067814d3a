/*
 * Keeps one process-wide instance with a device UUID that persists across launches, plus the
 * model, platform and OS version read from the system. init must run before getInstance, which
 * returns null until then; the Puree logger engine calls init in its constructor. getDeviceInfo
 * puts the four values into an ordered map for error logs.
 */
package com.ixtazo.plugins.oslogger.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The device's details for the logs. The device UUID is made once and kept in shared preferences.
 */
public class OSDeviceInfo {

    private static final String SHARED_PREFERENCES_NAME = "com.ixtazo.plugins.oslogger.preferences";
    private static final String SHARED_PREFERENCES_KEY_DEVICE_UUID = "com.ixtazo.plugins.oslogger.key.deviceuuid";

    private static OSDeviceInfo instance;

    private final String deviceUuid;

    private OSDeviceInfo(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String uuid = preferences.getString(SHARED_PREFERENCES_KEY_DEVICE_UUID, null);
        // On a device's first run nothing is stored, so a random UUID is made. Later runs read the
        // same value back, so every log from one install carries one ID.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply writes in the background. The UUID is already held in this instance, so
            // nothing here waits for the write.
            preferences.edit().putString(SHARED_PREFERENCES_KEY_DEVICE_UUID, uuid).apply();
        }
        this.deviceUuid = uuid;
    }

    /**
     * Given the Context once by the logger's set-up, before getInstance is used.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            // Once an instance exists, later calls change nothing, so the first context's
            // preferences decide the UUID.
            instance = new OSDeviceInfo(context.getApplicationContext());
        }
    }

    public static synchronized OSDeviceInfo getInstance() {
        return instance;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getDevicePlatform() {
        return "Android";
    }

    public String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The details that error logs carry, as an object for Gson.
     */
    public Map<String, String> getDeviceInfo() {
        // LinkedHashMap keeps insertion order, so the four keys come out in the order they are
        // put.
        Map<String, String> info = new LinkedHashMap<>();
        info.put("deviceUuid", getDeviceUuid());
        info.put("deviceModel", getDeviceModel());
        info.put("devicePlatform", getDevicePlatform());
        info.put("deviceOSVersion", getDeviceOSVersion());
        return info;
    }
}
