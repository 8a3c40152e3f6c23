/*
 * Reads values from an NBT compound with fallbacks, so a null compound or key yields the fallback,
 * or a fresh empty compound, instead of an exception.
 */
package com.rennotec.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.nbt.CompoundTag;

@Environment(EnvType.CLIENT)
public final class NbtCompat {
    private NbtCompat() {}

    public static CompoundTag compoundOrEmpty(CompoundTag root, String key) {
        // On null input the result is a detached empty compound, so writes to it are stored
        // nowhere.
        if (root == null || key == null) return new CompoundTag();
        return root.getCompoundOrEmpty(key);
    }

    public static String stringOr(CompoundTag root, String key, String fallback) {
        if (root == null || key == null) return fallback;
        return root.getStringOr(key, fallback);
    }

    public static int intOr(CompoundTag root, String key, int fallback) {
        if (root == null || key == null) return fallback;
        return root.getIntOr(key, fallback);
    }
}
