package com.rennotec.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2487;

@Environment(EnvType.CLIENT)
public final class NbtCompat {
    private NbtCompat() {}

    /**
     * A null root or key gives a fresh empty compound that is not attached to any root, so writes
     * to it are not kept.
     */
    public static class_2487 compoundOrEmpty(class_2487 root, String key) {
        if (root == null || key == null) return new class_2487();
        return root.method_68568(key);
    }

    /**
     * The fallback also covers a null root or key, before any lookup runs.
     */
    public static String stringOr(class_2487 root, String key, String fallback) {
        if (root == null || key == null) return fallback;
        return root.method_68564(key, fallback);
    }

    public static int intOr(class_2487 root, String key, int fallback) {
        if (root == null || key == null) return fallback;
        return root.method_68083(key, fallback);
    }
}
