/*
 * Loads, migrates, normalizes and saves the client configuration as pretty-printed JSON. load()
 * moves an old config into the current directory if needed, parses the file, and runs a fixed
 * pipeline over it: captureSaveMigrationInputs, applyLegacyFields, migrateLabelDefaults,
 * applyUiScaleDefaultsFromSystem, then markSaveMigrationApplied. It writes the file back only when
 * that pipeline changed something, and falls back to the .bak copy when parsing fails. fromJson
 * runs the same pipeline over imported text and can also replace the stored label presets. save()
 * writes a temp file, copies the old file to .bak, then moves the temp file into place.
 */
package com.rennotec.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;

/**
 * Static helpers that read, migrate, normalize and write rennotec.json. I/O errors are swallowed
 * and never reach callers.
 */
@Environment(EnvType.CLIENT)
public class WwConfigStorage {
    /**
     * Shared by every read and write here, so saved files and exported settings use the same field
     * naming and indented layout.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Bounds used both for the global labelEyeOffset in migrateLabelDefaults and for the per-type
     * offsets in sanitizeTypeDefaultEyeOffsets.
     */
    private static final float LABEL_EYE_OFFSET_MIN = 1.0f;
    private static final float LABEL_EYE_OFFSET_MAX = 3.0f;
    /**
     * Used only as the replacement when a stored waypointScaleExponent is NaN or infinite; finite
     * values are clamped to [0, 2] instead.
     */
    private static final double FIXED_WAYPOINT_SCALE_EXPONENT = 0.14;

    /**
     * Resolved again on each call, so it follows whatever WwPaths.configDir() returns at that
     * moment.
     */
    public static Path getPath() {
        return WwPaths.configDir().resolve("rennotec.json");
    }

    private static Path getLegacyPath() {
        return WwPaths.legacyConfigDir().resolve("rennotec.json");
    }

    /**
     * Runs only when the current file is absent and the legacy one exists, so a config already in
     * the new location is never overwritten. The legacy file is copied, not moved, and stays where
     * it was.
     */
    private static void migrateLegacyConfigIfNeeded() {
        Path legacy = getLegacyPath();
        Path current = getPath();
        if (!Files.exists(current) && Files.exists(legacy)) {
            try { Files.createDirectories(current.getParent()); } catch (IOException ignored) {}
            try { Files.copy(legacy, current, StandardCopyOption.COPY_ATTRIBUTES); } catch (IOException ignored) {}

            // The legacy backup is carried over only if the new location has no .bak yet, so
            // load() still has a fallback after migration.
            Path legacyBak = legacy.resolveSibling(legacy.getFileName().toString() + ".bak");
            Path currentBak = current.resolveSibling(current.getFileName().toString() + ".bak");
            if (Files.exists(legacyBak) && !Files.exists(currentBak)) {
                try { Files.copy(legacyBak, currentBak, StandardCopyOption.COPY_ATTRIBUTES); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * True when clump or group settings differ from single in any field that defaultsEquivalent
     * checks; used only to decide whether the file needs saving.
     */
    private static boolean defaultsDiffer(WwConfig.TypeDefaults single,
                                          WwConfig.TypeDefaults clump,
                                          WwConfig.TypeDefaults group) {
        return !defaultsEquivalent(single, clump) || !defaultsEquivalent(single, group);
    }

    /**
     * Compares every field that copyDefaultsInto copies except overrideLabelStylist and
     * extraOptions. Two objects that differ only in those fields count as equal, so that
     * difference does not set the save flag in applyLegacyFields. A load still saves in that case
     * if the serialized JSON changes.
     */
    private static boolean defaultsEquivalent(WwConfig.TypeDefaults a, WwConfig.TypeDefaults b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.displayMode == b.displayMode
                && a.labelType == b.labelType
                && a.colorRule == b.colorRule
                && a.fixedColorRgb == b.fixedColorRgb
                && Objects.equals(a.iconId, b.iconId)
                && Objects.equals(a.defaultLabelPresetId, b.defaultLabelPresetId)
                && a.hiddenLabel == b.hiddenLabel
                && a.showDistance == b.showDistance
                && a.blockThroughWalls == b.blockThroughWalls
                && a.outlineOpacityPercent == b.outlineOpacityPercent
                && a.fillOpacityPercent == b.fillOpacityPercent
                && Objects.equals(a.outlineThickness, b.outlineThickness)
                && Objects.equals(a.iconScale, b.iconScale)
                && Objects.equals(a.labelEyeOffset, b.labelEyeOffset)
                && Objects.equals(a.labelFadeStartBlocks, b.labelFadeStartBlocks)
                && Objects.equals(a.labelFadeEndBlocks, b.labelFadeEndBlocks);
    }

    /**
     * Overwrites dst field by field instead of replacing the object, so whatever already holds dst
     * sees the new values. Null arguments or src == dst do nothing.
     */
    private static void copyDefaultsInto(WwConfig.TypeDefaults src, WwConfig.TypeDefaults dst) {
        if (src == null || dst == null || src == dst) return;
        dst.displayMode = src.displayMode;
        dst.labelType = src.labelType;
        dst.colorRule = src.colorRule;
        dst.fixedColorRgb = src.fixedColorRgb;
        dst.iconId = src.iconId;
        dst.defaultLabelPresetId = src.defaultLabelPresetId;
        dst.hiddenLabel = src.hiddenLabel;
        dst.overrideLabelStylist = src.overrideLabelStylist;
        dst.showDistance = src.showDistance;
        dst.blockThroughWalls = src.blockThroughWalls;
        dst.extraOptions = src.extraOptions;

        dst.outlineOpacityPercent = src.outlineOpacityPercent;
        dst.fillOpacityPercent = src.fillOpacityPercent;
        dst.outlineThickness = src.outlineThickness;
        dst.iconScale = src.iconScale;
        dst.labelEyeOffset = src.labelEyeOffset;
        dst.labelFadeStartBlocks = src.labelFadeStartBlocks;
        dst.labelFadeEndBlocks = src.labelFadeEndBlocks;
    }

    /**
     * Example: displayMode BLOCK_ONLY with labelType TEXT ends as hiddenLabel true, displayMode
     * BOTH, label TEXT, and returns true. Example: labelType NONE with displayMode BOTH ends as
     * hiddenLabel true, labelType INITIAL, and returns true. The result is true whenever any of
     * these fields was actually changed.
     */
    private static boolean migrateHiddenLabelDefault(WwConfig.TypeDefaults d) {
        if (d == null) return false;
        boolean changed = false;
        if (d.displayMode == Waypoint.DisplayMode.BLOCK_ONLY || d.labelType == Waypoint.LabelType.NONE) {
            if (!d.hiddenLabel) changed = true;
            d.hiddenLabel = true;
        }
        // displayMode is forced to BOTH on every call, whatever it held before; changed records
        // whether this was a real change.
        if (d.displayMode != Waypoint.DisplayMode.BOTH) {
            changed = true;
        }
        d.displayMode = Waypoint.DisplayMode.BOTH;
        if (d.labelType == Waypoint.LabelType.NONE) {
            d.labelType = Waypoint.LabelType.INITIAL;
            changed = true;
        }
        return changed;
    }

    /**
     * Never throws for a missing or unreadable file. With no file it returns
     * createDefaultConfig(). If the main file fails to parse, it tries .bak. If that also fails,
     * it returns a plain new WwConfig that has not gone through the migration steps.
     */
    public static WwConfig load() {
        WwSaveMigration.ensureOldDataBackupIfNeeded();
        migrateLegacyConfigIfNeeded();

        Path path = getPath();
        if (!Files.exists(path)) {
            return createDefaultConfig();
        }

        // First try: real config.
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            JsonElement root = GSON.fromJson(reader, JsonElement.class);
            // An empty file parses to a null root. The config is then a fresh WwConfig, and every
            // key counts as missing in the steps below.
            WwConfig loaded = root != null ? GSON.fromJson(root, WwConfig.class) : null;
            loaded = (loaded != null) ? loaded : new WwConfig();
            // Snapshot taken before any migration, so any field changed by the pipeline below
            // makes the comparison on the save line fail and triggers a rewrite.
            String beforeNormalize = GSON.toJson(loaded);
            // Must run before migrateLabelDefaults, which applies a true colorLabels to the label
            // composition and then resets it to false. Running it later would record false instead
            // of the stored value.
            captureSaveMigrationInputs(root, loaded);
            boolean shouldSave = applyLegacyFields(root, loaded);
            migrateLabelDefaults(loaded);
            applyUiScaleDefaultsFromSystem(root, loaded);
            // Runs last so any still-unset legacyColorLabelsForPresetMigration takes colorLabels
            // as it stands after migrateLabelDefaults.
            if (markSaveMigrationApplied(loaded)) {
                shouldSave = true;
            }
            // Rewriting here also refreshes .bak, because save() copies the file it is about to
            // replace.
            if (shouldSave || !beforeNormalize.equals(GSON.toJson(loaded))) {
                save(loaded);
            }

            return loaded;
        } catch (Exception e) {
            // Fallback: last-known-good backup.
            Path bak = path.resolveSibling(path.getFileName().toString() + ".bak");
            // Same pipeline as the main path. A save from here replaces the broken main file with
            // the repaired backup data, and the broken file becomes the new .bak.
            if (Files.exists(bak)) {
                try (BufferedReader reader = Files.newBufferedReader(bak)) {
                    JsonElement root = GSON.fromJson(reader, JsonElement.class);
                    WwConfig loaded = root != null ? GSON.fromJson(root, WwConfig.class) : null;
                    loaded = (loaded != null) ? loaded : new WwConfig();
                    String beforeNormalize = GSON.toJson(loaded);
                    captureSaveMigrationInputs(root, loaded);
                    boolean shouldSave = applyLegacyFields(root, loaded);
                    migrateLabelDefaults(loaded);
                    applyUiScaleDefaultsFromSystem(root, loaded);
                    if (markSaveMigrationApplied(loaded)) {
                        shouldSave = true;
                    }
                    if (shouldSave || !beforeNormalize.equals(GSON.toJson(loaded))) {
                        save(loaded);
                    }
                    return loaded;
                } catch (Exception ignored) {
                    // ignore and fall through
                }
            }
            // Reached when both files are unreadable or no backup exists.
            return new WwConfig();
        }
    }

    /**
     * Plain serialization with no wrapper and no presets; a null config is written as a new
     * WwConfig.
     */
    public static String toJson(WwConfig config) {
        return GSON.toJson(config != null ? config : new WwConfig());
    }

    /**
     * Serializes the config together with the user's label presets.
     */
    public static String toSettingsJson(WwConfig config) {
        // Wraps the config under "config" with formatVersion 1 and the current presets under
        // "labelPresets"; fromJson reads this layout back.
        com.google.gson.JsonObject root = new com.google.gson.JsonObject();
        root.addProperty("formatVersion", 1);
        root.add("config", GSON.toJsonTree(config != null ? config : new WwConfig()));
        root.add("labelPresets", GSON.toJsonTree(com.rennotec.client.label.preset.LabelPresetStore.myPresets()));
        return GSON.toJson(root);
    }

    public static WwConfig fromJson(String json) {
        // Returns null for blank input, malformed JSON or a non-object root, so callers can tell a
        // failed import from a valid one.
        if (json == null || json.isBlank()) return null;
        JsonElement root;
        try {
            root = GSON.fromJson(json, JsonElement.class);
        } catch (Exception ignored) {
            return null;
        }
        if (root == null || !root.isJsonObject()) return null;

        JsonObject obj = root.getAsJsonObject();
        // Accepts both the wrapped settings layout and a bare config object. A "config" key that
        // is not an object makes the whole root be read as the config.
        JsonElement cfgElement = (obj.has("config") && obj.get("config").isJsonObject()) ? obj.get("config") : root;
        WwConfig cfg = GSON.fromJson(cfgElement, WwConfig.class);
        if (cfg == null) return null;
        // Same normalization pipeline as load(), but the change flags are ignored and nothing is
        // written to disk; the caller decides whether to save.
        captureSaveMigrationInputs(cfgElement, cfg);
        applyLegacyFields(cfgElement, cfg);
        migrateLabelDefaults(cfg);
        applyUiScaleDefaultsFromSystem(cfgElement, cfg);
        markSaveMigrationApplied(cfg);

        // Stored presets are replaced only when an array is present, so a bare config import
        // leaves them untouched; a JSON null array clears them.
        if (obj.has("labelPresets") && obj.get("labelPresets").isJsonArray()) {
            com.rennotec.client.label.preset.LabelPreset[] presets =
                    GSON.fromJson(obj.get("labelPresets"), com.rennotec.client.label.preset.LabelPreset[].class);
            java.util.List<com.rennotec.client.label.preset.LabelPreset> imported =
                    (presets != null) ? java.util.Arrays.asList(presets) : java.util.List.of();
            com.rennotec.client.label.preset.LabelPresetStore.replaceMyPresets(imported);
        }
        return cfg;
    }

    /**
     * Marks the config as already migrated, so later loads of this config skip the colorLabels and
     * fillOpacityPercent handling meant for older files.
     */
    public static WwConfig createDefaultConfig() {
        WwConfig cfg = new WwConfig();
        cfg.saveMigrationVersion = 1;
        cfg.legacyColorLabelsForPresetMigration = false;
        migrateLabelDefaults(cfg);
        // A null root makes both UI-scale keys count as missing, so ignoreMinecraftGuiScale
        // becomes true and the menu scale comes from recommendWaypointUiScale().
        applyUiScaleDefaultsFromSystem(null, cfg);
        sanitize(cfg);
        return cfg;
    }

    /**
     * Normalize and migrate config fields to be safe for new sessions.
     */
    public static void sanitize(WwConfig cfg) {
        // Can be run again on an already-normalized config. Whether sanitizeColorRules made
        // changes is not passed back to the caller.
        migrateLabelDefaults(cfg);
        sanitizeNewFields(cfg);
        sanitizeColorRules(cfg);
    }

    /**
     * Fills nulls with defaults and clamps lengths and ranges; every other check here changes only
     * missing or out-of-range values.
     */
    private static void sanitizeNewFields(WwConfig cfg) {
        if (cfg == null) return;

        // A blank fallback id becomes the grass block id; a longer one is cut to its first 128
        // characters.
        if (cfg.labelIconFallbackId == null || cfg.labelIconFallbackId.isBlank()) {
            cfg.labelIconFallbackId = "minecraft:grass_block";
        } else if (cfg.labelIconFallbackId.length() > 128) {
            cfg.labelIconFallbackId = cfg.labelIconFallbackId.substring(0, 128);
        }

        cfg.labelTextDefaultName = sanitizeLabelTextDefaultName(cfg.labelTextDefaultName);

        if (cfg.targetIgnoresFoliage == null) cfg.targetIgnoresFoliage = true;

        if (cfg.deathWaypointAppearance == null) {
            cfg.deathWaypointAppearance = WwConfig.defaultDeathWaypointAppearance();
        }
        if (cfg.deathWaypointDeleteOnArrivalDefault == null) {
            cfg.deathWaypointDeleteOnArrivalDefault = true;
        }
        // Zero or negative becomes 8, and anything above 32 becomes 32; for example 50 is stored
        // as 32.
        if (cfg.deathWaypointLimit <= 0) {
            cfg.deathWaypointLimit = 8;
        } else if (cfg.deathWaypointLimit > 32) {
            cfg.deathWaypointLimit = 32;
        }
        if (cfg.hopliteSupplyDropDeleteOnArrivalDefault == null) {
            cfg.hopliteSupplyDropDeleteOnArrivalDefault = true;
        }
        if (cfg.hopliteAutoPickDeleteOnArrivalDefault == null) {
            cfg.hopliteAutoPickDeleteOnArrivalDefault = true;
        }
        // Trims entries, drops nulls and empties, and keeps the first occurrence of each id in
        // order, stopping at 256 ids. Example: [" a", "a", null, "", "b"] becomes ["a", "b"].
        if (cfg.deathWaypointsAutoHiddenIds != null) {
            final int cap = 256;
            java.util.LinkedHashSet<String> deduped = new java.util.LinkedHashSet<>();
            for (String raw : cfg.deathWaypointsAutoHiddenIds) {
                if (raw == null) continue;
                String id = raw.trim();
                if (id.isEmpty()) continue;
                deduped.add(id);
                if (deduped.size() >= cap) break;
            }
            // The existing list is refilled in place rather than replaced, so any other reference
            // to it sees the cleaned contents.
            cfg.deathWaypointsAutoHiddenIds.clear();
            cfg.deathWaypointsAutoHiddenIds.addAll(deduped);
        } else {
            cfg.deathWaypointsAutoHiddenIds = new ArrayList<>();
        }

        sanitizeSpecialWaypointFadeDefaults(cfg);
        // Clamps to [0, 100]; a stored -5 becomes 0 and 140 becomes 100.
        cfg.menuBackgroundDarknessPercent = Math.max(0, Math.min(100, cfg.menuBackgroundDarknessPercent));

        if (cfg.uiAnimationMode == null) cfg.uiAnimationMode = WwConfig.UiAnimationMode.ALL;
        if (cfg.importExportLastFolder == null) cfg.importExportLastFolder = "";
        // The last-folder path is capped at 512 characters.
        if (cfg.importExportLastFolder.length() > 512) {
            cfg.importExportLastFolder = cfg.importExportLastFolder.substring(0, 512);
        }
        if (cfg.waypointMenuSortOrder == null) {
            cfg.waypointMenuSortOrder = WwConfig.WaypointMenuSortOrder.PROXIMITY;
        }

        if (cfg.perWaypointEditor != null && cfg.perWaypointEditor.quickLabelFadeRange == null) {
            cfg.perWaypointEditor.quickLabelFadeRange = false;
        }

        // A HIDDEN display mode is never kept as a default. Single and clump defaults and the
        // auto-pick appearance fall back to BOTH, while group defaults and the supply-drop
        // appearance fall back to LABEL_ONLY.
        if (cfg.singleWaypointDefaults != null
                && cfg.singleWaypointDefaults.displayMode == Waypoint.DisplayMode.HIDDEN) {
            cfg.singleWaypointDefaults.displayMode = Waypoint.DisplayMode.BOTH;
        }
        if (cfg.clumpDefaults != null
                && cfg.clumpDefaults.displayMode == Waypoint.DisplayMode.HIDDEN) {
            cfg.clumpDefaults.displayMode = Waypoint.DisplayMode.BOTH;
        }
        if (cfg.groupDefaults != null
                && cfg.groupDefaults.displayMode == Waypoint.DisplayMode.HIDDEN) {
            cfg.groupDefaults.displayMode = Waypoint.DisplayMode.LABEL_ONLY;
        }
        if (cfg.hopliteSupplyDropAppearance != null
                && cfg.hopliteSupplyDropAppearance.displayMode == Waypoint.DisplayMode.HIDDEN) {
            cfg.hopliteSupplyDropAppearance.displayMode = Waypoint.DisplayMode.LABEL_ONLY;
        }
        if (cfg.hopliteAutoPickAppearance != null
                && cfg.hopliteAutoPickAppearance.displayMode == Waypoint.DisplayMode.HIDDEN) {
            cfg.hopliteAutoPickAppearance.displayMode = Waypoint.DisplayMode.BOTH;
        }

        // Runs after the HIDDEN checks; it only clamps offsets and does not read display modes.
        sanitizeTypeDefaultEyeOffsets(cfg);
    }

    /**
     * Trims and cuts to 128 characters. The two placeholder strings, compared without regard to
     * case, are stored as empty, and null becomes empty.
     */
    private static String sanitizeLabelTextDefaultName(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.length() > 128) s = s.substring(0, 128);
        if (s.equalsIgnoreCase("<default name>") || s.equalsIgnoreCase("<default empty>")) {
            return "";
        }
        return s;
    }

    /**
     * Only single and clump defaults are checked. A null offset is left null, a non-finite one
     * becomes null, and anything else is clamped to [1, 3], for example 3.7 becomes 3.0.
     */
    private static void sanitizeTypeDefaultEyeOffsets(WwConfig cfg) {
        if (cfg == null) return;
        final float min = LABEL_EYE_OFFSET_MIN;
        final float max = LABEL_EYE_OFFSET_MAX;

        if (cfg.singleWaypointDefaults != null && cfg.singleWaypointDefaults.labelEyeOffset != null) {
            Float v = cfg.singleWaypointDefaults.labelEyeOffset;
            if (v == null || !Float.isFinite(v)) {
                cfg.singleWaypointDefaults.labelEyeOffset = null;
            } else {
                cfg.singleWaypointDefaults.labelEyeOffset = Math.max(min, Math.min(max, v));
            }
        }
        if (cfg.clumpDefaults != null && cfg.clumpDefaults.labelEyeOffset != null) {
            Float v = cfg.clumpDefaults.labelEyeOffset;
            if (v == null || !Float.isFinite(v)) {
                cfg.clumpDefaults.labelEyeOffset = null;
            } else {
                cfg.clumpDefaults.labelEyeOffset = Math.max(min, Math.min(max, v));
            }
        }
    }

    /**
     * Each special appearance is first given its default object if missing, so the two steps below
     * never see null. Fade defaults differ per kind: 7.5/5 for death, 15/10 for supply drop and
     * 3/1.5 for auto-pick.
     */
    private static void sanitizeSpecialWaypointFadeDefaults(WwConfig cfg) {
        if (cfg == null) return;
        if (cfg.deathWaypointAppearance == null) {
            cfg.deathWaypointAppearance = WwConfig.defaultDeathWaypointAppearance();
        }
        if (cfg.hopliteSupplyDropAppearance == null) {
            cfg.hopliteSupplyDropAppearance = WwConfig.defaultHopliteSupplyDropAppearance();
        }
        if (cfg.hopliteAutoPickAppearance == null) {
            cfg.hopliteAutoPickAppearance = WwConfig.defaultHopliteAutoPickAppearance();
        }
        applyFadeDefaultsIfMissing(cfg.deathWaypointAppearance, 7.5f, 5.0f);
        applyFadeDefaultsIfMissing(cfg.hopliteSupplyDropAppearance, 15.0f, 10.0f);
        applyFadeDefaultsIfMissing(cfg.hopliteAutoPickAppearance, 3.0f, 1.5f);
        // A fresh default object is requested for each call and used only as a source for missing
        // parts.
        applySpecialStylistDefaultsIfMissing(cfg.deathWaypointAppearance, WwConfig.defaultDeathWaypointAppearance());
        applySpecialStylistDefaultsIfMissing(cfg.hopliteSupplyDropAppearance, WwConfig.defaultHopliteSupplyDropAppearance());
        applySpecialStylistDefaultsIfMissing(cfg.hopliteAutoPickAppearance, WwConfig.defaultHopliteAutoPickAppearance());
    }

    /**
     * colorRule FIXED and labelType STYLIST are forced on every call, whatever was stored.
     * Composition, globals, custom icon and name are taken from defaults only when the target
     * lacks them.
     */
    private static void applySpecialStylistDefaultsIfMissing(WwConfig.HopliteAppearance target,
                                                             WwConfig.HopliteAppearance defaults) {
        if (target == null || defaults == null) return;
        target.colorRule = WwConfig.DefaultColorRule.FIXED;
        target.labelType = Waypoint.LabelType.STYLIST;
        // The composition and globals go through LabelCompositions.deepCopy and LabelGlobals.copy
        // rather than direct assignment.
        if (target.labelComposition == null && defaults.labelComposition != null) {
            target.labelComposition = LabelCompositions.deepCopy(defaults.labelComposition);
        }
        if (target.labelGlobals == null && defaults.labelGlobals != null) {
            target.labelGlobals = LabelGlobals.copy(defaults.labelGlobals);
        }
        if ((target.customIconFile == null || target.customIconFile.isBlank()) && defaults.customIconFile != null) {
            target.customIconFile = defaults.customIconFile;
        }
        // The two checks apply to any appearance. A default name containing "<status>" replaces a
        // blank target name or the literal "Death". A default name containing "<#>" replaces a
        // blank target name or "Supply Drop". Other user names are kept.
        if (defaults.waypointName != null
                && defaults.waypointName.contains("<status>")
                && (target.waypointName == null || target.waypointName.isBlank() || "Death".equals(target.waypointName))) {
            target.waypointName = defaults.waypointName;
        }
        if (defaults.waypointName != null
                && defaults.waypointName.contains("<#>")
                && (target.waypointName == null || target.waypointName.isBlank() || "Supply Drop".equals(target.waypointName))) {
            target.waypointName = defaults.waypointName;
        }
    }

    /**
     * Null, non-finite or negative values are replaced with the given defaults. The pair is then
     * swapped if needed so start is never below end. Example: start 2, end 6 becomes start 6, end
     * 2; equal values are left as they are.
     */
    private static void applyFadeDefaultsIfMissing(WwConfig.HopliteAppearance a, float defStart, float defEnd) {
        if (a == null) return;
        if (a.labelFadeStartBlocks == null || !Float.isFinite(a.labelFadeStartBlocks) || a.labelFadeStartBlocks < 0.0f) {
            a.labelFadeStartBlocks = defStart;
        }
        if (a.labelFadeEndBlocks == null || !Float.isFinite(a.labelFadeEndBlocks) || a.labelFadeEndBlocks < 0.0f) {
            a.labelFadeEndBlocks = defEnd;
        }
        if (a.labelFadeStartBlocks < a.labelFadeEndBlocks) {
            Float tmp = a.labelFadeStartBlocks;
            a.labelFadeStartBlocks = a.labelFadeEndBlocks;
            a.labelFadeEndBlocks = tmp;
        }
    }

    /**
     * INHERIT is turned into FIXED for the three per-type defaults and for the supply-drop and
     * auto-pick appearances. The result is true if any of them changed.
     */
    private static boolean sanitizeColorRules(WwConfig cfg) {
        if (cfg == null) return false;
        boolean changed = false;
        if (cfg.singleWaypointDefaults != null && cfg.singleWaypointDefaults.colorRule == WwConfig.DefaultColorRule.INHERIT) {
            cfg.singleWaypointDefaults.colorRule = WwConfig.DefaultColorRule.FIXED;
            changed = true;
        }
        if (cfg.clumpDefaults != null && cfg.clumpDefaults.colorRule == WwConfig.DefaultColorRule.INHERIT) {
            cfg.clumpDefaults.colorRule = WwConfig.DefaultColorRule.FIXED;
            changed = true;
        }
        if (cfg.groupDefaults != null && cfg.groupDefaults.colorRule == WwConfig.DefaultColorRule.INHERIT) {
            cfg.groupDefaults.colorRule = WwConfig.DefaultColorRule.FIXED;
            changed = true;
        }
        if (cfg.hopliteSupplyDropAppearance != null
                && cfg.hopliteSupplyDropAppearance.colorRule == WwConfig.DefaultColorRule.INHERIT) {
            cfg.hopliteSupplyDropAppearance.colorRule = WwConfig.DefaultColorRule.FIXED;
            changed = true;
        }
        if (cfg.hopliteAutoPickAppearance != null
                && cfg.hopliteAutoPickAppearance.colorRule == WwConfig.DefaultColorRule.INHERIT) {
            cfg.hopliteAutoPickAppearance.colorRule = WwConfig.DefaultColorRule.FIXED;
            changed = true;
        }
        return changed;
    }

    /**
     * Key presence is read from the raw JSON, not from the deserialized fields. This lets a
     * missing key get a system-based default even though deserialization filled the field with its
     * declared value.
     */
    private static void applyUiScaleDefaultsFromSystem(JsonElement root, WwConfig cfg) {
        if (cfg == null) return;
        JsonObject obj = (root != null && root.isJsonObject()) ? root.getAsJsonObject() : null;

        boolean missingIgnore = obj == null || !obj.has("ignoreMinecraftGuiScale");
        boolean missingScale = obj == null || !obj.has("waypointMenuGuiScale");

        if (missingIgnore) {
            cfg.ignoreMinecraftGuiScale = true;
        }
        if (missingScale) {
            cfg.waypointMenuGuiScale = recommendWaypointUiScale();
        }
        // Runs even when the key was present, so a stored 2.6 is still rounded to 3.
        cfg.waypointMenuGuiScale = sanitizeWaypointMenuGuiScale(cfg.waypointMenuGuiScale);
    }

    /**
     * Only fills legacyColorLabelsForPresetMigration while it is unset. The raw "colorLabels" key
     * is preferred; if that key cannot be read as a boolean the error is ignored and the
     * version-based fallback below applies.
     */
    private static void captureSaveMigrationInputs(JsonElement root, WwConfig cfg) {
        if (cfg == null) return;
        JsonObject obj = (root != null && root.isJsonObject()) ? root.getAsJsonObject() : null;
        if (cfg.legacyColorLabelsForPresetMigration == null && obj != null && obj.has("colorLabels")) {
            try {
                cfg.legacyColorLabelsForPresetMigration = obj.get("colorLabels").getAsBoolean();
            } catch (Exception ignored) {}
        }
        // A missing version means this is an older config: fall back to its current colorLabels value.
        if (cfg.legacyColorLabelsForPresetMigration == null && cfg.saveMigrationVersion <= 0) {
            cfg.legacyColorLabelsForPresetMigration = cfg.colorLabels;
        }
    }

    /**
     * Returns true if either field was filled in, which makes load() save. After the first save
     * the version is 1 and this returns false.
     */
    private static boolean markSaveMigrationApplied(WwConfig cfg) {
        if (cfg == null) return false;
        boolean changed = false;
        if (cfg.legacyColorLabelsForPresetMigration == null) {
            cfg.legacyColorLabelsForPresetMigration = cfg.colorLabels;
            changed = true;
        }
        if (cfg.saveMigrationVersion < 1) {
            cfg.saveMigrationVersion = 1;
            changed = true;
        }
        return changed;
    }

    /**
     * Returns 2.0 when the client or its window is unavailable, or when any Throwable occurs. This
     * lets it run before the client is fully set up.
     */
    private static float recommendWaypointUiScale() {
        try {
            net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
            if (mc == null || mc.method_22683() == null) return 2.0f;
            int h = mc.method_22683().method_4507();
            // A window height of 1400 or more recommends 3, anything smaller 2; for example 1080
            // gives 2.0 and 1440 gives 3.0.
            return (h >= 1400) ? 3.0f : 2.0f;
        } catch (Throwable ignored) {
            return 2.0f;
        }
    }

    /**
     * Upgrades values from older files by checking which keys exist in the raw JSON. Returns true
     * when the file should be rewritten. Does nothing and returns false for a non-object root,
     * which also skips sanitizeNewFields and sanitizeColorRules for that input.
     */
    private static boolean applyLegacyFields(JsonElement root, WwConfig cfg) {
        if (cfg == null || root == null || !root.isJsonObject()) return false;
        JsonObject obj = root.getAsJsonObject();
        boolean shouldSave = false;

        // Legacy randomColors migration.
        if (!obj.has("randomColorsMode")) {
            // A readable legacy boolean maps true to ON and false to OFF. An unreadable value
            // leaves randomColorsMode as deserialized, and migrateLabelDefaults fills it with ON
            // if it is still null.
            if (obj.has("randomColors")) {
                try {
                    boolean enabled = obj.get("randomColors").getAsBoolean();
                    cfg.randomColorsMode = enabled ? WwConfig.RandomColorsMode.ON : WwConfig.RandomColorsMode.OFF;
                } catch (Exception ignored) {}
            } else if (cfg.randomColorsMode == null) {
                cfg.randomColorsMode = WwConfig.RandomColorsMode.ON;
            }
        }

        // Unlike the keys below, a missing showDistance is filled in without setting shouldSave.
        if (!obj.has("showDistance")) {
            cfg.showDistance = true;
        }
        if (!obj.has("alwaysShowDistance")) {
            cfg.alwaysShowDistance = true;
            shouldSave = true;
        }
        if (!obj.has("menuBackgroundDarknessPercent")) {
            cfg.menuBackgroundDarknessPercent = 50;
            shouldSave = true;
        }
        if (!obj.has("hopliteEnabled")) {
            cfg.hopliteEnabled = true;
            shouldSave = true;
        }
        // In a config saved before saveMigrationVersion 1, a stored fillOpacityPercent of exactly
        // 25 is rewritten to 10, the same as an absent key.
        if (!obj.has("fillOpacityPercent") || (cfg.fillOpacityPercent == 25 && cfg.saveMigrationVersion < 1)) {
            cfg.fillOpacityPercent = 10;
            shouldSave = true;
        }
        // The old wooden-pickaxe icon id for auto-pick is swapped for the mod's own icon id.
        if (cfg.hopliteAutoPickAppearance != null
                && "minecraft:wooden_pickaxe".equals(cfg.hopliteAutoPickAppearance.iconId)) {
            cfg.hopliteAutoPickAppearance.iconId = "rennotec:autopick";
            shouldSave = true;
        }

        // Per-type defaults migration.
        if (!obj.has("singleWaypointDefaults")) {
            // Built from older global settings. Example: defaultLabelType NONE with
            // randomColorsMode OFF gives displayMode BLOCK_ONLY, label INITIAL, colorRule FIXED
            // and white. migrateHiddenLabelDefault then turns this into hiddenLabel true with
            // displayMode BOTH.
            WwConfig.TypeDefaults d = new WwConfig.TypeDefaults();
            Waypoint.LabelType lt = (cfg.defaultLabelType != null) ? cfg.defaultLabelType : Waypoint.LabelType.INITIAL;
            d.displayMode = (lt == Waypoint.LabelType.NONE)
                    ? Waypoint.DisplayMode.BLOCK_ONLY
                    : Waypoint.DisplayMode.BOTH;
            d.labelType = (lt == Waypoint.LabelType.NONE) ? Waypoint.LabelType.INITIAL : lt;
            d.showDistance = cfg.showDistance;
            d.blockThroughWalls = cfg.renderThroughWalls;
            WwConfig.RandomColorsMode rcm = (cfg.randomColorsMode != null) ? cfg.randomColorsMode : WwConfig.RandomColorsMode.ON;
            d.colorRule = (rcm == WwConfig.RandomColorsMode.OFF) ? WwConfig.DefaultColorRule.FIXED : WwConfig.DefaultColorRule.RANDOM;
            d.fixedColorRgb = 0xFFFFFF;
            cfg.singleWaypointDefaults = d;
            shouldSave = true;
        }
        // Same layout as single defaults but always starts at BOTH with INITIAL labels and a grey
        // fixed color.
        if (!obj.has("clumpDefaults")) {
            WwConfig.TypeDefaults d = new WwConfig.TypeDefaults();
            d.displayMode = Waypoint.DisplayMode.BOTH;
            d.labelType = Waypoint.LabelType.INITIAL;
            d.showDistance = cfg.showDistance;
            d.blockThroughWalls = cfg.renderThroughWalls;
            WwConfig.RandomColorsMode rcm = (cfg.randomColorsMode != null) ? cfg.randomColorsMode : WwConfig.RandomColorsMode.ON;
            d.colorRule = (rcm == WwConfig.RandomColorsMode.OFF) ? WwConfig.DefaultColorRule.FIXED : WwConfig.DefaultColorRule.RANDOM;
            d.fixedColorRgb = 0xAAAAAA;
            cfg.clumpDefaults = d;
            shouldSave = true;
        }
        // The group values built here are overwritten a few lines below when single defaults
        // exist, because all three are then unified.
        if (!obj.has("groupDefaults")) {
            WwConfig.TypeDefaults d = new WwConfig.TypeDefaults();
            d.displayMode = Waypoint.DisplayMode.LABEL_ONLY;
            d.labelType = Waypoint.LabelType.TEXT;
            d.showDistance = cfg.showDistance;
            d.blockThroughWalls = cfg.renderThroughWalls;
            d.colorRule = WwConfig.DefaultColorRule.RANDOM;
            cfg.groupDefaults = d;
            shouldSave = true;
        }
        // A missing or null defaultsMode becomes UNIFIED, and the check after this one also forces
        // any other stored mode to UNIFIED.
        if (!obj.has("defaultsMode")) {
            cfg.defaultsMode = WwConfig.DefaultsMode.UNIFIED;
            shouldSave = true;
        } else if (cfg.defaultsMode == null) {
            cfg.defaultsMode = WwConfig.DefaultsMode.UNIFIED;
            shouldSave = true;
        }

        if (cfg.defaultsMode != WwConfig.DefaultsMode.UNIFIED) {
            cfg.defaultsMode = WwConfig.DefaultsMode.UNIFIED;
            shouldSave = true;
        }

        // Runs before the unifying copy, so single defaults are already migrated when they are
        // copied over clump and group.
        if (migrateHiddenLabelDefault(cfg.singleWaypointDefaults)) shouldSave = true;
        if (migrateHiddenLabelDefault(cfg.clumpDefaults)) shouldSave = true;
        if (migrateHiddenLabelDefault(cfg.groupDefaults)) shouldSave = true;

        // Checked before copying, because after the copy the three would always compare equal and
        // no change would be detected.
        if (cfg.singleWaypointDefaults != null) {
            if (defaultsDiffer(cfg.singleWaypointDefaults, cfg.clumpDefaults, cfg.groupDefaults)) {
                shouldSave = true;
            }
            copyDefaultsInto(cfg.singleWaypointDefaults, cfg.clumpDefaults);
            copyDefaultsInto(cfg.singleWaypointDefaults, cfg.groupDefaults);
        }

        if (!obj.has("perWaypointEditor")) {
            cfg.perWaypointEditor = new WwConfig.PerWaypointEditorCustomization();
            shouldSave = true;
        }

        // Runs after the copy so the INHERIT-to-FIXED rewrite applies to the unified values.
        if (sanitizeColorRules(cfg)) {
            shouldSave = true;
        }

        // Sanitize new fields (do not force-save just for this).
        sanitizeNewFields(cfg);

        // Additional migration for older IgnoreFOV support.
        if (cfg.ignoreFov && !obj.has("ignoreFovBaselineDeg")) {
            // The baseline is read from a client option and cut to a whole number before storing.
            // Any failure, including no client being available, leaves the stored value as it is.
            try {
                net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
                if (mc != null && mc.field_1690 != null) {
                    float v = (float) ((int) mc.field_1690.method_41808().method_41753());
                    if (Float.isFinite(v)) {
                        cfg.ignoreFovBaselineDeg = v;
                        shouldSave = true;
                    }
                }
            } catch (Throwable ignored) {
                // ignore
            }
        }

        // Additional migration: scale system rework.
        // Derive a base iconScale from the legacy labelSizePixels assuming legacy BASE_STACK_ICON_PX is 31.
        if (!obj.has("iconScale")) {
            // labelSizePixels is preferred over the debug key. Example: 62 px gives 62 / 31 = 2.0,
            // while 10 px gives 0.32, which is raised to the 0.5 minimum. A non-positive size
            // changes nothing.
            Float sizePx = null;
            if (obj.has("labelSizePixels")) {
                try { sizePx = obj.get("labelSizePixels").getAsFloat(); } catch (Exception ignored) {}
            }
            if (sizePx == null && obj.has("debugLabelIconSizePixels")) {
                try { sizePx = obj.get("debugLabelIconSizePixels").getAsFloat(); } catch (Exception ignored) {}
            }
            if (sizePx != null && sizePx > 0f) {
                cfg.iconScale = Math.max(0.5f, Math.min(5f, sizePx / 31.0f));
            }
        }
        // Old debug values are used only when the newer key is absent; the padding is floored at
        // 0.
        if (!obj.has("labelBgPad") && obj.has("debugLabelBgPad")) {
            try { cfg.labelBgPad = Math.max(0f, obj.get("debugLabelBgPad").getAsFloat()); } catch (Exception ignored) {}
        }
        if (!obj.has("labelEyeOffset") && obj.has("debugLabelEyeOffset")) {
            try { cfg.labelEyeOffset = obj.get("debugLabelEyeOffset").getAsFloat(); } catch (Exception ignored) {}
        }
        if (!obj.has("labelOpacityPercent") && obj.has("debugLabelBgOpacity")) {
            try {
                // Alpha 0 to 255 becomes a percentage; for example 128 gives 128 / 255 × 100 ≈
                // 50.2, rounded to 50.
                int alpha = Math.max(0, Math.min(255, obj.get("debugLabelBgOpacity").getAsInt()));
                cfg.labelOpacityPercent = Math.max(0, Math.min(100, Math.round((alpha / 255.0f) * 100.0f)));
            } catch (Exception ignored) {}
        }

        // A file with neither content-scale key is treated as using the older layout. A raw
        // labelBgPad of 6 or more then resets to 1.0, and smaller pads stay.
        boolean upgradingToDynamicLabelLayout = !obj.has("labelContentScale") && !obj.has("distanceContentScale");
        if (upgradingToDynamicLabelLayout) {
            try {
                if (obj.has("labelBgPad")) {
                    float pad = obj.get("labelBgPad").getAsFloat();
                    if (pad >= 6.0f) {
                        cfg.labelBgPad = 1.0f;
                    }
                }
            } catch (Exception ignored) {}
        }

        // Only used when no render mode was deserialized; migrateLabelDefaults later fills a
        // still-null mode with ALL.
        if (cfg.waypointRenderMode == null && obj.has("worldMarkersEnabled")) {
            try {
                boolean enabled = obj.get("worldMarkersEnabled").getAsBoolean();
                cfg.waypointRenderMode = enabled ? WwConfig.WaypointRenderMode.ALL : WwConfig.WaypointRenderMode.NONE;
            } catch (Exception ignored) {}
        }

        return shouldSave;
    }

    /**
     * Normalizes label, scale, fade and UI fields; called from load, fromJson, createDefaultConfig
     * and sanitize, and safe to repeat. Several debug fields and labelTextShadowDarkenMul are
     * overwritten on every call, so stored values for them are never kept.
     */
    private static void migrateLabelDefaults(WwConfig cfg) {
        if (cfg == null) return;

        if (cfg.pinnedBlockIcons == null) cfg.pinnedBlockIcons = new ArrayList<>();
        if (cfg.pinnedCustomIcons == null) cfg.pinnedCustomIcons = new ArrayList<>();
        sanitizePinnedIcons(cfg);
        // The older boolean decides the enum only when the enum is missing. The boolean is then
        // always recomputed from the enum, so the two stay in sync.
        if (cfg.toggleSneakIndicatorMode == null) {
            cfg.toggleSneakIndicatorMode = cfg.crawlToggleSneakIndicator
                    ? WwConfig.ToggleSneakIndicatorMode.WHEN_CRAWLING
                    : WwConfig.ToggleSneakIndicatorMode.OFF;
        }
        cfg.crawlToggleSneakIndicator = cfg.toggleSneakIndicatorMode != WwConfig.ToggleSneakIndicatorMode.OFF;

        // The same rounding applyUiScaleDefaultsFromSystem performs, so fromJson and sanitize also
        // get integral scales.
        cfg.waypointMenuGuiScale = sanitizeWaypointMenuGuiScale(cfg.waypointMenuGuiScale);

        if (cfg.labelStyle == null) {
            cfg.labelStyle = WwConfig.LabelStyle.TEXT;
        }

        // A missing defaultLabelType follows labelStyle: TEXT style gives TEXT labels, any other
        // style gives INITIAL.
        if (cfg.defaultLabelType == null) {
            cfg.defaultLabelType = (cfg.labelStyle == WwConfig.LabelStyle.TEXT) ? Waypoint.LabelType.TEXT : Waypoint.LabelType.INITIAL;
        }

        if (cfg.defaultIconLabelMode == null) {
            cfg.defaultIconLabelMode = Waypoint.IconLabelMode.BLOCK;
        }

        if (cfg.waypointRenderMode == null) {
            cfg.waypointRenderMode = WwConfig.WaypointRenderMode.ALL;
        }

        if (cfg.randomColorsMode == null) {
            cfg.randomColorsMode = WwConfig.RandomColorsMode.ON;
        }

        cfg.debugLabelBillboardMode = WwConfig.LabelBillboardMode.CAMERA;
        cfg.debugLabelUseConjugateRotation = false;
        cfg.debugLabelScaleWithDistance = true;
        cfg.debugLabelItemTransform = WwConfig.LabelItemTransform.GUI;
        // Deprecated debug fields are pinned to fixed values.
        cfg.debugLabelScaleMin = 0f;
        cfg.debugLabelScaleMax = 0f;
        cfg.debugLabelDistanceExponent = 1.0f;
        cfg.debugLabelEyeOffset = 2.5f;
        cfg.debugLabelYawOffset = 0.0f;
        cfg.debugLabelPitchOffset = 0.0f;

        // Outside [0.5, 5] resets to 1.5; NaN fails both comparisons and is kept.
        if (cfg.waypointFadeOutRange < 0.5f || cfg.waypointFadeOutRange > 5.0f) {
            cfg.waypointFadeOutRange = 1.5f;
        }

        // Background padding; default 1.0.
        if (cfg.labelBgPad < 0f || (cfg.labelBgPad == 0f && cfg.debugLabelBgPad > 0f)) {
            // A zero pad is replaced by a positive debug pad if one exists; a negative pad uses
            // the debug pad or falls back to 1.0.
            cfg.labelBgPad = (cfg.debugLabelBgPad > 0f) ? cfg.debugLabelBgPad : 1.0f;
        }

        // Migrate label eye offset away from the old 2.6b default.
        if (Math.abs(cfg.labelEyeOffset - 2.6f) < 1.0e-2f) {
            // Any value within 0.01 of 2.6 is treated as the old default and moved to 2.5.
            cfg.labelEyeOffset = 2.5f;
        }
        // Defensive sanity: keep eye offset within a sane range for typical viewpoints.
        if (!Float.isFinite(cfg.labelEyeOffset)) {
            cfg.labelEyeOffset = 2.5f;
        }
        // Final clamp to [1, 3]; a stored 0.2 becomes 1.0.
        cfg.labelEyeOffset = Math.max(LABEL_EYE_OFFSET_MIN, Math.min(LABEL_EYE_OFFSET_MAX, cfg.labelEyeOffset));

        // An out-of-range percentage is rebuilt from the debug alpha when that is positive,
        // otherwise set to 50; for example alpha 64 gives 25.
        if (cfg.labelOpacityPercent < 0 || cfg.labelOpacityPercent > 100) {
            if (cfg.debugLabelBgOpacity > 0) {
                cfg.labelOpacityPercent = Math.max(0, Math.min(100, Math.round((cfg.debugLabelBgOpacity / 255.0f) * 100.0f)));
            } else {
                cfg.labelOpacityPercent = 50;
            }
        }

        // A non-positive collapse distance falls back to 32.
        if (cfg.groupCollapseDistance <= 0f) {
            cfg.groupCollapseDistance = 32f;
        }

        // Keep new sizing knobs in a reasonable range.
        if (cfg.labelBgPad < 0f || cfg.labelBgPad > 24f) cfg.labelBgPad = 1.0f;
        // A content scale of zero, negative or above 5 resets to 1.0.
        if (cfg.labelContentScale <= 0f || cfg.labelContentScale > 5f) cfg.labelContentScale = 1.0f;
        // A distance scale that equals 0.82, within 0.0001, is also reset to 1.0; the same rule
        // applies to the composition's distance scale below.
        if (cfg.distanceContentScale <= 0f || cfg.distanceContentScale > 5f
                || Math.abs(cfg.distanceContentScale - 0.82f) < 0.0001f) {
            cfg.distanceContentScale = 1.0f;
        }
        if (cfg.defaultLabelComposition != null && cfg.defaultLabelComposition.distance != null
                && Math.abs(cfg.defaultLabelComposition.distance.scale - 0.82f) < 0.0001f) {
            cfg.defaultLabelComposition.distance.scale = 1.0f;
        }
        // When colored fill is off, a white fill is rewritten to black; when colored outline is
        // off, a black outline is rewritten to white.
        if (cfg.defaultLabelComposition != null && cfg.defaultLabelComposition.shape != null
                && !cfg.defaultLabelComposition.shape.coloredFill
                && cfg.defaultLabelComposition.shape.fillRgb == 0xFFFFFF) {
            cfg.defaultLabelComposition.shape.fillRgb = 0x000000;
        }
        if (cfg.defaultLabelComposition != null && cfg.defaultLabelComposition.shape != null
                && !cfg.defaultLabelComposition.shape.coloredOutline
                && cfg.defaultLabelComposition.shape.outlineRgb == 0x000000) {
            cfg.defaultLabelComposition.shape.outlineRgb = 0xFFFFFF;
        }

        // The old colorLabels switch is applied once by turning on colored fill for icon, text and
        // distance styles. It is then cleared, so later calls skip this block.
        if (cfg.colorLabels) {
            cfg.ensureLabelComposition();
            if (cfg.defaultLabelComposition != null) {
                if (cfg.defaultLabelComposition.icon != null && cfg.defaultLabelComposition.icon.style != null) {
                    cfg.defaultLabelComposition.icon.style.coloredFill = true;
                }
                if (cfg.defaultLabelComposition.text != null && cfg.defaultLabelComposition.text.style != null) {
                    cfg.defaultLabelComposition.text.style.coloredFill = true;
                }
                if (cfg.defaultLabelComposition.distance != null && cfg.defaultLabelComposition.distance.style != null) {
                    cfg.defaultLabelComposition.distance.style.coloredFill = true;
                }
            }
            cfg.colorLabels = false;
        }

        // Label fade-out range.
        if (!Float.isFinite(cfg.labelFadeOutRange) || cfg.labelFadeOutRange < 0f || cfg.labelFadeOutRange > 1000f) {
            cfg.labelFadeOutRange = 1.0f;
        }

        // Label fade start/end.
        if (cfg.labelFadeStartBlocks == null && cfg.labelFadeEndBlocks == null) {
            // When both bounds are missing they come from the legacy range. Example: range 1.5
            // gives end 1.5 and start 3.0. If only one is missing, it gets its own default, 2.0
            // for start or 1.0 for end.
            float legacy = cfg.labelFadeOutRange;
            legacy = Math.max(0f, legacy);
            cfg.labelFadeEndBlocks = legacy;
            cfg.labelFadeStartBlocks = legacy * 2.0f;
        }
        if (cfg.labelFadeStartBlocks == null) cfg.labelFadeStartBlocks = 2.0f;
        if (cfg.labelFadeEndBlocks == null) cfg.labelFadeEndBlocks = 1.0f;

        if (!Float.isFinite(cfg.labelFadeStartBlocks)) cfg.labelFadeStartBlocks = 2.0f;
        if (!Float.isFinite(cfg.labelFadeEndBlocks)) cfg.labelFadeEndBlocks = 1.0f;
        cfg.labelFadeStartBlocks = Math.max(0f, cfg.labelFadeStartBlocks);
        cfg.labelFadeEndBlocks = Math.max(0f, cfg.labelFadeEndBlocks);
        // Swapped so start is never below end, as applyFadeDefaultsIfMissing also does for the
        // special appearances.
        if (cfg.labelFadeStartBlocks < cfg.labelFadeEndBlocks) {
            float tmp = cfg.labelFadeStartBlocks;
            cfg.labelFadeStartBlocks = cfg.labelFadeEndBlocks;
            cfg.labelFadeEndBlocks = tmp;
        }

        // Scale system: keep exponent, reference distance and icon sizes within range.
        if (!Double.isFinite(cfg.waypointScaleExponent)) cfg.waypointScaleExponent = FIXED_WAYPOINT_SCALE_EXPONENT;
        // Clamped to [0, 2]; the reference distance, icon pixel sizes and minimum scale fraction
        // below reset to fixed defaults when out of range rather than being clamped.
        cfg.waypointScaleExponent = Math.max(0.0, Math.min(2.0, cfg.waypointScaleExponent));
        if (!Double.isFinite(cfg.labelScaleRefDistance) || cfg.labelScaleRefDistance < 1.0 || cfg.labelScaleRefDistance > 500.0) {
            cfg.labelScaleRefDistance = 50.0;
        }
        if (cfg.labelIconMaxPx < 8 || cfg.labelIconMaxPx > 96) cfg.labelIconMaxPx = 26;
        if (cfg.labelIconMinPx < 1 || cfg.labelIconMinPx > 16) cfg.labelIconMinPx = 6;
        if (!Double.isFinite(cfg.labelMinScaleFraction) || cfg.labelMinScaleFraction < 0.0 || cfg.labelMinScaleFraction > 1.0) {
            cfg.labelMinScaleFraction = 0.5;
        }

        // Anchor size matrix (percent).
        if (cfg.universalAnchorSizes == null || cfg.universalAnchorSizes.length != 7) {
            // Any array whose length is not 7, including null, is replaced with the default
            // percentages.
            cfg.universalAnchorSizes = new int[]{100, 50, 30, 20, 15, 10, 10};
        }
        // Defensive clamp into [1..400].
        for (int i = 0; i < cfg.universalAnchorSizes.length; i++) {
            cfg.universalAnchorSizes[i] = class_3532.method_15340(cfg.universalAnchorSizes[i], 1, 400);
        }
        // Runs only once per config because the flag is set at the end. If every entry is 60 or
        // below the array is replaced with the defaults; any entry above 60 keeps the user's
        // values. Example: [40, 20, 10, 5, 5, 5, 5] is replaced.
        if (!cfg.universalAnchorPercentMigrated) {
            // If we detect the old tiny dev values, rewrite to the new curated defaults.
            boolean looksLegacy = true;
            int max = 0;
            for (int v : cfg.universalAnchorSizes) max = Math.max(max, v);
            if (max > 60) looksLegacy = false; // user intentionally customized to something larger
            if (looksLegacy) {
                cfg.universalAnchorSizes = new int[]{100, 50, 30, 20, 15, 10, 10};
            }
            cfg.universalAnchorPercentMigrated = true;
        }
        // NaN or infinity becomes 0, then the value is clamped to [0, 0.5].
        if (!Double.isFinite(cfg.labelSizeAdaptStrength)) cfg.labelSizeAdaptStrength = 0.0;
        cfg.labelSizeAdaptStrength = Math.max(0.0, Math.min(0.5, cfg.labelSizeAdaptStrength));

        // Scale slots: ensure four non-null entries.
        if (cfg.scaleSlots == null || cfg.scaleSlots.length != 4) {
            // A wrong-length array is replaced entirely, which drops any existing slot settings;
            // the loop after it fills null entries in an array of the right length.
            cfg.scaleSlots = new WwConfig.ScaleSlot[] {
                    new WwConfig.ScaleSlot(), new WwConfig.ScaleSlot(),
                    new WwConfig.ScaleSlot(), new WwConfig.ScaleSlot()
            };
        }
        for (int i = 0; i < cfg.scaleSlots.length; i++) {
            if (cfg.scaleSlots[i] == null) cfg.scaleSlots[i] = new WwConfig.ScaleSlot();
        }

        // IgnoreFOV baseline (degrees).
        if (!Float.isFinite(cfg.ignoreFovBaselineDeg) || cfg.ignoreFovBaselineDeg < 10.0f || cfg.ignoreFovBaselineDeg > 170.0f) {
            // Outside [10, 170] degrees, or non-finite, resets to 70.
            cfg.ignoreFovBaselineDeg = 70.0f;
        }

        // Overlay text shadow: enabled by default, 70% opacity.
        if (cfg.labelTextShadow == null) cfg.labelTextShadow = true;
        // An opacity outside [0, 100] resets to 70, and a null shadow flag becomes true.
        if (cfg.labelTextShadowOpacityPercent < 0 || cfg.labelTextShadowOpacityPercent > 100) cfg.labelTextShadowOpacityPercent = 70;
        // Fixed shadow darkening multiplier.
        cfg.labelTextShadowDarkenMul = 0.3f;
    }

    /**
     * Rounds to the nearest whole number in [1, 5]; non-finite gives 3. Example: 2.6 becomes 3.0
     * and 0.4 rounds to 0, which is then raised to 1.
     */
    private static float sanitizeWaypointMenuGuiScale(float v) {
        if (!Float.isFinite(v)) return 3.0f;
        int rounded = Math.round(v);
        if (rounded < 1) rounded = 1;
        if (rounded > 5) rounded = 5;
        return rounded;
    }

    /**
     * Same trim, drop and dedupe rules as the auto-hidden death ids, applied to each pinned list
     * separately.
     */
    private static void sanitizePinnedIcons(WwConfig cfg) {
        if (cfg == null) return;
        if (cfg.pinnedBlockIcons == null) cfg.pinnedBlockIcons = new ArrayList<>();
        if (cfg.pinnedCustomIcons == null) cfg.pinnedCustomIcons = new ArrayList<>();

        // Each list keeps at most 96 unique ids; later entries are dropped.
        final int cap = 96;

        java.util.LinkedHashSet<String> deduped = new java.util.LinkedHashSet<>();
        for (String raw : cfg.pinnedBlockIcons) {
            if (raw == null) continue;
            String id = raw.trim();
            if (id.isEmpty()) continue;
            deduped.add(id);
            if (deduped.size() >= cap) break;
        }
        cfg.pinnedBlockIcons.clear();
        cfg.pinnedBlockIcons.addAll(deduped);

        deduped.clear();
        for (String raw : cfg.pinnedCustomIcons) {
            if (raw == null) continue;
            String id = raw.trim();
            if (id.isEmpty()) continue;
            deduped.add(id);
            if (deduped.size() >= cap) break;
        }
        cfg.pinnedCustomIcons.clear();
        cfg.pinnedCustomIcons.addAll(deduped);
    }

    /**
     * Never throws. When the temp write fails the method returns early, leaving the real file and
     * .bak untouched.
     */
    public static void save(WwConfig config) {
        WwSaveMigration.ensureOldDataBackupIfNeeded();
        Path path = getPath();
        try {
            Files.createDirectories(path.getParent());
        } catch (IOException ignored) {
            // ignore
        }

        // The temp and backup files sit next to the config so the final move stays within one
        // directory.
        Path tmp = path.resolveSibling(path.getFileName().toString() + ".tmp");
        Path bak = path.resolveSibling(path.getFileName().toString() + ".bak");

        // Write to a temp file first (so a crash mid-write can't corrupt rennotec.json).
        try (BufferedWriter writer = Files.newBufferedWriter(tmp)) {
            // A null config is written as a new WwConfig, matching toJson.
            GSON.toJson(config != null ? config : new WwConfig(), writer);
        } catch (IOException ignored) {
            return;
        }

        // Copy last-known-good config into .bak (best-effort).
        try {
            // The file being replaced becomes .bak, which is the fallback load() reads if the new
            // file later fails to parse.
            if (Files.exists(path)) {
                Files.copy(path, bak, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        } catch (IOException ignored) {
            // non-fatal
        }

        // Commit: move temp over the real file.
        try {
            // If both the atomic and the plain move fail, the new data stays only in the .tmp file
            // and the previous config remains in place.
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            // fallback for filesystems that don't support atomic move
            try {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored2) {
                // ignore
            }
        }
    }
}
