/*
 * Keeps the last realm the client picked and uses it to describe the realm behind a server entry;
 * id and owner are known only if remember ran first, otherwise a trimmed server name with id 0 is
 * returned.
 */
package com.rennotec.client;

import com.mojang.realmsclient.dto.RealmsServer;

import net.minecraft.client.multiplayer.ServerData;

public final class RealmConnectionContext {
    /**
     * Volatile; each remember call replaces the value that readers see.
     */
    private static volatile RealmInfo lastRealm;

    private RealmConnectionContext() {}

    public static void remember(RealmsServer server) {
        if (server == null) {
            return;
        }
        lastRealm = new RealmInfo(server.id, clean(server.name), clean(server.owner));
    }

    public static RealmInfo currentFor(ServerData serverData) {
        if (serverData == null || !serverData.isRealm()) {
            return null;
        }
        RealmInfo info = lastRealm;
        // Matches when either name is null, so a remembered realm without a name fits any realm
        // entry.
        if (info != null && info.matches(serverData.name)) {
            return info;
        }

        String name = clean(serverData.name);
        return name != null ? new RealmInfo(0, name, null) : null;
    }

    private static String clean(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    public record RealmInfo(long id, String name, String owner) {
        public String storageName() {
            // Example: name null, id 42, owner "o" gives base "realm_42", then "realm_42_o" before
            // sanitizing.
            String base = name != null ? name : id > 0 ? "realm_" + id : "realm";
            return owner != null
                    ? ModPaths.sanitizeForFilename(base + "_" + owner)
                    : ModPaths.sanitizeForFilename(base);
        }

        private boolean matches(String serverName) {
            return name == null || serverName == null || name.equals(serverName);
        }
    }
}
