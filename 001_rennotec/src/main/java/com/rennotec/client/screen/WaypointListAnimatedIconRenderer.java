/*
 * Draws one 16×16 waypoint icon for a list entry that is animating in, driven by a single progress
 * value `entryAnim`. It clamps the progress to 0–1 and skips drawing entirely at 0. The icon grows
 * from 88% to full size around its own centre, and its alpha follows the progress. A colour mask
 * then covers the icon and fades out as the progress rises. The pose push and pop bracket only the
 * icon, so the mask is drawn unscaled over the full 16×16 cell.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ColorUtil;
import com.rennotec.client.WaypointIcons;
import com.rennotec.client.compat.GuiCompat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

final class WaypointListAnimatedIconRenderer {
    private WaypointListAnimatedIconRenderer() {
    }

    /**
     * Returns without drawing when the graphics context is null or the clamped progress is 0.
     * Worked example: t = 0.5 gives an icon alpha of round(255·0.5) = 128 and a mask alpha of
     * round(0.5·160) = 80.
     */
    static void render(GuiGraphics guiGraphics, String iconId, int x, int y, float entryAnim, int fadeMaskRgb) {
        if (guiGraphics == null) {
            return;
        }

        float t = Mth.clamp(entryAnim, 0.0f, 1.0f);
        if (t <= 0.0f) {
            return;
        }

        float eased = UiAnimations.easeOutCubic(t);
        float scale = 0.88f + 0.12f * eased;

        GuiCompat.pose(guiGraphics).pushMatrix();

        // The 16-pixel icon's centre is at (x + 8, y + 8). Translating there, scaling, then
        // translating back makes the scale shrink the icon toward its middle instead of toward its
        // top-left corner.
        float cx = x + 8.0f;
        float cy = y + 8.0f;
        GuiCompat.pose(guiGraphics).translate(cx, cy);
        GuiCompat.pose(guiGraphics).scale(scale, scale);
        GuiCompat.pose(guiGraphics).translate(-cx, -cy);

        int iconArgb = scaleAlpha(0xFFFFFFFF, t);
        try {
            WaypointIcons.renderIcon(guiGraphics, iconId, x, y, 16, iconArgb);
        } catch (Exception ignored) {
        }

        // The pop sits outside the try, so the matrix stack stays balanced even when icon
        // rendering throws and the icon is skipped.
        GuiCompat.pose(guiGraphics).popMatrix();

        // The mask alpha is 160 at t = 0 and falls linearly to 0 at t = 1. Once it reaches 0 the
        // fill is skipped.
        int maskAlpha = ColorUtil.clampChannel(Math.round((1.0f - t) * 160.0f));
        if (maskAlpha > 0) {
            guiGraphics.fill(x, y, x + 16, y + 16, (maskAlpha << 24) | (fadeMaskRgb & 0x00FFFFFF));
        }
    }

    /**
     * Multiplies only the top alpha byte by the clamped factor and leaves the RGB bytes unchanged.
     * For example, 0xFFFFFFFF with 0.25 gives alpha round(63.75) = 64, which is 0x40FFFFFF.
     */
    private static int scaleAlpha(int argb, float alphaMul) {
        int a = (argb >>> 24) & 0xFF;
        a = ColorUtil.clampChannel(Math.round(a * Mth.clamp(alphaMul, 0.0f, 1.0f)));
        return (argb & 0x00FFFFFF) | (a << 24);
    }
}
