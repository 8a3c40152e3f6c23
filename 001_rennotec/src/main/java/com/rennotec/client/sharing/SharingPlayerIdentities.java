/*
 * Keeps a process-wide, case-insensitive map from player name to UUID, filled from party data and
 * looked up by name; entries are only added or overwritten, never removed.
 */
package com.rennotec.client.sharing;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SharingPlayerIdentities {
    private static final Map<String, String> UUIDS = new ConcurrentHashMap<>();

    private SharingPlayerIdentities() {}

    static void remember(String owner, String ownerUuid,
                         Map<String, String> members) {
        remember(owner, ownerUuid);
        // Each member map entry is read as name, then UUID.
        if (members != null) members.forEach(SharingPlayerIdentities::remember);
    }

    public static void remember(String username, String uuid) {
        // Pairs with a null or blank name or UUID are skipped, so an existing entry is never
        // replaced by an empty one.
        if (username != null && !username.isBlank()
                && uuid != null && !uuid.isBlank()) {
            UUIDS.put(username.toLowerCase(Locale.ROOT), uuid);
        }
    }

    /**
     * A null or unknown name gives an empty string.
     */
    public static String uuid(String username) {
        return username == null ? "" : UUIDS.getOrDefault(
                username.toLowerCase(Locale.ROOT), "");
    }
}
