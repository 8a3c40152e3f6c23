/*
 * Turns a JSON object of per-player ages in milliseconds into absolute observation times by
 * subtracting each age from the request start time. Keys outside the name pattern and non-numeric
 * values are skipped. Any malformed header yields an empty map instead of an exception.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

final class PartyPresenceObservations {
    private PartyPresenceObservations() {
    }

    static Map<String, Long> decode(
            String header,
            long requestStartedAt
    ) {
        if (header == null || header.isBlank() || requestStartedAt <= 0L) {
            return Map.of();
        }
        try {
            JsonElement value = JsonParser.parseString(header);
            if (!value.isJsonObject()) return Map.of();
            Map<String, Long> observations = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject()
                    .entrySet()) {
                if (!entry.getKey().matches("[A-Za-z0-9_]{1,16}")
                        || !entry.getValue().isJsonPrimitive()
                        || !entry.getValue().getAsJsonPrimitive().isNumber()) {
                    continue;
                }
                // longValueExact throws on fractional or oversized numbers, and the catch then
                // empties the whole result. Example: start 100000 and age 2500 give 97500. Ages at
                // or above the start are skipped, so every stored time is positive.
                long age = entry.getValue().getAsBigDecimal().longValueExact();
                if (age < 0L || age >= requestStartedAt) continue;
                observations.put(entry.getKey(), requestStartedAt - age);
            }
            return Map.copyOf(observations);
        } catch (RuntimeException invalidMetadata) {
            return Map.of();
        }
    }
}
