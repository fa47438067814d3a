/*
 * Stand-in for the app's server (client settings, OTLP endpoint, module log service and ping), which
 * can't be had here: HTTPS on localhost, with a certificate made at start that only its own
 * client() trusts.
 */
package stubs.server;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class AppServer implements AutoCloseable {

    /** The OTLP payloads that it accepted, as sent. */
    public final List<String> otlpPayloads = new CopyOnWriteArrayList<>();
    /** The module-log batches that it accepted, as sent, and the device UUID header of each. */
    public final List<String> moduleLogBatches = new CopyOnWriteArrayList<>();
    public final List<String> deviceUuids = new CopyOnWriteArrayList<>();
    public final AtomicInteger tagIdRequests = new AtomicInteger();
    public final AtomicInteger pings = new AtomicInteger();

    private final MockWebServer server = new MockWebServer();
    private final HandshakeCertificates clientCertificates;
    private final String prefix;
    private final AtomicInteger failures = new AtomicInteger();
    private volatile String tagId;

    public AppServer(String applicationName, String tagId) throws IOException {
        this.prefix = "/" + applicationName;
        this.tagId = tagId;
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        clientCertificates = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
        server.start();
    }

    /** The host name for the code under test: localhost and this server's port. */
    public String hostname() {
        return "localhost:" + server.getPort();
    }

    /** A client that trusts this server's certificate. */
    public OkHttpClient client() {
        return new OkHttpClient.Builder()
            .sslSocketFactory(clientCertificates.sslSocketFactory(), clientCertificates.trustManager())
            .build();
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    /** The next count requests, whatever their path, get a 500. */
    public void failNext(int count) {
        failures.set(count);
    }

    private MockResponse answer(RecordedRequest request) {
        if (failures.getAndUpdate(left -> Math.max(0, left - 1)) > 0) {
            return new MockResponse().setResponseCode(500);
        }
        String path = request.getRequestUrl().encodedPath();
        if (path.equals(prefix + "/moduleservices/clientsettingsinfo") && request.getMethod().equals("GET")) {
            tagIdRequests.incrementAndGet();
            return new MockResponse().setBody("{\"clientSettings\":{\"LoggingTagID\":\"" + tagId + "\"}}");
        }
        if (path.equals(prefix + "/v2/logs") && request.getMethod().equals("POST")) {
            if (!tagId.equals(request.getHeader("tag-id"))) {
                return new MockResponse().setResponseCode(401);
            }
            otlpPayloads.add(request.getBody().readUtf8());
            return new MockResponse();
        }
        if (path.equals(prefix + "/moduleservices/log") && request.getMethod().equals("POST")) {
            deviceUuids.add(request.getHeader("ixtazo-device-uuid"));
            moduleLogBatches.add(request.getBody().readUtf8());
            return new MockResponse();
        }
        if (path.equals(prefix + "/moduleservices/ping") && request.getMethod().equals("GET")) {
            pings.incrementAndGet();
            return new MockResponse();
        }
        return new MockResponse().setResponseCode(404);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
