package com.rennotec.client.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.rennotec.client.WaypointWorldRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Appends the add-on's waypoint pass to the frame graph at {@code addLateDebugPass} TAIL, after the
 * core passes have been added.
 */
@Environment(EnvType.CLIENT)
@Mixin(LevelRenderer.class)
public final class LevelRendererWorldRenderMixin {
    @Shadow
    private LevelTargetBundle targets;

    /**
     * TAIL runs after the method has added the core passes, so this pass is added last.
     */
    @Inject(method = "addLateDebugPass", at = @At("TAIL"))
    private void rennotec$addLateDebugPass(
            FrameGraphBuilder frameGraphBuilder,
            Vec3 vec3,
            GpuBufferSlice gpuBufferSlice,
            Frustum frustum,
            CallbackInfo ci) {
        FramePass pass = frameGraphBuilder.addPass("rennotec");
        // The handle returned by the pass replaces the stored one, so later users of main
        // get this pass's version.
        targets.main = pass.readsAndWrites(targets.main);
        // Runs only when the graph executes this pass, not while it is being built.
        pass.executes(WaypointWorldRenderer::renderWorldPassImmediate);
    }
}
