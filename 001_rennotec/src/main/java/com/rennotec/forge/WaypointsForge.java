/*
 * Runs when Forge constructs the "rennotec" mod: shared init first, then client event hooks,
 * client init, config screen and world render pass registration, in that order.
 */
package com.rennotec.forge;

import com.rennotec.WaypointsClient;
import com.rennotec.WaypointsMod;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod("rennotec")
public final class WaypointsForge {
    public WaypointsForge(FMLJavaModLoadingContext context) {
        initialize(context);
    }

    private static void initialize(FMLJavaModLoadingContext context) {
        WaypointsMod.init();
        WaypointsForgeClientEvents.register(context);
        WaypointsClient.initClient();
        WaypointsForgeConfigScreen.register();
        WaypointsForgeRenderEvents.register();
    }
}
