/*
 * Stateless static helpers that find a player's UUID, tell whether a skin is just the built-in
 * default for that UUID, and pick which skin to keep. resolveLocalUuid relies on parseUuidOrNull
 * to read the profile id from its string form. preferAvailableSkin calls isLikelyDefaultRemoteSkin
 * so that a default-looking skin never replaces a cached one.
 */
package com.rennotec.client.screen;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.world.entity.player.PlayerSkin;

/**
 * Small helper class for player-head skin resolution.
 */
@Environment(EnvType.CLIENT)
final class WaypointPlayerSkinUtil {
    private WaypointPlayerSkinUtil() {
    }

    /**
     * Tries getUser().getProfileId() first, parsed from its string form, then
     * player.getUUID(). Returns null if neither yields an id.
     */
    static UUID resolveLocalUuid(Minecraft mc) {
        if (mc == null) {
            return null;
        }

        if (mc.getUser() != null && mc.getUser().getProfileId() != null) {
            UUID fromUser = parseUuidOrNull(mc.getUser().getProfileId().toString());
            if (fromUser != null) {
                return fromUser;
            }
        }

        if (mc.player != null && mc.player.getUUID() != null) {
            return mc.player.getUUID();
        }

        return null;
    }

    /**
     * A null observed skin returns cached, even when cached is also null. A default-looking
     * observed skin is dropped only when a cached skin exists, so a real skin replaces the cache
     * and a placeholder never does.
     */
    static PlayerSkin preferAvailableSkin(PlayerSkin cached, PlayerSkin observed, UUID verified, UUID listed) {
        if (observed == null) {
            return cached;
        }
        // Checks the observed skin against the default for both ids, because either one may be the
        // id the default was built from.
        boolean placeholder = isLikelyDefaultRemoteSkin(observed, verified, null)
                || (listed != null && isLikelyDefaultRemoteSkin(observed, listed, null));
        return placeholder && cached != null ? cached : observed;
    }

    /**
     * Returns true for a null skin and false for a null uuid. Otherwise it is true only when the
     * body texture equals DefaultPlayerSkin's pick for that uuid, and any exception counts as not
     * default.
     */
    static boolean isLikelyDefaultRemoteSkin(PlayerSkin skin, UUID uuid, Minecraft mc) {
        if (skin == null) {
            return true;
        }
        if (uuid == null) {
            return false;
        }

        try {
            PlayerSkin fallback = DefaultPlayerSkin.get(uuid);
            boolean matchesFallback = fallback != null
                    && fallback.body() != null
                    && skin.body() != null
                    && fallback.body().equals(skin.body());
            if (!matchesFallback) {
                return false;
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Skips version-3 (name-based) UUIDs and prefers verified over listed, so it yields null when
     * both are null or name-based.
     */
    static UUID remoteProfileUuid(UUID verified, UUID listed) {
        if (verified != null && verified.version() != 3) {
            return verified;
        }
        return listed != null && listed.version() != 3 ? listed : null;
    }

    static boolean isLikelyMinecraftName(String raw) {
        if (raw == null || raw.isBlank()) {
            return false;
        }
        String trimmed = raw.trim();
        // Only 3 to 16 characters are allowed after trimming, and Character.isLetterOrDigit also
        // admits non-ASCII letters.
        if (trimmed.length() < 3 || trimmed.length() > 16) {
            return false;
        }
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c == '_' || Character.isLetterOrDigit(c)) {
                continue;
            }
            return false;
        }
        return true;
    }

    static UUID parseUuidOrNull(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String trimmed = raw.trim();
        try {
            return UUID.fromString(trimmed);
        } catch (Exception ignored) {
            // Accepts any dash layout by stripping every dash and then re-dashing as 8-4-4-4-12.
            // If the text holds non-hex characters, the regex leaves it unchanged and the second
            // parse returns null.
            String undashed = trimmed.replace("-", "");
            if (undashed.length() != 32) {
                return null;
            }
            String dashed = undashed.replaceFirst("([0-9a-fA-F]{8})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{12})", "$1-$2-$3-$4-$5");
            try {
                return UUID.fromString(dashed);
            } catch (Exception ignored2) {
                return null;
            }
        }
    }
}
