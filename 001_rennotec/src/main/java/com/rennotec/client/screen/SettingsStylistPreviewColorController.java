/*
 * Keeps the label stylist's preview color as HSV in fields on the screen, and pushes each change
 * to either the detached waypoint or the config. The mouse handlers hit-test the saturation/value
 * square and the hue strip. They then turn the pointer position into a new Hsv through the color
 * model, store it with applyHsv, and call onPreviewColorChanged. That call writes the RGB value
 * and marks the color dirty with a timestamp. maybeSavePreviewColor persists the dirty color only
 * when it is called 250 ms or more after the last change, or when force is set.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ColorUtil;
import com.rennotec.client.ModConfig;
import com.rennotec.render.WaypointOverlayLabelRenderer;

import net.minecraft.client.gui.components.EditBox;

final class SettingsStylistPreviewColorController {
    private SettingsStylistPreviewColorController() {
    }

    static boolean hitSv(SettingsScreen screen, double mouseX, double mouseY) {
        return SettingsComposerPreviewColorModel.hitSv(mouseX, mouseY, screen.stylistHsvSquareX, screen.stylistHsvSquareY, screen.stylistHsvSquareSize);
    }

    static boolean hitHue(SettingsScreen screen, double mouseX, double mouseY) {
        return SettingsComposerPreviewColorModel.hitHue(mouseX, mouseY, screen.stylistHsvHueX, screen.stylistHsvHueY, screen.stylistHsvSquareSize, screen.stylistHsvHueW);
    }

    /**
     * Hue stays fixed at the current preview while the pointer sets saturation and value. A null
     * result leaves the fields unchanged, and onPreviewColorChanged then writes nothing because
     * the RGB it derives still matches the stored color.
     */
    static void updateSv(SettingsScreen screen, double mouseX, double mouseY) {
        SettingsComposerPreviewColorModel.Hsv hsv = SettingsComposerPreviewColorModel.updateSv(
                mouseX, mouseY,
                screen.stylistHsvSquareX, screen.stylistHsvSquareY, screen.stylistHsvSquareSize,
                screen.stylistPreviewHueDeg);
        applyHsv(screen, hsv);
        onPreviewColorChanged(screen);
    }

    /**
     * Only the vertical pointer position matters on the hue strip; saturation and value carry over
     * from the current preview.
     */
    static void updateHue(SettingsScreen screen, double mouseY) {
        SettingsComposerPreviewColorModel.Hsv hsv = SettingsComposerPreviewColorModel.updateHue(
                mouseY,
                screen.stylistHsvHueY, screen.stylistHsvSquareSize,
                screen.stylistPreviewS,
                screen.stylistPreviewV);
        applyHsv(screen, hsv);
        onPreviewColorChanged(screen);
    }

    /**
     * The config is not saved while the detached stylist is active. The label sprite cache is
     * cleared in both modes, so labels are redrawn with the new style.
     */
    static void saveAfterStylistChange(SettingsScreen screen) {
        if (!screen.detachedStylistActive()) {
            WaypointsClient.saveConfig();
        }
        WaypointOverlayLabelRenderer.clearSpriteCache();
    }

    /**
     * Recomputes the preview HSV from the config or the detached waypoint, passing the current HSV
     * into the model as well. The render coordinator calls this on each panel render, so the
     * fields follow outside changes.
     */
    static void restoreFromConfig(SettingsScreen screen, ModConfig cfg) {
        applyHsv(screen, SettingsComposerPreviewColorModel.restoredColor(
                cfg,
                screen.detachedStylistActive(),
                screen.detachedStylistWaypoint,
                new SettingsComposerPreviewColorModel.Hsv(
                        screen.stylistPreviewHueDeg,
                        screen.stylistPreviewS,
                        screen.stylistPreviewV)));
    }

    static void onPreviewColorChanged(SettingsScreen screen) {

        ModConfig cfg = WaypointsClient.getConfig();
        // The mask keeps only the low 24 bits, so the comparison with the stored RGB values below
        // ignores any higher bits.
        int rgb = ColorUtil.hsvToRgb(screen.stylistPreviewHueDeg, screen.stylistPreviewS, screen.stylistPreviewV) & 0xFFFFFF;

        // Detached mode edits the waypoint's own color, saves the waypoints at once, runs the
        // optional save callback, and returns without touching the config. If detached mode is
        // active but the waypoint is null, control falls through to the config branch.
        if (screen.detachedStylistActive() && screen.detachedStylistWaypoint != null) {
            if (screen.detachedStylistWaypoint.getColor() != rgb) {
                screen.detachedStylistWaypoint.setColor(rgb);
                screen.stylistPreviewColorDirty = true;
                screen.stylistLastPreviewColorChangeAtMs = System.currentTimeMillis();
                WaypointsClient.saveWaypoints();
                if (screen.detachedStylistOnSave != null) {
                    screen.detachedStylistOnSave.run();
                }
            }
            return;
        }

        // Config edits only set the dirty flag and the timestamp; the write to disk waits for
        // maybeSavePreviewColor.
        if (cfg != null && cfg.labelStylistPreviewColorRgb != rgb) {
            cfg.labelStylistPreviewColorRgb = rgb;
            screen.stylistPreviewColorDirty = true;
            screen.stylistLastPreviewColorChangeAtMs = System.currentTimeMillis();
        }
    }

    static void setPreviewRgb(SettingsScreen screen, int rgb) {
        SettingsComposerPreviewColorModel.Hsv hsv = SettingsComposerPreviewColorModel.fromRgb(rgb);
        if (hsv == null) {
            return;
        }
        applyHsv(screen, hsv);
        onPreviewColorChanged(screen);
    }

    static void setPreviewHexValue(SettingsScreen screen, EditBox hexBox) {
        SettingsComposerPreviewColorModel.setHexValue(hexBox, screen.stylistPreviewHueDeg, screen.stylistPreviewS, screen.stylistPreviewV);
    }

    /**
     * A null Hsv from the model means nothing should change, so the three fields keep their
     * current values.
     */
    static void applyHsv(SettingsScreen screen, SettingsComposerPreviewColorModel.Hsv hsv) {
        if (hsv == null) {
            return;
        }
        screen.stylistPreviewHueDeg = hsv.hueDeg();
        screen.stylistPreviewS = hsv.saturation();
        screen.stylistPreviewV = hsv.value();
    }

    static void maybeSavePreviewColor(SettingsScreen screen, boolean force) {
        if (!screen.stylistPreviewColorDirty) {
            return;
        }
        // For example, with a change at t=1000 ms, an unforced call at 1200 returns early (200 <
        // 250), while a call at 1250 saves.
        long now = System.currentTimeMillis();
        // Debounce saves while the color is still being dragged, unless forced.
        if (!force && (now - screen.stylistLastPreviewColorChangeAtMs) < 250L) {
            return;
        }
        // The flag is cleared before saving, so later calls save again only after another change
        // sets it.
        screen.stylistPreviewColorDirty = false;
        if (screen.detachedStylistActive()) {
            WaypointsClient.saveWaypoints();
        } else {
            WaypointsClient.saveConfig();
        }
    }
}
