package com.ixtazo.plugins.oslogger.engines.puree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cookpad.puree.PureeLogger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixtazo.plugins.oslogger.engines.tagid.OSOTLPTagIdManager;
import com.ixtazo.plugins.oslogger.helpers.OSDeviceInfo;

import okhttp3.OkHttpClient;

/**
 * Sets the logger up: every log goes through the module log pair (OSPureeSCFilter, OSPureeSCOutput)
 * and the OTLP pair (OSPureeOTLPFilter, OSPureeOTLPOutput).
 */
public class OSPureeLoggerEngine {

    final OSPureeSCOutput scOutput;
    final OSPureeOTLPOutput otlpOutput;

    private final PureeLogger puree = new PureeLogger();

    /**
     * The host name is the server's, without scheme; initSyncDelay is in seconds.
     */
    public OSPureeLoggerEngine(Context context, OkHttpClient client, String hostname, String applicationName,
                               String applicationKey, String environmentKey, String tenantKey, String userAgent,
                               int initSyncDelay) {
        // Initialised first because the OTLP output reads OSDeviceInfo.getInstance() in its
        // constructor.
        OSDeviceInfo.init(context);
        Gson gson = new Gson();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        OSOTLPTagIdManager tagIdManager = new OSOTLPTagIdManager(context, client, gson, hostname, applicationName);

        scOutput = new OSPureeSCOutput(client, localBroadcastManager, hostname, applicationName, initSyncDelay);
        otlpOutput = new OSPureeOTLPOutput(tagIdManager, client, localBroadcastManager, gson, hostname, applicationName,
            applicationKey, environmentKey, tenantKey, userAgent);
        // Each output gets a log only after its own filter has run; a filter that returns null
        // drops the log for that output alone.
        puree.register(scOutput.withFilters(new OSPureeSCFilter(gson)));
        puree.register(otlpOutput.withFilters(new OSPureeOTLPFilter(gson)));

        // The system's connection changes reach the outputs through the local broadcast manager.
        ContextCompat.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                ConnectivityManager connectivity = (ConnectivityManager) receiverContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                // No active network counts as offline.
                NetworkInfo network = connectivity.getActiveNetworkInfo();
                // sendBroadcastSync delivers the change to the outputs before onReceive returns.
                localBroadcastManager.sendBroadcastSync(new Intent(OSPureeServerOutput.ACTION_CONNECTIVITY_CHANGED)
                    .putExtra(OSPureeServerOutput.EXTRA_IS_CONNECTED, network != null && network.isConnected()));
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Takes a log: its OSLogType ordinal under "logType", and "message", "instant", "source",
     * "attributes", "stack", "traceId", "spanId" as it has them.
     */
    public void log(JsonObject log) {
        puree.send(log);
    }

    /**
     * Passing true lets the module log output send before its initial sync delay has passed.
     */
    public void setIsDeviceReady(boolean isDeviceReady) {
        scOutput.setIsDeviceReady(isDeviceReady);
    }
}
