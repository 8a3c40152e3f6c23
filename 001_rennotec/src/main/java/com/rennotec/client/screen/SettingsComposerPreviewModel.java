/*
 * Prepares the waypoint shown in the label preview and the distance used to draw it.
 * configurePreviewWaypoint copies color, name and icon from a detached waypoint when one is given;
 * otherwise it takes them from the active preset, the config and the composition, using fixed
 * fallbacks for blank values. Either way it then forces a text label, block icon mode and the
 * config's label globals. previewDistanceBlocks returns the real distance to the player when both
 * exist, and otherwise an entry from a list of preset distances.
 */
package com.rennotec.client.screen;

import com.rennotec.client.LabelPresetColorService;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;

final class SettingsComposerPreviewModel {
    private SettingsComposerPreviewModel() {
    }

    /**
     * previewWaypoint must be non-null. When detachedWaypoint is null, cfg and comp are
     * dereferenced, so they must be non-null too.
     */
    static void configurePreviewWaypoint(Waypoint previewWaypoint, Waypoint detachedWaypoint, ModConfig cfg,
                                         LabelComposition comp, LabelPreset activePreset) {
        if (detachedWaypoint != null) {
            previewWaypoint.setColor(detachedWaypoint.getColor());
            previewWaypoint.setName(detachedWaypoint.getName() != null && !detachedWaypoint.getName().isBlank()
                    ? detachedWaypoint.getName() : "Waypoint");
            previewWaypoint.setIconId(detachedWaypoint.getIconId() != null && !detachedWaypoint.getIconId().isBlank()
                    ? detachedWaypoint.getIconId() : "minecraft:grass_block");
        } else {
            previewWaypoint.setColor(LabelPresetColorService.previewRgb(activePreset));
            previewWaypoint.setName(cfg.labelTextDefaultName != null && !cfg.labelTextDefaultName.isBlank()
                    ? cfg.labelTextDefaultName : "wWaypoint");
            previewWaypoint.setIconId(comp.icon != null && comp.icon.iconId != null && !comp.icon.iconId.isBlank()
                    ? comp.icon.iconId : "minecraft:grass_block");
        }
        previewWaypoint.setLabelType(Waypoint.LabelType.TEXT);
        previewWaypoint.setIconLabelMode(Waypoint.IconLabelMode.BLOCK);
        previewWaypoint.setLabelGlobals(LabelGlobals.fromConfig(cfg));
    }

    static int previewDistanceBlocks(Waypoint waypoint, Minecraft minecraft, int previewDistIdx, int[] previewDistances) {
        Minecraft mc = minecraft != null ? minecraft : Minecraft.getInstance();
        if (waypoint == null || mc == null || mc.player == null || waypoint.getPosition() == null) {
            // Without a player or position, the index is clamped into the array; for example,
            // index 7 with 4 entries picks the last one. The array must not be empty.
            return previewDistances[Mth.clamp(previewDistIdx, 0, previewDistances.length - 1)];
        }
        // Measures to the block center (+0.5) and floors the Euclidean length; for example,
        // offsets of 3, 4 and 0 give 5.
        double dx = (waypoint.getPosition().getX() + 0.5) - mc.player.getX();
        double dy = (waypoint.getPosition().getY() + 0.5) - mc.player.getY();
        double dz = (waypoint.getPosition().getZ() + 0.5) - mc.player.getZ();
        return Math.max(0, Mth.floor(Math.sqrt(dx * dx + dy * dy + dz * dz)));
    }
}
