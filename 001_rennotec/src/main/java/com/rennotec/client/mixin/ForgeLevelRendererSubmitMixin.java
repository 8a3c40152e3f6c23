/*
 * Appends waypoint geometry to the world render by hooking the end of LevelRenderer's block-entity
 * submission and passing its pose stack and submit collector to
 * WaypointWorldRenderer.renderNative.
 */
package com.rennotec.client.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.rennotec.client.WaypointWorldRenderer;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public final class ForgeLevelRendererSubmitMixin
{
    /**
     * TAIL runs the call after all of the frame's block entities have been submitted, so waypoint
     * nodes are added to the same collector after them.
     */
    @Inject(method = "submitBlockEntities", at = @At("TAIL"))
    private void rennotec$submitGeometry(final PoseStack matrices,
                                           final LevelRenderState levelRenderState,
                                           final SubmitNodeCollector submit,
                                           final CallbackInfo ci)
    {
        WaypointWorldRenderer.renderNative(matrices, submit);
    }
}
