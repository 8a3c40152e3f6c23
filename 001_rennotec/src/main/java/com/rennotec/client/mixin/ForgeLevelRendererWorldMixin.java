/*
 * Hooks the end of LevelRenderer.renderSectionLayer so that waypoint geometry is drawn right after
 * the translucent chunk layer, and skips every other layer.
 */
package com.rennotec.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.rennotec.client.WaypointWorldRenderer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public final class ForgeLevelRendererWorldMixin {
    /**
     * TAIL runs after vanilla has drawn this layer, so waypoints land on top of the finished
     * translucent geometry.
     */
    @Inject(
            method = "renderSectionLayer",
            at = @At("TAIL")
    )
    private void rennotec$renderAfterTranslucent(
            RenderType renderType,
            double cameraX,
            double cameraY,
            double cameraZ,
            Matrix4f view,
            Matrix4f projection,
            CallbackInfo callbackInfo
    ) {
        // Identity comparison with RenderType.translucent(), so calls for solid, cutout and other
        // layers return without drawing.
        if (renderType != RenderType.translucent()) {
            return;
        }

        // Waypoints are drawn once the translucent layer is done, starting from a fresh pose stack.
        PoseStack poseStack = new PoseStack();
        WaypointWorldRenderer.renderNative(poseStack);
    }
}
