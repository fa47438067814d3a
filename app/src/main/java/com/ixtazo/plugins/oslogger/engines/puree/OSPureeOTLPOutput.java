/*
 * Sends batches of OTLP log records to the server over HTTPS. The constructor builds one payload
 * tree holding a single resource log and a single scope log with no records yet; the resource
 * attributes describe the service, device, app, environment and tenant. Each emit swaps the batch
 * into that shared tree, serializes it, and posts it with a tag id obtained from OSTagIdManager.
 * An unauthorized response invalidates the tag id and reruns the flow once, unless the rejected id
 * was new. Other failures either fail the result or unlock storage, depending on connectivity.
 */
package com.ixtazo.plugins.oslogger.engines.puree;

import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cookpad.puree.async.AsyncResult;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixtazo.plugins.applicationinfo.OSApplicationInfo;
import com.ixtazo.plugins.applicationinfo.interfaces.ApplicationInfo;
import com.ixtazo.plugins.oslogger.engines.OSTagIdManager;
import com.ixtazo.plugins.oslogger.helpers.OSDeviceInfo;
import com.ixtazo.plugins.oslogger.helpers.OSUtils;
import com.ixtazo.plugins.oslogger.helpers.otel.Attribute;
import com.ixtazo.plugins.oslogger.helpers.otel.InstrumentationScope;
import com.ixtazo.plugins.oslogger.helpers.otel.LogRecord;
import com.ixtazo.plugins.oslogger.helpers.otel.Payload;
import com.ixtazo.plugins.oslogger.helpers.otel.Resource;
import com.ixtazo.plugins.oslogger.helpers.otel.ResourceLog;
import com.ixtazo.plugins.oslogger.helpers.otel.ScopeLog;
import com.ixtazo.plugins.oslogger.helpers.otel.Value;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OSPureeOTLPOutput extends OSPureeServerOutput {

    /**
     * Content type for the request body, whose bytes postLogs encodes as UTF-8.
     */
    private static final MediaType JSON = MediaType.parse("application/json");

    private static final String TYPE = "otlp";
    /**
     * These three values are copied into the inherited flushInterval, batchSize and
     * numberOfRetries fields by the main constructor.
     */
    private static final int FLUSH_INTERVAL = 15000;
    private static final int BATCH_SIZE = 100;
    private static final int NUMBER_OF_RETRIES = 2;
    /**
     * postLogs puts the same tag id value in both of these headers.
     */
    private static final String TAG_ID_HEADER_NAME = "tag-id";
    private static final String API_KEY_HEADER_NAME = "api-key";

    private final Gson gson;
    private final OSTagIdManager tagIdManager;

    /**
     * Built once and reused for every batch; only the logRecords array inside the single scope log
     * is replaced per emit, so the resource and scope parts stay fixed.
     */
    private final JsonObject payload;

    public OSPureeOTLPOutput(OSTagIdManager tagIdManager,
                             OkHttpClient client,
                             LocalBroadcastManager localBroadcastManager,
                             Gson gson,
                             String hostname,
                             String applicationName,
                             String applicationKey,
                             String environmentKey,
                             String tenantKey,
                             String userAgent,
                             ApplicationInfo applicationInfo) {
        super(client, localBroadcastManager, hostname, applicationName);
        this.flushInterval = FLUSH_INTERVAL;
        this.batchSize = BATCH_SIZE;
        this.numberOfRetries = NUMBER_OF_RETRIES;
        this.tagIdManager = tagIdManager;
        this.gson = gson;

        OSDeviceInfo deviceInfo = OSDeviceInfo.getInstance();

        List<Attribute> resourceAttributes = new ArrayList<>();

        resourceAttributes.add(new Attribute("service.name", new Value("NativeShell")));
        // Combines the version name and number; for example, "1.2" and 34 give "1.2 (34)".
        resourceAttributes.add(new Attribute("service.version", new Value(applicationInfo.getAppVersion() + " (" + applicationInfo.getAppVersionNumber() + ")")));
        resourceAttributes.add(new Attribute("http.user_agent", new Value(userAgent)));
        resourceAttributes.add(new Attribute("device.id", new Value(deviceInfo.getDeviceUuid())));
        resourceAttributes.add(new Attribute("device.model.identifier", new Value(deviceInfo.getDeviceModel())));
        resourceAttributes.add(new Attribute("ixtazo.client.native.version", new Value(applicationInfo.getNativeShellVersion())));
        resourceAttributes.add(new Attribute("ixtazo.otel.access.type", new Value(3)));
        resourceAttributes.add(new Attribute("ixtazo.app.key", new Value(applicationKey)));
        resourceAttributes.add(new Attribute("ixtazo.env.key", new Value(environmentKey)));
        resourceAttributes.add(new Attribute("ixtazo.tenant.key", new Value(tenantKey)));
        resourceAttributes.add(new Attribute("os.name", new Value(deviceInfo.getDevicePlatform())));
        resourceAttributes.add(new Attribute("os.version", new Value(deviceInfo.getDeviceOSVersion())));
        Resource resource = new Resource(resourceAttributes, 0);

        // The scope version comes from OSUtils.getVersion().
        InstrumentationScope scope = new InstrumentationScope("cordova-ixtazo-logger", OSUtils.getVersion());

        // The scope log starts with null records; updatePayload fills them in before each send.
        List<ResourceLog> resourceLogs = buildResourceLogs(resource, buildScopeLogs(scope, null));

        // Serialized to a tree now so that updatePayload can edit the records in place instead of
        // rebuilding the whole payload.
        this.payload = gson.toJsonTree(new Payload(resourceLogs)).getAsJsonObject();
    }

    public OSPureeOTLPOutput(OSTagIdManager tagIdManager,
                             OkHttpClient client,
                             LocalBroadcastManager localBroadcastManager,
                             Gson gson,
                             String hostname,
                             String applicationName,
                             String applicationKey,
                             String environmentKey,
                             String tenantKey,
                             String userAgent) {
        // Takes app version data from the OSApplicationInfo singleton.
        this(tagIdManager, client, localBroadcastManager, gson, hostname, applicationName, applicationKey, environmentKey, tenantKey, userAgent, OSApplicationInfo.getInstance());
    }

    @Override
    public void emit(JsonArray logs, final AsyncResult result) {
        // The tree is updated first and its string form taken afterwards, so the sent body holds
        // exactly this batch.
        updatePayload(logs);
        // 2 is the attempt limit: one try plus at most one rerun after an unauthorized response.
        emitLogs(payload.toString(), 2, result);
    }

    private void emitLogs(final String data, final int attemptLimit, final AsyncResult result) {
        tagIdManager.getTagId(new OSTagIdManager.TagIdCallback() {
            @Override
            public void onSuccess(String tagId, boolean isNewTagId) {
                postLogs(data, tagId, new PostLogsCallback() {
                    @Override
                    public void onSuccess() {
                        Log.d(this.getClass().getName(), "Logs sent with success");
                        result.success();
                    }

                    @Override
                    public void onError(boolean unauthorized, IOException error) {
                        Log.e(this.getClass().getName(), "Failed to send logs: ", error);

                        if (unauthorized) {
                            // The rejected id is invalidated before any rerun, so the rerun asks
                            // the manager again through getTagId.
                            tagIdManager.invalidateTagId();

                            // Retry if not a new tag id
                            if (!isNewTagId && attemptLimit > 1) {
                                // Example: a first call with an id that is not new gets 403, so
                                // attemptLimit 2 becomes 1 and the whole flow runs again; a second
                                // 403 then reaches emitLogsFailure.
                                emitLogs(data, attemptLimit - 1, result);
                                return;
                            }
                        }

                        // Reached for network errors, non-auth HTTP errors, unauthorized replies
                        // to a new id, and unauthorized replies once no attempts remain.
                        emitLogsFailure(result);
                    }
                });
            }

            @Override
            public void onError(Exception error) {
                Log.e(this.getClass().getName(), "Failed to get a Tag ID", error);
                // A failure to obtain a tag id is handled like a failed send.
                emitLogsFailure(result);
            }
        });
    }

    /**
     * When connected, the batch is reported to Puree as failed; when not connected, the result is
     * neither failed nor succeeded here, and storage.unlock() is called instead.
     */
    private void emitLogsFailure(AsyncResult result) {
        if (isConnected()) {
            result.fail();
        } else {
            storage.unlock();
        }
    }

    /**
     * Enqueues the call on OkHttp's dispatcher, so the callback runs on a background thread after
     * this method returns.
     */
    void postLogs(String data, String tagId, final PostLogsCallback callback) {
        RequestBody body = RequestBody.create(JSON, data.getBytes(StandardCharsets.UTF_8));
        Request request = new Request.Builder()
            .url(buildUrl())
            .addHeader(TAG_ID_HEADER_NAME, tagId)
            .addHeader(API_KEY_HEADER_NAME, tagId)
            .post(body)
            .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Transport failures never count as unauthorized, so they never trigger the tag id
                // rerun.
                callback.onError(false, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        callback.onSuccess();
                    } else {
                        // Only 401 and 403 are flagged unauthorized; for example, a 500 reaches
                        // onError with false and the message "Request failed with error code 500".
                        callback.onError(
                            response.code() == 401 || response.code() == 403,
                            new IOException("Request failed with error code " + response.code()));
                    }
                } finally {
                    // Closing in finally releases the response even if a callback throws.
                    response.close();
                }
            }
        });
    }

    String buildUrl() {
        return "https://" + hostname + "/" + applicationName + "/v2/logs";
    }

    /**
     * This helper and buildScopeLogs each wrap a single item in a one-element list, matching the
     * resourceLogs and scopeLogs nesting of the payload.
     */
    private List<ResourceLog> buildResourceLogs(Resource resource, List<ScopeLog> scopeLogs) {
        List<ResourceLog> resourceLogs = new ArrayList<>();
        resourceLogs.add(new ResourceLog(resource, scopeLogs));
        return resourceLogs;
    }

    private List<ScopeLog> buildScopeLogs(InstrumentationScope scope, List<LogRecord> logRecords) {
        List<ScopeLog> scopeLogs = new ArrayList<>();
        scopeLogs.add(new ScopeLog(scope, logRecords));
        return scopeLogs;
    }

    /**
     * Synchronized so two emits do not interleave edits of the shared tree; it expects the Gson
     * tree to name its lists "resourceLogs" and "scopeLogs", each with at least one element.
     */
    private synchronized void updatePayload(JsonArray logRecords) {
        JsonObject resourceLog = payload.getAsJsonArray("resourceLogs")
            .get(0)
            .getAsJsonObject();

        JsonObject scopeLog = resourceLog.getAsJsonArray("scopeLogs")
            .get(0)
            .getAsJsonObject();

        // Removing first clears the previous batch's records, whether or not the key was present.
        scopeLog.remove("logRecords");
        // The incoming array is edited in place and then attached as is, not copied.
        migrateLogsToLatestVersion(logRecords);
        scopeLog.add("logRecords", logRecords);
    }

    /*
        * Migrate logs to latest log record model.
    */
    private synchronized void migrateLogsToLatestVersion(JsonArray logs) {
        // Elements that are not JSON objects are left untouched.
        for (JsonElement log : logs) {
            if (log.isJsonObject()) {
                // Each record is modified in place: any "name" field is removed, and a missing
                // observedTimeUnixNano is filled from timeUnixNano.
                JsonObject logRecord = log.getAsJsonObject();
                if (logRecord.has("name")) {
                    logRecord.remove("name");
                }
                // Add missing field for OTLP
                if (!logRecord.has("observedTimeUnixNano")) {
                    JsonElement timeUnixNano = logRecord.get("timeUnixNano");
                    if (timeUnixNano != null) {
                        // deepCopy keeps the two fields from sharing one JsonElement; a record
                        // without timeUnixNano is left without observedTimeUnixNano.
                        logRecord.add("observedTimeUnixNano", timeUnixNano.deepCopy());
                    }
                }
            }
        }
    }

    /**
     * Returns the live shared tree, not a copy, so the caller sees the records of later batches.
     */
    JsonObject getPayload() {
        return payload;
    }

    @Override
    public String type() {
        // Output type name reported to Puree.
        return TYPE;
    }

    /**
     * Outcome of one POST; unauthorized is true only for HTTP 401 or 403.
     */
    interface PostLogsCallback {
        void onSuccess();
        void onError(boolean unauthorized, IOException error);
    }
}
