/*
 * Keeps a roster of members keyed by numeric id, loaded whole from a snapshot and then changed by
 * delta frames that must arrive in strict revision order. `install` starts a new roster, `apply`
 * folds in added and removed players, and `require` raises the revision that `players` waits for
 * before it returns a list. Each public method synchronizes on the roster, so these calls never
 * interleave.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

final class SharingRoster {
    private record Member(long id, String name, String uuid, boolean paid) { }

    private final Map<Long, Member> members = new LinkedHashMap<>();
    private long revision;
    private long required;
    private boolean active;

    synchronized void reset() {
        members.clear();
        revision = 0;
        required = 0;
        active = false;
    }

    synchronized void install(JsonElement snapshot) {
        reset();
        // A missing or non-object snapshot leaves the roster reset and inactive, so later frames
        // are dropped and `players` stays empty.
        if (snapshot == null || !snapshot.isJsonObject()) return;
        JsonObject object = snapshot.getAsJsonObject();
        revision = number(object, "rev");
        add(object.get("players"));
        active = true;
    }

    synchronized boolean apply(JsonObject frame) {
        // With no snapshot installed, frames are reported as handled but ignored.
        if (!active) return true;
        long next = number(frame, "rev");
        // Already-seen revisions succeed without change, e.g. at revision 5 a frame with rev 5 or
        // 3 returns true.
        if (next <= revision) return true;
        // A gap returns false and leaves the state untouched, e.g. revision 5 and frame rev 7.
        if (next != revision + 1) return false;
        // Removals run before additions, so an id listed in both ends up present with the added
        // data.
        JsonElement removed = frame.get("removed");
        if (removed != null && removed.isJsonArray()) {
            for (JsonElement id : removed.getAsJsonArray()) {
                if (id.isJsonPrimitive()) {
                    members.remove(id.getAsLong());
                }
            }
        }
        add(frame.get("added"));
        revision = next;
        return true;
    }

    synchronized void require(long reportRevision) {
        // Only ever raises the requirement; a lower report revision is ignored.
        required = Math.max(required, reportRevision);
    }

    synchronized Optional<List<SharingApiClient.Player>> players() {
        // Empty until the roster catches up, e.g. required 8 at revision 7 gives empty.
        if (!active || revision < required) return Optional.empty();
        List<SharingApiClient.Player> result = new ArrayList<>(members.size());
        for (Member member : members.values()) {
            result.add(new SharingApiClient.Player(
                member.name(), member.uuid(), member.paid(), true
            ));
        }
        // Sorted case-insensitively by username, so the map's insertion order does not reach
        // callers.
        result.sort(Comparator.comparing(
            (SharingApiClient.Player player) -> player.username().toLowerCase(Locale.ROOT)
        ));
        return Optional.of(List.copyOf(result));
    }

    synchronized long revision() {
        return revision;
    }

    private void add(JsonElement players) {
        if (players == null || !players.isJsonArray()) return;
        JsonArray array = players.getAsJsonArray();
        for (JsonElement value : array) {
            if (!value.isJsonObject()) continue;
            JsonObject player = value.getAsJsonObject();
            long id = number(player, "u");
            String name = text(player, "n");
            // A missing or non-numeric id reads as 0, so that entry is skipped, as is one with no
            // name; a repeated id replaces the earlier member.
            if (id == 0 || name.isEmpty()) continue;
            // An absent or non-primitive "p" counts as unpaid.
            boolean paid = player.has("p")
                && player.get("p").isJsonPrimitive()
                && player.get("p").getAsBoolean();
            members.put(id, new Member(id, name, text(player, "id"), paid));
        }
    }

    private static long number(JsonObject object, String field) {
        JsonElement value = object.get(field);
        // Numbers sent as strings are not accepted here and yield 0.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
            ? value.getAsLong()
            : 0;
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }
}
