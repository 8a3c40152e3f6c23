/*
 * Holds a receive list as an immutable value: a mode that must be exactly "blacklist" or
 * "whitelist" plus at most 100 players. Every change (mode switch, add, remove) returns a new
 * policy built through the canonical constructor, so the mode check and the unmodifiable copy run
 * each time. Players are matched by their normalized UUID, never by username.
 */
package com.rennotec.client.sharing;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public record SharingReceivePolicy(String mode, List<Player> players) {
    public static final int MAX_PLAYERS = 100;

    public SharingReceivePolicy {
        if (!"blacklist".equals(mode) && !"whitelist".equals(mode)) {
            throw new IllegalArgumentException("Invalid receive mode");
        }
        // Null becomes an empty list; List.copyOf makes the list unmodifiable and throws on a null
        // element.
        players = List.copyOf(players == null ? List.of() : players);
    }

    public boolean whitelist() { return "whitelist".equals(mode); }

    /** An empty blacklist restricts nobody. */
    public boolean allowsEveryone() { return "blacklist".equals(mode) && players.isEmpty(); }

    public SharingReceivePolicy withMode(boolean enabled) {
        return new SharingReceivePolicy(enabled ? "whitelist" : "blacklist", players);
    }

    public SharingReceivePolicy add(Player player) {
        // A UUID already present returns this same instance, so a duplicate never trips the size
        // limit.
        if (players.stream().anyMatch(existing -> existing.uuid().equals(player.uuid()))) return this;
        if (players.size() >= MAX_PLAYERS) throw new IllegalArgumentException("The list is full (100 players).");
        List<Player> updated = new ArrayList<>(players);
        updated.add(player);
        return new SharingReceivePolicy(mode, updated);
    }

    public SharingReceivePolicy remove(Player player) {
        return new SharingReceivePolicy(mode, players.stream()
                .filter(entry -> !entry.uuid().equals(player.uuid())).toList());
    }

    public record Player(String uuid, String username) {
        public Player {
            // Normalise to the undashed lowercase UUID form before validating.
            uuid = uuid == null ? "" : uuid.replace("-", "").toLowerCase(Locale.ROOT);
            // After normalizing, dashed and undashed forms of one UUID are equal; usernames must
            // be 3 to 16 letters, digits or underscores.
            if (!uuid.matches("[0-9a-f]{32}")
                    || username == null || !username.matches("[A-Za-z0-9_]{3,16}")) {
                throw new IllegalArgumentException("Invalid Minecraft player");
            }
        }
    }
}
