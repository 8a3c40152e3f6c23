/*
 * Builds the identity a waypoint share is tagged with: a server key, a world key, the active
 * dimension, a random instance key for the current level, and a sorted list of player names the
 * client can see. Keys come from the Essential resolver when it returns an identity. Otherwise a
 * LAN identity built from host and world names is tried, and after that the general world context
 * resolver. The instance key and the level it belongs to are shared static state, replaced
 * together under the class lock. They stay until the client's level object changes or reset()
 * clears them.
 */
package com.rennotec.client.sharing;

import com.rennotec.WaypointsClient;
import com.rennotec.client.LanWorldIdentity;
import com.rennotec.client.WorldContextResolver;
import com.rennotec.client.util.LocalPlayerIdentity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;

final class SharingContextResolver {
    /**
     * Compared by reference with client.level, so any new level object gets a fresh instance key,
     * even one for the same world.
     */
    private static Object levelIdentity;
    private static String instanceKey;

    private SharingContextResolver() {}

    /**
     * Returns null when there is no level or when either key cannot be resolved; the dimension and
     * visible players are gathered only after both keys exist.
     */
    static synchronized SharingWorldContext resolve(Minecraft client) {
        if (client == null || client.level == null) return null;
        if (levelIdentity != client.level || instanceKey == null) {
            levelIdentity = client.level;
            instanceKey = UUID.randomUUID().toString();
        }
        EssentialSharingContextResolver.Identity essential =
                EssentialSharingContextResolver.resolve(client);
        String serverKey;
        String worldKey;
        if (essential != null) {
            serverKey = essential.serverKey();
            worldKey = essential.worldKey();
        } else {
            LanIdentity lan = lanIdentity(client);
            // Without a LAN identity each key falls back on its own, and a null from either
            // fallback makes resolve return null below.
            serverKey = lan != null ? lan.serverKey() : WorldContextResolver.sharingServerKey(client);
            worldKey = lan != null ? lan.worldKey() : WaypointsClient.getCurrentWorldId();
        }
        if (serverKey == null || worldKey == null) return null;
        return new SharingWorldContext(serverKey, worldKey,
                WaypointsClient.getActiveDimensionId(), instanceKey, visiblePlayers(client));
    }

    static synchronized void reset() {
        levelIdentity = null;
        instanceKey = null;
    }

    /**
     * Names are gathered from the tab list, then loaded player entities, then the signed-in user,
     * then "self:" aliases. Each source is guarded separately, so a failure in one still leaves
     * names from the others. The LinkedHashSet drops exact duplicates but keeps case variants such
     * as "Bob" and "bob" apart.
     */
    private static List<String> visiblePlayers(Minecraft client) {
        Set<String> names = new LinkedHashSet<>();
        try {
            if (client.getConnection() != null) {
                client.getConnection().getOnlinePlayers().forEach(player -> {
                    String username = player.getProfile().name();
                    if (validUsername(username)) names.add(username);
                    if (player.getTabListDisplayName() != null) {
                        String displayName = player.getTabListDisplayName().getString();
                        if (validUsername(displayName)) names.add(displayName);
                    }
                });
            }
        } catch (Throwable ignored) {
            // Uses the next compatible profile source.
        }
        try {
            if (client.level != null) {
                client.level.players().forEach(player -> {
                    String username = player.getGameProfile().name();
                    if (validUsername(username)) names.add(username);
                    String displayName = player.getName().getString();
                    if (validUsername(displayName)) names.add(displayName);
                });
            }
        } catch (Throwable ignored) {
        }
        if (client.getUser() != null && validUsername(client.getUser().getName()))
            names.add(client.getUser().getName());
        LocalPlayerIdentity.names(client).forEach(name -> addSelfAlias(names, name));
        List<String> result = new ArrayList<>(names);
        result.sort(Comparator.comparing(value -> value.toLowerCase(Locale.ROOT)));
        // The cap applies after sorting, so the first 256 names in case-insensitive order are
        // kept.
        return result.size() <= 256 ? result : List.copyOf(result.subList(0, 256));
    }

    private static boolean validUsername(String value) {
        // Only 3 to 16 ASCII letters, digits or underscores pass, so display names with spaces or
        // symbols are skipped.
        return value != null && value.matches("[A-Za-z0-9_]{3,16}");
    }

    /**
     * "Steve" becomes "self:Steve"; an invalid name yields null and no alias is added.
     */
    static String selfAlias(String visibleUsername) {
        return validUsername(visibleUsername) ? "self:" + visibleUsername : null;
    }

    private static void addSelfAlias(Set<String> names, String visibleUsername) {
        String alias = selfAlias(visibleUsername);
        if (alias != null) names.add(alias);
    }

    /**
     * A published integrated server means the local player is the host, so the host is the
     * signed-in user and the world is the level name. A joined server counts only if it is marked
     * LAN or its address is local. Its description comes from the MOTD, or from the server entry
     * name for LAN entries. Any exception yields null.
     */
    private static LanIdentity lanIdentity(Minecraft client) {
        try {
            if (client.getSingleplayerServer() != null
                    && client.getSingleplayerServer().isPublished()) {
                String host = client.getUser() != null ? client.getUser().getName() : null;
                String world = client.getSingleplayerServer().getWorldData() != null
                        ? client.getSingleplayerServer().getWorldData().getLevelName() : null;
                return lanIdentity(host, world);
            }
        } catch (Throwable ignored) {
        }
        try {
            if (client.getCurrentServer() == null) return null;
            var server = client.getCurrentServer();
            if (!server.isLan() && !isLocalAddress(server.ip)) return null;
            var description = LanWorldIdentity.description(
                    server.motd != null ? server.motd.getString() : null);
            if (description == null && server.isLan())
                description = LanWorldIdentity.description(server.name);
            if (description == null) return null;
            return lanIdentity(description.host(), description.world());
        } catch (Throwable ignored) {
            return null;
        }
    }

    static LanIdentity lanIdentity(String host, String world) {
        if (!validUsername(host) || world == null || world.isBlank()) return null;
        String hostKey = host.toLowerCase(Locale.ROOT);
        // Example: host "Alex", world "  My World! " trims to "My World!", lowercases to "my
        // world!", and each run of other characters becomes "_". The result is "my_world_", giving
        // keys "lan:alex" and "lan:alex:my_world_".
        String worldKey = world.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]+", "_");
        if (worldKey.isBlank()) return null;
        return new LanIdentity("lan:" + hostKey, "lan:" + hostKey + ":" + worldKey);
    }

    static boolean isLocalAddress(String address) {
        return LanWorldIdentity.localHost(address) != null;
    }

    /**
     * Having an integrated server picks the prompt to open the world to LAN; otherwise the player
     * is told to join a multiplayer world.
     */
    static String unavailableMessage(Minecraft client) {
        return client != null && client.getSingleplayerServer() != null
                ? "Open this world to LAN before starting a Party Folder."
                : "Join a multiplayer world before sharing.";
    }

    record LanIdentity(String serverKey, String worldKey) {}
}
