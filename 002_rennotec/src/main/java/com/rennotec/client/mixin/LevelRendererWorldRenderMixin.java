/*
 * Appends a waypoint drawing pass to the world frame graph, hooked at the end of the renderer's
 * late debug pass setup so it is added after that debug work.
 */
package com.rennotec.client.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.rennotec.client.WaypointWorldRenderer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public final class LevelRendererWorldRenderMixin {
	@Shadow
	private LevelTargetBundle targets;

	@Inject(method = "addLateDebugPass", at = @At("TAIL"))
	private void rennotec$addLateDebugPass(
			FrameGraphBuilder frameGraphBuilder,
			Vec3 cameraPosition,
			GpuBufferSlice fogBuffer,
			Frustum frustum,
			CallbackInfo ci
	) {
		FramePass pass = frameGraphBuilder.addPass("rennotec");
		// Reassigning targets.main to the handle returned by readsAndWrites marks this pass as the
		// newest writer of the main target, so later passes that use it are ordered after the
		// waypoint draw.
		targets.main = pass.readsAndWrites(targets.main);
		// The method reference runs only when the graph executes, not while the pass is being
		// built.
		pass.executes(WaypointWorldRenderer::renderWorldPassImmediate);
	}
}
