/*
 * Robolectric tests run OSPureeLoggerEngine against an AppServer and check both of its outputs.
 * Module logs and OTLP payloads must arrive with the right fields and without DEBUG logs. OTLP
 * batches must get through after the tag ID changes, and concurrent tag ID requests must share one
 * call. Module logs must wait until the device is ready. Five failures must lead to a ping before
 * the queue is sent, and a batch held offline must go out when the network returns. An OkHttp
 * event listener counts ended calls, and await polls a condition every 20 ms for up to 10 s.
 */
package com.ixtazo.plugins.oslogger.engines.puree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cookpad.puree.async.AsyncResult;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtazo.plugins.oslogger.engines.OSTagIdManager;
import com.ixtazo.plugins.oslogger.engines.tagid.OSOTLPTagIdManager;
import com.ixtazo.plugins.oslogger.enums.OSLogType;
import com.ixtazo.plugins.oslogger.helpers.OSDeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import stubs.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class OSPureeLoggerEngineTest {

    /**
     * A fixed instant, so the OTLP test can derive the expected nanoseconds from it.
     */
    private static final String INSTANT = "2026-12-01T10:00:00.123Z";

    private final Context context = RuntimeEnvironment.getApplication();
    /** Calls that have ended, once their callbacks are done with the response. */
    private final AtomicInteger ended = new AtomicInteger();
    private AppServer server;
    private OkHttpClient client;
    private OSPureeLoggerEngine engine;

    @Before
    public void start() throws IOException {
        // The server answers for app "App" and hands out tag ID "tag-1" until setTagId changes it.
        server = new AppServer("App", "tag-1");
        // The listener is added to the server's client, so every call the engine makes counts in
        // ended.
        client = server.client().newBuilder().eventListener(new EventListener() {
            @Override
            public void callEnd(Call call) {
                ended.incrementAndGet();
            }
        }).build();
        // With no initial sync delay, module logs go out without setIsDeviceReady; the holding
        // test uses 60 instead.
        engine = engine(0);
    }

    @After
    public void stop() throws IOException {
        server.close();
    }

    private OSPureeLoggerEngine engine(int initSyncDelay) {
        return new OSPureeLoggerEngine(context, client, server.hostname(), "App", "appKey", "envKey", "tenantKey", "agent/1", initSyncDelay);
    }

    /**
     * Builds a log in the shape the engine takes, with the type as its OSLogType ordinal, so INFO
     * is 3.
     */
    private static JsonObject log(OSLogType type, String message) {
        JsonObject log = new JsonObject();
        log.addProperty("logType", type.ordinal());
        log.addProperty("message", message);
        log.addProperty("instant", INSTANT);
        log.addProperty("source", "Payments");
        return log;
    }

    /**
     * Checks every 20 ms and fails the test once 10000 ms pass without the condition holding.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Turns an OTLP attribute array into a map from key to value, so tests can look attributes up
     * by name.
     */
    private static Map<String, JsonObject> attributes(JsonArray attributes) {
        Map<String, JsonObject> map = new HashMap<>();
        for (JsonElement attribute : attributes) {
            map.put(attribute.getAsJsonObject().get("key").getAsString(), attribute.getAsJsonObject().getAsJsonObject("value"));
        }
        return map;
    }

    @Test
    public void sendsModuleLogs() throws InterruptedException {
        JsonObject info = log(OSLogType.INFO, "started");
        JsonObject user = new JsonObject();
        user.addProperty("user", "ana");
        info.add("attributes", user);
        engine.log(info);
        engine.log(log(OSLogType.ERROR, "broke"));
        // The DEBUG log is dropped on the module path, which is why the batch below holds only the
        // INFO and ERROR logs.
        engine.log(log(OSLogType.DEBUG, "noise"));
        // Sends now instead of waiting out the 15 s flush interval.
        engine.scOutput.flush();
        await(() -> server.moduleLogBatches.size() == 1);

        JsonArray batch = JsonParser.parseString(server.moduleLogBatches.get(0)).getAsJsonArray();
        assertEquals(2, batch.size());
        JsonObject sent = batch.get(0).getAsJsonObject();
        // The module output sends the type's name rather than its ordinal, and renames source to
        // moduleName and attributes to extra.
        assertEquals("INFO", sent.get("logType").getAsString());
        assertEquals(INSTANT, sent.get("instant").getAsString());
        assertEquals("Payments", sent.get("moduleName").getAsString());
        assertFalse(sent.has("source") || sent.has("attributes"));
        assertEquals(user, sent.getAsJsonObject("extra"));
        String uuid = OSDeviceInfo.getInstance().getDeviceUuid();
        // The ERROR log's extra carries the device info, including the UUID stored by
        // OSDeviceInfo.
        assertEquals(uuid, batch.get(1).getAsJsonObject().getAsJsonObject("extra").get("deviceUuid").getAsString());
        // The server saw this one UUID and no other.
        assertEquals(Arrays.asList(uuid), server.deviceUuids);
    }

    @Test
    public void sendsOtlpLogs() throws InterruptedException {
        JsonObject info = log(OSLogType.INFO, "started");
        JsonObject user = new JsonObject();
        user.addProperty("user", "ana");
        // A whole number, checked below to arrive as intValue.
        user.addProperty("ixtazo.otel.access.visibility", 1);
        info.add("attributes", user);
        info.addProperty("traceId", "trace-1");
        JsonObject error = log(OSLogType.ERROR, "broke");
        error.addProperty("stack", "at Payments.pay");
        JsonObject unparsable = log(OSLogType.WARNING, "when?");
        // A time that can't be parsed keeps this WARNING out of the OTLP records, so with DEBUG
        // also dropped, 4 logs give 2 records.
        unparsable.addProperty("instant", "yesterday");
        for (JsonObject log : Arrays.asList(info, error, log(OSLogType.DEBUG, "noise"), unparsable)) {
            engine.log(log);
        }
        engine.otlpOutput.flush();
        await(() -> server.otlpPayloads.size() == 1);

        JsonObject resourceLog = JsonParser.parseString(server.otlpPayloads.get(0)).getAsJsonObject()
            .getAsJsonArray("resourceLogs").get(0).getAsJsonObject();
        Map<String, JsonObject> resource = attributes(resourceLog.getAsJsonObject("resource").getAsJsonArray("attributes"));
        assertEquals("4.0 (75)", resource.get("service.version").get("stringValue").getAsString());
        assertEquals("tenantKey", resource.get("ixtazo.tenant.key").get("stringValue").getAsString());
        JsonArray records = resourceLog.getAsJsonArray("scopeLogs").get(0).getAsJsonObject().getAsJsonArray("logRecords");
        assertEquals(2, records.size());

        JsonObject record = records.get(0).getAsJsonObject();
        // The instant's epoch milliseconds times 1000000, so the .123 fraction appears as
        // 123000000 ns past the second.
        assertEquals(Instant.parse(INSTANT).toEpochMilli() * 1000000L, record.get("timeUnixNano").getAsLong());
        // INFO maps to severity 9 with the text "Information", and ERROR below maps to 17.
        assertEquals(9, record.get("severityNumber").getAsInt());
        assertEquals("Information", record.get("severityText").getAsString());
        assertEquals("started", record.getAsJsonObject("body").get("stringValue").getAsString());
        assertEquals("trace-1", record.get("traceId").getAsString());
        Map<String, JsonObject> recordAttributes = attributes(record.getAsJsonArray("attributes"));
        assertEquals("ana", recordAttributes.get("user").get("stringValue").getAsString());
        // 1 equals its own rounding, so Value's Number constructor stores it as intValue, not
        // doubleValue.
        assertEquals(1, recordAttributes.get("ixtazo.otel.access.visibility").get("intValue").getAsInt());

        JsonObject errorRecord = records.get(1).getAsJsonObject();
        assertEquals(17, errorRecord.get("severityNumber").getAsInt());
        // The log's stack field becomes the exception.stacktrace attribute.
        assertEquals("at Payments.pay", attributes(errorRecord.getAsJsonArray("attributes"))
            .get("exception.stacktrace").get("stringValue").getAsString());
    }

    /**
     * Calls emit directly with a one-record batch, skipping the filter and buffer, and returns the
     * first of success or fail that the callback reports. The record is deep-copied so the same
     * object can be sent again.
     */
    private String emitOtlp(JsonObject record) throws InterruptedException {
        List<String> outcome = new CopyOnWriteArrayList<>();
        JsonArray batch = new JsonArray();
        batch.add(record.deepCopy());
        engine.otlpOutput.emit(batch, new AsyncResult() {
            @Override
            public void success() {
                outcome.add("success");
            }

            @Override
            public void fail() {
                outcome.add("fail");
            }
        });
        await(() -> !outcome.isEmpty());
        return outcome.get(0);
    }

    @Test
    public void retriesOtlpBatchWithFreshTagId() throws InterruptedException {
        JsonObject olderRecord = new JsonObject();
        olderRecord.addProperty("name", "old");
        olderRecord.addProperty("timeUnixNano", 5);

        // The next request fails, so this first emit reports fail.
        server.failNext(1);
        assertEquals("fail", emitOtlp(olderRecord));
        // The same batch then goes through.
        assertEquals("success", emitOtlp(olderRecord));
        // After the server's tag ID changes, emit still succeeds, and the count below shows the
        // tag ID was fetched a second time.
        server.setTagId("tag-2");
        assertEquals("success", emitOtlp(olderRecord));
        assertEquals(2, server.tagIdRequests.get());
        assertEquals(2, server.otlpPayloads.size());

        // The payload sent after the tag ID change holds the record in OTLP shape: the unknown
        // name field is gone and observedTimeUnixNano copies timeUnixNano, 5.
        JsonObject migrated = JsonParser.parseString(server.otlpPayloads.get(1)).getAsJsonObject()
            .getAsJsonArray("resourceLogs").get(0).getAsJsonObject().getAsJsonArray("scopeLogs").get(0).getAsJsonObject()
            .getAsJsonArray("logRecords").get(0).getAsJsonObject();
        assertFalse(migrated.has("name"));
        assertEquals(5, migrated.get("observedTimeUnixNano").getAsLong());
    }

    @Test
    public void sharesOneTagIdRequest() throws InterruptedException {
        // A standalone manager on the same server, driven directly without the engine.
        OSOTLPTagIdManager manager = new OSOTLPTagIdManager(context, client, new Gson(), server.hostname(), "App");
        List<String> answers = new CopyOnWriteArrayList<>();
        OSTagIdManager.TagIdCallback callback = new OSTagIdManager.TagIdCallback() {
            @Override
            public void onSuccess(String tagId, boolean newTagId) {
                answers.add(tagId + (newTagId ? " new" : " cached"));
            }

            @Override
            public void onError(Exception error) {
                answers.add("error");
            }
        };

        // With the request failing, both callers waiting on it get the error.
        server.failNext(1);
        manager.getTagId(callback);
        manager.getTagId(callback);
        await(() -> answers.size() == 2);
        // Two callers while nothing is cached both get tag-1 and are told it is new.
        manager.getTagId(callback);
        manager.getTagId(callback);
        await(() -> answers.size() == 4);
        // A fifth caller gets the cached tag, with newTagId false.
        manager.getTagId(callback);
        await(() -> answers.size() == 5);
        assertEquals(Arrays.asList("error", "error", "tag-1 new", "tag-1 new", "tag-1 cached"), answers);
        // Five getTagId calls led to a single counted request on the server.
        assertEquals(1, server.tagIdRequests.get());
    }

    @Test
    public void holdsModuleLogsUntilDeviceIsReady() throws InterruptedException {
        // A 60 s initial sync delay holds module logs until the device is ready.
        OSPureeLoggerEngine held = engine(60);
        held.log(log(OSLogType.INFO, "early"));
        held.scOutput.flush();
        // No HTTP call ended, so the flush sent nothing while the device was not ready.
        assertEquals(0, ended.get());

        // Readiness lifts the hold without waiting out the 60 s.
        held.setIsDeviceReady(true);
        held.scOutput.flush();
        await(() -> server.moduleLogBatches.size() == 1);
    }

    @Test
    public void pingsAfterFiveFailuresThenSendsQueue() throws InterruptedException {
        // A 100 ms flush interval keeps the retry cycle short.
        engine.scOutput.flushInterval = 100;
        // Fails the next seven requests, more than the five retries the output allows.
        server.failNext(5 + 2);
        engine.scOutput.receive(log(OSLogType.INFO, "queued"));
        // Each check flushes again, so failures build up until the retry count reaches five.
        await(() -> {
            engine.scOutput.flush();
            return engine.scOutput.getRetryCount() == 5;
        });
        // A flush while pinging must leave the queue free for the flush after the ping.
        engine.scOutput.flush();

        // After one ping the queued batch arrives, and the retry count goes back to 0.
        await(() -> server.moduleLogBatches.size() == 1);
        assertEquals(1, server.pings.get());
        assertEquals(0, engine.scOutput.getRetryCount());
    }

    /**
     * Sets the shadow's active network and sends the system broadcast. Idling the main looper runs
     * the engine's receiver, which passes the state on to the outputs.
     */
    private void setNetwork(NetworkInfo network) {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void keepsOfflineBatchUntilNetworkIsBack() throws InterruptedException {
        // Kept so the same network can be restored later.
        NetworkInfo online = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        engine.log(log(OSLogType.INFO, "offline"));
        // Offline, the one request fails and ends without adding to the retry count.
        setNetwork(null);
        server.failNext(1);
        engine.scOutput.flush();
        await(() -> ended.get() == 1);
        assertEquals(0, engine.scOutput.getRetryCount());
        // Nothing reached the server, so the batch stays buffered.
        assertTrue(server.moduleLogBatches.isEmpty());

        // Coming back online makes the output flush by itself; no flush is called here.
        setNetwork(online);
        await(() -> server.moduleLogBatches.size() == 1);
    }
}
