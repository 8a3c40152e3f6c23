/*
 * Prepares config-related state at startup. load takes the given config or reads one from
 * ConfigStorage, runs one-time preset migrations, copies the active preset's globals into the
 * config and loads waypoint templates, in that order. resolveActivePreset repairs preset ids
 * before each sync so they point at an existing preset.
 */
package com.rennotec.client;

import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

public final class StartupStateService {
    private StartupStateService() {
    }

    public static ModConfig load(ModConfig config) {
        ModConfig loadedConfig = config != null ? config : ConfigStorage.load();
        runPresetMigrations(loadedConfig);
        syncActivePresetGlobals(loadedConfig);
        WaypointTemplates.load();
        return loadedConfig;
    }

    private static void runPresetMigrations(ModConfig config) {
        if (config == null) {
            return;
        }
        // Each migration saves its flag right away, so it runs only once even if a later step
        // fails.
        if (!config.scaleCurvesTunedV3) {
            LabelPresetStore.retuneScaleCurvesFromBuiltIns();
            config.scaleCurvesTunedV3 = true;
            ConfigStorage.save(config);
        }
        // Runs when either flag is false. User presets named Small, Medium or Big, trimmed and
        // ignoring case, lose their scale anchor distances and sizes before the curves are retuned
        // from the built-ins, and both flags are then set together.
        if (!config.scaleAnchorsInstalledV1 || !config.scaleAnchorsInstalledV2) {
            for (LabelPreset preset : LabelPresetStore.myPresets()) {
                if (preset == null || preset.globals == null || preset.name == null) {
                    continue;
                }
                String name = preset.name.trim();
                if (name.equalsIgnoreCase("Small") || name.equalsIgnoreCase("Medium") || name.equalsIgnoreCase("Big")) {
                    preset.globals.scaleAnchorDistances = null;
                    preset.globals.scaleAnchorSizes = null;
                }
            }
            LabelPresetStore.retuneScaleCurvesFromBuiltIns();
            config.scaleAnchorsInstalledV1 = true;
            config.scaleAnchorsInstalledV2 = true;
            ConfigStorage.save(config);
        }
    }

    private static void syncActivePresetGlobals(ModConfig config) {
        if (config == null) {
            return;
        }
        LabelPreset active = resolveActivePreset(config);
        if (active != null && active.globals != null) {
            // Works on a copy of the preset globals; the config is saved whenever an active preset
            // with globals exists, whether or not anything changed.
            LabelGlobals.copy(active.globals).applyToConfig(config);
            ConfigStorage.save(config);
        }
    }

    /**
     * Besides the globals, this also replaces the default label composition with a deep copy of
     * the active preset's, and saves whenever an active preset exists.
     */
    static void syncActivePresetState(ModConfig config) {
        if (config == null) {
            return;
        }
        LabelPreset active = resolveActivePreset(config);
        if (active != null) {
            if (active.composition != null) {
                config.defaultLabelComposition = LabelCompositions.deepCopy(active.composition);
            }
            if (active.globals != null) {
                LabelGlobals.copy(active.globals).applyToConfig(config);
            }
            ConfigStorage.save(config);
        }
    }

    /**
     * An active id that is blank or unknown falls back to the default preset's id, and the three
     * defaults get the same id repair. When no default preset exists, nothing is repaired and the
     * stored id is looked up as it is.
     */
    private static LabelPreset resolveActivePreset(ModConfig config) {
        LabelPreset defaultPreset = LabelPresetStore.defaultPreset();
        if (defaultPreset != null) {
            if (config.activeLabelPresetId == null || config.activeLabelPresetId.isBlank() || LabelPresetStore.findById(config.activeLabelPresetId) == null) {
                config.activeLabelPresetId = defaultPreset.id;
            }
            LabelPresetStore.repairDefaultPresetId(config.singleWaypointDefaults, defaultPreset.id, true);
            LabelPresetStore.repairDefaultPresetId(config.clumpDefaults, defaultPreset.id, true);
            LabelPresetStore.repairDefaultPresetId(config.groupDefaults, defaultPreset.id, true);
        }
        return LabelPresetStore.findById(config.activeLabelPresetId);
    }
}
