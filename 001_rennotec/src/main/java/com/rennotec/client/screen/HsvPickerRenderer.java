/*
 * Draws the HSV picker controls; the class holds no state. The square is painted in three layers:
 * a pure-hue fill, then one-pixel columns of white fading from opaque at the left to clear at the
 * right (saturation rises to the right), then a vertical gradient from clear at the top to black
 * at the bottom (value falls downward). The selection marker uses the same mapping. The hue rail
 * is six vertical gradients between seven stops, with a marker at the current hue.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ColorUtil;
import com.rennotec.client.compat.GuiCompat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

final class HsvPickerRenderer {
    /**
     * The first and last stops are identical, so the bottom of the rail matches the top, as hue
     * 360 equals hue 0.
     */
    private static final int[] HUE_STOPS = {
        0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000
    };

    private HsvPickerRenderer() {
    }

    static void render(GuiGraphics g, int squareX, int squareY, int squareSize,
                       int hueX, int hueY, int hueWidth,
                       float hueDeg, float saturation, float value) {
        // The short form draws the thin hue marker.
        render(g, squareX, squareY, squareSize, hueX, hueY, hueWidth, hueDeg, saturation, value, false);
    }

    static void render(GuiGraphics g, int squareX, int squareY, int squareSize,
                       int hueX, int hueY, int hueWidth,
                       float hueDeg, float saturation, float value,
                       boolean strongHueMarker) {
        renderSaturationValueSquare(g, squareX, squareY, squareSize, hueDeg, saturation, value);
        // The rail is drawn at least 10 wide, whatever width is requested.
        renderHueRail(g, hueX, hueY, Math.max(10, hueWidth), squareSize, hueDeg, strongHueMarker);
    }

    private static void renderSaturationValueSquare(GuiGraphics g, int x, int y, int size,
                                                    float hueDeg, float saturation, float value) {
        renderSaturationValueSurface(g, x, y, size, hueDeg, 1.0f);
        GuiCompat.renderOutline(g, x, y, size, size, 0x80FFFFFF);

        // Saturation 0..1 maps to columns 0..size-1, and value 1..0 maps to rows 0..size-1. With
        // size 92, s=0.5 and v=0.25, the offsets are (46, 68). The marker is a 7x7 white square
        // with a 5x5 black core.
        int selX = x + Math.round(Mth.clamp(saturation, 0f, 1f) * (size - 1));
        int selY = y + Math.round(Mth.clamp(1f - value, 0f, 1f) * (size - 1));
        g.fill(selX - 3, selY - 3, selX + 4, selY + 4, 0xFFFFFFFF);
        g.fill(selX - 2, selY - 2, selX + 3, selY + 3, 0xFF000000);
    }

    /**
     * alpha multiplies the alpha of every layer, so the whole surface fades together.
     */
    static void renderSaturationValueSurface(GuiGraphics g, int x, int y, int size,
                                             float hueDeg, float alpha) {
        int hueRgb = ColorUtil.hsvToRgb(hueDeg, 1f, 1f) & 0xFFFFFF;
        g.fill(x, y, x + size, y + size, scaleAlpha(0xFF000000 | hueRgb, alpha));

        // There is one column per pixel, with t running from 0 at the left to 1 at the right. With
        // size 92, column 0 gets white alpha 255 and column 91 gets 0. A single column gets t=1,
        // so no white.
        int strips = saturationColumnCount(size);
        for (int i = 0; i < strips; i++) {
            int x0 = x + i;
            int x1 = Math.min(x + size, x0 + 1);
            float t = strips <= 1 ? 1f : (float) i / (strips - 1);
            int a = Mth.clamp(Math.round(255f * (1f - t)), 0, 255);
            g.fill(x0, y, x1, y + size, scaleAlpha((a << 24) | 0xFFFFFF, alpha));
        }

        g.fillGradient(x, y, x + size, y + size, 0x00000000, scaleAlpha(0xFF000000, alpha));
    }

    private static void renderHueRail(GuiGraphics g, int hueX, int hueY, int hueWidth, int height,
                                      float hueDeg, boolean strongHueMarker) {
        // Each segment is height/6 tall, rounded down, and the last segment stretches to the
        // bottom to absorb the remainder. With height 92, segments are 15 tall and the last one
        // spans rows 75..92.
        int segH = Math.max(1, height / 6);
        for (int i = 0; i < 6; i++) {
            int y0 = hueY + i * segH;
            int y1 = i == 5 ? hueY + height : Math.min(hueY + height, y0 + segH);
            g.fillGradient(hueX, y0, hueX + hueWidth, y1, HUE_STOPS[i], HUE_STOPS[i + 1]);
        }
        GuiCompat.renderOutline(g, hueX, hueY, hueWidth, height, 0x80FFFFFF);

        // Hue is normalized into [0,1) even when it is negative or past 360; e.g. -90 gives 0.75.
        float hueNorm = (hueDeg % 360f) / 360f;
        if (hueNorm < 0f) hueNorm += 1f;
        int markerY = hueY + Math.round(hueNorm * (height - 1));
        // The strong marker is a white band with a black core; otherwise it is a single 3-pixel
        // white band that overhangs the rail by 2 on each side.
        if (strongHueMarker) {
            g.fill(hueX - 2, markerY - 2, hueX + hueWidth + 2, markerY + 3, 0xFFFFFFFF);
            g.fill(hueX - 1, markerY - 1, hueX + hueWidth + 1, markerY + 2, 0xFF000000);
        } else {
            g.fill(hueX - 2, markerY - 1, hueX + hueWidth + 2, markerY + 2, 0xFFFFFFFF);
        }
    }

    /**
     * At least 1, so a zero or negative size still yields one column.
     */
    static int saturationColumnCount(int size) {
        return Math.max(1, size);
    }

    /**
     * Only the alpha byte changes, and the multiplier is clamped to 0..1; e.g. alpha 255 at 0.5
     * becomes 128.
     */
    private static int scaleAlpha(int argb, float alphaMultiplier) {
        int alpha = Mth.clamp(Math.round(((argb >>> 24) & 0xFF) * Mth.clamp(alphaMultiplier, 0f, 1f)), 0, 255);
        return (argb & 0x00FFFFFF) | (alpha << 24);
    }
}
