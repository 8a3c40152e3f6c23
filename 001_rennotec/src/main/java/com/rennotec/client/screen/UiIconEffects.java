/*
 * Draws animated glint overlays timed by the wall clock: one method tints an icon in two passes,
 * the other recolours text one glyph at a time. Both multiply the caller's alpha by 1.5, return
 * early on null input or non-positive alpha, and turn System.currentTimeMillis modulo a period
 * into a phase in [0,1). Calling them every frame therefore animates without any stored state.
 * Alphas are clamped to 0–255 before being packed into ARGB.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class UiIconEffects {
    private UiIconEffects() {
    }

    static void renderEnchantmentGlint(GuiGraphics graphics, Identifier texture, int x, int y,
                                       int width, int height, int textureSize,
                                       float alphaScale) {
        renderEnchantmentGlint(graphics, texture, x, y, width, height, textureSize, alphaScale, 1800L);
    }

    static void renderEnchantmentGlint(GuiGraphics graphics, Identifier texture, int x, int y,
                                       int width, int height, int textureSize,
                                       float alphaScale, long periodMillis) {
        alphaScale *= 1.5f;
        if (graphics == null || texture == null || alphaScale <= 0.0f) {
            return;
        }

        long safePeriod = Math.max(1L, periodMillis);
        double phase = (System.currentTimeMillis() % safePeriod) / (double) safePeriod;
        // The sine wave runs between 0 and 1, and the two passes fade in opposite directions; e.g.
        // at wave 1 with a scale of 1.5, the first pass gets round(64×1.5)=96 and the second gets
        // round(22×1.5)=33.
        double wave = (Math.sin(phase * Math.PI * 2.0) + 1.0) * 0.5;
        int violetAlpha = clampAlpha(Math.round((float) (30.0 + wave * 34.0) * alphaScale));
        int cyanAlpha = clampAlpha(Math.round((float) (22.0 + (1.0 - wave) * 28.0) * alphaScale));

        WaypointListRenderUtil.blitTintedScaledIcon(graphics, texture, x, y, width, height, textureSize,
                (violetAlpha << 24) | 0xB36CFF);
        WaypointListRenderUtil.blitTintedScaledIcon(graphics, texture, x, y, width, height, textureSize,
                (cyanAlpha << 24) | 0x69D8FF);
    }

    static void renderEnchantmentGlintText(GuiGraphics graphics, Font font, String text,
                                           int x, int y, float alphaScale) {
        renderEnchantmentGlintText(graphics, font, text, x, y, alphaScale, 2400L);
    }

    static void renderEnchantmentGlintText(GuiGraphics graphics, Font font, String text,
                                           int x, int y, float alphaScale, long periodMillis) {
        alphaScale *= 1.5f;
        if (graphics == null || font == null || text == null || text.isEmpty() || alphaScale <= 0.0f) {
            return;
        }

        int width = font.width(text);
        if (width <= 0) {
            return;
        }

        long safePeriod = Math.max(1L, periodMillis);
        double phase = (System.currentTimeMillis() % safePeriod) / (double) safePeriod;
        // A highlight band, a third of the text width kept between 12 and 28 px, sweeps over each
        // period from one band width before the text to one band width after it; e.g. 60-px text
        // gets a 20-px band whose centre moves from -20 to 80.
        int bandWidth = Math.max(12, Math.min(28, width / 3));
        double bandCenter = -bandWidth + phase * (width + bandWidth * 2.0);

        for (int index = 0; index < text.length(); index++) {
            String prefix = text.substring(0, index);
            String glyph = text.substring(index, index + 1);
            int glyphX = x + font.width(prefix);
            int glyphWidth = Math.max(1, font.width(glyph));
            double distance = Math.abs(glyphX - x + glyphWidth * 0.5 - bandCenter);
            double sweep = Math.max(0.0, 1.0 - distance / bandWidth);
            // Whitespace is skipped only after its position is worked out, and later glyphs still
            // measure from the full prefix, so spacing is kept.
            if (glyph.isBlank()) {
                continue;
            }

            double shimmer = (Math.sin(((double) (glyphX - x) / Math.max(1, width)) * Math.PI * 2.0
                    - phase * Math.PI * 2.0) + 1.0) * 0.5;
            int alpha = clampAlpha(Math.round((float) (28.0 + shimmer * 18.0 + sweep * 115.0) * alphaScale));
            // Glyphs near the band centre (sweep above 0.55) take one colour; the others alternate
            // along the shimmer wave.
            int rgb = sweep > 0.55 ? 0x8DEBFF : shimmer > 0.5 ? 0xC183FF : 0x75D9FF;
            graphics.drawString(font, Component.literal(glyph), glyphX, y, (alpha << 24) | rgb, false);
        }
    }

    private static int clampAlpha(int alpha) {
        return Math.max(0, Math.min(255, alpha));
    }
}
