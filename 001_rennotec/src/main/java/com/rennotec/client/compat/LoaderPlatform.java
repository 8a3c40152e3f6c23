/*
 * Small facade over the Fabric loader singleton for the game and config directories and for
 * mod-presence checks.
 */
package com.rennotec.client.compat;

import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class LoaderPlatform {
    private LoaderPlatform() {}

    /**
     * Reports "quilt" when a mod with id quilt_loader is present, and "fabric" otherwise.
     */
    public static String loaderName() {
        return FabricLoader.getInstance().isModLoaded("quilt_loader") ? "quilt" : "fabric";
    }

    public static Path gameFolder() {
        return FabricLoader.getInstance().getGameDir();
    }

    public static Path configFolder() {
        return FabricLoader.getInstance().getConfigDir();
    }

    public static boolean isModLoaded(String id) {
        return FabricLoader.getInstance().isModLoaded(id);
    }
}
