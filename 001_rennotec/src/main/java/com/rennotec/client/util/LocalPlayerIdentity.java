/*
 * Gathers the names that refer to the local player: the session user, the player's profile and
 * display names, and the tab-list entry for the player's own UUID. It then maps any of those names
 * to the authenticated user name. Only names of 3 to 16 letters, digits or underscores are kept.
 */
package com.rennotec.client.util;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;

/** Local placeholders and live tab-list identities that must resolve to the real game profile. */
public final class LocalPlayerIdentity {
    private LocalPlayerIdentity() {
    }

    /**
     * Returns an unmodifiable copy that keeps insertion order. A null client yields an empty set.
     */
    public static Set<String> names(Minecraft client) {
        Set<String> names = new LinkedHashSet<>();
        if (client == null) return names;
        if (client.getUser() != null) add(names, client.getUser().getName());
        if (client.player != null) {
            add(names, client.player.getGameProfile().name());
            add(names, client.player.getName().getString());
            if (client.getConnection() != null) {
                PlayerInfo info = client.getConnection().getPlayerInfo(client.player.getUUID());
                if (info != null) addProfile(names, client.player.getUUID(), info.getProfile().id(),
                        info.getProfile().name(), info.getTabListDisplayName() == null
                                ? null : info.getTabListDisplayName().getString());
            }
        }
        return Set.copyOf(names);
    }

    /**
     * Tab-list data is added only when its profile UUID equals the local player's, so another
     * player's entry never contributes names.
     */
    static void addProfile(Set<String> names, UUID localId, UUID profileId,
                           String profileName, String displayName) {
        if (localId == null || !localId.equals(profileId)) return;
        add(names, profileName);
        add(names, displayName);
    }

    /**
     * Anything else is silently dropped, including display names containing spaces or formatting.
     */
    private static void add(Set<String> names, String name) {
        if (name != null && name.matches("[A-Za-z0-9_]{3,16}")) names.add(name);
    }

    public static String canonicalSelf(String name) {
        Minecraft client = Minecraft.getInstance();
        return canonicalSelf(name, client == null || client.getUser() == null
                ? "" : client.getUser().getName(), names(client));
    }

    /**
     * A case-insensitive match against any local name yields the authenticated name. For example,
     * "steve" with local names {"Steve"} and authenticated name "Steve" returns "Steve". A null
     * name, or a null or blank authenticated name, returns the input unchanged.
     */
    public static String canonicalSelf(String name, String authenticatedName, Set<String> localNames) {
        if (name == null || authenticatedName == null || authenticatedName.isBlank()) return name;
        return localNames.stream().anyMatch(name::equalsIgnoreCase) ? authenticatedName : name;
    }

    /**
     * These are the same names lowercased with the root locale, for case-insensitive lookups.
     * Names differing only in case collapse to one key.
     */
    public static Set<String> keys(Minecraft client) {
        return names(client).stream()
                .map(name -> name.toLowerCase(java.util.Locale.ROOT)).collect(Collectors.toSet());
    }
}
