/*
 * Posts batches of log JSON to the server's log endpoint and reports each outcome to Puree's
 * AsyncResult. Logs are held back until the device is marked ready or the initial sync delay has
 * passed. Failed sends are counted only while connected. At the limit, emit stops sending and a
 * repeating ping request starts; a successful ping zeroes the counter and calls flush to resend
 * the queue. The HTTP callbacks and emit all read and write the shared retryCount.
 */
package com.ixtazo.plugins.oslogger.engines.puree;

import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cookpad.puree.async.AsyncResult;
import com.cookpad.puree.internal.RetryableTaskRunner;
import com.google.gson.JsonArray;
import com.ixtazo.plugins.oslogger.helpers.OSDeviceInfo;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OSPureeSCOutput extends OSPureeServerOutput {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Both the log and ping requests send the device UUID under this header name.
     */
    private static final String HEADER_DEVICE_UUID = "ixtazo-device-uuid";

    /**
     * Consecutive connected failures allowed before sending stops and pinging begins; the limit is
     * hit when retryCount reaches 5.
     */
    private static final int NUMBER_OF_RETRIES_BEFORE_REQUEST_PING = 5;

    /**
     * Set through setIsDeviceReady; once true, emit skips the initial delay check.
     */
    private boolean isDeviceReady = false;

    /**
     * Built lazily the first time the limit is hit and reused by later hits.
     */
    private RetryableTaskRunner retryablePingRequestTaskRunner;

    /**
     * Field initializers run after the superclass constructor, so this hashes whatever hostname
     * and applicationName hold at that point; the same pair always gives the same type string.
     */
    private final String type = String.valueOf((hostname + "/" + applicationName).hashCode());

    private final long initSyncDelay;
    private final long initBeginning;

    private int retryCount;

    public OSPureeSCOutput(OkHttpClient httpClient, LocalBroadcastManager localBroadcast, String hostname, String appName, int initSyncDelay) {
        super(httpClient, localBroadcast, hostname, appName);
        // The argument is in seconds, so a value of 10 becomes 10000 ms.
        this.initSyncDelay = TimeUnit.SECONDS.toMillis(initSyncDelay);
        // The initial delay window is measured from construction time.
        this.initBeginning = System.currentTimeMillis();
        this.retryCount = 0;
    }

    @Override
    public String type() {
        return type;
    }

    @Override
    public void emit(JsonArray logs, final AsyncResult result) {
        // Hold the logs until the device is ready or the initial sync delay has passed
        if (!isDeviceReady && (System.currentTimeMillis() - initBeginning < initSyncDelay)) {
            // Reports failure so the batch is not counted as delivered while the output is still
            // holding back.
            result.fail();
            return;
        }

        // Once the retry limit is reached, emit returns without calling the result, leaving the
        // ping runner to reset the count and flush; the storage is unlocked so that flush can run.
        if(reachedRetryLimit()) {
            storage.unlock();
            return;
        }

        final RequestBody requestBody = RequestBody.create(JSON, logs.toString());
        Request request = new Request.Builder()
                .url(buildUrl())
                .header(HEADER_DEVICE_UUID, OSDeviceInfo.getInstance().getDeviceUuid())
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(getClass().getName(), "Unexpected I/O exception", e);

                // When offline, the storage is only unlocked and neither fail nor the counter is
                // touched, so time spent offline does not use up retries.
                if (isConnected()) {
                    failedToSendLogs(result);
                } else {
                    storage.unlock();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        // Any success clears the consecutive-failure count, so only an unbroken
                        // run of failures reaches the limit.
                        retryCount = 0;
                        result.success();
                    } else {
                        Log.e(getClass().getName(), "Unexpected code " + response);

                        if (isConnected()) {
                            failedToSendLogs(result);
                        } else {
                            storage.unlock();
                        }
                    }
                } finally {
                    // Closing in finally frees the connection on every path, including when the
                    // result callbacks throw.
                    response.close();
                }
            }
        });
    }

    private void failedToSendLogs(AsyncResult result) {
        // Counts 1 to 4 report fail; the fifth failure makes reachedRetryLimit true and starts the
        // ping path.
        retryCount = retryCount+1;

        if (!reachedRetryLimit()) {
            result.fail();
        } else {
            Log.e(getClass().getName(), "Failed sending logs more than " + NUMBER_OF_RETRIES_BEFORE_REQUEST_PING + " times. A ping request will be sent");
            storage.unlock();
            if (retryablePingRequestTaskRunner == null) {
                retryablePingRequestTaskRunner = new RetryableTaskRunner(new Runnable() {
                    @Override
                    public void run() {
                        sendPingRequest();
                    }
                }, flushInterval, -1, Executors.newScheduledThreadPool(1));
            }
            // Called on every hit of the limit, not only the first, because the runner object is
            // reused.
            retryablePingRequestTaskRunner.tryToStart();
        }
    }

    private boolean reachedRetryLimit() {
        return retryCount >= NUMBER_OF_RETRIES_BEFORE_REQUEST_PING;
    }

    private void sendPingRequest() {
        Request request = new Request.Builder()
                .url("https://" + hostname + '/' + applicationName + "/moduleservices/ping")
                .header(HEADER_DEVICE_UUID, OSDeviceInfo.getInstance().getDeviceUuid())
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(getClass().getName(), "Failed requesting ping", e);
                // Keeps pinging on the runner's schedule until a ping succeeds.
                retryablePingRequestTaskRunner.retryLater();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.isSuccessful()) {
                        Log.i(getClass().getName(), "Ping sent with success");
                        retryablePingRequestTaskRunner.reset();
                        // Zeroed before flush so that the emit calls triggered by flush are not
                        // stopped by the retry limit check.
                        retryCount = 0;
                        flush(); // send logs on queue
                    } else {
                        Log.e(getClass().getName(), "Failed requesting ping with Status Code: " + response.code());
                        retryablePingRequestTaskRunner.retryLater();
                    }
                } finally {
                    response.close();
                }
            }

        });
    }

    private String buildUrl() {
        // Each call stamps the current client time, so a resent batch carries its new send time.
        return "https://" + hostname + '/' + applicationName + "/moduleservices/log?clientTimeInMillis=" + System.currentTimeMillis();
    }

    public void setIsDeviceReady(boolean isDeviceReady) {
        this.isDeviceReady = isDeviceReady;
    }

    public int getRetryCount() {
        return retryCount;
    }
}
