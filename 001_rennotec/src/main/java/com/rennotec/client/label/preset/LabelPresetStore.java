/*
 * Keeps the label preset registry as one in-memory list, loads it lazily from a JSON file in the
 * config directory, and writes the whole list back after each change. Public entry points are
 * synchronized on the class and call ensureLoaded first, so the file is read once until
 * resetForTests or clearCacheForFactoryReset clears the flag. Loading falls back to a legacy
 * config path and then to a .bak sibling, then repairs entries, installs shipping defaults where
 * allowed, and keeps the hidden block-only preset present and last. Mutators edit the shared list
 * in place and call save; the curve and composition queries near the end forward to
 * LabelPresetResolver.
 */
package com.rennotec.client.label.preset;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.rennotec.client.ModConfig;
import com.rennotec.client.ModPaths;
import com.rennotec.client.SaveMigration;
import com.rennotec.client.Waypoint;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.util.Mth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists built-in and user-saved label presets in {@code rennotec_label_presets.json}
 * inside the config directory.
 */
@Environment(EnvType.CLIENT)
public final class LabelPresetStore {

    private static final Logger LOGGER = LoggerFactory.getLogger("rennotec");
    /**
     * Passed to the codec on both read and write, so the file format version is fixed in one
     * place.
     */
    private static final int FORMAT_VERSION = 1;
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Fixed registry id of the hidden block-only preset: ensureBlockOnlyPreset creates it under
     * this id, movePreset refuses to move it, and isBlockOnlyPreset treats a preset with this id
     * as block-only even when its blockOnly flag is off.
     */
    public static final String BLOCK_ONLY_PRESET_ID = "rennotec:block_only";

    /**
     * Written only inside synchronized methods; volatile makes the flag's latest value visible to
     * any reader.
     */
    private static volatile boolean loaded = false;

    /** The single list of shipping presets + user-created presets. */
    private static final List<LabelPreset> MY_PRESETS = new ArrayList<>();

    /**
     * The migration helper holds this same list, so its methods read and change the registry in
     * place; that is why the list is cleared rather than replaced.
     */
    private static final LabelPresetMigration MIGRATION = new LabelPresetMigration(MY_PRESETS);

    private LabelPresetStore() {}

    /** Test-only: reset the in-memory cache so {@link #ensureLoaded()} re-reads on the next call. */
    public static synchronized void resetForTests() {
        // Clears the cache without saving; the next synchronized call re-reads from disk.
        loaded = false;
        MY_PRESETS.clear();
    }

    /**
     * Drop the in-memory cache without writing it back to disk, so the next
     * {@link #ensureLoaded()} re-reads the preset file.
     */
    public static synchronized void clearCacheForFactoryReset() {
        // Anything changed in memory but not yet saved is lost here; the file on disk stays as the
        // source for the next load.
        loaded = false;
        MY_PRESETS.clear();
    }

    private static Path getPath() {
        // Current location of the preset file; save always writes here, even when the data was
        // read from the legacy path.
        return ModPaths.configDir().resolve("rennotec_label_presets.json");
    }

    private static Path getLegacyPath() {
        return ModPaths.legacyConfigDir().resolve("rennotec_label_presets.json");
    }

    /**
     * Loads and repairs the registry once. Later calls return at the first check until the cache
     * is cleared.
     */
    public static synchronized void ensureLoaded() {
        if (loaded) return;
        // Runs the shared save migration backup before any file is read or written.
        SaveMigration.ensureOldDataBackupIfNeeded();
        // The flag is set before reading, so a read that fails is not retried on later calls until
        // the cache is cleared.
        loaded = true;
        MY_PRESETS.clear();
        Path path = getPath();
        Path readPath = path;
        boolean loadedFromLegacyPath = false;
        // Records whether any preset file exists; this decides at the install step whether
        // shipping defaults may be installed.
        boolean presetFileExists = Files.exists(readPath);
        if (!Files.exists(readPath)) {
            Path legacyPath = getLegacyPath();
            if (Files.exists(legacyPath)) {
                readPath = legacyPath;
                loadedFromLegacyPath = true;
                presetFileExists = true;
            }
        }
        // When neither path has a file, nothing is read and the list stays empty, which lets
        // bootstrapDefaultsIfEmpty install the defaults.
        if (Files.exists(readPath)) {
            try (BufferedReader reader = Files.newBufferedReader(readPath)) {
                JsonElement root = GSON.fromJson(reader, JsonElement.class);
                if (root != null && root.isJsonObject()) {
                    // The codec appends the parsed presets into MY_PRESETS and handles versioning
                    // with FORMAT_VERSION.
                    LabelPresetJsonCodec.read(root.getAsJsonObject(), GSON, MY_PRESETS, FORMAT_VERSION, LOGGER);
                }
            } catch (Exception e) {
                LOGGER.warn("Failed to read label presets file {}", readPath, e);
                // The backup sits beside the file that failed, e.g.
                // rennotec_label_presets.json.bak. A failure while reading the backup is
                // dropped, so the steps below still run.
                Path bak = readPath.resolveSibling(readPath.getFileName().toString() + ".bak");
                // Set only when the backup parsed to a JSON object and was handed to the codec.
                boolean restoredFromBackup = false;
                if (Files.exists(bak)) {
                    try (BufferedReader r = Files.newBufferedReader(bak)) {
                        JsonElement root = GSON.fromJson(r, JsonElement.class);
                        if (root != null && root.isJsonObject()) {
                            LabelPresetJsonCodec.read(root.getAsJsonObject(), GSON, MY_PRESETS, FORMAT_VERSION, LOGGER);
                            restoredFromBackup = true;
                        }
                    } catch (Exception ignored) {}
                }
                // Runs when there is no backup, or when the backup could not be read or was not a
                // JSON object.
                if (!restoredFromBackup) {
                    // Keep a copy of the unreadable file so the next save does not replace the
                    // only copy.
                    try {
                        Files.copy(readPath, readPath.resolveSibling(readPath.getFileName().toString() + ".unreadable"),
                                StandardCopyOption.REPLACE_EXISTING);
                    } catch (Exception copyError) {
                        LOGGER.warn("Failed to keep a copy of label presets file {}", readPath, copyError);
                    }
                }
            }
        }
        // Examples: a file at the current path gives false, so the user's list is not topped up;
        // no file anywhere gives true; a legacy file gives true, so defaults are added and the
        // list is then written to the new path.
        boolean installShippingDefaults = !presetFileExists || loadedFromLegacyPath;
        // Normalizes old default copies before bootstrapping, so the empty check and the default
        // install see the cleaned list.
        boolean migrated = MIGRATION.normalizeLegacyDefaultPresetCopies();
        bootstrapDefaultsIfEmpty(installShippingDefaults);
        // Repairs each loaded preset in turn; every repair that changes data sets migrated so the
        // result is saved once at the end.
        for (LabelPreset p : MY_PRESETS) {
            if (p != null && p.composition != null)
                LabelCompositions.migrate(p.composition);
            // A preset without a built-in link whose name matches an untouched shipping copy is
            // linked back to that built-in style.
            if (p != null && (p.builtInId == null || p.builtInId.isBlank())) {
                BuiltInPresets.Definition def = MIGRATION.builtInDefinitionForUntouchedNameCopy(p);
                if (def != null) {
                    p.builtInId = def.builtInId();
                    migrated = true;
                }
            }
            if (p != null && p.globals == null) {
                // A linked preset gets its shipping globals; an unlinked one gets default
                // LabelGlobals.
                p.globals = p.builtInId != null ? BuiltInPresets.globalsFor(p.builtInId) : new LabelGlobals();
                migrated = true;
            }
            if (p != null && MIGRATION.upgradeOldModernDefault(p)) migrated = true;
            if (MIGRATION.ensureOrigin(p)) migrated = true;
        }
        // Adds missing default presets only when installShippingDefaults is true, so an existing
        // current-path file keeps the user's deletions.
        if (installShippingDefaults && ensureDefaultInstalledPresets()) migrated = true;
        // The order matters: the block-only preset must exist before it is pinned last, and
        // visibility is checked after it, since it never counts as visible.
        if (ensureBlockOnlyPreset()) migrated = true;
        if (pinBlockOnlyPresetToBottom()) migrated = true;
        if (ensureAtLeastOneVisible()) migrated = true;
        // Saving after a legacy load writes the list to the current path even when nothing else
        // changed.
        if (migrated || loadedFromLegacyPath) save();
    }

    /**
     * Installs the DEFAULT_INSTALLED built-ins into an empty list when allowed, removes retired
     * dev preset copies, and orders the defaults first; each step saves when it changes the list.
     */
    private static void bootstrapDefaultsIfEmpty(boolean installShippingDefaults) {
        if (MY_PRESETS.isEmpty() && installShippingDefaults) {
            for (String bid : BuiltInPresets.DEFAULT_INSTALLED) useBuiltInNoSave(bid);
            save();
        }
        boolean changed = MIGRATION.removeRetiredDevPresetCopies();
        // Second check covers the case where removing retired dev copies emptied the list, so the
        // defaults are installed again.
        if (MY_PRESETS.isEmpty() && installShippingDefaults) {
            for (String bid : BuiltInPresets.DEFAULT_INSTALLED) useBuiltInNoSave(bid);
            changed = true;
        }
        // replaceMyPresets passes false, so a list the caller supplies keeps its own order.
        if (installShippingDefaults) changed |= MIGRATION.orderDefaultInstalledFirst();
        if (changed) save();
    }

    /**
     * For each default built-in id without a linked preset, relinks an untouched same-name copy
     * (name matched ignoring case) by restoring its shipping layout and globals, or else adds a
     * fresh copy under a unique name. Returns whether anything was added or changed.
     */
    private static boolean ensureDefaultInstalledPresets() {
        boolean changed = false;
        for (String bid : BuiltInPresets.DEFAULT_INSTALLED) {
            BuiltInPresets.Definition def = BuiltInPresets.find(bid);
            // Ids that BuiltInPresets does not know are skipped.
            if (def == null) continue;
            if (findByBuiltInIdNoLoad(bid) != null) continue;
            LabelPreset sameName = findByDisplayNameNoLoad(def.displayName());
            if (MIGRATION.isUntouchedBuiltInCopy(sameName, def)) {
                sameName.builtInId = def.builtInId();
                sameName.composition = def.factory().get();
                sameName.globals = def.globalsFactory().get();
                sameName.lastModifiedMs = System.currentTimeMillis();
                changed = true;
            } else {
                useBuiltInNoSave(bid);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Creates the block-only preset with the icon layout and globals when it is missing, then
     * forces its fixed fields: name, blockOnly flag, hidden from lists, block rendering on, and a
     * RANDOM colour rule when none is set. Returns true if any field changed.
     */
    private static boolean ensureBlockOnlyPreset() {
        LabelPreset preset = findByIdNoLoad(BLOCK_ONLY_PRESET_ID);
        boolean changed = false;
        if (preset == null) {
            preset = new LabelPreset(
                    BLOCK_ONLY_PRESET_ID,
                    "Block Only",
                    "builtin.block_only",
                    BuiltInPresets.compositionFor("builtin.icon"),
                    BuiltInPresets.globalsFor("builtin.icon"));
            // A creation time of zero is set explicitly for this generated preset.
            preset.createdAtMs = 0L;
            MY_PRESETS.add(preset);
            changed = true;
        }
        if (!"Block Only".equals(preset.name)) {
            preset.name = "Block Only";
            changed = true;
        }
        if (!preset.blockOnly) {
            preset.blockOnly = true;
            changed = true;
        }
        if (preset.visibleInLists) {
            preset.visibleInLists = false;
            changed = true;
        }
        if (!preset.blockRender) {
            preset.blockRender = true;
            changed = true;
        }
        if (preset.colorRule == null) {
            preset.colorRule = ModConfig.DefaultColorRule.RANDOM;
            changed = true;
        }
        return changed;
    }

    /**
     * Moves the block-only preset to the end of the list. Example: with five entries and it at
     * index 1, it is removed and appended at index 4 and true is returned; if it is already at
     * index 4, nothing moves.
     */
    private static boolean pinBlockOnlyPresetToBottom() {
        LabelPreset preset = findByIdNoLoad(BLOCK_ONLY_PRESET_ID);
        if (preset == null) return false;
        int current = MY_PRESETS.indexOf(preset);
        if (current == MY_PRESETS.size() - 1) return false;
        MY_PRESETS.remove(current);
        MY_PRESETS.add(preset);
        return true;
    }

    /**
     * Lookup by registry id that skips null entries and does not call ensureLoaded, so it can run
     * while loading is in progress.
     */
    private static LabelPreset findByIdNoLoad(String id) {
        if (id == null) return null;
        for (LabelPreset p : MY_PRESETS) {
            if (p != null && id.equals(p.id)) return p;
        }
        return null;
    }

    /** Factory reset: replace all presets with the shipping defaults. */
    public static synchronized void resetToShippingDefaults() {
        // Loads first, so the flag is set and a later ensureLoaded does not read the old file back
        // over the reset list.
        ensureLoaded();
        MY_PRESETS.clear();
        for (String bid : BuiltInPresets.DEFAULT_INSTALLED)
            useBuiltInNoSave(bid);
        // After the shipping defaults are installed, the same block-only and visibility steps used
        // on load are applied before the single save.
        ensureBlockOnlyPreset();
        pinBlockOnlyPresetToBottom();
        ensureAtLeastOneVisible();
        save();
    }

    /** Copy the current shipping scale curve onto untouched built-in preset copies. */
    public static synchronized void retuneScaleCurvesFromBuiltIns() {
        ensureLoaded();
        // If normalizing built-in copies changed anything, the list is saved and the method
        // returns without copying curve fields on this call.
        if (MIGRATION.normalizeBuiltInPresetCopies()) { save(); return; }
        boolean changed = false;
        for (LabelPreset p : MY_PRESETS) {
            if (p == null || p.globals == null) continue;
            // Finds the shipping definition by builtInId, or, failing that, by a name that matches
            // an untouched copy.
            BuiltInPresets.Definition def = p.builtInId != null ? BuiltInPresets.find(p.builtInId) : null;
            if (def == null) def = MIGRATION.builtInDefinitionForUntouchedNameCopy(p);
            if (def == null || !MIGRATION.isUntouchedBuiltInCopy(p, def)) continue;
            LabelGlobals shipping = def.globalsFactory().get();
            if (shipping == null) continue;
            p.globals.scaleExp = shipping.scaleExp;
            p.globals.scaleRefDistance = shipping.scaleRefDistance;
            p.globals.scaleMaxPx = shipping.scaleMaxPx;
            p.globals.scaleMinPx = shipping.scaleMinPx;
            p.globals.scaleSizeAdaptStrength = shipping.scaleSizeAdaptStrength;
            p.globals.scaleNearClamp = shipping.scaleNearClamp;
            // Only replace the anchor chart when the stored one is missing or inconsistent.
            if (p.globals.scaleAnchorDistances == null || p.globals.scaleAnchorSizes == null
                    || p.globals.scaleAnchorDistances.length != p.globals.scaleAnchorSizes.length) {
                // The arrays are cloned so the preset does not share them with the shipping
                // globals object.
                p.globals.scaleAnchorDistances = shipping.scaleAnchorDistances != null
                        ? shipping.scaleAnchorDistances.clone() : null;
                p.globals.scaleAnchorSizes = shipping.scaleAnchorSizes != null
                        ? shipping.scaleAnchorSizes.clone() : null;
            }
            p.globals.totalScale = shipping.totalScale;
            changed = true;
        }
        if (changed) save();
    }

    /**
     * Creates a new saved preset from a shipping style and saves it.
     * Returns null when the built-in id is unknown.
     */
    public static synchronized LabelPreset useBuiltIn(String builtInId) {
        ensureLoaded();
        LabelPreset p = useBuiltInNoSave(builtInId);
        if (p != null)
            save();
        return p;
    }

    /** Suggested name for a shipping style backed saved preset (creation only, no registry write). */
    public static synchronized String suggestedNameForBuiltIn(String builtInId) {
        ensureLoaded();
        BuiltInPresets.Definition def = BuiltInPresets.find(builtInId);
        // An unknown id falls back to the base name "Preset", made unique in the same way.
        return uniquePresetName(def != null ? def.displayName() : "Preset");
    }

    /**
     * Suggested name for duplicate/save-as: source label plus {@code " Copy"}, with
     * a numeric suffix if needed to keep names unique.
     */
    public static synchronized String suggestedCopyName(LabelPreset source) {
        ensureLoaded();
        String base = source != null ? displayName(source) : "Preset";
        // "No presets" is what displayName returns for a null preset, so it is treated as having
        // no name.
        if (base == null || base.isBlank() || "No presets".equals(base)) base = "Preset";
        return uniquePresetName(base + " Copy");
    }

    public static String normalizePresetName(String name) {
        // Null becomes the empty string, which isValidPresetName rejects.
        return name != null ? name.trim() : "";
    }

    public static boolean isValidPresetName(String name) {
        return !normalizePresetName(name).isEmpty();
    }

    /** Creates a saved STYLE from a shipping preset (same layout as {@link #useBuiltIn} but caller-provided name). */
    public static synchronized LabelPreset createFromBuiltIn(String builtInId, String name) {
        ensureLoaded();
        BuiltInPresets.Definition definition = BuiltInPresets.find(builtInId);
        if (definition == null) return null;
        String normalized = normalizePresetName(name);
        if (normalized.isEmpty()) normalized = uniquePresetName(definition.displayName());
        LabelPreset preset = LabelPresetFactory.fromBuiltIn(definition, normalized, MIGRATION);
        MY_PRESETS.add(preset);
        save();
        return preset;
    }

    public static synchronized LabelPreset duplicatePreset(String sourcePresetId, String name) {
        ensureLoaded();
        LabelPreset source = findById(sourcePresetId);
        // The block-only preset cannot be duplicated, and a missing source gives null.
        if (source == null || isBlockOnlyPreset(source)) return null;
        String normalized = normalizePresetName(name);
        if (normalized.isEmpty()) normalized = suggestedCopyName(source);
        LabelPreset copy = LabelPresetFactory.duplicate(source, normalized, MIGRATION);
        MY_PRESETS.add(copy);
        save();
        return copy;
    }

    public static synchronized LabelPreset importPreset(String name, String sourceBuiltInId,
                                                        LabelComposition composition, LabelGlobals globals, boolean blockRender,
                                                        boolean visibleInLists, boolean blockThroughWalls,
                                                        int outlineOpacityPercent, int fillOpacityPercent, Float outlineThickness,
                                                        ModConfig.DefaultColorRule colorRule, int fixedColorRgb,
                                                        String originBuiltInId, String originPresetId,
                                                        LabelComposition originComposition, LabelGlobals originGlobals) {
        ensureLoaded();
        String normalized = normalizePresetName(name);
        if (normalized.isEmpty()) normalized = "Imported Preset";
        // Unlike createFromBuiltIn, the imported name is always passed through uniquePresetName,
        // even when the caller supplies one.
        normalized = uniquePresetName(normalized);
        LabelPreset preset = LabelPresetFactory.imported(normalized, sourceBuiltInId, composition, globals, blockRender,
                visibleInLists, blockThroughWalls, outlineOpacityPercent, fillOpacityPercent, outlineThickness,
                colorRule, fixedColorRgb, originBuiltInId, originPresetId, originComposition, originGlobals, MIGRATION);
        MY_PRESETS.add(preset);
        save();
        return preset;
    }

    /**
     * Adds a preset received from another player under the delivery's receipt id, with a unique
     * name, and saves the library.
     */
    public static synchronized LabelPreset importSharedPreset(String receiptId, LabelPreset source) {
        ensureLoaded();
        String normalized = normalizePresetName(source.name);
        LabelPreset preset = LabelPresetFactory.imported(
                uniquePresetName(normalized.isEmpty() ? "Imported Preset" : normalized), source.builtInId,
                source.composition, source.globals, source.blockRender, source.visibleInLists,
                source.blockThroughWalls, source.outlineOpacityPercent, source.fillOpacityPercent,
                source.outlineThickness, source.colorRule, source.fixedColorRgb, source.originBuiltInId,
                source.originPresetId, source.originComposition, source.originGlobals, MIGRATION);
        // Replaces the id the factory assigned, so the preset can be found later by the delivery's
        // receipt id.
        preset.id = receiptId;
        MY_PRESETS.add(preset);
        save();
        return preset;
    }

    /**
     * Adds a fresh copy of a shipping style under a unique form of its display name without
     * saving; callers save when they are done. Returns null for an unknown id.
     */
    private static LabelPreset useBuiltInNoSave(String builtInId) {
        BuiltInPresets.Definition definition = BuiltInPresets.find(builtInId);
        if (definition == null) return null;
        LabelPreset preset = LabelPresetFactory.fromBuiltIn(definition, uniquePresetName(definition.displayName()), MIGRATION);
        MY_PRESETS.add(preset);
        return preset;
    }

    /**
     * Appends " (n)" starting at 2 until the name is free. Example: with "Icon" and "Icon (2)"
     * present, "Icon" becomes "Icon (3)". The match is exact and case-sensitive.
     */
    private static String uniquePresetName(String base) {
        if (base == null || base.isBlank()) base = "Preset";
        String candidate = base;
        int n = 2;
        while (nameExists(candidate)) {
            candidate = base + " (" + n + ")";
            n++;
        }
        return candidate;
    }

    private static boolean nameExists(String name) {
        for (LabelPreset p : MY_PRESETS) {
            if (p != null && name.equals(p.name)) return true;
        }
        return false;
    }

    // --- Registry lookup / mutation ---

    /** Case-insensitive lookup by display name without {@link #ensureLoaded()}. */
    private static LabelPreset findByDisplayNameNoLoad(String name) {
        // Both names are trimmed before the case-insensitive comparison.
        if (name == null || name.isBlank()) return null;
        for (LabelPreset p : MY_PRESETS) {
            if (p != null && p.name != null && name.trim().equalsIgnoreCase(p.name.trim())) return p;
        }
        return null;
    }

    /** Find a registry preset that is the shipping {@code builtInId} style (by {@link LabelPreset#builtInId}). */
    private static LabelPreset findByBuiltInIdNoLoad(String builtInId) {
        if (builtInId == null || builtInId.isBlank()) return null;
        for (LabelPreset p : MY_PRESETS) {
            if (p != null && builtInId.equals(p.builtInId)) return p;
        }
        return null;
    }

    /** Match a shipping built-in preset id from a display name (exact or with a numeric suffix). */
    private static String builtInIdForDisplayName(String name) {
        if (name == null || name.isBlank()) return null;
        String trimmed = name.trim();
        for (BuiltInPresets.Definition def : BuiltInPresets.all()) {
            if (def.displayName() == null) continue;
            if (def.displayName().equalsIgnoreCase(trimmed)) return def.builtInId();
            // Pattern.quote makes any regex characters in the display name literal. Example: "icon
            // (3)" matches a display name "Icon", because the (?i) flag ignores case.
            if (trimmed.matches("(?i)" + Pattern.quote(def.displayName()) + " \\([0-9]+\\)")) return def.builtInId();
        }
        return null;
    }

    /** Snapshot copy of all presets (never null). */
    public static synchronized List<LabelPreset> myPresets() {
        // Pinning first makes the snapshot end with the block-only preset. The list is new, but it
        // holds the same preset objects, so editing an entry changes the registry.
        ensureLoaded();
        pinBlockOnlyPresetToBottom();
        return new ArrayList<>(MY_PRESETS);
    }

    /** Replace the preset registry with the given list, normalizing each entry. */
    public static synchronized void replaceMyPresets(List<LabelPreset> presets) {
        ensureLoaded();
        MY_PRESETS.clear();
        if (presets != null) {
            for (LabelPreset p : presets) {
                if (p == null) continue;
                if (p.id == null || p.id.isBlank()) p.id = UUID.randomUUID().toString();
                if (p.name == null || p.name.isBlank()) p.name = "Preset";
                if (p.composition != null) LabelCompositions.migrate(p.composition);
                if (p.globals == null) p.globals = new LabelGlobals();
                MIGRATION.ensureOrigin(p);
                MY_PRESETS.add(p);
            }
        }
        // With false, no defaults are installed even if the list is empty, but retired dev copies
        // are still removed.
        bootstrapDefaultsIfEmpty(false);
        ensureBlockOnlyPreset();
        pinBlockOnlyPresetToBottom();
        ensureAtLeastOneVisible();
        save();
    }

    /** Presets shown in quick pickers (visible in lists and not the block-only preset). */
    public static synchronized List<LabelPreset> visiblePresets() {
        ensureLoaded();
        ArrayList<LabelPreset> out = new ArrayList<>();
        for (LabelPreset p : MY_PRESETS) {
            if (p != null && p.visibleInLists && !isBlockOnlyPreset(p)) out.add(p);
        }
        return out;
    }

    public static synchronized boolean setVisibleInLists(String presetId, boolean visible) {
        ensureLoaded();
        LabelPreset p = findById(presetId);
        if (p == null) return false;
        if (isBlockOnlyPreset(p)) return false;
        // Hiding is refused when no other normal preset would stay visible. Example: if A is the
        // only visible preset, hiding A returns false and nothing is saved.
        if (!visible && visiblePresetCountExcept(presetId) <= 0) return false;
        p.visibleInLists = visible;
        p.lastModifiedMs = System.currentTimeMillis();
        save();
        return true;
    }

    /**
     * Prefers the preset linked to builtin.icon, then the first DEFAULT_INSTALLED style found by
     * builtInId or by display name, then the first entry in the list. Returns null only when the
     * list is empty.
     */
    public static synchronized LabelPreset defaultPreset() {
        ensureLoaded();
        LabelPreset icon = findByBuiltInIdNoLoad("builtin.icon");
        if (icon != null) return icon;
        for (String bid : BuiltInPresets.DEFAULT_INSTALLED) {
            BuiltInPresets.Definition def = BuiltInPresets.find(bid);
            LabelPreset preset = findByBuiltInIdNoLoad(bid);
            if (preset == null) preset = def != null ? findByDisplayNameNoLoad(def.displayName()) : null;
            if (preset != null) return preset;
        }
        return MY_PRESETS.isEmpty() ? null : MY_PRESETS.get(0);
    }

    public static synchronized String defaultPresetId() {
        LabelPreset preset = defaultPreset();
        // The empty string stands for no preset at all.
        return preset != null ? preset.id : "";
    }

    /**
     * Returns the id unchanged when it names an existing preset; a null, blank or unknown id gives
     * the default preset id.
     */
    public static synchronized String validPresetIdOrDefault(String presetId) {
        ensureLoaded();
        if (presetId != null && !presetId.isBlank()) {
            LabelPreset preset = findById(presetId);
            if (preset != null) return preset.id;
        }
        return defaultPresetId();
    }

    /**
     * Repair is needed when the stored default id is missing or unknown, or, when
     * replaceSimpleBuiltIn is set, when it points at a builtin.simple copy. The fallback is the
     * given id if it exists, else defaultPresetId. Only the given defaults object changes; nothing
     * is saved here. Returns true only when the id actually changed.
     */
    public static synchronized boolean repairDefaultPresetId(ModConfig.TypeDefaults defaults,
                                                             String fallbackPresetId,
                                                             boolean replaceSimpleBuiltIn) {
        if (defaults == null) return false;
        ensureLoaded();
        LabelPreset current = defaults.defaultLabelPresetId != null && !defaults.defaultLabelPresetId.isBlank()
                ? findById(defaults.defaultLabelPresetId) : null;
        boolean needsRepair = current == null
                || (replaceSimpleBuiltIn && "builtin.simple".equals(current.builtInId));
        if (!needsRepair) return false;
        String fallback = fallbackPresetId != null && !fallbackPresetId.isBlank() && findById(fallbackPresetId) != null
                ? fallbackPresetId : defaultPresetId();
        if (fallback != null && !fallback.isBlank() && !fallback.equals(defaults.defaultLabelPresetId)) {
            defaults.defaultLabelPresetId = fallback;
            return true;
        }
        return false;
    }

    /** Registry id of the saved preset for a shipping style; creates it if missing. */
    public static synchronized String builtInPresetId(String builtInId) {
        ensureLoaded();
        LabelPreset preset = findByBuiltInIdNoLoad(builtInId);
        if (preset == null) {
            BuiltInPresets.Definition def = BuiltInPresets.find(builtInId);
            if (def == null) return "";
            preset = useBuiltInNoSave(builtInId);
            if (preset != null) save();
        }
        return preset != null ? preset.id : "";
    }

    /**
     * Registry id of the saved preset for a shipping style, or {@code ""} if it is
     * not installed.
     */
    public static synchronized String builtInPresetIdIfInstalled(String builtInId) {
        ensureLoaded();
        LabelPreset preset = findByBuiltInIdNoLoad(builtInId);
        return preset != null ? preset.id : "";
    }

    /**
     * A null id gives null. The entries are compared by id in list order, so the first match wins.
     */
    public static synchronized LabelPreset findById(String id) {
        ensureLoaded();
        if (id == null) return null;
        for (LabelPreset p : MY_PRESETS) {
            if (id.equals(p.id)) return p;
        }
        return null;
    }

    /** Composition owned by the saved preset. */
    public static LabelComposition getCompositionForPresetId(String presetId) {
        LabelPreset p = findById(presetId);
        return p != null ? p.composition : null;
    }

    /** Globals owned by the saved preset. */
    public static LabelGlobals getGlobalsForPresetId(String presetId) {
        LabelPreset p = findById(presetId);
        return p != null ? p.globals : null;
    }

    /** Shipping layout for the preset's built-in id, or null when it has none. */
    public static LabelComposition builtInCompositionForPreset(LabelPreset preset) {
        if (preset == null || preset.builtInId == null || preset.builtInId.isBlank()) return null;
        return BuiltInPresets.compositionFor(preset.builtInId);
    }

    public static LabelGlobals builtInGlobalsForPreset(LabelPreset preset) {
        if (preset == null || preset.builtInId == null || preset.builtInId.isBlank()) return null;
        return BuiltInPresets.globalsFor(preset.builtInId);
    }

    /** Baseline composition for Reset / modified checks (origin snapshot, then built-in, then composition). */
    public static LabelComposition originCompositionForPreset(LabelPreset preset) {
        ensureLoaded();
        if (preset == null) return null;
        if (preset.originComposition != null) return LabelCompositions.deepCopy(preset.originComposition);
        LabelComposition builtIn = builtInCompositionForPreset(preset);
        if (builtIn != null) return builtIn;
        return preset.composition != null ? LabelCompositions.deepCopy(preset.composition) : null;
    }

    /**
     * Same order as for compositions; the result is a copy and is never null for a non-null
     * preset, falling back to default LabelGlobals.
     */
    public static LabelGlobals originGlobalsForPreset(LabelPreset preset) {
        ensureLoaded();
        if (preset == null) return null;
        if (preset.originGlobals != null) return LabelGlobals.copy(preset.originGlobals);
        LabelGlobals builtIn = builtInGlobalsForPreset(preset);
        return LabelGlobals.copy(builtIn != null ? builtIn
                : preset.globals != null ? preset.globals : new LabelGlobals());
    }

    /** Whether block rendering is enabled for this saved STYLE (true when the preset is missing). */
    public static boolean blockRenderForPresetId(String presetId) {
        LabelPreset p = findById(presetId);
        return p == null || p.blockRender;
    }

    /** True when composition or globals differ from the shipping STYLE. */
    public static boolean isModifiedBuiltIn(LabelPreset preset) {
        // Compares against freshly built shipping composition and globals. A preset that is not
        // built-in reports false.
        ensureLoaded();
        if (preset == null || !preset.isBuiltIn()) return false;
        LabelComposition builtInComposition = BuiltInPresets.compositionFor(preset.builtInId);
        LabelGlobals builtInGlobals = BuiltInPresets.globalsFor(preset.builtInId);
        return !LabelCompositions.equals(preset.composition, builtInComposition)
                || !LabelGlobals.equals(preset.globals, builtInGlobals);
    }

    public static String displayNameWithState(LabelPreset preset) {
        if (preset == null) return "No presets";
        // A null preset shows "No presets" and a blank name shows "(unnamed)"; suggestedCopyName
        // depends on the first of these strings.
        return preset.name != null && !preset.name.isBlank() ? preset.name : "(unnamed)";
    }

    public static String displayName(LabelPreset preset) {
        return displayNameWithState(preset);
    }

    /** True when the waypoint stores layout/global overrides that should be shown in summaries. */
    public static boolean waypointHasDisplayCustomStyle(Waypoint waypoint, LabelPreset preset) {
        return waypointHasCustomStyle(waypoint, preset, true);
    }

    /** True when a waypoint override differs exactly from the preset's style. */
    public static boolean waypointHasExactCustomStyle(Waypoint waypoint, LabelPreset preset) {
        return waypointHasCustomStyle(waypoint, preset, false);
    }

    /**
     * Reports a custom style when the waypoint stores a composition or globals that differ from
     * the preset's. Only the stored parts are compared. A waypoint with overrides but no preset
     * counts as custom.
     */
    private static boolean waypointHasCustomStyle(Waypoint waypoint, LabelPreset preset,
                                                  boolean ignoreSourcedCompositionFields) {
        if (waypoint == null) return false;
        boolean hasComposition = waypoint.hasLabelComposition();
        boolean hasGlobals = waypoint.hasLabelGlobals();
        if (!hasComposition && !hasGlobals) return false;
        if (preset == null) return true;
        // In display mode, fields the composition treats as sourced are ignored. Example: a
        // waypoint that stores only a composition, equal to the preset's apart from such fields,
        // is custom in exact mode but not in display mode.
        boolean compositionMatches = !hasComposition
                || (ignoreSourcedCompositionFields
                ? LabelCompositions.equalsIgnoringSourcedFields(waypoint.getLabelComposition(), preset.composition)
                : LabelCompositions.equals(waypoint.getLabelComposition(), preset.composition));
        boolean globalsMatches = !hasGlobals
                || LabelGlobals.equals(waypoint.getLabelGlobals(), preset.globals);
        return !compositionMatches || !globalsMatches;
    }

    /**
     * Creates a new user-saved preset owned as a STYLE (not linked to a shipping preset).
     * Its own layout becomes the origin for Reset to Origin.
     */
    public static synchronized LabelPreset saveAsNew(String name, LabelComposition composition) {
        return saveAsNew(name, composition, null);
    }

    public static synchronized LabelPreset saveAsNew(String name, LabelComposition composition,
                                                     LabelGlobals globals) {
        ensureLoaded();
        // The name is trimmed but not made unique; the composition and globals are copied, so
        // later edits by the caller do not reach the saved preset.
        LabelPreset p = new LabelPreset(
                java.util.UUID.randomUUID().toString(),
                name != null && !name.isBlank() ? name.trim() : "New Preset",
                null,
                LabelCompositions.deepCopy(composition),
                LabelGlobals.copy(globals != null ? globals : new LabelGlobals()));
        // Makes the preset its own origin, so a reset to origin returns to this saved layout.
        MIGRATION.setSelfOrigin(p);
        MY_PRESETS.add(p);
        save();
        return p;
    }

    /** Creates a saved preset from the built-in Text shipping preset. */
    public static synchronized LabelPreset createDefaultTextPreset(String name) {
        return createFromBuiltIn("builtin.text", name);
    }

    /** Overwrites a saved preset's composition with the given one (does not touch origin). */
    public static synchronized boolean updatePreset(String presetId, LabelComposition newComposition) {
        return updatePreset(presetId, newComposition, null);
    }

    public static synchronized boolean updatePreset(String presetId, LabelComposition newComposition,
                                                    LabelGlobals newGlobals) {
        ensureLoaded();
        LabelPreset p = findById(presetId);
        if (p == null) return false;
        // The composition is replaced on every call; globals change only when new ones are given,
        // and a missing globals object is filled with defaults.
        p.composition = LabelCompositions.deepCopy(newComposition);
        if (newGlobals != null)
            p.globals = LabelGlobals.copy(newGlobals);
        else if (p.globals == null)
            p.globals = new LabelGlobals();
        p.lastModifiedMs = System.currentTimeMillis();
        save();
        return true;
    }

    public static synchronized boolean updatePresetColorPolicy(String presetId, ModConfig.DefaultColorRule colorRule,
                                                               int fixedColorRgb) {
        ensureLoaded();
        LabelPreset p = findById(presetId);
        if (p == null) return false;
        // Any rule other than FIXED, including null, is stored as RANDOM.
        ModConfig.DefaultColorRule normalized = colorRule == ModConfig.DefaultColorRule.FIXED
                ? ModConfig.DefaultColorRule.FIXED : ModConfig.DefaultColorRule.RANDOM;
        // Keeps only the 24 RGB bits; example: 0xFF123456 is stored as 0x123456.
        int rgb = fixedColorRgb & 0xFFFFFF;
        // When nothing changes, no timestamp is updated and nothing is saved, and the method
        // returns false.
        if (p.colorRule == normalized && p.fixedColorRgb == rgb) return false;
        p.colorRule = normalized;
        p.fixedColorRgb = rgb;
        p.lastModifiedMs = System.currentTimeMillis();
        save();
        return true;
    }

    public static synchronized boolean renamePreset(String presetId, String newName) {
        ensureLoaded();
        LabelPreset p = findById(presetId);
        if (p == null) return false;
        // A null or blank name keeps the old name, yet the timestamp still moves and the list is
        // still saved.
        p.name = newName != null && !newName.isBlank() ? newName.trim() : p.name;
        p.lastModifiedMs = System.currentTimeMillis();
        save();
        return true;
    }

    /**
     * Revert a modified shipping preset back to its shipping configuration; id and
     * type bindings are unchanged. Returns true if reverted.
     */
    public static synchronized boolean revertBuiltIn(String presetId) {
        ensureLoaded();
        LabelPreset p = findById(presetId);
        // Presets without a built-in link, and built-in ids with no shipping layout, are not
        // reverted.
        if (p == null || p.builtInId == null) return false;
        LabelComposition fresh = BuiltInPresets.compositionFor(p.builtInId);
        if (fresh == null) return false;
        p.composition = fresh;
        p.globals = BuiltInPresets.globalsFor(p.builtInId);
        p.lastModifiedMs = System.currentTimeMillis();
        save();
        return true;
    }

    /**
     * Move a preset to {@code targetIndex} in the registry (the block-only preset
     * stays last). Returns true if moved.
     */
    public static synchronized boolean movePreset(String presetId, int targetIndex) {
        ensureLoaded();
        if (presetId == null) return false;
        if (BLOCK_ONLY_PRESET_ID.equals(presetId)) return false;
        int from = -1;
        for (int i = 0; i < MY_PRESETS.size(); i++) {
            LabelPreset p = MY_PRESETS.get(i);
            if (p != null && presetId.equals(p.id)) { from = i; break; }
        }
        if (from < 0) return false;
        // The last legal index leaves room for the block-only preset. Example: six entries
        // including the block-only one give a maximum target of 4, so a target of 9 is clamped to
        // 4.
        int maxTarget = Math.max(0, MY_PRESETS.size() - (findByIdNoLoad(BLOCK_ONLY_PRESET_ID) != null ? 2 : 1));
        targetIndex = Mth.clamp(targetIndex, 0, maxTarget);
        if (from == targetIndex) return false;
        LabelPreset p = MY_PRESETS.remove(from);
        MY_PRESETS.add(targetIndex, p);
        // Runs again after the insert as a guard, so the block-only preset stays last.
        pinBlockOnlyPresetToBottom();
        p.lastModifiedMs = System.currentTimeMillis();
        save();
        return true;
    }

    /**
     * Scale curve settings that LabelPresetResolver computes for a waypoint. The anchor arrays
     * hold the distance and size pairs that interpolateAnchorPx reads.
     */
    public record CurveParams(double exp, double refDistance, int minPx, int maxPx,
                              double sizeAdaptStrength, boolean nearClamp,
                              int[] anchorDistances, int[] anchorSizes) {}

    /** Interpolates a pixel size from the anchor chart. Delegates to {@link LabelPresetResolver}. */
    public static float interpolateAnchorPx(int[] distances, int[] sizes, double distance) {
        return LabelPresetResolver.interpolateAnchorPx(distances, sizes, distance);
    }

    /** Effective scale curve for a waypoint. Delegates to {@link LabelPresetResolver}. */
    public static CurveParams effectiveCurveFor(Waypoint waypoint, ModConfig config) {
        return LabelPresetResolver.effectiveCurveFor(waypoint, config);
    }

    /** Effective label composition for a waypoint. Delegates to {@link LabelPresetResolver}. */
    public static LabelComposition effectiveComposition(Waypoint waypoint, ModConfig config) {
        return LabelPresetResolver.effectiveComposition(waypoint, config);
    }

    /** Effective label globals for a waypoint. Delegates to {@link LabelPresetResolver}. */
    public static LabelGlobals effectiveGlobals(Waypoint waypoint) {
        return LabelPresetResolver.effectiveGlobals(waypoint);
    }

    /** Resolve the default preset id for a waypoint type. Delegates to {@link LabelPresetResolver}. */
    public static String defaultPresetIdForWaypoint(Waypoint waypoint, ModConfig config) {
        return LabelPresetResolver.defaultPresetIdForWaypoint(waypoint, config);
    }

    /**
     * Deletes a preset; returns false when the target is missing, is the block-only
     * preset, or deletion would leave no normal preset.
     */
    public static synchronized boolean deletePreset(String presetId) {
        ensureLoaded();
        LabelPreset target = findById(presetId);
        if (target == null) return false;
        if (isBlockOnlyPreset(target)) return false;
        // Counts the normal presets other than the target, so the last normal preset can never be
        // deleted.
        if (normalPresetCountExcept(presetId) <= 0) return false;
        MY_PRESETS.removeIf(p -> presetId.equals(p.id));
        // If the deleted preset was the only visible one, another normal preset is made visible
        // before the save.
        ensureAtLeastOneVisible();
        save();
        return true;
    }

    public static boolean isBlockOnlyPreset(LabelPreset preset) {
        // The id check also covers a preset whose blockOnly flag is false.
        return preset != null && (preset.blockOnly || BLOCK_ONLY_PRESET_ID.equals(preset.id));
    }

    /**
     * Copies the preset's origin baseline back onto {@link LabelPreset#composition}
     * / globals. Returns false when the preset is missing or has no baseline.
     */
    public static synchronized boolean resetPresetToOrigin(String presetId) {
        ensureLoaded();
        LabelPreset p = findById(presetId);
        if (p == null) return false;
        LabelComposition originComp = originCompositionForPreset(p);
        LabelGlobals originGlobals = originGlobalsForPreset(p);
        // Both baselines come from the origin lookups above, which fall back to the built-in style
        // and then to the preset's own data.
        if (originComp == null && originGlobals == null) return false;
        if (originComp != null)
            p.composition = LabelCompositions.deepCopy(originComp);
        // Globals are always replaced, with defaults if no baseline exists; the composition is
        // replaced only when a baseline exists.
        p.globals = LabelGlobals.copy(originGlobals != null ? originGlobals : new LabelGlobals());
        p.lastModifiedMs = System.currentTimeMillis();
        save();
        return true;
    }

    /**
     * When no normal preset is visible, the first normal preset in list order is made visible.
     * Returns true if a preset was changed.
     */
    private static boolean ensureAtLeastOneVisible() {
        if (MY_PRESETS.isEmpty()) return false;
        for (LabelPreset p : MY_PRESETS) {
            if (p != null && p.visibleInLists && !isBlockOnlyPreset(p)) return false;
        }
        for (LabelPreset p : MY_PRESETS) {
            if (p != null && !isBlockOnlyPreset(p)) {
                p.visibleInLists = true;
                p.lastModifiedMs = System.currentTimeMillis();
                return true;
            }
        }
        return false;
    }

    /**
     * Counts visible normal presets, leaving out the given id; a null id leaves none out.
     */
    private static int visiblePresetCountExcept(String presetId) {
        int count = 0;
        for (LabelPreset p : MY_PRESETS) {
            if (!isBlockOnlyPreset(p) && p != null && p.visibleInLists && (presetId == null || !presetId.equals(p.id))) count++;
        }
        return count;
    }

    /**
     * Counts normal (not block-only) presets, visible or not, leaving out the given id.
     */
    private static int normalPresetCountExcept(String presetId) {
        int count = 0;
        for (LabelPreset p : MY_PRESETS) {
            if (p != null && !isBlockOnlyPreset(p) && (presetId == null || !presetId.equals(p.id))) count++;
        }
        return count;
    }

    /**
     * Writes the whole list to the current path. It does not call ensureLoaded, so calling it
     * before a load would write whatever the list holds at that point.
     */
    public static synchronized void save() {
        SaveMigration.ensureOldDataBackupIfNeeded();
        LabelPresetJsonCodec.write(getPath(), GSON, MY_PRESETS, FORMAT_VERSION, LOGGER);
    }
}
