package com.rennotec.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
public final class CompatId {
    private CompatId() {}

    /**
     * Builds an identifier from separate namespace and path strings.
     */
    public static class_2960 of(String namespace, String path) {
        return class_2960.method_60655(namespace, path);
    }
}
