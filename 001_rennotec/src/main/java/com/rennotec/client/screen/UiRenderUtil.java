/*
 * Stateless drawing helpers built only from filled rectangles: one-pixel and thick outlines, boxes
 * with their four corner pixels left out so they look rounded, per-channel colour blending, the
 * overlap fraction between two rectangles, and clamps.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.GuiGraphics;

final class UiRenderUtil {
    private UiRenderUtil() {}

    /**
     * The top and bottom rows span the full width while the sides cover only the rows between
     * them, so no pixel is filled twice; when h is 2 or less, the two rows already cover the box.
     */
    static void renderCleanOutline(GuiGraphics guiGraphics, int x, int y, int w, int h, int color) {
        if (guiGraphics == null || w <= 0 || h <= 0) {
            return;
        }
        int x2 = x + w;
        int y2 = y + h;
        guiGraphics.fill(x, y, x2, y + 1, color);
        guiGraphics.fill(x, y2 - 1, x2, y2, color);
        if (h > 2) {
            guiGraphics.fill(x, y + 1, x + 1, y2 - 1, color);
            guiGraphics.fill(x2 - 1, y + 1, x2, y2 - 1, color);
        }
    }

    /**
     * Each band is clipped to the box, so a thickness beyond half the size fills it solid; the
     * corners are covered by two bands.
     */
    static void renderThickOutline(GuiGraphics guiGraphics, int x, int y, int w, int h, int color, int thickness) {
        if (guiGraphics == null || w <= 0 || h <= 0) {
            return;
        }
        int t = Math.max(1, thickness);
        int x2 = x + w;
        int y2 = y + h;
        guiGraphics.fill(x, y, x2, Math.min(y2, y + t), color);
        guiGraphics.fill(x, Math.max(y, y2 - t), x2, y2, color);
        guiGraphics.fill(x, y, Math.min(x2, x + t), y2, color);
        guiGraphics.fill(Math.max(x, x2 - t), y, x2, y2, color);
    }

    /**
     * Takes corner coordinates, not a size; the middle column runs the full height and the two
     * outer columns skip their top and bottom pixel, leaving the four corners empty.
     */
    static void fillRounded(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        if (g == null || x1 <= x0 || y1 <= y0) {
            return;
        }
        g.fill(x0 + 1, y0, x1 - 1, y1, color);
        g.fill(x0, y0 + 1, x0 + 1, y1 - 1, color);
        g.fill(x1 - 1, y0 + 1, x1, y1 - 1, color);
    }

    /**
     * Needs at least 2 pixels each way; it draws the border without its corner pixels to match
     * fillRounded.
     */
    static void outlineRounded(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        if (g == null || x1 <= x0 + 1 || y1 <= y0 + 1) {
            return;
        }
        g.fill(x0 + 1, y0, x1 - 1, y0 + 1, color);
        g.fill(x0 + 1, y1 - 1, x1 - 1, y1, color);
        g.fill(x0, y0 + 1, x0 + 1, y1 - 1, color);
        g.fill(x1 - 1, y0 + 1, x1, y1 - 1, color);
    }

    /**
     * Interpolates each ARGB byte separately, and t at or beyond 0 or 1 returns that endpoint
     * unchanged. Halfway between 0x00 and 0xFF, a channel gives 0 + round(127.5) = 128.
     */
    static int argbLerp(int a, int b, float t) {
        if (t <= 0.0F) {
            return a;
        }
        if (t >= 1.0F) {
            return b;
        }
        int aa = (a >>> 24) & 0xFF;
        int ar = (a >>> 16) & 0xFF;
        int ag = (a >>> 8) & 0xFF;
        int ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF;
        int br = (b >>> 16) & 0xFF;
        int bg = (b >>> 8) & 0xFF;
        int bb = b & 0xFF;
        int oa = aa + Math.round((ba - aa) * t);
        int or = ar + Math.round((br - ar) * t);
        int og = ag + Math.round((bg - ag) * t);
        int ob = ab + Math.round((bb - ab) * t);
        return (oa << 24) | (or << 16) | (og << 8) | ob;
    }

    /**
     * Fraction of the integer rectangle's area covered by the float one, in 0..1; the area is at
     * least 1, so an empty rectangle does not divide by zero. A 10 by 10 box at the origin against
     * 5..15 by 0..10 gives 50 / 100 = 0.5.
     */
    static float overlapRatio(int rx0, int ry0, int rx1, int ry1, float ix0, float iy0, float ix1, float iy1) {
        float ox0 = Math.max((float) rx0, ix0);
        float ox1 = Math.min((float) rx1, ix1);
        float oy0 = Math.max((float) ry0, iy0);
        float oy1 = Math.min((float) ry1, iy1);
        float ow = Math.max(0.0F, ox1 - ox0);
        float oh = Math.max(0.0F, oy1 - oy0);
        float area = Math.max(1.0F, (rx1 - rx0) * (float) (ry1 - ry0));
        float t = (ow * oh) / area;
        return t < 0.0F ? 0.0F : (t > 1.0F ? 1.0F : t);
    }

    /**
     * If min is greater than max, both clamps return min.
     */
    static double clampDouble(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
