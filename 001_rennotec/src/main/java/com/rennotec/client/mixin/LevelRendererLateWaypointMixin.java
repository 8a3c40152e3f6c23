/*
 * Ties a late waypoint highlight pass to LevelRenderer's lifecycle: each render call first resets
 * per-frame state through beginFrame, the always-on-top pass setup then lets
 * WaypointLateWorldRenderer add its own frame-graph pass, and closing the renderer also closes the
 * highlight buffers. The pass needs the renderer's private target bundle, which it reaches through
 * a shadowed field.
 */
package com.rennotec.client.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.rennotec.client.WaypointLateWorldRenderer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererLateWaypointMixin
{
    /**
     * This gives addPass the level renderer's own target bundle rather than a separate one.
     */
    @Shadow
    @Final
    private LevelTargetBundle targets;

    @Inject(method = "render", at = @At("HEAD"))
    private void rennotec$beginHighlightFrame(final CallbackInfo ci)
    {
        WaypointLateWorldRenderer.beginFrame();
    }

    @Inject(method = "addAlwaysOnTopPass", at = @At("HEAD"))
    private void rennotec$addLateHighlights(final FrameGraphBuilder graph,
                                              final FeatureRenderDispatcher.PreparedFrame preparedFrame,
                                              final GpuBufferSlice fog,
                                              final CallbackInfo ci)
    {
        // HEAD adds this pass to the graph before addAlwaysOnTopPass adds anything of its own.
        WaypointLateWorldRenderer.addPass(graph, targets, fog);
    }

    @Inject(method = "close", at = @At("TAIL"))
    private void rennotec$closeHighlightBuffers(final CallbackInfo ci)
    {
        WaypointLateWorldRenderer.close();
    }
}
