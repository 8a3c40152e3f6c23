/*
 * Stateless helpers for the preview color picker. They hit-test the square and the hue bar, turn
 * mouse positions into new Hsv values through HsvPickerMath, restore the starting color and write
 * formatted hex into an edit box. Hsv is the immutable triple passed between these steps.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ColorUtil;
import com.rennotec.client.HsvPickerMath;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;

import net.minecraft.client.gui.components.EditBox;

final class SettingsComposerPreviewColorModel {
    private SettingsComposerPreviewColorModel() {
    }

    static boolean hitSv(double mouseX, double mouseY, int x, int y, int size) {
        return mouseX >= x && mouseX < x + size && mouseY >= y && mouseY < y + size;
    }

    static boolean hitHue(double mouseX, double mouseY, int x, int y, int size, int width) {
        // The hue bar is treated as at least 10 pixels wide, whatever width is passed.
        int w = Math.max(10, width);
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + size;
    }

    static Hsv updateSv(double mouseX, double mouseY, int x, int y, int size, float hueDeg) {
        // Passes size - 1 as the span, the pixel distance from the first column or row to the
        // last.
        HsvPickerMath.SaturationValue point = HsvPickerMath.saturationValue(mouseX, mouseY, x, y, size - 1.0);
        return new Hsv(hueDeg, point.saturation(), point.value());
    }

    static Hsv updateHue(double mouseY, int y, int size, float saturation, float value) {
        return new Hsv(HsvPickerMath.hueDegrees(mouseY, y, size - 1.0), saturation, value);
    }

    /**
     * Priority: the detached waypoint's color first, then the config preview color when it is
     * non-negative, otherwise the fallback. A failed conversion also returns the fallback.
     */
    static Hsv restoredColor(ModConfig cfg, boolean detachedActive, Waypoint detachedWaypoint, Hsv fallback) {
        if (detachedActive && detachedWaypoint != null) {
            Hsv hsv = fromRgb(detachedWaypoint.getColor() & 0x00FFFFFF);
            return hsv != null ? hsv : fallback;
        }
        if (cfg != null) {
            int rgb = cfg.labelStylistPreviewColorRgb;
            if (rgb >= 0) {
                Hsv hsv = fromRgb(rgb & 0x00FFFFFF);
                return hsv != null ? hsv : fallback;
            }
        }
        return fallback;
    }

    static Hsv fromRgb(int rgb) {
        float[] hsv = ColorUtil.rgbToHsv(rgb & 0x00FFFFFF);
        return hsv != null && hsv.length >= 3 ? new Hsv(hsv[0], hsv[1], hsv[2]) : null;
    }

    static void setHexValue(EditBox hexBox, float hueDeg, float saturation, float value) {
        // Skips the update while the box has focus, so what the user is typing is not overwritten.
        if (hexBox == null || hexBox.isFocused()) return;
        int rgb = ColorUtil.hsvToRgb(hueDeg, saturation, value) & 0x00FFFFFF;
        hexBox.setValue(HexColorText.format(rgb));
    }

    record Hsv(float hueDeg, float saturation, float value) {
    }
}
