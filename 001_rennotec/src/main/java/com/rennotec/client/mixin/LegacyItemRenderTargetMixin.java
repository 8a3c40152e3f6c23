/*
 * Lets LegacyItemAlphaRenderer redirect Minecraft.getMainRenderTarget to its own target and ties
 * its cleanup to Minecraft.close.
 */
package com.rennotec.client.mixin;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.rennotec.render.LegacyItemAlphaRenderer;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Returns the item drawing target as the main render target while one is active, and releases it on close. */
@Mixin(Minecraft.class)
public class LegacyItemRenderTargetMixin {
    /**
     * HEAD plus cancellable lets the hook supply a return value before any vanilla code runs.
     */
    @Inject(method = "getMainRenderTarget", at = @At("HEAD"), cancellable = true)
    private void rennotec$itemTarget(CallbackInfoReturnable<RenderTarget> callback) {
        RenderTarget target = LegacyItemAlphaRenderer.drawingTarget();
        // When no drawing target is active, nothing is set and vanilla returns its usual main
        // target.
        if (target != null) callback.setReturnValue(target);
    }

    /**
     * Runs at the start of Minecraft.close, before vanilla teardown.
     */
    @Inject(method = "close", at = @At("HEAD"))
    private void rennotec$releaseItemTarget(CallbackInfo ignored) {
        LegacyItemAlphaRenderer.close();
    }
}
