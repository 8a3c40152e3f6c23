/*
 * Immutable snapshot of where the player is: server, world, dimension and instance keys plus the
 * visible players. valid requires all four keys to be non-blank; sameLocation compares all four,
 * sameServerNetwork only the server key.
 */
package com.rennotec.client.sharing;

import java.util.List;

record SharingWorldContext(String serverKey, String worldKey, String dimensionKey,
                           String instanceKey, List<String> visiblePlayers) {
    SharingWorldContext {
        visiblePlayers = visiblePlayers != null ? List.copyOf(visiblePlayers) : List.of();
    }

    boolean valid() {
        return serverKey != null && !serverKey.isBlank()
                && worldKey != null && !worldKey.isBlank()
                && dimensionKey != null && !dimensionKey.isBlank()
                && instanceKey != null && !instanceKey.isBlank();
    }

    boolean sameLocation(SharingWorldContext other) {
        return other != null && serverKey.equals(other.serverKey)
                && worldKey.equals(other.worldKey)
                && dimensionKey.equals(other.dimensionKey)
                && instanceKey.equals(other.instanceKey);
    }

    boolean sameServerNetwork(SharingWorldContext other) {
        return other != null && serverKey.equals(other.serverKey);
    }

    String presenceKey() {
        // NUL separators join the four keys into one string, so the same location gives the same
        // presence key.
        return serverKey + "\0" + worldKey + "\0" + dimensionKey + "\0" + instanceKey;
    }
}
