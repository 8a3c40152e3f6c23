/*
 * Notices when the connection moves to a different server address during a session and names a
 * world id for the new address. onWorldJoin records the join address, detectTransferredWorldId
 * compares the live address with the last one seen, and onWorldDisconnect clears both.
 */
package com.rennotec.client;

import net.minecraft.client.Minecraft;

public final class ServerTransferService {
    private String initialRemoteAddress;
    private String activeRemoteAddress;

    public void onWorldJoin(Minecraft client) {
        initialRemoteAddress = WorldContextResolver.remoteAddressKey(client);
        activeRemoteAddress = initialRemoteAddress;
    }

    public void onWorldDisconnect() {
        initialRemoteAddress = null;
        activeRemoteAddress = null;
    }

    /**
     * Returns null when the client is not in a world on a server, when no join address was
     * recorded, when the address is unchanged, or when the derived id is blank or equal to
     * currentWorldId.
     */
    public String detectTransferredWorldId(Minecraft client, String currentWorldId) {
        if (client == null || client.player == null || client.level == null || client.getCurrentServer() == null) {
            return null;
        }
        if (initialRemoteAddress == null || initialRemoteAddress.isBlank()) {
            return null;
        }

        String liveRemote = WorldContextResolver.remoteAddressKey(client);
        if (liveRemote == null || liveRemote.isBlank()) {
            return null;
        }
        // Reacts only when the address changes. A return to the join address gives the join
        // server's own world id.
        if (liveRemote.equals(activeRemoteAddress)) {
            return null;
        }
        // Recorded before the id checks below, so a given address change is reported at most once
        // even if its id is rejected.
        activeRemoteAddress = liveRemote;
        String transferWorldId = liveRemote.equals(initialRemoteAddress)
                ? WorldContextResolver.worldId(client)
                : resolveTransferredWorldId(WorldContextResolver.worldId(client), liveRemote);
        if (transferWorldId == null || transferWorldId.isBlank() || transferWorldId.equals(currentWorldId)) {
            return null;
        }
        return transferWorldId;
    }

    /**
     * A blank base becomes "default". The raw address is hashed before it is sanitized and trimmed
     * to 48 characters, so addresses that sanitize or truncate alike still get different suffixes
     * unless their hashes collide. The result is base + "__transfer_" + remote + "_" + hash,
     * sanitized once more.
     */
    public static String resolveTransferredWorldId(String baseWorldId, String liveRemote) {
        String base = (baseWorldId == null || baseWorldId.isBlank()) ? "default" : baseWorldId;
        String remoteRaw = liveRemote == null ? "" : liveRemote;
        String hash = ModPaths.shortHash(remoteRaw);
        String remote = ModPaths.sanitizeForFilename(remoteRaw);
        if (remote.length() > 48) {
            remote = remote.substring(0, 48);
        }
        return ModPaths.sanitizeForFilename(base + "__transfer_" + remote + "_" + hash);
    }
}
