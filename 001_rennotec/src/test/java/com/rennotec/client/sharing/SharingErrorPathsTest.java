/*
 * Most tests build a SharingHttpTransport against a loopback HttpServer that gives every request
 * one fixed status, Retry-After header and body, and counts arrivals in hits. The sign-in test
 * instead uses a SharingBackendServer whose port goes into system properties before any client
 * reads them. The tests then check the failure's status and error code, whether a pause was
 * recorded for the token, and how many requests actually reached the server.
 */
package com.rennotec.client.sharing;

import backend.SharingBackendServer;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpServer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The sharing client's answers to a refused token, throttling, server errors and unreadable bodies. */
class SharingErrorPathsTest {
    private static final String TOKEN = "t".repeat(40);
    /**
     * JUnit makes a new test instance per method by default, so each test's count starts at zero.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private static SharingBackendServer backend;
    private HttpServer server;

    @BeforeAll
    static void backend() throws IOException {
        backend = SharingBackendServer.start(0);
        System.setProperty("fabric.development", "true");
        System.setProperty("rennotec.backendUrl", "http://127.0.0.1:" + backend.port());
    }

    @AfterAll
    static void stopBackend() throws IOException {
        backend.close();
    }

    @AfterEach
    void stop() {
        // Only the tests that called answering have a server to stop.
        if (server != null) server.stop(0);
    }

    /** A server on 127.0.0.1 that gives every request the same answer. */
    private SharingHttpTransport answering(int status, String retryAfter, String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            // An empty string means the header is left out entirely.
            if (!retryAfter.isEmpty()) exchange.getResponseHeaders().set("Retry-After", retryAfter);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // For HttpServer a length of -1 means no body; 0 would mean a chunked body of unknown
            // length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The third supplier always returns 0, which keeps the backoff's result fixed from run to
        // run.
        return new SharingHttpTransport(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/sharing/"),
                new SharingRetryBackoff(() -> System.nanoTime() / 1_000_000L, System::currentTimeMillis, () -> 0d));
    }

    private static Throwable failure(Runnable call) {
        // join wraps any failure of the future in a CompletionException, so the cause is the
        // transport's own error.
        return assertThrows(CompletionException.class, call::run).getCause();
    }

    @Test
    void refusedStoredTokenIsDroppedAndTheAccountVerifiedAgain(@TempDir Path config) throws Exception {
        assertEquals(backend.port(), SharingBackend.origin().getPort(), "another test chose the origin first");
        new Minecraft(config).setUser(new User("Alex", UUID.randomUUID(), "access"));
        Path file = config.resolve("auth.json");
        PatreonAuthStore store = new PatreonAuthStore(file);
        assertTrue(store.saveToken(TOKEN));
        SharingAuthService auth = new SharingAuthService(HttpClient.newHttpClient(), store);

        auth.ensureValidated(null);
        // Sign-in finishes asynchronously; this polls at most 100 times 50 ms, about 5 s.
        for (int i = 0; i < 100 && auth.snapshot().status() != SharingAuthService.Status.SIGNED_IN; i++) Thread.sleep(50);

        assertEquals("Alex", auth.snapshot().minecraftUsername());
        // The refused token is replaced by a fresh session token, which is also written back to
        // the same auth.json.
        assertNotEquals(TOKEN, auth.sessionToken());
        assertEquals(auth.sessionToken(), new PatreonAuthStore(file).loadToken());
    }

    @Test
    void tooManyRequestsPausesForTheServersRetryAfter() throws Exception {
        SharingHttpTransport transport = answering(429, "30", "{\"error\":\"rate_limited\"}");

        Throwable first = failure(() -> transport.request(TOKEN, "presence", "POST", "{}").join());
        // The second call falls inside the 30 s pause and fails with the same 429 without a
        // request, so hits stays 1.
        Throwable second = failure(() -> transport.request(TOKEN, "presence", "POST", "{}").join());

        assertEquals(429, assertInstanceOf(SharingApiClient.SharingApiException.class, first).statusCode());
        // Retry-After "30" gives a 30 000 ms pause; over 29 000 leaves room for the time already
        // spent.
        assertTrue(transport.retryAfterMillis(TOKEN) > 29_000L);
        assertEquals(429, assertInstanceOf(SharingApiClient.SharingApiException.class, second).statusCode());
        assertEquals(1, hits.get(), "the paused request went out");
    }

    @Test
    void serverErrorFailsTheCallWithItsCodeAndPausesNothing() throws Exception {
        SharingHttpTransport transport = answering(500, "", "{\"error\":\"internal\"}");
        SharingApiClient api = new SharingApiClient();

        // A 500 still completes the future normally; only requireSuccess turns it into an
        // exception.
        SharingHttpTransport.Response response = transport.request(TOKEN, "party/notifications", "GET", null).join();
        SharingApiClient.SharingApiException error = assertThrows(SharingApiClient.SharingApiException.class,
                () -> api.requireSuccess(response, 200));
        transport.request(TOKEN, "party/notifications", "GET", null).join();

        assertEquals(500, error.statusCode());
        assertEquals("internal", error.errorCode());
        // No Retry-After header was sent, so no pause is kept and the second request reaches the
        // server, giving 2 hits.
        assertEquals(0L, transport.retryAfterMillis(TOKEN));
        assertEquals(2, hits.get());
    }

    @Test
    void malformedBodyFailsTheCall() throws Exception {
        // Status 200 lets requireSuccess pass, so the failure comes from parsing the cut-off JSON
        // in object.
        SharingHttpTransport transport = answering(200, "", "{\"online\": tru");
        SharingApiClient api = new SharingApiClient();

        Throwable error = failure(() -> transport.request(TOKEN, "presence", "POST", "{}").thenApply(response -> {
            api.requireSuccess(response, 200);
            return api.object(response);
        }).join());

        assertInstanceOf(JsonParseException.class, error);
    }
}
