/*
 * Tracks which player names the client wants watched and sends them to the server one request at a
 * time, matching each answer to its request by sequence number. `connected` enables it, `want`
 * sets the target list, `next` builds a frame when the confirmed list differs, and `answer`,
 * `sendFailed` or `expire` end the request and may schedule a retry. The class has no locking.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

final class SharingWatch {
    static final int MAX_NAMES = 200;
    private static final long ANSWER_MS = 10_000L;
    private static final long LOST_RETRY_MS = 5_000L;
    private static final long REFUSED_RETRY_MS = 60_000L;
    private static final long MIN_RETRY_MS = 1_000L;

    private boolean enabled;
    private List<String> wanted = List.of();
    private List<String> confirmed;
    private List<String> inFlight;
    private long sequence;
    private long inFlightSeq;
    private long sentAt;
    private long retryAt;

    void connected(boolean featureAdvertised) {
        enabled = featureAdvertised;
        // After connecting, nothing counts as confirmed, so any non-empty wanted list is sent.
        confirmed = List.of();
        inFlight = null;
        retryAt = 0;
    }

    void reset() {
        enabled = false;
        // A null confirmed list blocks both `next` and `active` until the next `connected`.
        confirmed = null;
        inFlight = null;
        retryAt = 0;
    }

    void want(List<String> names) {
        // The sorted set removes duplicates and orders names, so the same names in another order
        // or case give an equal list.
        TreeSet<String> clean = new TreeSet<>();
        for (String name : names) {
            if (name == null) continue;
            String lower = name.toLowerCase(Locale.ROOT);
            // Keep only well-formed lowercase player names.
            if (lower.matches("[a-z0-9_]{1,16}")) clean.add(lower);
        }
        // Past 200 names, only the first 200 in sorted order are kept.
        wanted = clean.size() > MAX_NAMES ? List.copyOf(clean).subList(0, MAX_NAMES)
            : List.copyOf(clean);
    }

    /** True once the confirmed set equals the current wanted set. */
    boolean active() {
        return enabled && confirmed != null && confirmed.equals(wanted);
    }

    String next(long now) {
        if (!enabled || confirmed == null || inFlight != null
                || now < retryAt || confirmed.equals(wanted)) {
            return null;
        }
        // The wanted list is immutable and `want` replaces it instead of editing it, so this
        // request keeps the list it sent.
        inFlight = wanted;
        // The sequence is never reset, so answers to requests from before a reconnect cannot
        // match.
        inFlightSeq = ++sequence;
        sentAt = now;
        JsonObject frame = new JsonObject();
        frame.addProperty("type", "watch");
        frame.addProperty("seq", inFlightSeq);
        JsonArray names = new JsonArray();
        inFlight.forEach(names::add);
        frame.add("names", names);
        return frame.toString();
    }

    void sendFailed(long now) {
        inFlight = null;
        retryAt = now + LOST_RETRY_MS;
    }

    boolean answer(long seq, boolean accepted, int status, long retryMs, long now) {
        // An answer with no request pending or with a stale sequence is ignored.
        if (inFlight == null || seq != inFlightSeq) return false;
        List<String> sent = inFlight;
        inFlight = null;
        if (accepted) {
            confirmed = sent;
            // True only when a non-empty list was accepted.
            return !sent.isEmpty();
        }
        // A 429 waits the given delay (at least MIN_RETRY_MS); other refusals back off longer.
        retryAt = now + (status == 429 ? Math.max(retryMs, MIN_RETRY_MS) : REFUSED_RETRY_MS);
        return false;
    }

    void expire(long now) {
        // For example, a request sent at 0 is dropped at 10000 and retried from 15000.
        if (inFlight != null && now - sentAt >= ANSWER_MS) {
            inFlight = null;
            retryAt = now + LOST_RETRY_MS;
        }
    }
}
