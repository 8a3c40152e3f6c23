/*
 * Draws a small player face in the GUI and picks the best skin it can find for a username. It
 * first checks the current connection's player list, by exact name and then ignoring case, and
 * then a shared skin cache keyed by lowercased name. When no skin is found, or only a
 * default-looking one, it starts an asynchronous profile and skin fetch whose result lands in that
 * cache for later frames. Each UUID it resolves is passed to SharingPlayerIdentities.remember, and
 * any exception while drawing leaves a flat square in the face's place.
 */
package com.rennotec.client.screen;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.services.ProfileResult;
import com.rennotec.client.sharing.SharingPlayerIdentities;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

final class SharePlayerFace {
    /**
     * Keyed by lowercased username so lookups ignore case; it is written both by the render path
     * and by async fetch callbacks, so it is a concurrent map.
     */
    private static final Map<String, PlayerSkin> CACHED_SKINS = new ConcurrentHashMap<>();
    /**
     * UUIDs with a fetch in flight; an entry is removed when its fetch completes, with or without
     * error, so a failed fetch can start again on a later frame.
     */
    private static final Set<UUID> REMOTE_SKIN_LOADS = ConcurrentHashMap.newKeySet();

    private SharePlayerFace() {
    }

    /** A skin for this name (any case) is already cached, so drawing it needs no fetch. */
    static boolean cached(String username) {
        return username != null && CACHED_SKINS.containsKey(username.toLowerCase(Locale.ROOT));
    }

    /**
     * Passes the id string that SharingPlayerIdentities holds for this name as the verified player
     * id.
     */
    static void render(GuiGraphics graphics, String username, int x, int y, int size) {
        render(graphics, username, SharingPlayerIdentities.uuid(username), x, y, size);
    }

    /**
     * Runs every frame for each visible face, so an uncached remote player shows a default skin
     * until the async fetch fills the cache.
     */
    static void render(GuiGraphics graphics, String username, String playerId, int x, int y, int size) {
        Minecraft minecraft = Minecraft.getInstance();
        String name = username != null ? username : "Player";
        UUID verifiedId = WaypointPlayerSkinUtil.parseUuidOrNull(playerId);
        // When playerId does not parse, a name-based UUID is derived; it is used only to choose a
        // default skin, so one name always gets the same default.
        UUID fallbackId = verifiedId != null
                ? verifiedId
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        String key = name.toLowerCase(Locale.ROOT);
        try {
            PlayerInfo info = minecraft.getConnection() != null
                    ? minecraft.getConnection().getPlayerInfo(name)
                    : null;
            // getPlayerInfo needs the exact name, so the loop retries ignoring case; "steve" then
            // finds "Steve".
            if (info == null && minecraft.getConnection() != null) {
                for (PlayerInfo candidate : minecraft.getConnection().getOnlinePlayers()) {
                    if (candidate.getProfile().name().equalsIgnoreCase(name)) {
                        info = candidate;
                        break;
                    }
                }
            }
            UUID resolvedId = null;
            if (info != null) {
                resolvedId = info.getProfile().id();
                if (resolvedId != null) {
                    SharingPlayerIdentities.remember(name, resolvedId.toString());
                }
            }
            // A parsed playerId wins over the player-list id, and MinecraftProfileLookup is asked
            // only when both are missing.
            UUID skinId = verifiedId != null ? verifiedId : resolvedId;
            if (skinId == null) {
                skinId = MinecraftProfileLookup.resolve(name);
                if (skinId != null) {
                    SharingPlayerIdentities.remember(name, skinId.toString());
                }
            }
            // The live player-list skin is preferred; the cache is used only when the player is
            // not on the current connection.
            PlayerSkin skin = info != null ? info.getSkin() : CACHED_SKINS.get(key);
            boolean placeholder = WaypointPlayerSkinUtil.isLikelyDefaultRemoteSkin(skin, skinId, minecraft);
            // Only player-list skins that don't look like defaults are cached, so a placeholder
            // never overwrites a good cached skin.
            if (info != null && !placeholder) {
                CACHED_SKINS.put(key, skin);
            }
            // loadRemoteSkin returns at once, so the cache read just after it only finds a skin
            // from a fetch that has already finished.
            if ((skin == null || placeholder) && skinId != null) {
                loadRemoteSkin(minecraft, skinId, name, key);
                PlayerSkin cached = CACHED_SKINS.get(key);
                if (cached != null) {
                    skin = cached;
                }
            }
            if (skin == null) {
                skin = DefaultPlayerSkin.get(fallbackId);
            }
            PlayerFaceRenderer.draw(graphics, skin, x, y, size);
        } catch (Throwable ignored) {
            // Same size as the face, so surrounding layout does not shift on failure.
            graphics.fill(x, y, x + size, y + size, 0xFF344556);
        }
    }

    private static void loadRemoteSkin(Minecraft minecraft, UUID playerId, String username, String key) {
        // add returns false while this UUID is already being fetched, so repeated frames don't
        // start duplicate requests.
        if (!REMOTE_SKIN_LOADS.add(playerId)) {
            return;
        }
        new GameProfile(playerId, username);
        // A null profile result completes with an empty Optional, so the completion step still
        // runs and clears the in-flight mark.
        CompletableFuture.supplyAsync(() -> minecraft.services().sessionService().fetchProfile(playerId, true))
                .thenCompose((ProfileResult result) -> result != null
                        ? minecraft.getSkinManager().get(result.profile())
                        : CompletableFuture.completedFuture(Optional.empty()))
                .whenComplete((skin, error) -> {
                    if (error == null) {
                        skin.ifPresent(value -> CACHED_SKINS.put(key, value));
                    }
                    REMOTE_SKIN_LOADS.remove(playerId);
                });
    }
}
