/*
 * Tracks per-key pauses after throttled sharing responses and makes callers respect them. A caller
 * takes a Ticket from begin(), which throws while the key is paused, then reports the HTTP status
 * through response(); throttling records or extends a pause and throws, and a later qualifying
 * success clears it. A generation counter lets invalidateRequests() make every outstanding ticket
 * stale, so late responses are cancelled. All mutable state is guarded by the instance monitor.
 */
package com.rennotec.client.sharing;

import java.math.BigInteger;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleSupplier;
import java.util.function.LongSupplier;

final class SharingRetryBackoff {
    /**
     * Pause times use a monotonic millisecond clock from nanoTime; the wall clock only turns
     * HTTP-date Retry-After values into delays.
     */
    static final SharingRetryBackoff SHARED = new SharingRetryBackoff(
            () -> System.nanoTime() / 1_000_000L,
            System::currentTimeMillis,
            () -> ThreadLocalRandom.current().nextDouble());
    private static final long MAX_SERVER_DELAY_MS = 86_400_000L;

    private final LongSupplier clock;
    private final LongSupplier wallClock;
    private final DoubleSupplier jitter;
    /**
     * Access-ordered, so the first key in iteration is the least recently used; response() evicts
     * from there beyond 16 keys.
     */
    private final Map<String, Pause> pauses = new LinkedHashMap<>(16, 0.75f, true);
    private long generation;

    SharingRetryBackoff(LongSupplier clock, LongSupplier wallClock, DoubleSupplier jitter) {
        this.clock = clock;
        this.wallClock = wallClock;
        this.jitter = jitter;
    }

    synchronized Ticket begin(String key) {
        check(key);
        return new Ticket(key, generation, clock.getAsLong());
    }

    synchronized void check(String key) {
        Pause pause = pauses.get(key);
        long remaining = remaining(key);
        if (remaining > 0) {
            throw new SharingApiClient.SharingApiException(
                    pause.status(), pause.code(), remaining);
        }
    }

    synchronized long remaining(String key) {
        Pause pause = pauses.get(key);
        return pause == null ? 0L : Math.max(0L, pause.until() - clock.getAsLong());
    }

    synchronized void validate(Ticket ticket) {
        if (ticket.generation() != generation) {
            throw new CancellationException("Sharing context changed");
        }
    }

    synchronized void invalidateRequests() {
        generation++;
    }

    // Records a throttling response as an exponential pause (with jitter) and throws; successes clear older pauses.
    synchronized void response(Ticket ticket, int status, String retryAfter) {
        validate(ticket);
        Pause previous = pauses.get(ticket.key());
        // A 503 counts as throttling only with a Retry-After value; other statuses never create a
        // pause.
        boolean throttled = status == 429 || (status == 503
                && retryAfter != null && !retryAfter.isBlank());
        if (!throttled) {
            // Only a success whose request started at or after the pause's end clears it, so a
            // request sent before the throttle cannot wipe the pause.
            if (status >= 200 && status < 400 && previous != null
                    && ticket.startedAt() >= previous.until()) {
                pauses.remove(ticket.key());
            }
            return;
        }

        long now = clock.getAsLong();
        // Failures within 60 seconds of the previous pause's end count as consecutive, capped at
        // 6.
        int failures = previous != null && now - previous.until() <= 60_000L
                ? Math.min(6, previous.failures() + 1) : 1;
        // Failures 1 to 5 give 2, 4, 8, 16 and 32 seconds; 6 would give 64 s but is capped at 60
        // s.
        long fallback = Math.min(60_000L, 2_000L << (failures - 1));
        long delay = Math.max(fallback,
                parseRetryAfter(retryAfter, wallClock.getAsLong()));
        // Jitter is clamped to 0..1 and adds up to a fifth of the delay, at most one second; a
        // 4000 ms delay gains 0 to 800 ms.
        long spread = (long) (Math.max(0d, Math.min(1d, jitter.getAsDouble()))
                * Math.min(1_000L, delay / 5L));
        delay += spread;
        // A new pause never ends before an existing one.
        long until = Math.max(previous == null ? now : previous.until(), now + delay);
        String code = status == 429 ? "sharing_rate_limited" : "sharing_limits_unavailable";
        pauses.put(ticket.key(), new Pause(until, failures, status, code));
        while (pauses.size() > 16) pauses.remove(pauses.keySet().iterator().next());
        throw new SharingApiClient.SharingApiException(status, code, until - now);
    }

    static long parseRetryAfter(String value, long now) {
        if (value == null || value.isBlank()) return 0L;
        try {
            String trimmed = value.trim();
            if (trimmed.matches("[0-9]+")) {
                // BigInteger keeps a huge seconds value from overflowing; it is capped at 86,400
                // seconds before converting to milliseconds.
                return new BigInteger(trimmed)
                        .min(BigInteger.valueOf(MAX_SERVER_DELAY_MS / 1_000L)).longValue() * 1_000L;
            }
            Instant date = ZonedDateTime.parse(
                    trimmed, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
            return Math.max(0L, Math.min(MAX_SERVER_DELAY_MS, date.toEpochMilli() - now));
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    static boolean isThrottled(Throwable error) {
        Throwable cause = cause(error);
        return cause instanceof SharingApiClient.SharingApiException api
                && (api.statusCode() == 429 || (api.statusCode() == 503
                && api.retryAfterMillis() > 0));
    }

    static long retryAfterMillis(Throwable error) {
        Throwable cause = cause(error);
        // A throttled error reports at least one second, so a zero or tiny delay cannot cause an
        // immediate retry.
        return isThrottled(cause)
                ? Math.max(1_000L,
                ((SharingApiClient.SharingApiException) cause).retryAfterMillis())
                : 0L;
    }

    private static Throwable cause(Throwable error) {
        while ((error instanceof CompletionException
                || error instanceof ExecutionException)
                && error.getCause() != null) {
            error = error.getCause();
        }
        return error;
    }

    record Ticket(String key, long generation, long startedAt) {}
    private record Pause(long until, int failures, int status, String code) {}
}
