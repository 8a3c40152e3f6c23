/*
 * Holds six stream timing intervals in milliseconds and parses updates from a JSON object,
 * clamping each field to its own range. Fields missing from an update keep the value of the pace
 * passed in, not the default. A single process-wide current pace is read with `current`, replaced
 * with `publish` and restored to the default with `reset`.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

record SharingStreamPace(
        long presenceMillis, long readMillis, long reconnectMillis,
        long discoveryMillis, long uploadMillis, long retryMillis
) {
    /** Defaults used until another pace is published. */
    static final SharingStreamPace DEFAULT = new SharingStreamPace(
            5_000L, 3_000L, 5_000L, 3_000L, 350L, 1_000L);

    /** Keeps the default discovery, upload and retry pacing. */
    SharingStreamPace(long presenceMillis, long readMillis, long reconnectMillis) {
        this(presenceMillis, readMillis, reconnectMillis,
                DEFAULT.discoveryMillis, DEFAULT.uploadMillis, DEFAULT.retryMillis);
    }

    private static final long MAX = 120_000L;

    static SharingStreamPace parse(JsonElement element, SharingStreamPace current) {
        // A missing or non-object element changes nothing and returns the given pace itself.
        if (element == null || !element.isJsonObject()) return current;
        JsonObject pace = element.getAsJsonObject();
        return new SharingStreamPace(
            field(pace, "presence_ms", current.presenceMillis(), 1_000L, MAX),
            field(pace, "read_ms", current.readMillis(), 1_000L, MAX),
            field(pace, "reconnect_ms", current.reconnectMillis(), 1_000L, MAX),
            field(pace, "discovery_ms", current.discoveryMillis(), 1_000L, MAX),
            field(pace, "upload_ms", current.uploadMillis(), DEFAULT.uploadMillis, 30_000L),
            field(pace, "retry_ms", current.retryMillis(), 1_000L, 300_000L)
        );
    }

    private static long field(
        JsonObject pace, String name, long fallback, long min, long max
    ) {
        JsonElement value = pace.get(name);
        if (value == null || !value.isJsonPrimitive()
                || !value.getAsJsonPrimitive().isNumber()) {
            // Missing or non-numeric fields keep the value from the pace passed in.
            return fallback;
        }
        // Clamps into [min, max], e.g. read_ms 500 becomes 1000 and 200000 becomes 120000.
        return Math.max(min, Math.min(max, value.getAsLong()));
    }

    // Volatile so a published pace is visible to every thread.
    private static volatile SharingStreamPace current = DEFAULT;

    static SharingStreamPace current() { return current; }

    static void publish(SharingStreamPace pace) { current = pace; }

    static void reset() { current = DEFAULT; }
}
