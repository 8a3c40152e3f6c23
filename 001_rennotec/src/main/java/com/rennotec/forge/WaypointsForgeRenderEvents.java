package com.rennotec.forge;

import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.vertex.PoseStack;
import com.rennotec.client.WaypointWorldRenderer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.resources.Identifier;
import net.minecraftforge.client.FramePassManager;
import net.minecraftforge.client.event.AddFramePassEvent;

final class WaypointsForgeRenderEvents {
    private static boolean registered;

    private WaypointsForgeRenderEvents() {
    }

    /**
     * The flag keeps a repeated call from adding the frame pass twice.
     */
    static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        AddFramePassEvent.BUS.addListener(WaypointsForgeRenderEvents::addWaypointPass);
    }

    private static void addWaypointPass(AddFramePassEvent event) {
        event.addPass(
                Identifier.fromNamespaceAndPath("rennotec", "world_waypoints"),
                new FramePassManager.PassDefinition() {
                    @Override
                    public void extracts(LevelTargetBundle targetBundle, FramePass framePass, DeltaTracker deltaTracker) {
                        // Declaring read and write on the main target orders this pass against the
                        // others using it. The reassigned handle is the one later passes must see.
                        targetBundle.main = framePass.readsAndWrites(targetBundle.main);
                        // Captured while the frame is built, so the late world pass, which is added
                        // only when something is queued, draws it in this frame. A fresh PoseStack
                        // each frame starts from an identity transform.
                        WaypointWorldRenderer.renderNative(new PoseStack());
                    }

                    @Override
                    public void executes(LevelRenderState levelState) {
                    }
                });
    }
}
