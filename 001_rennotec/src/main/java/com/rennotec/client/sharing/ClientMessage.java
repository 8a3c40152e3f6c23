/*
 * Turns backend JSON into validated startup messages. parse walks the announcements array and
 * parseOne reads each object's fields through string, which yields an empty string for a missing
 * or non-string field and truncates long ones; valid then filters each result. fromSignal applies
 * the same parsing and check to a single event object. Update messages carry only an id and a
 * kind, and their title and body are always empty.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Startup message content acquired from the backend after authentication.
 * Stable identifiers are copied into acknowledgements; they must never be
 * derived from the text presented to the player.
 */
@Environment(EnvType.CLIENT)
public record ClientMessage(String id, Kind kind, String title, String body) {
    private static final int MAX_TITLE = 120;
    private static final int MAX_BODY = 1000;
    private static final int MAX_MESSAGES = 5;

    /** Rennotec has exactly two startup message taxonomies. */
    @Environment(EnvType.CLIENT)
    public enum Kind {
        NORMAL,
        UPDATE
    }

    /**
     * An id passes only as exactly 32 lowercase hex characters. A normal message also needs a
     * non-blank title and body, so a normal entry whose title is a single space is rejected, while
     * an update with the same id passes.
     */
    public boolean valid() {
        return id.length() == 32 && id.matches("[0-9a-f]{32}")
                && (kind == Kind.UPDATE || !title.isBlank() && !body.isBlank());
    }

    static ClientMessage fromSignal(JsonObject event) {
        ClientMessage message = parseOne(event);
        return message != null && message.valid() ? message : null;
    }

    static List<ClientMessage> parse(JsonObject payload) {
        List<ClientMessage> result = new ArrayList<>();
        JsonElement values = payload == null ? null : payload.get("announcements");
        // A null payload, a missing field or a non-array value all give an empty immutable list
        // rather than null.
        if (values == null || !values.isJsonArray()) return List.of();
        JsonArray array = values.getAsJsonArray();
        for (JsonElement element : array) {
            // The limit counts accepted messages only; non-object or invalid entries before them
            // don't use up any of the five slots.
            if (result.size() >= MAX_MESSAGES) break;
            if (!element.isJsonObject()) continue;
            ClientMessage message = parseOne(element.getAsJsonObject());
            if (message != null && message.valid()) result.add(message);
        }
        return List.copyOf(result);
    }

    private static ClientMessage parseOne(JsonObject value) {
        String id = string(value, "id", 32);
        // A missing or non-string kind becomes "" and falls to default, and matching is
        // case-sensitive, so "Update" is dropped.
        Kind kind = switch (string(value, "kind", 16)) {
            case "normal" -> Kind.NORMAL;
            case "update" -> Kind.UPDATE;
            default -> null;
        };
        if (kind == null || id.isEmpty()) return null;
        // Any title or body sent with an update is ignored.
        if (kind == Kind.UPDATE) return new ClientMessage(id, kind, "", "");
        return new ClientMessage(id, kind,
                string(value, "title", MAX_TITLE), string(value, "body", MAX_BODY));
    }

    private static String string(JsonObject value, String field, int limit) {
        JsonElement element = value.get(field);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            return "";
        }
        String text = element.getAsString();
        // Keeps the first limit characters, e.g. a 1500-character body is cut to its first 1000.
        return text.length() <= limit ? text : text.substring(0, limit);
    }
}
