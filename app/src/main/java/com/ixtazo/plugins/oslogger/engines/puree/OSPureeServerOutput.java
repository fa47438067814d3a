/*
 * Holds the HTTP client, host and app name that server outputs share, plus the batching settings
 * that configure hands to Puree. A receiver on the local broadcast manager keeps the connected
 * flag current, and subclasses read it through isConnected. Whenever a broadcast says the
 * connection is back, the receiver flushes the buffer at once.
 */
package com.ixtazo.plugins.oslogger.engines.puree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cookpad.puree.outputs.OutputConfiguration;
import com.cookpad.puree.outputs.PureeBufferedOutput;

import okhttp3.OkHttpClient;

/**
 * A Puree output that sends to the app's server. It learns of connection changes through the
 * local broadcast manager, and sends what it kept while offline when the connection is back.
 */
public abstract class OSPureeServerOutput extends PureeBufferedOutput {

    public static final String ACTION_CONNECTIVITY_CHANGED = "com.ixtazo.plugins.oslogger.CONNECTIVITY_CHANGED";
    public static final String EXTRA_IS_CONNECTED = "isConnected";

    protected final OkHttpClient client;
    protected final String hostname;
    protected final String applicationName;

    /**
     * In milliseconds, as OutputConfiguration's flush interval, so 15000 means a flush every 15
     * seconds.
     */
    protected int flushInterval = 15000;
    /**
     * The most logs Puree puts into one request.
     */
    protected int batchSize = 100;
    /**
     * Given to Puree as the most retries a failing batch gets.
     */
    protected int numberOfRetries = 5;

    /**
     * Starts true, so logs are sent before any connectivity broadcast arrives. Volatile because
     * the receiver writes it while other threads may read it.
     */
    private volatile boolean connected = true;

    public OSPureeServerOutput(OkHttpClient client, LocalBroadcastManager localBroadcastManager, String hostname, String applicationName) {
        this.client = client;
        this.hostname = hostname;
        this.applicationName = applicationName;
        localBroadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An intent without the extra keeps the flag as it was, because the current value
                // is the default.
                connected = intent.getBooleanExtra(EXTRA_IS_CONNECTED, connected);
                if (connected) {
                    // Back online, the buffer is sent now instead of at the next interval. A false
                    // value only records the state.
                    flush();
                }
            }
        }, new IntentFilter(ACTION_CONNECTIVITY_CHANGED));
    }

    @Override
    public void configure(OutputConfiguration conf) {
        conf.setFlushInterval(flushInterval);
        conf.setLogsPerRequest(batchSize);
        conf.setMaxRetryCount(numberOfRetries);
    }

    protected boolean isConnected() {
        return connected;
    }
}
