/*
 * Upgrades a just-loaded config in place by comparing the raw JSON tree with the deserialized
 * ModConfig: keys missing from the JSON get defaults, old keys are turned into their newer fields,
 * and a few stored values are rewritten. apply runs the step helpers in a fixed order and ORs
 * together the flags of the steps that report a change; the label-layout and world-marker steps
 * return nothing, so their edits alone never ask for a re-save. Every helper reads key presence
 * from the JSON object and values from cfg, so cfg must already hold the deserialized values when
 * apply is called.
 */
package com.rennotec.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;

/**
 * Applies legacy schema upgrades to a freshly deserialized config.
 */
final class ConfigLegacyMigration {
    private ConfigLegacyMigration() {}

    /**
     * @return true if the config file should be re-saved after migration
     */
    static boolean apply(JsonElement root, ModConfig cfg) {
        // A missing config, a missing tree or a JSON root that is not an object leaves cfg
        // untouched and asks for no save.
        if (cfg == null || root == null || !root.isJsonObject()) return false;
        JsonObject obj = root.getAsJsonObject();
        boolean shouldSave = applyLegacyGeneralDefaults(obj, cfg);
        shouldSave |= applyLegacyWaypointDefaults(obj, cfg);
        shouldSave |= applyLegacyHideWaypointCycle(obj, cfg);
        // sanitizeNewFields runs after the waypoint defaults are rebuilt and before the FOV and
        // label steps; its return value is not used, so it never requests a save by itself.
        shouldSave |= ConfigStorage.sanitizeColorRules(cfg);
        ConfigStorage.sanitizeNewFields(cfg);
        shouldSave |= captureLegacyFovBaseline(obj, cfg);
        migrateLegacyLabelLayout(obj, cfg);
        migrateLegacyWorldMarkerMode(obj, cfg);
        return shouldSave;
    }

    private static boolean applyLegacyGeneralDefaults(JsonObject obj, ModConfig cfg) {
        boolean shouldSave = false;
        
        // A legacy randomColors value that is not a boolean is swallowed and leaves
        // randomColorsMode as deserialized; ON is only the fallback when neither key exists and
        // the field is still null.
        if (!obj.has("randomColorsMode")) {
            if (obj.has("randomColors")) {
                try { 
                    boolean b = obj.get("randomColors").getAsBoolean();
                    cfg.randomColorsMode = b ? ModConfig.RandomColorsMode.ON : ModConfig.RandomColorsMode.OFF; 
                } catch (Exception ignored) {}
            } else if (cfg.randomColorsMode == null) {
                cfg.randomColorsMode = ModConfig.RandomColorsMode.ON;
            }
        }
        // Unlike the neighbouring defaults, a missing showDistance is filled in without asking for
        // a save.
        if (!obj.has("showDistance")) cfg.showDistance = true;
        if (!obj.has("alwaysShowDistance")) { cfg.alwaysShowDistance = true; shouldSave = true; }
        if (!obj.has("menuBackgroundDarknessPercent")) { cfg.menuBackgroundDarknessPercent = 50; shouldSave = true; }
        if (migrateToggleSneakOptions(obj, cfg)) shouldSave = true;
        
        if (!obj.has("hopliteEnabled")) {
            cfg.hopliteEnabled = true;
            shouldSave = true;
        }
        // In a config saved before saveMigrationVersion 1, a stored 25 is treated as the old
        // default and replaced by 10.
        if (!obj.has("fillOpacityPercent") || (cfg.fillOpacityPercent == 25 && cfg.saveMigrationVersion < 1)) {
            // For example, a pre-version-1 config holding 25 leaves with 10, while one holding 30
            // keeps 30.
            cfg.fillOpacityPercent = 10;
            shouldSave = true;
        }
        if (!obj.has("useBlockModel")) {
            cfg.useBlockModel = true;
            shouldSave = true;
        }
        // Only the exact old pickaxe icon id is replaced; any other custom icon is kept.
        if (cfg.hopliteAutoPickAppearance != null && "minecraft:wooden_pickaxe".equals(cfg.hopliteAutoPickAppearance.iconId)) {
            cfg.hopliteAutoPickAppearance.iconId = "rennotec:autopick";
            shouldSave = true;
        }
        return shouldSave;
    }

    /**
     * Older configs used a single toggle sneak improvements option.
     * Current schema has split toggles:
     * - toggleSneakStaySneakedInContainers
     * - toggleSneakBetterInteractions
     */
    private static boolean migrateToggleSneakOptions(JsonObject obj, ModConfig cfg) {
        if (cfg == null) return false;
        boolean changed = false;
        // Starts at true, so a missing or non-boolean toggleSneakImprovements turns both split
        // options on.
        boolean legacyEnabled = true;
        if (obj.has("toggleSneakImprovements")) {
            try { legacyEnabled = obj.get("toggleSneakImprovements").getAsBoolean(); } catch (Exception ignored) {}
        }
        // Each split option is filled when its key is absent or deserialized as null, so an
        // explicit value already in the file is kept.
        if (!obj.has("toggleSneakStaySneakedInContainers") || cfg.toggleSneakStaySneakedInContainers == null) {
            cfg.toggleSneakStaySneakedInContainers = legacyEnabled;
            changed = true;
        }
        if (!obj.has("toggleSneakBetterInteractions") || cfg.toggleSneakBetterInteractions == null) {
            cfg.toggleSneakBetterInteractions = legacyEnabled;
            changed = true;
        }
        return changed;
    }

    private static boolean applyLegacyWaypointDefaults(JsonObject obj, ModConfig cfg) {
        boolean shouldSave = false;
        
        if (!obj.has("singleWaypointDefaults")) {
            ModConfig.TypeDefaults d = new ModConfig.TypeDefaults();
            // Derived from the old global label type: NONE becomes BLOCK_ONLY display with an
            // INITIAL label, any other type shows BOTH with that type, and a null type is treated
            // as INITIAL.
            Waypoint.LabelType lt = cfg.defaultLabelType != null ? cfg.defaultLabelType : Waypoint.LabelType.INITIAL;
            d.displayMode = (lt == Waypoint.LabelType.NONE) ? Waypoint.DisplayMode.BLOCK_ONLY : Waypoint.DisplayMode.BOTH;
            d.labelType = (lt == Waypoint.LabelType.NONE) ? Waypoint.LabelType.INITIAL : lt;
            d.showDistance = cfg.showDistance;
            d.blockThroughWalls = cfg.renderThroughWalls;
            // A null mode counts as ON here, so only an explicit OFF yields a FIXED colour rule.
            ModConfig.RandomColorsMode rcm = (cfg.randomColorsMode != null) ? cfg.randomColorsMode : ModConfig.RandomColorsMode.ON;
            d.colorRule = (rcm == ModConfig.RandomColorsMode.OFF) ? ModConfig.DefaultColorRule.FIXED : ModConfig.DefaultColorRule.RANDOM;
            d.fixedColorRgb = 0xFFFFFF;
            cfg.singleWaypointDefaults = d;
            shouldSave = true;
        }
        if (!obj.has("clumpDefaults")) {
            ModConfig.TypeDefaults d = new ModConfig.TypeDefaults();
            d.displayMode = Waypoint.DisplayMode.BOTH;
            d.labelType = Waypoint.LabelType.INITIAL;
            d.showDistance = cfg.showDistance;
            d.blockThroughWalls = cfg.renderThroughWalls;
            ModConfig.RandomColorsMode rcm = (cfg.randomColorsMode != null) ? cfg.randomColorsMode : ModConfig.RandomColorsMode.ON;
            d.colorRule = (rcm == ModConfig.RandomColorsMode.OFF) ? ModConfig.DefaultColorRule.FIXED : ModConfig.DefaultColorRule.RANDOM;
            d.fixedColorRgb = 0xAAAAAA;
            cfg.clumpDefaults = d;
            shouldSave = true;
        }
        if (!obj.has("groupDefaults")) {
            ModConfig.TypeDefaults d = new ModConfig.TypeDefaults();
            d.displayMode = Waypoint.DisplayMode.LABEL_ONLY;
            d.labelType = Waypoint.LabelType.TEXT;
            d.showDistance = cfg.showDistance;
            d.blockThroughWalls = cfg.renderThroughWalls;
            // Group defaults always pick RANDOM colours and set no fixed colour, unlike the single
            // and clump blocks.
            d.colorRule = ModConfig.DefaultColorRule.RANDOM;
            cfg.groupDefaults = d;
            shouldSave = true;
        }
        if (!obj.has("defaultsMode")) {
            cfg.defaultsMode = ModConfig.DefaultsMode.UNIFIED;
            shouldSave = true;
        } else if (cfg.defaultsMode == null) {
            cfg.defaultsMode = ModConfig.DefaultsMode.UNIFIED;
            shouldSave = true;
        }
        // Whatever was read or filled in above, defaultsMode always ends as UNIFIED, and any other
        // stored value causes a save.
        if (cfg.defaultsMode != ModConfig.DefaultsMode.UNIFIED) {
            cfg.defaultsMode = ModConfig.DefaultsMode.UNIFIED;
            shouldSave = true;
        }
        
        if (ConfigStorage.migrateHiddenLabelDefault(cfg.singleWaypointDefaults)) shouldSave = true;
        if (ConfigStorage.migrateHiddenLabelDefault(cfg.clumpDefaults)) shouldSave = true;
        if (ConfigStorage.migrateHiddenLabelDefault(cfg.groupDefaults)) shouldSave = true;
        // In unified mode the single-waypoint defaults are copied over the clump and group
        // defaults; the save flag is raised only when they differed before the copy.
        if (cfg.singleWaypointDefaults != null) {
            if (ConfigStorage.defaultsDiffer(cfg.singleWaypointDefaults, cfg.clumpDefaults, cfg.groupDefaults)) {
                shouldSave = true;
            }
            cfg.clumpDefaults.copyFrom(cfg.singleWaypointDefaults);
            cfg.groupDefaults.copyFrom(cfg.singleWaypointDefaults);
        }
        
        // A missing or null editor block is replaced by a fresh one; an existing block only gets
        // its null quickLabelFadeRange set to false.
        if (!obj.has("perWaypointEditor") || cfg.perWaypointEditor == null) {
            cfg.perWaypointEditor = new ModConfig.PerWaypointEditorCustomization();
            shouldSave = true;
        } else if (cfg.perWaypointEditor.quickLabelFadeRange == null) {
            cfg.perWaypointEditor.quickLabelFadeRange = false;
            shouldSave = true;
        }
        
        return shouldSave;
    }

    private static boolean applyLegacyHideWaypointCycle(JsonObject obj, ModConfig cfg) {
        if (cfg == null) return false;
        if (!obj.has("hideWaypointCycleThresholds")) {
            // The cycle thresholds are built from the old single distance threshold only when the
            // new key is absent.
            cfg.hideWaypointCycleThresholds = HideWaypointCycle.fromLegacyThreshold(cfg.hideWaypointsDistanceThreshold);
            return true;
        }
        return false;
    }

    private static boolean captureLegacyFovBaseline(JsonObject obj, ModConfig cfg) {
        // Runs only when ignoreFov is on and no baseline was stored; the current game FOV becomes
        // the baseline.
        if (!cfg.ignoreFov || obj.has("ignoreFovBaselineDeg")) return false;
        try {
            Minecraft mc = Minecraft.getInstance();
            // Any failure, including a missing client or options, or a non-finite FOV value,
            // leaves the baseline unset and requests no save.
            if (mc == null || mc.options == null) return false;
            float v = mc.options.fov().get();
            if (!Float.isFinite(v)) return false;
            cfg.ignoreFovBaselineDeg = v;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void migrateLegacyLabelLayout(JsonObject obj, ModConfig cfg) {
        // Old pixel sizes become a scale relative to 31 px, clamped to 0.5..5; for example 62
        // gives 2.0, 10 gives about 0.32 and is raised to 0.5, and 200 gives about 6.45 and is cut
        // to 5.0.
        if (!obj.has("iconScale")) {
            Float sizePx = null;
            if (obj.has("labelSizePixels")) {
                try { sizePx = obj.get("labelSizePixels").getAsFloat(); } catch (Exception ignored) {}
            }
            if (sizePx == null && obj.has("debugLabelIconSizePixels")) {
                try { sizePx = obj.get("debugLabelIconSizePixels").getAsFloat(); } catch (Exception ignored) {}
            }
            if (sizePx != null && sizePx > 0f) {
                cfg.iconScale = Math.max(0.5f, Math.min(5.0f, sizePx / 31.0f));
            }
        }
        // Each old debug key is copied into its newer field only when the newer key is absent; an
        // unreadable value is ignored and the field keeps its deserialized value.
        if (!obj.has("labelBgPad") && obj.has("debugLabelBgPad")) {
            try { cfg.labelBgPad = Math.max(0f, obj.get("debugLabelBgPad").getAsFloat()); } catch (Exception ignored) {}
        }
        if (!obj.has("labelEyeOffset") && obj.has("debugLabelEyeOffset")) {
            try { cfg.labelEyeOffset = obj.get("debugLabelEyeOffset").getAsFloat(); } catch (Exception ignored) {}
        }
        if (!obj.has("labelOpacityPercent") && obj.has("debugLabelBgOpacity")) {
            try {
                // The old setting held an alpha value, which ConfigStorage.alphaToPercent turns
                // into a percentage.
                cfg.labelOpacityPercent = ConfigStorage.alphaToPercent(obj.get("debugLabelBgOpacity").getAsInt());
            } catch (Exception ignored) {}
        }
        // Configs without the dynamic label layout keys: a background pad of 6 or more
        // is treated as a pixel value and reset on the first upgrade load.
        boolean upgradingToDynamicLabelLayout = !obj.has("labelContentScale") && !obj.has("distanceContentScale");
        if (upgradingToDynamicLabelLayout) {
            try {
                // Only a stored labelBgPad key is checked, so a pad copied from debugLabelBgPad
                // above is not reset here.
                if (obj.has("labelBgPad")) {
                    float pad = obj.get("labelBgPad").getAsFloat();
                    if (pad >= 6.0f) cfg.labelBgPad = 1.0f;
                }
            } catch (Exception ignored) {}
        }
    }

    private static void migrateLegacyWorldMarkerMode(JsonObject obj, ModConfig cfg) {
        // Fills the render mode from the old boolean only when deserialization left it null: true
        // maps to ALL and false to NONE.
        if (cfg.waypointRenderMode == null && obj.has("worldMarkersEnabled")) {
            try {
                boolean enabled = obj.get("worldMarkersEnabled").getAsBoolean();
                cfg.waypointRenderMode = enabled ? ModConfig.WaypointRenderMode.ALL : ModConfig.WaypointRenderMode.NONE;
            } catch (Exception ignored) {}
        }
    }

}
