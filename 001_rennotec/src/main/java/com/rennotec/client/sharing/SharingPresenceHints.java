package com.rennotec.client.sharing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;

/**
 * Interprets the backend's presence fingerprints.
 *
 * Returns 64 when only the world fingerprint changed, 16 when the network fingerprint is
 * new or changed (or the fallback flag is set), and 0 otherwise. Missing or invalid
 * fingerprints reset the state and degrade to the supplied fallback.
 */
final class SharingPresenceHints {
    private boolean known;
    private long network;
    private long world;

    void reset() {
        known = false;
        network = 0L;
        world = 0L;
    }

    /**
     * Example: the first valid event gives 16. A later event with the same network and a new world
     * gives 64. An identical event gives 16 with fallback set, otherwise 0.
     */
    int accept(JsonObject event, boolean fallback) {
        long nextNetwork = fingerprint(event, "presence_network");
        long nextWorld = fingerprint(event, "presence_world");
        // Zero means absent or invalid, so the next valid event counts as new.
        if (nextNetwork == 0L || nextWorld == 0L) {
            reset();
            return fallback ? 16 : 0;
        }
        int intervals;
        if (!known || nextNetwork != network) {
            intervals = 16;
        } else if (nextWorld != world) {
            intervals = 64;
        } else {
            intervals = fallback ? 16 : 0;
        }
        network = nextNetwork;
        world = nextWorld;
        known = true;
        return intervals;
    }

    /**
     * Returns 0 for a missing, non-numeric, fractional, out-of-range or non-positive value.
     */
    private static long fingerprint(JsonObject event, String name) {
        try {
            JsonElement value = event.get(name);
            if (value == null || !value.isJsonPrimitive()
                    || !value.getAsJsonPrimitive().isNumber()) {
                return 0L;
            }
            // Fractional or out-of-range values are rejected as invalid.
            BigDecimal exact = value.getAsBigDecimal();
            long result = exact.longValueExact();
            return result > 0L ? result : 0L;
        } catch (RuntimeException invalid) {
            return 0L;
        }
    }
}
