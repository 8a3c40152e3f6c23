/*
 * After ToastManager renders, passes the graphics context and a vertical offset to UiToastRenderer
 * so its notices are drawn.
 */
package com.rennotec.client.mixin;

import com.rennotec.client.screen.UiToastRenderer;

import java.util.BitSet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
// Compat: toast overlay mixes into ToastManager to draw notice toasts below the occupied vanilla toast slots.
@Mixin(ToastManager.class)
public class ToastOverlayMixin {
    /**
     * The vanilla bit set that marks which toast slots are in use.
     */
    @Shadow @Final private BitSet occupiedSlots;

    @Inject(method = "render", at = @At("TAIL"))
    private void rennotec$renderNotices(GuiGraphics drawContext, CallbackInfo ci) {
        // length() is the highest set bit plus one, so gaps still count: with slots 0 and 2
        // occupied, the offset is 3 * 32 = 96.
        UiToastRenderer.render(drawContext, this.occupiedSlots.length() * 32);
    }
}
