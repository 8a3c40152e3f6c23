/*
 * Sends authenticated JSON requests to the sharing backend and reads the replies. request checks a
 * retry backoff keyed by base URI and token, builds the request off-thread (gzipping large
 * bodies), checks the backoff again just before sending, reports status and Retry-After back to
 * it, and decodes the possibly gzipped body under a size cap. Successful GET replies with an ETag
 * go into a small least-recently-used cache tied to the current token; a later GET sends
 * If-None-Match, and a 304 is answered from the cache as a 200. A generation counter, bumped when
 * the token changes, stops in-flight requests from using or filling another account's cache.
 */
package com.rennotec.client.sharing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

final class SharingHttpTransport {

    /**
     * Redirect responses are returned as-is rather than followed.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build();
    /**
     * Cap on decoded response size, 256 MiB.
     */
    private static final int MAX_RESPONSE_BYTES = 256 * 1024 * 1024;
    /**
     * Cache limits: 8 MiB in total, 8 entries, 2 MiB per entry, each size counted as two bytes per
     * body character.
     */
    private static final int MAX_CACHE_BYTES = 8 * 1024 * 1024;
    private static final int MAX_CACHE_ENTRIES = 8;
    private static final int MAX_CACHE_ENTRY_BYTES = 2 * 1024 * 1024;

    private final URI base;
    private final SharingRetryBackoff backoff;
    /**
     * Access-ordered (third argument true), so iteration starts at the least recently used entry,
     * which remember evicts first.
     */
    private final Map<String, Cached> cache = new LinkedHashMap<>(MAX_CACHE_ENTRIES, 0.75f, true);
    /**
     * Token whose responses the cache currently holds; generation and cacheBytes are guarded by
     * this object's monitor.
     */
    private String account = "";
    private long generation;
    private int cacheBytes;

    SharingHttpTransport(URI base) {
        this(base, SharingRetryBackoff.SHARED);
    }

    SharingHttpTransport(URI base, SharingRetryBackoff backoff) {
        this.base = base;
        this.backoff = backoff;
    }

    /** A transport on the shared backoff, as every production call site uses. */
    static SharingHttpTransport production(URI base) {
        return new SharingHttpTransport(base, SharingRetryBackoff.SHARED);
    }

    long retryAfterMillis(String token) {
        // Uses the same key request passes to begin: base URI and token joined by a NUL character.
        return backoff.remaining(base + "\0" + token);
    }

    static HttpClient httpClient() {
        return CLIENT;
    }

    static HttpRequest activityRequest(
        String token,
        String version,
        String minecraftVersion,
        String loader
    ) {
        // Invalid input throws IllegalArgumentException from the call itself rather than failing a
        // future; its message is what the failure messages pass through.
        if (token == null || token.isBlank()
            || ClientReleaseVersion.validated(version).isEmpty()) {
            throw new IllegalArgumentException(
                "Verified session and packaged release are required");
        }
        if (ClientReleaseVersion.validated(minecraftVersion).isEmpty()
            || (!"fabric".equals(loader)
            && !"quilt".equals(loader)
            && !"neoforge".equals(loader)
            && !"forge".equals(loader))) {
            throw new IllegalArgumentException(
                "Known runtime Minecraft version and loader are required");
        }
        // The body is built by string concatenation from the values checked above.
        String json = "{\"minecraft_version\":\"" + minecraftVersion
            + "\",\"loader\":\"" + loader + "\"}";
        return HttpRequest.newBuilder(
                SharingBackend.host("https://backend.sharing.example/api/v1/client/activity"))
            .timeout(Duration.ofSeconds(12))
            .header("Authorization", "Bearer " + token)
            .header("X-WSmoothie-Client", "rennoTec")
            .header("X-RennoTec-Version", version)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
            .build();
    }

    static CompletableFuture<Integer> reportActivity(
        String token,
        String version,
        String minecraftVersion,
        String loader
    ) {
        CompletableFuture<HttpResponse<Void>> exchange = CLIENT.sendAsync(
            activityRequest(token, version, minecraftVersion, loader),
            HttpResponse.BodyHandlers.discarding());
        CompletableFuture<Integer> result = exchange.thenApply(HttpResponse::statusCode);
        // Cancelling a dependent future does not cancel its source, so cancellation of the result
        // is forwarded to the HTTP exchange here.
        result.whenComplete((ignored, error) -> {
            if (result.isCancelled()) {
                exchange.cancel(true);
            }
        });
        return result;
    }

    CompletableFuture<Response> request(
        String token,
        String path,
        String method,
        String json
    ) {
        SharingRetryBackoff.Ticket ticket;
        // A refusal from begin is returned as a failed future, keeping the asynchronous contract.
        try {
            ticket = backoff.begin(base + "\0" + token);
        } catch (RuntimeException error) {
            return CompletableFuture.failedFuture(error);
        }
        // Presence ages in the reply are resolved relative to this start time.
        long requestStartedAt = System.currentTimeMillis();
        long requestGeneration;
        Cached previous;
        // A token change clears the cache and bumps generation; only GETs look up a cached entry
        // to revalidate.
        synchronized (this) {
            if (!account.equals(token)) {
                account = token;
                generation++;
                cache.clear();
                cacheBytes = 0;
            }
            requestGeneration = generation;
            previous = "GET".equals(method) ? cache.get(path) : null;
        }
        // Building runs on the common pool, since encode may gzip a large body.
        return CompletableFuture.supplyAsync(() -> {
                HttpRequest.Builder request = HttpRequest.newBuilder(base.resolve(path))
                    .timeout(Duration.ofSeconds(12))
                    .header("Authorization", "Bearer " + token)
                    .header("X-WSmoothie-Client", "rennoTec")
                    .header("X-RennoTec-Format", "11")
                    .header("Accept", "application/json")
                    .header("Accept-Encoding", "gzip");
                if (previous != null) {
                    request.header("If-None-Match", previous.etag());
                }
                if (json == null) {
                    request.method(method, HttpRequest.BodyPublishers.noBody());
                } else {
                    Encoded encoded = encode(json);
                    request.header("Content-Type", "application/json");
                    if (encoded.compressed()) {
                        request.header("Content-Encoding", "gzip");
                    }
                    request.method(method, HttpRequest.BodyPublishers.ofByteArray(
                        encoded.bytes()));
                }
                return request.build();
            }).thenCompose(request -> {
                // The backoff is checked again at send time, since it may have changed while the
                // request was built.
                backoff.validate(ticket);
                backoff.check(ticket.key());
                return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofInputStream());
            }).thenCompose(response -> CompletableFuture.supplyAsync(() -> {
                try (var body = response.body()) {
                    // Every reply, including 304s and error statuses, updates the backoff before
                    // its status is handled; a missing Retry-After is passed as "".
                    backoff.response(
                        ticket,
                        response.statusCode(),
                        response.headers().firstValue("Retry-After").orElse(""));
                    if (response.statusCode() == 304) {
                        synchronized (this) {
                            // A 304 is usable only if this request sent If-None-Match and the
                            // account has not changed since; otherwise the request fails.
                            if (requestGeneration != generation || previous == null) {
                                throw new IOException(
                                    "Sharing cache changed during request");
                            }
                        }
                        // Callers see the 304 as a 200 carrying the cached body.
                        return responseMetadata(
                            200, previous.body(), response, requestStartedAt);
                    }
                    String encoding = response.headers()
                        .firstValue("Content-Encoding").orElse("");
                    String decoded = decode(body, encoding, MAX_RESPONSE_BYTES);
                    String etag = response.headers().firstValue("ETag").orElse("");
                    // Only GET 200 replies are cached; other statuses are still returned as a
                    // Response, not as failures.
                    if ("GET".equals(method) && response.statusCode() == 200) {
                        remember(path, etag, decoded, requestGeneration);
                    }
                    return responseMetadata(
                        response.statusCode(), decoded, response, requestStartedAt);
                } catch (IOException error) {
                    throw new CompletionException(error);
                }
            }).orTimeout(12, TimeUnit.SECONDS).whenComplete((ignored, error) -> {
                if (error != null) {
                    try {
                        response.body().close();
                    } catch (IOException ignored2) {
                    }
                }
            }));
    }

    private synchronized void remember(
            String path,
            String etag,
            String body,
            long requestGeneration
    ) {
        // Replies from before a token change are not cached.
        if (requestGeneration != generation) {
            return;
        }
        // The old entry is dropped first, so a reply with a blank ETag or an oversized body still
        // clears the stale one.
        Cached removed = cache.remove(path);
        if (removed != null) {
            cacheBytes -= removed.bytes();
        }
        // For example, a body of 1,048,577 characters counts as 2,097,154 bytes, over the 2 MiB
        // entry limit, so it is not cached.
        int bytes = body.length() * 2;
        if (etag.isBlank() || bytes > MAX_CACHE_ENTRY_BYTES) {
            return;
        }
        // Evicts least recently used entries until there is room for a new entry and its bytes fit
        // the total.
        while (!cache.isEmpty()
            && (cache.size() >= MAX_CACHE_ENTRIES || cacheBytes + bytes > MAX_CACHE_BYTES)) {
            String oldest = cache.keySet().iterator().next();
            cacheBytes -= cache.remove(oldest).bytes();
        }
        cache.put(path, new Cached(etag, body, bytes));
        cacheBytes += bytes;
    }

    static Encoded encode(String json) {
        byte[] plain = json.getBytes(StandardCharsets.UTF_8);
        // Bodies under 1024 bytes are sent uncompressed.
        if (plain.length < 1024) {
            return new Encoded(plain, false);
        }
        try {
            var output = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new FastGzip(output)) {
                gzip.write(plain);
            }
            byte[] compressed = output.toByteArray();
            // Gzip is kept only when it saves more than 64 bytes: 2000 plain bytes compressing to
            // 1936 gives 1936 + 64 = 2000, not less, so the plain bytes are sent.
            return compressed.length + 64 < plain.length
                ? new Encoded(compressed, true) : new Encoded(plain, false);
        } catch (IOException error) {
            throw new CompletionException(error);
        }
    }

    static String decode(InputStream body, String encoding, int limit) throws IOException {
        InputStream decoded;
        // An empty or "identity" encoding reads the raw stream; gzip is decompressed, so the limit
        // applies to decompressed bytes; anything else fails.
        if (encoding.isEmpty() || "identity".equalsIgnoreCase(encoding)) {
            decoded = body;
        } else if ("gzip".equalsIgnoreCase(encoding)) {
            decoded = new GZIPInputStream(body);
        } else {
            throw new IOException("Unsupported sharing response encoding");
        }
        try (InputStream stream = decoded) {
            // Reading one byte past the limit detects overflow without reading the whole stream:
            // with a limit of 10, getting 11 bytes means too large.
            byte[] bytes = decoded.readNBytes(limit + 1);
            if (bytes.length > limit) {
                throw new IOException("Sharing response exceeds size limit");
            }
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    private static Response responseMetadata(
            int status,
            String body,
            HttpResponse<?> response,
            long startedAt) {
        // An absent presence header is passed as an empty string.
        return new Response(status, body, PartyPresenceObservations.decode(
            response.headers().firstValue(
                "X-RennoTec-Presence-Age").orElse(""),
            startedAt));
    }

    record Response(
        int statusCode, String body, Map<String, Long> presenceObservedAt) {}

    private record Cached(String etag, String body, int bytes) {}

    record Encoded(byte[] bytes, boolean compressed) {}

    /**
     * Gzip stream that sets its protected deflater to the fastest compression level.
     */
    private static final class FastGzip extends GZIPOutputStream {

        FastGzip(ByteArrayOutputStream output) throws IOException {
            super(output);
            def.setLevel(Deflater.BEST_SPEED);
        }
    }
}
