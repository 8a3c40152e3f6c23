/*
 * Supplies static helpers for drawing waypoint list rows. It turns a color into a clamped gray
 * from its luminance, checks short digit-only text, and blits square icon textures scaled into a
 * target rectangle with a tint. Every blit helper wraps its drawing in a pose push, translate,
 * scale and pop, so texture coordinates stay in texture pixels while the output fills the caller's
 * rectangle. The lock helper keeps one static flag recording whether the lock texture resource
 * exists.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ColorUtil;
import com.rennotec.client.compat.GuiCompat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * Shared rendering helpers for waypoint list rows.
 */
@Environment(EnvType.CLIENT)
final class WaypointListRenderUtil {
    private static final int FOLDER_ICON_TEX_SIZE = 16;
    private static final int LOCK_ICON_TEX_SIZE = 16;

    /**
     * Null until the first lock lookup. A true result is kept for later calls, but a null or false
     * value makes the next call look the resource up again.
     */
    private static Boolean lockIconPresent;

    private WaypointListRenderUtil() {
    }

    /**
     * Weights the channels by 0.299/0.587/0.114 and copies the result into all three channels.
     * Input alpha is dropped and the output has no alpha. For example, 0xFF0000 gives
     * round(76.245) = 76, which is 0x4C4C4C. The clamp stops pure black or pure white from coming
     * out: black gives 0x242424 and white gives 0xCDCDCD.
     */
    static int desaturatedGray(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int lum = Math.round((r * 0.299f) + (g * 0.587f) + (b * 0.114f));
        lum = Mth.clamp(lum, 0x24, 0xCD);
        return (lum << 16) | (lum << 8) | lum;
    }

    /**
     * Accepts only ASCII digits, at most three of them. The value is not range-checked, so "999"
     * passes, and an empty string also returns true because the loop never runs.
     */
    static boolean isOpacityPercentText(String value) {
        if (value == null || value.length() > 3) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    /**
     * The scale factor is draw size over texture size per axis; a 16-pixel texture drawn at 12x12
     * scales by 0.75. The full texture is blitted at the translated origin. The push and pop pair
     * keeps the scale from leaking into later drawing.
     */
    static void blitTintedScaledIcon(GuiGraphics guiGraphics, Identifier texture,
                                     int x, int y, int drawW, int drawH,
                                     int textureSize, int tintArgb) {
        if (guiGraphics == null || texture == null || drawW <= 0 || drawH <= 0 || textureSize <= 0) return;
        GuiCompat.pose(guiGraphics).pushMatrix();
        GuiCompat.pose(guiGraphics).translate(x, y);
        GuiCompat.pose(guiGraphics).scale((float) drawW / (float) textureSize, (float) drawH / (float) textureSize);
        GuiCompat.blit(guiGraphics, texture, 0, 0,
                0.0f, 0.0f,
                textureSize, textureSize, textureSize, textureSize,
                tintArgb);
        GuiCompat.pose(guiGraphics).popMatrix();
    }

    /**
     * Fixes the texture size at 16. Otherwise it does the same as the generic scaled blit.
     */
    static void blitTintedScaledFolderIcon(GuiGraphics guiGraphics, Identifier texture,
                                           int x, int y, int drawW, int drawH,
                                           int tintArgb) {
        if (guiGraphics == null || texture == null || drawW <= 0 || drawH <= 0) return;
        blitTintedScaledIcon(guiGraphics, texture, x, y, drawW, drawH, FOLDER_ICON_TEX_SIZE, tintArgb);
    }

    /**
     * Draws the icon as 16 one-pixel-wide columns, each with its own tint. The gradient position
     * is column/15, so the first column uses 0.0 and the last uses exactly 1.0.
     */
    static void blitSharedFolderGradientIcon(GuiGraphics guiGraphics, Identifier texture,
                                             int x, int y, int drawW, int drawH,
                                             int baseTintArgb) {
        if (guiGraphics == null || texture == null || drawW <= 0 || drawH <= 0) return;
        GuiCompat.pose(guiGraphics).pushMatrix();
        GuiCompat.pose(guiGraphics).translate(x, y);
        GuiCompat.pose(guiGraphics).scale((float) drawW / FOLDER_ICON_TEX_SIZE, (float) drawH / FOLDER_ICON_TEX_SIZE);
        for (int column = 0; column < FOLDER_ICON_TEX_SIZE; column++) {
            int tint = SharedFolderVisuals.ultraGradientArgb(baseTintArgb, (float) column / (FOLDER_ICON_TEX_SIZE - 1));
            GuiCompat.blit(guiGraphics, texture, column, 0,
                    column, 0.0f,
                    1, FOLDER_ICON_TEX_SIZE, FOLDER_ICON_TEX_SIZE, FOLDER_ICON_TEX_SIZE,
                    tint);
        }
        GuiCompat.pose(guiGraphics).popMatrix();
    }

    /**
     * A failed or throwing resource lookup leaves the flag false and draws nothing. The tint's top
     * byte is discarded and replaced by alpha*255, rounded and clamped; for example, alpha 0.5
     * gives round(127.5) = 128.
     */
    static void renderLockIcon(GuiGraphics guiGraphics, Identifier lockTexture,
                               int x, int y, int w, int h,
                               int tintRgb, float alpha) {
        if (guiGraphics == null || lockTexture == null || w <= 0 || h <= 0) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        if (lockIconPresent == null || !lockIconPresent) {
            try {
                lockIconPresent = mc.getResourceManager().getResource(lockTexture).isPresent();
            } catch (Throwable ignored) {
                lockIconPresent = false;
            }
        }
        if (!lockIconPresent) return;
        int rgb = tintRgb & 0x00FFFFFF;
        int a = ColorUtil.clampChannel(Math.round(255.0f * alpha));
        blitTintedScaledIcon(guiGraphics, lockTexture, x, y, w, h, LOCK_ICON_TEX_SIZE, (a << 24) | rgb);
    }
}
