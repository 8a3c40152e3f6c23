/*
 * Hooks waypoint drawing into Fabric's world rendering events: the renderer first receives the
 * waypoint manager and config supplier, then draws at the end of the main pass and decides whether
 * the vanilla block outline appears.
 */
package com.rennotec.render;

import com.rennotec.client.ModConfig;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.WaypointWorldRenderer;

import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.client.renderer.state.BlockOutlineRenderState;

@Environment(EnvType.CLIENT)
public final class WaypointRenderCallbacks {
    private WaypointRenderCallbacks() {
    }

    public static void register(WaypointManager waypointManager, Supplier<ModConfig> configSupplier) {
        // Runs before the hooks below are added, so the renderer holds the manager and config
        // supplier whenever they fire.
        WaypointWorldRenderer.register(waypointManager, configSupplier);
        WorldRenderEvents.END_MAIN.register(WaypointWorldRenderer::renderEndMainTransparentImmediate);
        // The returned boolean alone decides whether vanilla draws its block outline; the context
        // and outline state go unused.
        WorldRenderEvents.BEFORE_BLOCK_OUTLINE.register((WorldRenderContext context, BlockOutlineRenderState outlineRenderState) -> WaypointWorldRenderer.shouldRenderVanillaBlockOutline());
    }
}
