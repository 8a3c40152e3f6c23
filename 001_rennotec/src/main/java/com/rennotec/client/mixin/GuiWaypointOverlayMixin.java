/*
 * Draws waypoint overlay labels and the toggle-sneak indicator on the HUD by hooking the return of
 * Hud.extractRenderState and wrapping its extractor in GuiGraphics26, the type both renderers
 * take.
 */
package com.rennotec.client.mixin;

import com.rennotec.WaypointsClient;
import com.rennotec.client.compat.GuiGraphics26;
import com.rennotec.render.WaypointOverlayLabelRenderer;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public class GuiWaypointOverlayMixin {
    @Inject(method = "extractRenderState", at = @At("RETURN"))
    private void rennotec$extractWaypointOverlay(final GuiGraphicsExtractor extractor,
                                                   final DeltaTracker tickDelta,
                                                   final CallbackInfo ci) {
        // Both calls below share this one wrapper, so labels and then the indicator go into the
        // same extractor, in that order.
        final GuiGraphics26 graphics = new GuiGraphics26(extractor);
        WaypointOverlayLabelRenderer.render(graphics,
                tickDelta,
                WaypointsClient.getRenderWaypointManager(),
                WaypointsClient.getConfig());
        WaypointsClient.renderToggleSneakIndicator(graphics);
    }
}
