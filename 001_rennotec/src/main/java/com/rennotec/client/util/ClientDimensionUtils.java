/*
 * Turns dimension identifiers into a small set of canonical ids, so alternate nether, end and
 * overworld spellings compare equal. The fallback for missing or unreadable input is always
 * "minecraft:overworld".
 */
package com.rennotec.client.util;

import java.util.Locale;

import net.minecraft.client.Minecraft;

public final class ClientDimensionUtils {
    private ClientDimensionUtils() {
    }

    /**
     * The input is trimmed and lowercased before matching, so " Mod:Game_Nether" becomes
     * "mod:game_nether", which ends with ":game_nether" and maps to "minecraft:the_nether".
     * Unmatched ids come back only trimmed and lowercased.
     */
    public static String canonicalize(String raw) {
        if (raw == null || raw.isBlank()) {
            return "minecraft:overworld";
        }
        String id = raw.trim().toLowerCase(Locale.ROOT);
        if ("minecraft:the_nether".equals(id) || "minecraft:nether".equals(id) || "minecraft:game_nether".equals(id) || id.endsWith(":game_nether")) {
            return "minecraft:the_nether";
        }
        if ("minecraft:the_end".equals(id) || "minecraft:end".equals(id) || "minecraft:game_end".equals(id) || id.endsWith(":game_end")) {
            return "minecraft:the_end";
        }
        if ("minecraft:overworld".equals(id) || "minecraft:game_world".equals(id) || id.endsWith(":game_world")) {
            return "minecraft:overworld";
        }
        return id;
    }

    /**
     * Any failure while reading or converting the level's dimension falls back to the overworld,
     * so callers always get a non-null id.
     */
    public static String resolve(Minecraft client) {
        if (client == null || client.level == null || client.level.dimension() == null) {
            return "minecraft:overworld";
        }
        try {
            return canonicalize(client.level.dimension().identifier().toString());
        } catch (Throwable ignored) {
            return "minecraft:overworld";
        }
    }
}
