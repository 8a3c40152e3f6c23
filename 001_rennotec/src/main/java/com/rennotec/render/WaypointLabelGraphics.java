/*
 * Drawing helpers for waypoint labels: items at a given alpha, text with a hand-drawn one-pixel
 * shadow, texture blits, and text centered and scaled around a point. The centering helper takes
 * ink bounds from TextInkMetrics, so the visible pixels are centered rather than the advance box.
 */
package com.rennotec.render;

import com.rennotec.client.WaypointIconAlphaRegistry;
import com.rennotec.client.compat.GuiCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

final class WaypointLabelGraphics {
    private WaypointLabelGraphics() {
    }

    static void renderItemWithAlpha(GuiGraphics graphics, Minecraft minecraft, ItemStack stack, int x, int y, int alpha) {
        // Nothing is drawn for a null or empty stack or an alpha of zero or less.
        if (graphics == null || stack == null || stack.isEmpty() || alpha <= 0) return;
        WaypointIconAlphaRegistry.renderWithAlpha(graphics, alpha, () -> graphics.renderItem(stack, x, y));
    }

    /**
     * The shadow goes first at +1,+1 so the main text lands over it. Either layer is skipped when
     * its alpha byte is zero, and the font's own shadow is turned off.
     */
    static void drawString(GuiGraphics graphics, Font font, String text, int x, int y, int color, int shadowColor) {
        if (text == null || text.isEmpty()) return;
        if (visibleTextColor(shadowColor)) {
            graphics.drawString(font, text, x + 1, y + 1, shadowColor, false);
        }
        if (visibleTextColor(color)) {
            graphics.drawString(font, text, x, y, color, false);
        }
    }

    /**
     * The unsigned shift keeps the alpha byte positive, so 0x80000000 gives 128 and counts as
     * visible.
     */
    static boolean visibleTextColor(int color) { return color >>> 24 > 0; }

    static void blitNearest(GuiGraphics graphics, Minecraft minecraft, Identifier texture, int x, int y, int width, int height, int tintColor) {
        if (graphics == null || texture == null) return;
        GuiCompat.blit(graphics, texture, x, y, 0.0f, 0.0f, width, height, width, height, tintColor);
    }

    static void drawCenteredStringScaled(GuiGraphics graphics, Font font, String text, int centerX, int centerY,
                                         int color, int shadowColor, float scale) {
        if (text == null || text.isEmpty()) return;
        float resolvedScale = Mth.clamp(scale, 0.01f, 20.0f);
        boolean shadow = (shadowColor & 0xFF000000) != 0;
        TextInkBounds ink = TextInkMetrics.measureTextInkBounds(font, text, shadow);
        // Example: ink width 20, scale 2 and centerX 100 give drawX 80; subtracting ink.left then
        // lines the ink's left edge up with drawX.
        int drawX = Math.round(centerX - ink.width() * resolvedScale / 2.0f);
        int drawY = Math.round(centerY - ink.height() * resolvedScale / 2.0f);
        // A scale within 0.001 of 1 draws directly, without a matrix push.
        if (resolvedScale >= 0.999f && resolvedScale <= 1.001f) {
            drawString(graphics, font, text, drawX - ink.left, drawY - ink.top, color, shadowColor);
            return;
        }
        // The translation comes before the scale, so the -ink.left and -ink.top offsets are in
        // unscaled text units; the pop restores the pose.
        GuiCompat.pose(graphics).pushMatrix();
        GuiCompat.pose(graphics).translate(drawX, drawY);
        GuiCompat.pose(graphics).scale(resolvedScale, resolvedScale);
        drawString(graphics, font, text, -ink.left, -ink.top, color, shadowColor);
        GuiCompat.pose(graphics).popMatrix();
    }
}
