/*
 * Shows the client's own account in place of the local player's entry in player listings, but only
 * when the extra-features gate, the nick-hider option and the server policy all allow it. Callers
 * pass each listed entry to replacement, which compares its id with the account id and the
 * in-world player UUID. On a match it returns a substitute entry built from the account profile.
 * That profile is fetched on a background future once per account id, so early calls get null and
 * the original entry stays.
 */
package com.rennotec.client;

import com.mojang.authlib.GameProfile;
import com.rennotec.WaypointsClient;
import com.rennotec.WaypointsMod;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

/** Presents the client account in place of the local player in player listings. */
public final class NickHider {
    private static UUID accountId;
    private static CompletableFuture<GameProfile> profile;
    private static PlayerInfo accountInfo;

    private NickHider() {}

    public static boolean enabled() {
        ModConfig config = WaypointsClient.getConfig();
        return ExtraFeatures.enabled(config) && config.nickHider && ServerFeaturePolicy.allowsMod();
    }

    public static boolean isLocal(UUID id) {
        Minecraft minecraft = Minecraft.getInstance();
        return enabled() && matchesLocal(id, minecraft.getUser().getProfileId(),
                minecraft.player == null ? null : minecraft.player.getUUID());
    }

    /**
     * Either id counts as local because the account profile id and the player entity's UUID are
     * checked separately; a null id never matches.
     */
    static boolean matchesLocal(UUID id, UUID account, UUID entity) {
        return id != null && (id.equals(account) || id.equals(entity));
    }

    public static Component name() {
        return Component.literal(Minecraft.getInstance().getUser().getName());
    }

    public static PlayerInfo replacement(PlayerInfo listed) {
        // Returning null for the substitute entry itself stops it from being replaced again.
        if (listed == accountInfo || !enabled()) {
            return null;
        }
        UUID id = listed.getProfile().id();
        return isLocal(id) ? accountInfo() : null;
    }

    private static PlayerInfo accountInfo() {
        Minecraft minecraft = Minecraft.getInstance();
        UUID id = minecraft.getUser().getProfileId();
        if (id == null) {
            return null;
        }
        // A new account id drops the cached entry and starts a fresh fetch; a failed fetch is
        // logged and yields null, so that account never gets a substitute.
        if (!id.equals(accountId)) {
            accountId = id;
            accountInfo = null;
            profile = CompletableFuture.supplyAsync(minecraft::getGameProfile).exceptionally(error -> {
                WaypointsMod.LOGGER.warn("Unable to resolve Nick Hider account profile", error);
                return null;
            });
        }
        // getNow never blocks: until the fetch completes this is null and no substitute is
        // returned.
        GameProfile authenticated = profile.getNow(null);
        if (accountInfo == null && authenticated != null) {
            accountInfo = new PlayerInfo(authenticated, false);
        }
        return accountInfo;
    }
}
