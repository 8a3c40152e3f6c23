/*
 * Fills in the settings of a newly created waypoint from the config's single-waypoint defaults, or
 * from a blank TypeDefaults when those are missing. Folder entries only lose their preset id,
 * label composition and label globals. Other entries get, in order, a display mode, a label type,
 * a name, per-waypoint overrides, a fade range, the clump open state, an icon label mode and a
 * world icon. A valid default label preset then overrides the label type and display mode last.
 * The saveConfig callback runs only when the preset store reports that it repaired the default
 * preset id.
 */
package com.rennotec.client;

import com.rennotec.client.label.preset.LabelPresetStore;

import java.util.function.Function;

import net.minecraft.core.BlockPos;

/**
 * Applies config-driven defaults for newly created waypoint entries.
 */
public final class WaypointDefaultsService {
    private WaypointDefaultsService() {}

    /**
     * Applies first-create defaults to a new entry; folders only have their label data cleared.
     */
    public static void applyDefaultsToNewWaypoint(BlockPos pos,
                                                  Waypoint waypoint,
                                                  ModConfig config,
                                                  WaypointManager waypointManager,
                                                  Function<BlockPos, String> worldIconResolver,
                                                  Runnable saveConfig) {
        if (waypoint == null) {
            return;
        }
        if (waypoint.getType() == Waypoint.Type.FOLDER) {
            waypoint.clearSourcePresetId();
            waypoint.clearLabelComposition();
            waypoint.clearLabelGlobals();
            return;
        }

        // With no config, a blank TypeDefaults supplies every value, and useLabelStylistDefaults
        // below is false, so the entry takes the per-type path.
        ModConfig.TypeDefaults defaults = config != null ? config.singleWaypointDefaults : null;
        if (defaults == null) {
            defaults = new ModConfig.TypeDefaults();
        }

        // This display mode is provisional, because a valid default preset near the end sets it
        // again.
        Waypoint.DisplayMode displayMode = defaults.hiddenLabel
            ? Waypoint.DisplayMode.BLOCK_ONLY
            : Waypoint.DisplayMode.BOTH;
        waypoint.setDisplayMode(displayMode);

        // The Label Stylist defaults apply only when a config exists and the per-type defaults do
        // not override them; this flag decides the label type, show-distance and icon scale below.
        boolean useLabelStylistDefaults = config != null && !defaults.overrideLabelStylist;
        Waypoint.LabelType stylistLabelType = config != null
            && config.defaultLabelType != null
            && config.defaultLabelType != Waypoint.LabelType.NONE
            ? config.defaultLabelType
            : Waypoint.LabelType.INITIAL;
        // NONE is never assigned from either source: a missing or NONE label type becomes INITIAL,
        // so defaults.labelType NONE with the override on gives INITIAL.
        Waypoint.LabelType labelType = useLabelStylistDefaults
            ? stylistLabelType
            : (defaults.labelType == null || defaults.labelType == Waypoint.LabelType.NONE
                ? Waypoint.LabelType.INITIAL
                : defaults.labelType);
        waypoint.setLabelType(labelType);

        // A non-blank existing name is kept, and a blank one is replaced only by a non-blank
        // configured default name.
        String name = waypoint.getName();
        if (name == null || name.isBlank()) {
            String defaultName = config != null ? config.labelTextDefaultName : "";
            if (defaultName != null && !defaultName.isBlank()) {
                waypoint.setName(defaultName);
            }
        }

        // Under the Stylist defaults the override is cleared rather than set, so no per-waypoint
        // show-distance value is stored.
        if (useLabelStylistDefaults) {
            waypoint.clearShowDistanceOverride();
        } else {
            waypoint.setShowDistanceOverride(defaults.showDistance);
        }
        waypoint.setRenderThroughWallsOverride(defaults.blockThroughWalls);

        // A negative percentage in the defaults means no override is set, while 0 is still
        // applied.
        if (defaults.outlineOpacityPercent >= 0) {
            waypoint.setOutlineOpacityPercentOverride(defaults.outlineOpacityPercent);
        }
        if (defaults.fillOpacityPercent >= 0) {
            waypoint.setFillOpacityPercentOverride(defaults.fillOpacityPercent);
        }
        // A null, NaN or infinite thickness leaves the override unset.
        if (defaults.outlineThickness != null && Float.isFinite(defaults.outlineThickness)) {
            waypoint.setOutlineThicknessOverride(defaults.outlineThickness);
        }
        // An icon scale override is stored only when the defaults override the Stylist and give a
        // finite scale; every other case clears it.
        if (useLabelStylistDefaults) {
            waypoint.clearIconScaleOverride();
        } else if (defaults.iconScale != null && Float.isFinite(defaults.iconScale)) {
            waypoint.setIconScaleOverride(defaults.iconScale);
        } else {
            waypoint.clearIconScaleOverride();
        }
        // Group entries keep whatever fade range they already have; other entries get one only
        // from complete, finite, overriding defaults.
        if (waypoint.getType() != Waypoint.Type.GROUP) {
            if (defaults.overrideLabelStylist
                    && defaults.labelFadeStartBlocks != null
                    && defaults.labelFadeEndBlocks != null
                    && Float.isFinite(defaults.labelFadeStartBlocks)
                    && Float.isFinite(defaults.labelFadeEndBlocks)) {
                // Negative distances clamp to 0, and the pair is ordered so that start is the
                // farther distance; for example, start 5 and end 20 become start 20 and end 5.
                float start = Math.max(0f, defaults.labelFadeStartBlocks);
                float end = Math.max(0f, defaults.labelFadeEndBlocks);
                if (start < end) {
                    float tmp = start;
                    start = end;
                    end = tmp;
                }
                waypoint.setLabelFadeRangeOverride(start, end);
            } else {
                waypoint.clearLabelFadeRangeOverride();
            }
        }

        // The clump open state needs both the config and a manager; without either, the manager is
        // not touched.
        if (waypoint.getType() == Waypoint.Type.CLUMP
                && config != null
                && waypointManager != null) {
            waypointManager.setClumpOpen(waypoint.getId(), config.clumpEditDefault);
        }
        // This reads the label type chosen above, so it fires only when ICON came from the config
        // or the defaults, with BLOCK as the fallback mode.
        if (waypoint.getLabelType() == Waypoint.LabelType.ICON) {
            Waypoint.IconLabelMode mode = config != null && config.defaultIconLabelMode != null
                ? config.defaultIconLabelMode
                : Waypoint.IconLabelMode.BLOCK;
            waypoint.setIconLabelMode(mode);
        }

        // A non-blank icon id that the world resolver returns for the position replaces the
        // entry's icon id.
        if (pos != null && worldIconResolver != null) {
            String worldIconId = worldIconResolver.apply(pos);
            if (worldIconId != null && !worldIconId.isBlank()) {
                waypoint.setIconId(worldIconId);
            }
        }

        // When the store reports that it repaired defaults.defaultLabelPresetId, the repaired id
        // is read again and the config is saved.
        String presetId = defaults.defaultLabelPresetId;
        if (LabelPresetStore.repairDefaultPresetId(defaults, LabelPresetStore.defaultPresetId(), false)) {
            presetId = defaults.defaultLabelPresetId;
            if (saveConfig != null) {
                saveConfig.run();
            }
        }
        // The preset applies only if its id resolves in the store; it then discards the entry's
        // composition and globals and forces the label type to STYLIST.
        if (presetId != null
                && !presetId.isBlank()
                && LabelPresetStore.findById(presetId) != null
                && waypoint.getType() != Waypoint.Type.FOLDER) {
            boolean blockRender = LabelPresetStore.blockRenderForPresetId(presetId);
            waypoint.setSourcePresetId(presetId);
            waypoint.clearLabelComposition();
            waypoint.clearLabelGlobals();
            waypoint.setLabelType(Waypoint.LabelType.STYLIST);
            // hiddenLabel still wins with BLOCK_ONLY; otherwise the preset's block-render flag
            // picks BOTH or LABEL_ONLY, replacing the mode set earlier.
            waypoint.setDisplayMode(
                defaults.hiddenLabel
                    ? Waypoint.DisplayMode.BLOCK_ONLY
                    : (blockRender ? Waypoint.DisplayMode.BOTH : Waypoint.DisplayMode.LABEL_ONLY)
            );
        }
    }
}
