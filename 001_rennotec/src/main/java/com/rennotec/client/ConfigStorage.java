/*
 * Loads, migrates, repairs and saves the mod's JSON configuration with Gson. load() first copies a
 * config from the legacy directory when the current one is missing. It then parses the file into a
 * raw JsonElement tree and a ModConfig and runs a fixed chain of migrations, some of which check
 * the raw tree for keys the file lacked. The file is rewritten when a step reports a change or the
 * serialized form differs from before. If any of that throws, the same chain is tried on the
 * ".bak" sibling, and failing that a plain ModConfig is returned. fromJson runs the chain on
 * imported text, and sanitize clamps and fills fields in place on an existing config.
 */
package com.rennotec.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;
import com.rennotec.client.sharing.ReceivedLabelAppearance;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.util.Mth;

public class ConfigStorage {

    /**
     * One shared pretty-printing instance is used for reading, for writing and for the
     * before/after strings that load compares, so both sides of that comparison use identical
     * formatting.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Bounds for label eye offsets, shared by the global labelEyeOffset and by the single and
     * clump type defaults.
     */
    private static final float LABEL_EYE_OFFSET_MIN = 1.0F;
    private static final float LABEL_EYE_OFFSET_MAX = 3.0F;

    /**
     * Used only when the stored waypointScaleExponent is NaN or infinite; finite values are
     * clamped instead.
     */
    private static final double FIXED_WAYPOINT_SCALE_EXPONENT = 0.14;

    public static Path getPath() {
        return ModPaths.configDir().resolve("rennotec.json");
    }

    private static Path getLegacyPath() {
        return ModPaths.legacyConfigDir().resolve("rennotec.json");
    }

    /**
     * Copies only when the current file is absent and the legacy one exists, so an existing
     * current config is never overwritten and the legacy files stay where they are. Every IO
     * failure is swallowed, so load() carries on with whatever is on disk.
     */
    private static void migrateLegacyConfigIfNeeded() {
        Path legacy = getLegacyPath();
        Path current = getPath();
        if (!Files.exists(current) && Files.exists(legacy)) {
            // Files.copy does not create parent directories, so the config directory has to exist
            // before the copy.
            try { Files.createDirectories(current.getParent()); } catch (IOException ignored) {}
            try { Files.copy(legacy, current, StandardCopyOption.COPY_ATTRIBUTES); } catch (IOException ignored) {}

            Path legacyBak = legacy.resolveSibling(legacy.getFileName().toString() + ".bak");
            // The legacy backup is copied whether or not the main copy succeeded, but never over
            // an existing current backup.
            Path currentBak = current.resolveSibling(current.getFileName().toString() + ".bak");
            if (Files.exists(legacyBak) && !Files.exists(currentBak)) {
                try { Files.copy(legacyBak, currentBak, StandardCopyOption.COPY_ATTRIBUTES); } catch (IOException ignored) {}
            }
        }
    }

    /**
     * True when clump or group differs from single. Example: single and clump identical but group
     * has a different showDistance gives true.
     */
    static boolean defaultsDiffer(ModConfig.TypeDefaults single,
                                  ModConfig.TypeDefaults clump,
                                  ModConfig.TypeDefaults group) {
        return !defaultsEquivalent(single, clump) || !defaultsEquivalent(single, group);
    }

    /**
     * Two nulls, or the same reference, count as equivalent; a single null does not. Enums and
     * primitives use ==, and boxed or string fields use Objects.equals, so two unset iconScale
     * values match. A field added to TypeDefaults but not listed here is ignored by
     * defaultsDiffer.
     */
    private static boolean defaultsEquivalent(ModConfig.TypeDefaults a, ModConfig.TypeDefaults b) {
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
     * Returns whether anything changed; null input changes nothing. The hide check must run before
     * displayMode and labelType are rewritten, or the "no label text" state would be lost.
     * Example: BLOCK_ONLY with TEXT and hiddenLabel false ends as BOTH, TEXT, hidden, and returns
     * true. LABEL_ONLY with NONE ends as BOTH, INITIAL, hidden. A BOTH row whose label type is not
     * NONE is left alone and returns false.
     */
    static boolean migrateHiddenLabelDefault(ModConfig.TypeDefaults d) {
        if (d == null) return false;

        boolean changed = false;

        // Any row with no label text (Block only OR Label type none) is force-hidden.
        if (d.displayMode == Waypoint.DisplayMode.BLOCK_ONLY || d.labelType == Waypoint.LabelType.NONE) {
            if (!d.hiddenLabel) changed = true;
            d.hiddenLabel = true;
        }

        // Default rows back to Label+Block.
        if (d.displayMode != Waypoint.DisplayMode.BOTH) changed = true;
        d.displayMode = Waypoint.DisplayMode.BOTH;

        if (d.labelType == Waypoint.LabelType.NONE) {
            d.labelType = Waypoint.LabelType.INITIAL;
            changed = true;
        }

        return changed;
    }

    public static ModConfig load() {
        // Runs before the legacy copy and before any read or rewrite of the config path.
        SaveMigration.ensureOldDataBackupIfNeeded();
        migrateLegacyConfigIfNeeded();

        Path path = getPath();
        if (!Files.exists(path)) {
            return createDefaultConfig();
        }

        try (BufferedReader reader = Files.newBufferedReader(path)) {
            // The raw tree is kept so later steps can tell a key missing from the file apart from
            // a field left at its Java default.
            JsonElement root = GSON.fromJson(reader, JsonElement.class);
            // An empty file parses to a null tree; that case and a null deserialization both
            // continue with a fresh ModConfig instead of failing.
            ModConfig loaded = root != null ? GSON.fromJson(root, ModConfig.class) : null;
            loaded = loaded != null ? loaded : new ModConfig();

            // Snapshot of the serialized form before any migration, compared at the save decision
            // so silent normalization (clamps, filled nulls) is also written back.
            String beforeNormalize = GSON.toJson(loaded);
            // Must run before migrateLabelDefaults, which turns colorLabels off; the legacy preset
            // flag has to be captured from the value as loaded.
            captureSaveMigrationInputs(root, loaded);
            boolean shouldSave = ConfigLegacyMigration.apply(root, loaded);
            // This extra migration only sees object roots, so a non-object tree skips it.
            if (root != null && root.isJsonObject() && ExtraFeatures.migrate(root.getAsJsonObject(), loaded)) shouldSave = true;
            migrateLabelDefaults(loaded);
            // Receives the raw tree to detect whether waypointMenuGuiScale was present in the
            // file.
            applyUiScaleDefaultsFromSystem(root, loaded);
            if (markSaveMigrationApplied(loaded)) shouldSave = true;

            // Saves when a step flagged a change or the serialized config now differs from the
            // snapshot.
            if (shouldSave || !beforeNormalize.equals(GSON.toJson(loaded))) {
                save(loaded);
            }

            return loaded;

        } catch (Exception e) {
            // Reached on a parse error and also on an exception thrown by any migration or by
            // save. The backup goes through the same chain, and when it needs saving the result is
            // written to the main path, replacing the unreadable file.
            Path bak = path.resolveSibling(path.getFileName().toString() + ".bak");
            if (Files.exists(bak)) {
                try (BufferedReader reader = Files.newBufferedReader(bak)) {
                    JsonElement root = GSON.fromJson(reader, JsonElement.class);
                    ModConfig loaded = root != null ? GSON.fromJson(root, ModConfig.class) : null;
                    loaded = loaded != null ? loaded : new ModConfig();

                    String beforeNormalize = GSON.toJson(loaded);
                    captureSaveMigrationInputs(root, loaded);
                    boolean shouldSave = ConfigLegacyMigration.apply(root, loaded);
                    if (root != null && root.isJsonObject() && ExtraFeatures.migrate(root.getAsJsonObject(), loaded)) shouldSave = true;
                    migrateLabelDefaults(loaded);
                    applyUiScaleDefaultsFromSystem(root, loaded);
                    if (markSaveMigrationApplied(loaded)) shouldSave = true;
                    if (shouldSave || !beforeNormalize.equals(GSON.toJson(loaded))) save(loaded);
                    return loaded;
                } catch (Exception ignored) {}
            }
            // With both files unusable, the constructor defaults are returned unmigrated and
            // nothing is written, so the damaged file stays on disk.
            return new ModConfig();
        }
    }

    public static String toJson(ModConfig config) {
        // A null config serializes as a default one, so callers always get a complete object.
        return GSON.toJson(config != null ? config : new ModConfig());
    }

    /**
     * Export format: a version number, the config under "config" and the user's own label presets
     * under "labelPresets"; fromJson accepts this wrapper as well as a bare config.
     */
    public static String toSettingsJson(ModConfig config) {
        com.google.gson.JsonObject root = new com.google.gson.JsonObject();
        root.addProperty("formatVersion", 1);
        root.add("config", GSON.toJsonTree(config != null ? config : new ModConfig()));
        root.add("labelPresets", GSON.toJsonTree(LabelPresetStore.myPresets()));
        return GSON.toJson(root);
    }

    /**
     * Returns null for null or blank text, unparseable JSON, a non-object root, or a null
     * deserialization. The migration steps run but their change flags are ignored and nothing is
     * saved here.
     */
    public static ModConfig fromJson(String json) {
        if (json == null || json.isBlank()) return null;
        JsonElement root;
        try {
            root = GSON.fromJson(json, JsonElement.class);
        } catch (Exception e) {
            return null;
        }
        if (root == null || !root.isJsonObject()) return null;

        com.google.gson.JsonObject obj = root.getAsJsonObject();
        // A "config" object marks the export wrapper from toSettingsJson; otherwise the whole root
        // is taken as a bare config.
        JsonElement cfgElement = obj.has("config") && obj.get("config").isJsonObject()
                ? obj.get("config")
                : root;
        ModConfig cfg = GSON.fromJson(cfgElement, ModConfig.class);
        if (cfg == null) return null;

        captureSaveMigrationInputs(cfgElement, cfg);
        ConfigLegacyMigration.apply(cfgElement, cfg);
        migrateLabelDefaults(cfg);
        applyUiScaleDefaultsFromSystem(cfgElement, cfg);
        markSaveMigrationApplied(cfg);

        // Presets in the store are replaced only when the array is present, as a side effect even
        // if the caller later discards the returned config. An empty array clears them; a null
        // parse also becomes an empty list.
        if (obj.has("labelPresets") && obj.get("labelPresets").isJsonArray()) {
            LabelPreset[] presets = GSON.fromJson(obj.get("labelPresets"), LabelPreset[].class);
            List<LabelPreset> imported = presets != null ? Arrays.asList(presets) : List.of();
            LabelPresetStore.replaceMyPresets(imported);
        }
        return cfg;
    }

    /**
     * saveMigrationVersion 1 and a false legacy flag mark the new config as already migrated, so
     * captureSaveMigrationInputs and markSaveMigrationApplied change nothing on later loads. A
     * null tree makes the UI scale step treat the scale as missing. The result is not saved here.
     */
    public static ModConfig createDefaultConfig() {
        ModConfig cfg = new ModConfig();
        cfg.saveMigrationVersion = 1;
        cfg.legacyColorLabelsForPresetMigration = false;
        migrateLabelDefaults(cfg);
        applyUiScaleDefaultsFromSystem(null, cfg);
        sanitize(cfg);
        // Defaults are unified, as every load leaves them: clump and group follow the single defaults.
        cfg.clumpDefaults.copyFrom(cfg.singleWaypointDefaults);
        cfg.groupDefaults.copyFrom(cfg.singleWaypointDefaults);
        return cfg;
    }

    /**
     * Order: label defaults first, then the newer fields, then color rules; the color-rule change
     * flag is discarded.
     */
    public static void sanitize(ModConfig cfg) {
        migrateLabelDefaults(cfg);
        sanitizeNewFields(cfg);
        sanitizeColorRules(cfg);
    }

    static void sanitizeNewFields(ModConfig cfg) {
        // Null configs are ignored rather than rejected.
        if (cfg == null) return;
        if (cfg.receivedLabelAppearance == null)
            cfg.receivedLabelAppearance = ReceivedLabelAppearance.EXACT;
        // A blank or missing fallback icon gets the grass block id; longer ids are cut to 128
        // characters.
        if (cfg.labelIconFallbackId == null || cfg.labelIconFallbackId.isBlank())
            cfg.labelIconFallbackId = "minecraft:grass_block";
        else if (cfg.labelIconFallbackId.length() > 128)
            cfg.labelIconFallbackId = cfg.labelIconFallbackId.substring(0, 128);
        // Normalization runs before the distance threshold below is clamped, so it sees the value
        // as stored.
        cfg.hideWaypointCycleThresholds = HideWaypointCycle
                .normalize(cfg.hideWaypointCycleThresholds, cfg.hideWaypointsDistanceThreshold);
        // Example: -5 becomes 0 and 250000 becomes 100000.
        cfg.hideWaypointsDistanceThreshold = Math.max(0, Math.min(100000, cfg.hideWaypointsDistanceThreshold));
        cfg.labelTextDefaultName = sanitizeLabelTextDefaultName(cfg.labelTextDefaultName);
        // Keeps only the low 24 RGB bits, so 0xFF112233 becomes 0x112233.
        cfg.hoplitePartyPersonalFolderColor = cfg.hoplitePartyPersonalFolderColor & 0xFFFFFF;
        if (cfg.hopliteLinkedPartyIds == null)
            cfg.hopliteLinkedPartyIds = new HashMap<>();
        // Always forced on.
        cfg.targetIgnoresFoliage = true;
        if (cfg.deathWaypointAppearance == null)
            cfg.deathWaypointAppearance = ModConfig.defaultDeathWaypointAppearance();
        if (cfg.deathWaypointDeleteOnArrivalDefault == null)
            cfg.deathWaypointDeleteOnArrivalDefault = true;
        // Non-positive limits fall back to 8; larger ones are capped at 32.
        if (cfg.deathWaypointLimit <= 0) cfg.deathWaypointLimit = 8;
        else if (cfg.deathWaypointLimit > 32) cfg.deathWaypointLimit = 32;
        if (cfg.hopliteSupplyDropDeleteOnArrivalDefault == null)
            cfg.hopliteSupplyDropDeleteOnArrivalDefault = true;
        if (cfg.hopliteAutoPickDeleteOnArrivalDefault == null)
            cfg.hopliteAutoPickDeleteOnArrivalDefault = true;
        if (cfg.deathWaypointsAutoHiddenIds != null) {
            // Trim, dedupe and cap the auto-hide history at 256 entries.
            final int MAX = 256;
            LinkedHashSet<String> deduped = new LinkedHashSet<>();
            for (String raw : cfg.deathWaypointsAutoHiddenIds) {
                if (raw == null) continue;
                String id = raw.trim();
                if (id.isEmpty()) continue;
                deduped.add(id);
                if (deduped.size() >= MAX) break;
            }
            // The list is cleared and refilled in place, so the same list object remains in the
            // config. At most 256 ids stay, in first-seen order.
            cfg.deathWaypointsAutoHiddenIds.clear();
            cfg.deathWaypointsAutoHiddenIds.addAll(deduped);
        } else {
            cfg.deathWaypointsAutoHiddenIds = new ArrayList<>();
        }
        // Runs after the death appearance null check above and also creates the two other special
        // appearances when missing.
        sanitizeSpecialWaypointFadeDefaults(cfg);
        // Example: 130 becomes 100 and -4 becomes 0.
        cfg.menuBackgroundDarknessPercent = clampPercent(cfg.menuBackgroundDarknessPercent);
        if (cfg.uiAnimationMode == null) cfg.uiAnimationMode = ModConfig.UiAnimationMode.ALL;
        if (cfg.importExportLastFolder == null) cfg.importExportLastFolder = "";
        // The last folder path is capped at 512 characters.
        if (cfg.importExportLastFolder.length() > 512)
            cfg.importExportLastFolder = cfg.importExportLastFolder.substring(0, 512);
        if (cfg.toggleSneakStaySneakedInContainers == null) cfg.toggleSneakStaySneakedInContainers = true;
        if (cfg.toggleSneakBetterInteractions == null) cfg.toggleSneakBetterInteractions = true;
        if (cfg.waypointMenuSortOrder == null)
            cfg.waypointMenuSortOrder = ModConfig.WaypointMenuSortOrder.PROXIMITY;
        // A missing editor block gets a fresh instance; an existing one only has a null quick fade
        // flag set to false.
        if (cfg.perWaypointEditor == null) {
            cfg.perWaypointEditor = new ModConfig.PerWaypointEditorCustomization();
        } else if (cfg.perWaypointEditor.quickLabelFadeRange == null) {
            cfg.perWaypointEditor.quickLabelFadeRange = false;
        }
        // Coerce legacy HIDDEN display modes to a renderable alternative.
        if (cfg.singleWaypointDefaults != null
                && cfg.singleWaypointDefaults.displayMode == Waypoint.DisplayMode.HIDDEN)
            cfg.singleWaypointDefaults.displayMode = Waypoint.DisplayMode.BOTH;
        // Clump rows map HIDDEN to BOTH like single rows, while group rows and supply drops map to
        // LABEL_ONLY.
        if (cfg.clumpDefaults != null
                && cfg.clumpDefaults.displayMode == Waypoint.DisplayMode.HIDDEN)
            cfg.clumpDefaults.displayMode = Waypoint.DisplayMode.BOTH;
        if (cfg.groupDefaults != null
                && cfg.groupDefaults.displayMode == Waypoint.DisplayMode.HIDDEN)
            cfg.groupDefaults.displayMode = Waypoint.DisplayMode.LABEL_ONLY;
        if (cfg.hopliteSupplyDropAppearance != null
                && cfg.hopliteSupplyDropAppearance.displayMode == Waypoint.DisplayMode.HIDDEN)
            cfg.hopliteSupplyDropAppearance.displayMode = Waypoint.DisplayMode.LABEL_ONLY;
        if (cfg.hopliteAutoPickAppearance != null
                && cfg.hopliteAutoPickAppearance.displayMode == Waypoint.DisplayMode.HIDDEN)
            cfg.hopliteAutoPickAppearance.displayMode = Waypoint.DisplayMode.BOTH;
        // Runs after the display-mode fixes and only rewrites the three type-default icons; the
        // label fallback icon set above keeps the grass block id.
        normalizeLegacyDefaultBlockIcons(cfg);
        sanitizeTypeDefaultEyeOffsets(cfg);
    }

    private static void normalizeLegacyDefaultBlockIcons(ModConfig cfg) {
        if (cfg == null) return;
        normalizeLegacyDefaultBlockIcon(cfg.singleWaypointDefaults);
        normalizeLegacyDefaultBlockIcon(cfg.clumpDefaults);
        normalizeLegacyDefaultBlockIcon(cfg.groupDefaults);
    }

    private static void normalizeLegacyDefaultBlockIcon(ModConfig.TypeDefaults defaults) {
        // Only an exact match with the grass block id is replaced.
        if (defaults != null && "minecraft:grass_block".equals(defaults.iconId))
            defaults.iconId = "rennotec:default_block";
    }

    private static String sanitizeLabelTextDefaultName(String raw) {
        return DefaultLabelNameSanitizer.sanitizeStored(raw);
    }

    private static int clampPercent(int value) {
        // Example: 140 becomes 100.
        return Mth.clamp(value, 0, 100);
    }

    static int alphaToPercent(int alpha) {
        // Example: an alpha of 128, unchanged by clampChannel, gives 128 / 255 * 100 = 50.2,
        // rounded to 50.
        return clampPercent(Math.round(ColorUtil.clampChannel(alpha) / 255.0f * 100.0f));
    }

    // Clamp the single and clump label eye offsets into [1.0, 3.0]; non-finite values are cleared.
    private static void sanitizeTypeDefaultEyeOffsets(ModConfig cfg) {
        // Group defaults are not touched here, and an unset offset stays null.
        if (cfg == null) return;
        final float MIN = LABEL_EYE_OFFSET_MIN;
        final float MAX = LABEL_EYE_OFFSET_MAX;
        if (cfg.singleWaypointDefaults != null && cfg.singleWaypointDefaults.labelEyeOffset != null) {
            Float v = cfg.singleWaypointDefaults.labelEyeOffset;
            if (v == null || !Float.isFinite(v)) cfg.singleWaypointDefaults.labelEyeOffset = null;
            else cfg.singleWaypointDefaults.labelEyeOffset = Math.max(MIN, Math.min(MAX, v));
        }
        if (cfg.clumpDefaults != null && cfg.clumpDefaults.labelEyeOffset != null) {
            Float v = cfg.clumpDefaults.labelEyeOffset;
            if (v == null || !Float.isFinite(v)) cfg.clumpDefaults.labelEyeOffset = null;
            else cfg.clumpDefaults.labelEyeOffset = Math.max(MIN, Math.min(MAX, v));
        }
    }

    /**
     * Missing appearances are created first, so the fade and stylist steps always receive non-null
     * targets.
     */
    private static void sanitizeSpecialWaypointFadeDefaults(ModConfig cfg) {
        if (cfg == null) return;
        if (cfg.deathWaypointAppearance == null) {
            cfg.deathWaypointAppearance = ModConfig.defaultDeathWaypointAppearance();
        }
        if (cfg.hopliteSupplyDropAppearance == null) {
            cfg.hopliteSupplyDropAppearance = ModConfig.defaultHopliteSupplyDropAppearance();
        }
        if (cfg.hopliteAutoPickAppearance == null) {
            cfg.hopliteAutoPickAppearance = ModConfig.defaultHopliteAutoPickAppearance();
        }
        // Each pair has its fade start farther than its end: 7.5/5 for death, 15/10 for supply
        // drops, 3/1.5 for auto-pick.
        applyFadeDefaultsIfMissing(cfg.deathWaypointAppearance, 7.5f, 5.0f);
        applyFadeDefaultsIfMissing(cfg.hopliteSupplyDropAppearance, 15.0f, 10.0f);
        applyFadeDefaultsIfMissing(cfg.hopliteAutoPickAppearance, 3.0f, 1.5f);
        // Each call builds a fresh default appearance to copy missing parts from.
        applySpecialStylistDefaultsIfMissing(cfg.deathWaypointAppearance, ModConfig.defaultDeathWaypointAppearance());
        applySpecialStylistDefaultsIfMissing(cfg.hopliteSupplyDropAppearance, ModConfig.defaultHopliteSupplyDropAppearance());
        applySpecialStylistDefaultsIfMissing(cfg.hopliteAutoPickAppearance, ModConfig.defaultHopliteAutoPickAppearance());
    }

    /**
     * Color rule and label type are overwritten on every call, whatever was stored. Composition,
     * globals and icon file are filled only when missing, and the composition and globals are
     * copied rather than shared.
     */
    private static void applySpecialStylistDefaultsIfMissing(ModConfig.HopliteAppearance target,
                                                             ModConfig.HopliteAppearance defaults) {
        if (target == null || defaults == null) return;
        // Special waypoints always use a fixed color and a stylist label.
        target.colorRule = ModConfig.DefaultColorRule.FIXED;
        target.labelType = Waypoint.LabelType.STYLIST;
        if (target.labelComposition == null && defaults.labelComposition != null) {
            target.labelComposition = LabelCompositions.deepCopy(defaults.labelComposition);
        }
        if (target.labelGlobals == null && defaults.labelGlobals != null) {
            target.labelGlobals = LabelGlobals.copy(defaults.labelGlobals);
        }
        if ((target.customIconFile == null || target.customIconFile.isBlank()) && defaults.customIconFile != null) {
            target.customIconFile = defaults.customIconFile;
        }
        // The name is replaced only when the default contains the "<status>" placeholder and the
        // stored name is blank or exactly "Death".
        if (defaults.waypointName != null && defaults.waypointName.contains("<status>")
                && (target.waypointName == null || target.waypointName.isBlank() || "Death".equals(target.waypointName))) {
            target.waypointName = defaults.waypointName;
        }
        // Same rule for defaults with the "<#>" placeholder, replacing a blank name or exactly
        // "Supply Drop".
        if (defaults.waypointName != null && defaults.waypointName.contains("<#>")
                && (target.waypointName == null || target.waypointName.isBlank() || "Supply Drop".equals(target.waypointName))) {
            target.waypointName = defaults.waypointName;
        }
    }

    /**
     * Each bound is replaced separately when null, non-finite or negative, then the pair is
     * swapped so start is at least end. Example for death: start null and end 20 gives start 7.5,
     * end 20, then start 20, end 7.5.
     */
    private static void applyFadeDefaultsIfMissing(ModConfig.HopliteAppearance a, float defStart, float defEnd) {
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
     * Converts INHERIT to FIXED on the three type defaults and two of the special appearances; the
     * death appearance is forced to FIXED elsewhere. Returns whether anything changed.
     */
    static boolean sanitizeColorRules(ModConfig cfg) {
        if (cfg == null) return false;
        boolean changed = false;
        if (cfg.singleWaypointDefaults != null
                && cfg.singleWaypointDefaults.colorRule == ModConfig.DefaultColorRule.INHERIT) {
            cfg.singleWaypointDefaults.colorRule = ModConfig.DefaultColorRule.FIXED;
            changed = true;
        }
        if (cfg.clumpDefaults != null
                && cfg.clumpDefaults.colorRule == ModConfig.DefaultColorRule.INHERIT) {
            cfg.clumpDefaults.colorRule = ModConfig.DefaultColorRule.FIXED;
            changed = true;
        }
        if (cfg.groupDefaults != null
                && cfg.groupDefaults.colorRule == ModConfig.DefaultColorRule.INHERIT) {
            cfg.groupDefaults.colorRule = ModConfig.DefaultColorRule.FIXED;
            changed = true;
        }
        if (cfg.hopliteSupplyDropAppearance != null
                && cfg.hopliteSupplyDropAppearance.colorRule == ModConfig.DefaultColorRule.INHERIT) {
            cfg.hopliteSupplyDropAppearance.colorRule = ModConfig.DefaultColorRule.FIXED;
            changed = true;
        }
        if (cfg.hopliteAutoPickAppearance != null
                && cfg.hopliteAutoPickAppearance.colorRule == ModConfig.DefaultColorRule.INHERIT) {
            cfg.hopliteAutoPickAppearance.colorRule = ModConfig.DefaultColorRule.FIXED;
            changed = true;
        }
        return changed;
    }

    /**
     * No system value is read: a scale missing from the file (or a null tree) is set to the
     * recommended constant, and the scale is then normalized either way.
     */
    private static void applyUiScaleDefaultsFromSystem(JsonElement root, ModConfig cfg) {
        if (cfg == null) return;
        JsonObject obj = root != null && root.isJsonObject() ? root.getAsJsonObject() : null;
        // Checks key presence rather than the value, so a stored scale, even 0, is normalized
        // instead of replaced.
        boolean missingScale = obj == null || !obj.has("waypointMenuGuiScale");

        // Forced on every load, regardless of the stored value.
        cfg.ignoreMinecraftGuiScale = true;
        if (missingScale) {
            cfg.waypointMenuGuiScale = recommendWaypointUiScale();
        }
        cfg.waypointMenuGuiScale = sanitizeWaypointMenuGuiScale(cfg.waypointMenuGuiScale);
    }

    /**
     * A value already deserialized into the config wins; the raw "colorLabels" key is read only
     * when the flag is still null. A non-boolean value makes getAsBoolean throw, which is ignored.
     */
    private static void captureSaveMigrationInputs(JsonElement root, ModConfig cfg) {
        if (cfg == null) return;
        JsonObject obj = root != null && root.isJsonObject() ? root.getAsJsonObject() : null;
        if (cfg.legacyColorLabelsForPresetMigration == null && obj != null && obj.has("colorLabels")) {
            try {
                cfg.legacyColorLabelsForPresetMigration = obj.get("colorLabels").getAsBoolean();
            } catch (Exception ignored) {}
        }
        // Configs saved before any save migration fall back to the current colorLabels value.
        if (cfg.legacyColorLabelsForPresetMigration == null
                && cfg.saveMigrationVersion <= 0) {
            cfg.legacyColorLabelsForPresetMigration = cfg.colorLabels;
        }
    }

    /**
     * Fills the legacy flag and raises saveMigrationVersion to 1 when needed; a true result makes
     * load() save. Because migrateLabelDefaults has already cleared colorLabels, a flag still null
     * here becomes false.
     */
    private static boolean markSaveMigrationApplied(ModConfig cfg) {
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
     * The recommended menu scale is the constant 2.0, passed through normalization afterwards.
     */
    private static float recommendWaypointUiScale() {
        // Fixed default menu scale.
        return 2.0f;
    }

    /**
     * Order matters: pinned icons and basic modes first, then appearance, fades and scales, anchor
     * sizes and text shadow.
     */
    private static void migrateLabelDefaults(ModConfig cfg) {
        if (cfg == null) return;

        migrateBasicLabelDefaults(cfg);
        migrateLabelAppearanceDefaults(cfg);
        migrateLabelFadeAndScaleDefaults(cfg);
        migrateAnchorSizeDefaults(cfg);
        migrateTextShadowDefaults(cfg);
    }

    private static void migrateBasicLabelDefaults(ModConfig cfg) {
        if (cfg.pinnedBlockIcons == null) cfg.pinnedBlockIcons = new ArrayList<>();
        if (cfg.pinnedCustomIcons == null) cfg.pinnedCustomIcons = new ArrayList<>();
        sanitizePinnedIcons(cfg);
        // A missing mode is derived from the older boolean, then the boolean is recomputed from
        // the mode so the two always agree. Example: mode null and boolean true gives
        // WHEN_CRAWLING and the boolean stays true.
        if (cfg.toggleSneakIndicatorMode == null)
            cfg.toggleSneakIndicatorMode = cfg.crawlToggleSneakIndicator
                    ? ModConfig.ToggleSneakIndicatorMode.WHEN_CRAWLING
                    : ModConfig.ToggleSneakIndicatorMode.OFF;
        cfg.crawlToggleSneakIndicator = cfg.toggleSneakIndicatorMode != ModConfig.ToggleSneakIndicatorMode.OFF;
        cfg.waypointMenuGuiScale = sanitizeWaypointMenuGuiScale(cfg.waypointMenuGuiScale);
        cfg.ignoreMinecraftGuiScale = true;
        if (cfg.labelStyle == null) cfg.labelStyle = ModConfig.LabelStyle.TEXT;
        if (cfg.defaultLabelType == null)
            cfg.defaultLabelType = cfg.labelStyle == ModConfig.LabelStyle.TEXT
                    ? Waypoint.LabelType.TEXT
                    : Waypoint.LabelType.INITIAL;
        if (cfg.defaultIconLabelMode == null)
            cfg.defaultIconLabelMode = Waypoint.IconLabelMode.BLOCK;
        if (cfg.waypointRenderMode == null) cfg.waypointRenderMode = ModConfig.WaypointRenderMode.ALL;
        if (cfg.randomColorsMode == null) cfg.randomColorsMode = ModConfig.RandomColorsMode.ON;
        // Debug label fields are reset on every call, so stored values for them never survive a
        // load.
        cfg.debugLabelBillboardMode = ModConfig.LabelBillboardMode.CAMERA;
        cfg.debugLabelUseConjugateRotation = false;
        cfg.debugLabelScaleWithDistance = true;
        cfg.debugLabelItemTransform = ModConfig.LabelItemTransform.GUI;
        cfg.debugLabelScaleMin = 0.0f;
        cfg.debugLabelScaleMax = 0.0f;
        cfg.debugLabelDistanceExponent = 1.0f;
        cfg.debugLabelEyeOffset = 2.5f;
        cfg.debugLabelYawOffset = 0.0f;
        cfg.debugLabelPitchOffset = 0.0f;
        // Out-of-range waypoint fade ranges are reset to the default.
        if (cfg.waypointFadeOutRange < 0.5f || cfg.waypointFadeOutRange > 5.0f) {
            // Example: 0.3 or 7.0 becomes 1.5; 2.0 is kept.
            cfg.waypointFadeOutRange = 1.5f;
        }
    }

    private static void migrateLabelAppearanceDefaults(ModConfig cfg) {
        // A negative pad, or zero while the debug pad is positive, takes the debug pad or else
        // 1.0. Example: pad 0 and debug 3 gives 3.
        if (cfg.labelBgPad < 0.0f || (cfg.labelBgPad == 0.0f && cfg.debugLabelBgPad > 0.0f)) {
            cfg.labelBgPad = cfg.debugLabelBgPad > 0.0f ? cfg.debugLabelBgPad : 1.0f;
        }
        // A stored 2.6 (within 0.01) is moved to 2.5; non-finite values also reset to 2.5, then
        // the result is clamped into [1, 3], so 4.0 becomes 3.0.
        if (Math.abs(cfg.labelEyeOffset - 2.6f) < 0.01f) {
            cfg.labelEyeOffset = 2.5f;
        }
        if (!Float.isFinite(cfg.labelEyeOffset)) cfg.labelEyeOffset = 2.5f;
        cfg.labelEyeOffset = Math.max(LABEL_EYE_OFFSET_MIN, Math.min(LABEL_EYE_OFFSET_MAX, cfg.labelEyeOffset));
        // An out-of-range opacity is derived from the debug alpha when that is positive: 255 gives
        // 100. Otherwise it falls back to 50.
        if (cfg.labelOpacityPercent < 0 || cfg.labelOpacityPercent > 100) {
            if (cfg.debugLabelBgOpacity > 0) {
                cfg.labelOpacityPercent = alphaToPercent(cfg.debugLabelBgOpacity);
            } else {
                cfg.labelOpacityPercent = 50;
            }
        }
        if (cfg.groupCollapseDistance <= 0.0f) cfg.groupCollapseDistance = 32.0f;
        // Runs after the pad migration above, so an oversized pad, such as 30 from the debug pad,
        // still ends at 1.0.
        if (cfg.labelBgPad < 0.0f || cfg.labelBgPad > 24.0f) cfg.labelBgPad = 1.0f;
        if (cfg.labelContentScale <= 0.0f || cfg.labelContentScale > 5.0f) cfg.labelContentScale = 1.0f;
        // A scale of exactly 0.82 is treated like an invalid one and reset to 1.0, as is the
        // composition's distance scale below.
        if (cfg.distanceContentScale <= 0.0f
                || cfg.distanceContentScale > 5.0f
                || Math.abs(cfg.distanceContentScale - 0.82f) < 0.0001f) {
            cfg.distanceContentScale = 1.0f;
        }
        if (cfg.defaultLabelComposition != null
                && cfg.defaultLabelComposition.distance != null
                && Math.abs(cfg.defaultLabelComposition.distance.scale - 0.82f) < 0.0001f) {
            cfg.defaultLabelComposition.distance.scale = 1.0f;
        }
        // Uncolored shapes: a white fill becomes black and a black outline becomes white.
        if (cfg.defaultLabelComposition != null
                && cfg.defaultLabelComposition.shape != null
                && !cfg.defaultLabelComposition.shape.coloredFill
                && cfg.defaultLabelComposition.shape.fillRgb == 0xFFFFFF) {
            cfg.defaultLabelComposition.shape.fillRgb = 0;
        }
        if (cfg.defaultLabelComposition != null
                && cfg.defaultLabelComposition.shape != null
                && !cfg.defaultLabelComposition.shape.coloredOutline
                && cfg.defaultLabelComposition.shape.outlineRgb == 0) {
            cfg.defaultLabelComposition.shape.outlineRgb = 0xFFFFFF;
        }
        // The global color flag is moved into per-element coloredFill on icon, text and distance,
        // then cleared, so this runs only once per config.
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
    }

    private static void migrateLabelFadeAndScaleDefaults(ModConfig cfg) {
        // Valid range is [0, 1000]; anything else, including NaN, becomes 1.0.
        if (!Float.isFinite(cfg.labelFadeOutRange) || cfg.labelFadeOutRange < 0.0f || cfg.labelFadeOutRange > 1000.0f) {
            cfg.labelFadeOutRange = 1.0f;
        }
        // Only when both bounds are unset is the old range converted. Example: range 4 gives end 4
        // and start 8.
        if (cfg.labelFadeStartBlocks == null && cfg.labelFadeEndBlocks == null) {
            float legacy = cfg.labelFadeOutRange;
            // Convert the legacy fade-out radius into a start/end pair from 2x to 1x the old range.
            legacy = Math.max(0.0f, legacy);
            cfg.labelFadeEndBlocks = legacy;
            cfg.labelFadeStartBlocks = legacy * 2.0f;
        }
        if (cfg.labelFadeStartBlocks == null) {
            cfg.labelFadeStartBlocks = 2.0f;
        }
        if (cfg.labelFadeEndBlocks == null) {
            cfg.labelFadeEndBlocks = 1.0f;
        }
        if (!Float.isFinite(cfg.labelFadeStartBlocks)) cfg.labelFadeStartBlocks = 2.0f;
        if (!Float.isFinite(cfg.labelFadeEndBlocks)) cfg.labelFadeEndBlocks = 1.0f;
        cfg.labelFadeStartBlocks = Math.max(0.0f, cfg.labelFadeStartBlocks);
        cfg.labelFadeEndBlocks = Math.max(0.0f, cfg.labelFadeEndBlocks);
        // After clamping to non-negative, the pair is swapped so start is never below end;
        // example: start 1, end 3 becomes start 3, end 1.
        if (cfg.labelFadeStartBlocks < cfg.labelFadeEndBlocks) {
            float tmp = cfg.labelFadeStartBlocks;
            cfg.labelFadeStartBlocks = cfg.labelFadeEndBlocks;
            cfg.labelFadeEndBlocks = tmp;
        }
        if (!Double.isFinite(cfg.waypointScaleExponent)) cfg.waypointScaleExponent = FIXED_WAYPOINT_SCALE_EXPONENT;
        // Clamped into [0, 2] after the non-finite fallback.
        cfg.waypointScaleExponent = Math.max(0.0, Math.min(2.0, cfg.waypointScaleExponent));
        // Reference distance must lie in [1, 500]; otherwise 50.
        if (!Double.isFinite(cfg.labelScaleRefDistance) || cfg.labelScaleRefDistance < 1.0 || cfg.labelScaleRefDistance > 500.0) {
            cfg.labelScaleRefDistance = 50.0;
        }
        // Icon pixel bounds are checked separately: max in [8, 96] else 26, min in [1, 16] else 6.
        if (cfg.labelIconMaxPx < 8 || cfg.labelIconMaxPx > 96) cfg.labelIconMaxPx = 26;
        if (cfg.labelIconMinPx < 1 || cfg.labelIconMinPx > 16) cfg.labelIconMinPx = 6;
        // The minimum scale fraction must lie in [0, 1]; otherwise 0.5.
        if (!Double.isFinite(cfg.labelMinScaleFraction) || cfg.labelMinScaleFraction < 0.0 || cfg.labelMinScaleFraction > 1.0) {
            cfg.labelMinScaleFraction = 0.5;
        }
    }

    private static void migrateAnchorSizeDefaults(ModConfig cfg) {
        // The curve must have exactly 7 entries; any other length or null restores the default,
        // and every entry is then clamped to [1, 400].
        if (cfg.universalAnchorSizes == null || cfg.universalAnchorSizes.length != 7) {
            cfg.universalAnchorSizes = new int[]{100, 50, 30, 20, 15, 10, 10};
        }
        for (int i = 0; i < cfg.universalAnchorSizes.length; i++) {
            cfg.universalAnchorSizes[i] = Mth.clamp(cfg.universalAnchorSizes[i], 1, 400);
        }
        // One-time reset of the anchor curve when the stored values look like legacy data.
        if (!cfg.universalAnchorPercentMigrated) {
            // Example: a curve topping out at 40 is reset, while the default curve (max 100) is
            // kept. The migrated flag is set either way, so this check runs once.
            boolean looksLegacy = true;
            int max = 0;
            for (int v : cfg.universalAnchorSizes) max = Math.max(max, v);
            // Only treat the curve as legacy when no stored value exceeds 60.
            if (max > 60) looksLegacy = false;
            if (looksLegacy) {
                cfg.universalAnchorSizes = new int[]{100, 50, 30, 20, 15, 10, 10};
            }
            cfg.universalAnchorPercentMigrated = true;
        }
        // Size adapt strength is kept within [0, 0.5].
        if (!Double.isFinite(cfg.labelSizeAdaptStrength)) cfg.labelSizeAdaptStrength = 0.0;
        cfg.labelSizeAdaptStrength = Math.max(0.0, Math.min(0.5, cfg.labelSizeAdaptStrength));
        // Exactly 4 slots are required; null entries inside a correct-length array are replaced
        // one by one below.
        if (cfg.scaleSlots == null || cfg.scaleSlots.length != 4) {
            cfg.scaleSlots = new ModConfig.ScaleSlot[]{new ModConfig.ScaleSlot(), new ModConfig.ScaleSlot(),
                    new ModConfig.ScaleSlot(), new ModConfig.ScaleSlot()};
        }
        for (int i = 0; i < cfg.scaleSlots.length; i++) {
            if (cfg.scaleSlots[i] == null) cfg.scaleSlots[i] = new ModConfig.ScaleSlot();
        }
        // The FOV baseline must be finite and in [10, 170] degrees; otherwise 70.
        if (!Float.isFinite(cfg.ignoreFovBaselineDeg) || cfg.ignoreFovBaselineDeg < 10.0f || cfg.ignoreFovBaselineDeg > 170.0f) {
            cfg.ignoreFovBaselineDeg = 70.0f;
        }
    }

    private static void migrateTextShadowDefaults(ModConfig cfg) {
        // Shadow defaults to on when unset, opacity outside [0, 100] becomes 70, and the darken
        // factor is forced to 0.3 on every call.
        if (cfg.labelTextShadow == null) {
            cfg.labelTextShadow = true;
        }
        if (cfg.labelTextShadowOpacityPercent < 0 || cfg.labelTextShadowOpacityPercent > 100) {
            cfg.labelTextShadowOpacityPercent = 70;
        }
        cfg.labelTextShadowDarkenMul = 0.3f;
    }

    private static float sanitizeWaypointMenuGuiScale(float v) {
        return UiScale.normalizeMenuReferenceScale(v);
    }

    /**
     * Trims, drops null and empty ids, removes duplicates keeping first-seen order, caps each list
     * at 96, and rewrites both lists in place. Example: [" a", "a", "", null, "b"] becomes ["a",
     * "b"].
     */
    private static void sanitizePinnedIcons(ModConfig cfg) {
        if (cfg == null) return;
        if (cfg.pinnedBlockIcons == null) cfg.pinnedBlockIcons = new ArrayList<>();
        if (cfg.pinnedCustomIcons == null) cfg.pinnedCustomIcons = new ArrayList<>();

        final int cap = 96;
        LinkedHashSet<String> deduped = new LinkedHashSet<>();
        for (String raw : cfg.pinnedBlockIcons) {
            if (raw == null) continue;
            String id = raw.trim();
            if (id.isEmpty()) continue;
            deduped.add(id);
            if (deduped.size() >= cap) break;
        }
        cfg.pinnedBlockIcons.clear();
        cfg.pinnedBlockIcons.addAll(deduped);

        // The set is reused for the second list, so it must be emptied first or block ids would
        // leak into the custom list.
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
     * The backup helper runs before writing, as in load(). A null config writes constructor
     * defaults, and nothing is sanitized before writing.
     */
    public static void save(ModConfig config) {
        SaveMigration.ensureOldDataBackupIfNeeded();
        AtomicJsonFile.write(getPath(), GSON, config != null ? config : new ModConfig());
    }
}
