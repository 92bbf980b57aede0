// Stand-in for the vendor's backend server, replaced for local runs and tests: a small working
// implementation over HTTPS on 127.0.0.1 that keeps its state in memory.
package com.moengage.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The backend the SDK talks to, for tests and the example. Point the SDK at it with the custom
 * base domain {@code 127.0.0.1:<port>} ({@link #authority()}); the client JVM trusts its
 * certificate through the trust store properties described in {@link Tls}.
 * <p>
 * Per request: gunzips a body sent with Content-Encoding: gzip, decrypts one sent with
 * MOE-PAYLOAD-ENC-ALGO: V2 (with the key registered for the app id and
 * MOE-PAYLOAD-ENC-KEY-VERSION), answers from {@link Backend} (or an injected failure), encrypts
 * the answer of an encrypted request as {"data": ...}, and records the request.
 */
public final class StubServer implements AutoCloseable {

    private final int requestedPort;
    private final Backend backend = new Backend();
    private final RequestLog log = new RequestLog();
    private final Failures failures = new Failures();
    private volatile boolean gzipResponses;
    private HttpsServer server;
    private ExecutorService executor;

    /** A server on a free port. */
    public StubServer() {
        this(0);
    }

    public StubServer(int port) {
        this.requestedPort = port;
    }

    public synchronized StubServer start() throws IOException {
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(Tls.serverContext()));
        } catch (GeneralSecurityException e) {
            throw new IOException("TLS setup failed for " + Tls.keyStore(), e);
        }
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        backend.authority(authority());
        return this;
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
    }

    @Override
    public void close() {
        stop();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "127.0.0.1:&lt;port&gt;", the SDK's custom base domain for this server. */
    public String authority() {
        return "127.0.0.1:" + port();
    }

    /** All answered requests, in order. */
    public List<RecordedRequest> requests() {
        return log.matching("");
    }

    /** The answered requests whose path starts with pathPrefix. */
    public List<RecordedRequest> requests(String pathPrefix) {
        return log.matching(pathPrefix);
    }

    /** The first request on pathPrefix, waiting for it up to timeoutMillis (else IllegalStateException). */
    public RecordedRequest awaitRequest(String pathPrefix, long timeoutMillis) {
        return log.await(pathPrefix, 1, timeoutMillis).get(0);
    }

    /** The requests on pathPrefix once there are at least count of them (else IllegalStateException). */
    public List<RecordedRequest> awaitRequests(String pathPrefix, int count, long timeoutMillis) {
        return log.await(pathPrefix, count, timeoutMillis);
    }

    /** Called with each request after it was answered. */
    public void onRequest(Consumer<RecordedRequest> listener) {
        log.listen(listener);
    }

    /** The state of an app id (the TEST environment's id ends in "_DEBUG"). */
    public AppData app(String appId) {
        return backend.app(appId);
    }

    public void setConfig(String appId, Map<String, Object> config) {
        app(appId).setConfig(config);
    }

    /** Registers an app's payload encryption key (raw AES key bytes) for a key version. */
    public void registerKey(String appId, String keyVersion, byte[] key) {
        app(appId).registerKey(keyVersion, key);
    }

    /**
     * Answers status with body (a default error body when null, none when empty) to the next times
     * requests whose path starts with pathPrefix, instead of handling them.
     */
    public void failNext(String pathPrefix, int status, String body, int times) {
        failures.add(pathPrefix, status, body, times);
    }

    /** The device tokens issued and not revoked. */
    public Set<String> tokens() {
        return backend.tokens();
    }

    public void revokeToken(String token) {
        backend.revokeToken(token);
    }

    public void revokeAllTokens() {
        backend.tokens().forEach(backend::revokeToken);
    }

    /** Gzips answers to requests that accept gzip (off by default). */
    public void gzipResponses(boolean enabled) {
        gzipResponses = enabled;
    }

    /** Forgets all requests, app state, keys, tokens and injected failures. */
    public void reset() {
        log.clear();
        failures.clear();
        backend.reset();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            exchange.getRequestHeaders().forEach((name, values) -> {
                if (!values.isEmpty()) headers.put(name, values.get(0));
            });
            byte[] raw = exchange.getRequestBody().readAllBytes();
            boolean gzipped = raw.length > 0 && "gzip".equalsIgnoreCase(headers.get("Content-Encoding"));
            boolean encrypted = "V2".equals(headers.get("MOE-PAYLOAD-ENC-ALGO"));
            String appId = Backend.appIdOf(path, headers);
            byte[] key = encrypted ? app(appId).key(headers.getOrDefault("MOE-PAYLOAD-ENC-KEY-VERSION", "")) : null;

            Map<String, Object> body = null;
            Backend.Answer answer = null;
            try {
                String text = new String(gzipped ? gunzip(raw) : raw, StandardCharsets.UTF_8);
                if (!text.isBlank()) body = Json.parseObject(text);
                if (encrypted && key == null) {
                    answer = Backend.error(400, "no key for app " + appId + " and this key version");
                } else if (encrypted && body != null) {
                    body = Json.parseObject(PayloadCipher.decrypt(key, String.valueOf(body.get("data"))));
                }
            } catch (Exception e) {
                answer = Backend.error(400, "unreadable body: " + e.getMessage());
            }
            if (answer == null) answer = answer(method, path, appId, headers, body);

            String out = answer.text();
            if (key != null) out = Json.write(Map.of("data", PayloadCipher.encrypt(key, out)));
            byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            if (gzipResponses && String.valueOf(headers.get("Accept-Encoding")).contains("gzip")) {
                bytes = gzip(bytes);
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            // Recorded before the client gets its answer, so what the client does next sees it.
            log.add(new RecordedRequest(method, path, appId, Collections.unmodifiableMap(headers),
                    body, gzipped, encrypted, answer.status(), answer.text()));
            exchange.sendResponseHeaders(answer.status(), bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    private Backend.Answer answer(String method, String path, String appId, Map<String, String> headers,
                                  Map<String, Object> body) {
        Failures.Rule failure = failures.take(path);
        if (failure != null) {
            return failure.body == null
                    ? Backend.error(failure.status, "injected failure") : new Backend.Answer(failure.status, failure.body);
        }
        try {
            return backend.answer(method, path, appId, headers, body == null ? Map.of() : body);
        } catch (RuntimeException e) {
            return Backend.error(500, String.valueOf(e));
        }
    }

    private static byte[] gunzip(byte[] bytes) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return in.readAllBytes();
        }
    }

    private static byte[] gzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
            zip.write(bytes);
        }
        return out.toByteArray();
    }
}
