/*
 * Keeps one live event socket per session token, reconnects with backoff, and turns server events
 * into refresh flags. Callers drive it by calling tick with the current token on a schedule. tick
 * opens a socket through the connector, and the inner listener feeds text messages into the ready
 * flag and the refresh bitmask, which takeRefresh drains. A generation counter ties each connect
 * attempt and listener to the state it was made for, so callbacks from an attempt that was
 * replaced, reset or failed change nothing. All state is guarded by the instance lock, and
 * listener callbacks take that lock too.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.LongSupplier;

final class SharingLiveConnection {
    static final long SAFETY_REFRESH_MS = 5 * 60_000L;
    /**
     * Bit flags OR-ed into refresh; ALL is PARTY, FOLDERS and INBOX together (1 + 2 + 4 = 7).
     */
    static final int PARTY = 1, FOLDERS = 2, INBOX = 4, ALL = 7;
    /**
     * A socket that has had no text message or ping for this long is failed on the next tick.
     */
    private static final long STALE_MS = 130_000L;
    /**
     * Limit on one reassembled message across all its fragments; a longer message fails the
     * connection.
     */
    private static final int MAX_MESSAGE_CHARS = 1024;

    @FunctionalInterface
    interface Connector {
        CompletableFuture<WebSocket> connect(String token, WebSocket.Listener listener);
    }

    private final Connector connector;
    private final LongSupplier clock, jitter;
    private final SharingRoster roster = new SharingRoster();
    private final SharingWatch watching = new SharingWatch();
    private String token = "";
    /**
     * retryDelay doubles after each failure, up to 60 seconds, and goes back to 1 second when the
     * server sends ready.
     */
    private long generation, retryAt, retryDelay = 1_000L, lastMessageAt;
    private boolean connecting, ready;
    /**
     * Bitmask of flags waiting for takeRefresh.
     */
    private int refresh;
    private WebSocket socket;

    SharingLiveConnection() {
        this(defaultConnector(), System::currentTimeMillis,
                () -> ThreadLocalRandom.current().nextLong(500L));
    }

    SharingLiveConnection(Connector connector, LongSupplier clock, LongSupplier jitter) {
        this.connector = connector;
        this.clock = clock;
        this.jitter = jitter;
    }

    private static Connector defaultConnector() {
        HttpClient http = SharingHttpTransport.httpClient();
        return (token, listener) -> http.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .header("Authorization", "Bearer " + token)
                .header("X-WSmoothie-Client", "rennoTec")
                .buildAsync(SharingApiClient.EVENTS, listener);
    }

    /**
     * A changed token resets everything first, so nothing from the old session carries over. A
     * socket silent for STALE_MS is failed here, which also schedules the retry. A new attempt
     * starts only when there is no socket, no attempt in flight and the retry time has passed.
     */
    synchronized void tick(String nextToken) {
        if (!token.equals(nextToken)) { reset(); token = nextToken; }
        if (token.isBlank()) return;
        long now = clock.getAsLong();
        if (socket != null && now - lastMessageAt >= STALE_MS) fail(generation);
        if (socket != null || connecting || now < retryAt) return;
        connecting = true;
        long attempt = ++generation;
        try {
            // If the attempt was replaced before the connect finished, a socket that did open is
            // aborted. A connect error for the current attempt counts as a failure.
            connector.connect(token, new Listener(attempt)).whenComplete((opened, error) -> {
                synchronized (SharingLiveConnection.this) {
                    if (attempt != generation) {
                        if (opened != null) opened.abort();
                    } else if (error != null) {
                        fail(attempt);
                    }
                }
            });
        } catch (RuntimeException e) {
            // A connector that throws at once is handled like a failed connect, so connecting does
            // not stay true.
            fail(attempt);
        }
    }

    synchronized boolean connected() { return ready; }

    /** The players the stream's roster holds, once it is ready for this token. */
    synchronized Optional<List<SharingApiClient.Player>> rosterPlayers(String nextToken) {
        return ready && token.equals(nextToken) ? roster.players() : Optional.empty();
    }

    synchronized void watch(String nextToken, List<String> names) {
        if (token.equals(nextToken)) watching.want(names);
    }

    /** Reports presence over the open socket; false when there is none for this token. */
    synchronized CompletableFuture<Boolean> sendPresence(String nextToken, SharingWorldContext context) {
        // The frame is the context JSON with a presence type added; the future yields true once
        // the text has been sent.
        if (!ready || socket == null || !token.equals(nextToken)) return CompletableFuture.completedFuture(false);
        JsonObject frame = SharingApiClient.contextJson(context);
        frame.addProperty("type", "presence");
        return socket.sendText(frame.toString(), true).thenApply(sent -> true);
    }

    SharingStreamPace pace() { return SharingStreamPace.current(); }

    /**
     * Returns the pending flags and clears them; for example, a party change followed by a folders
     * change yields 3.
     */
    synchronized int takeRefresh() { int r = refresh; refresh = 0; return r; }

    /**
     * Bumping generation before the abort turns callbacks from the aborted socket into no-ops, and
     * the cleared token makes the next tick store its token afresh.
     */
    synchronized void reset() {
        generation++;
        WebSocket s = socket; socket = null;
        connecting = ready = false; refresh = 0; token = ""; retryAt = 0L; retryDelay = 1_000L;
        roster.reset(); watching.reset();
        if (s != null) s.abort();
    }

    /**
     * Failures reported by an attempt that is no longer current are ignored, so each attempt fails
     * at most once. A connection that had reached ready requests a full refresh. Backoff example:
     * with retryDelay at 1 second and jitter 300, the retry comes 1.3 seconds from now and the
     * delay becomes 2 seconds. Successive delays run 1, 2, 4, 8, 16 and 32 seconds, then stay at
     * 60.
     */
    private void fail(long attempt) {
        if (attempt != generation) return;
        generation++;
        WebSocket s = socket; socket = null;
        connecting = false;
        if (ready) refresh |= ALL;
        ready = false;
        retryAt = clock.getAsLong() + retryDelay + jitter.getAsLong();
        retryDelay = Math.min(60_000L, retryDelay * 2);
        if (s != null) s.abort();
    }

    /**
     * Receives events for one connect attempt, and each callback checks its attempt against
     * generation before it touches shared state.
     */
    private final class Listener implements WebSocket.Listener {
        private final long attempt;
        private final StringBuilder message = new StringBuilder();

        private Listener(long attempt) { this.attempt = attempt; }

        @Override public void onOpen(WebSocket opened) {
            synchronized (SharingLiveConnection.this) {
                if (attempt != generation) { opened.abort(); return; }
                // The socket only counts as open here; ready waits for the server's ready event.
                // request(1) asks for one message at a time, and each handler asks for the next
                // one.
                socket = opened; connecting = false; lastMessageAt = clock.getAsLong(); opened.request(1);
            }
        }

        @Override public CompletionStage<?> onText(WebSocket opened, CharSequence data, boolean last) {
            synchronized (SharingLiveConnection.this) {
                if (attempt != generation) return null;
                // Example: with 1000 characters buffered, a 30 character fragment brings the total
                // to 1030, which fails the connection.
                if (message.length() + data.length() > MAX_MESSAGE_CHARS) { fail(attempt); return null; }
                message.append(data);
                if (last) {
                    try {
                        // A message that is not a JSON object, lacks a type, or has a type other
                        // than ready or changed throws and fails the connection; changed before
                        // ready is rejected the same way.
                        JsonObject event = JsonParser.parseString(message.toString()).getAsJsonObject();
                        String type = event.get("type").getAsString();
                        if ("ready".equals(type)) {
                            ready = true; refresh |= ALL; retryDelay = 1_000L;
                        } else if ("changed".equals(type) && ready) {
                            // A missing scope means all, and any scope other than party or folders
                            // also sets every flag.
                            String scope = event.has("scope") ? event.get("scope").getAsString() : "all";
                            refresh |= switch (scope) {
                                case "party" -> PARTY;
                                case "folders" -> FOLDERS;
                                default -> ALL;
                            };
                        } else throw new IllegalArgumentException("Unexpected sharing event");
                        lastMessageAt = clock.getAsLong();
                    } catch (RuntimeException error) {
                        fail(attempt); return null;
                    } finally {
                        // The buffer is emptied after every complete message, including one that
                        // failed.
                        message.setLength(0);
                    }
                }
                opened.request(1);
            }
            return null;
        }

        @Override public CompletionStage<?> onPing(WebSocket opened, ByteBuffer data) {
            synchronized (SharingLiveConnection.this) {
                if (attempt != generation) return null;
                // A ping also counts as activity for the stale check, and the pong echoes the
                // ping's data.
                lastMessageAt = clock.getAsLong(); opened.request(1); return opened.sendPong(data);
            }
        }

        /**
         * Any binary frame fails the connection, as do a close and an error below; fail ignores
         * attempts that are no longer current.
         */
        @Override public CompletionStage<?> onBinary(WebSocket opened, ByteBuffer data, boolean last) {
            synchronized (SharingLiveConnection.this) { fail(attempt); }
            return null;
        }

        @Override public CompletionStage<?> onClose(WebSocket opened, int status, String reason) {
            synchronized (SharingLiveConnection.this) { fail(attempt); }
            return null;
        }

        @Override public void onError(WebSocket opened, Throwable error) {
            synchronized (SharingLiveConnection.this) { fail(attempt); }
        }
    }
}
