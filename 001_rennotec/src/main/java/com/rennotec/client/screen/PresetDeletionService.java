/*
 * Deletes a label preset after ranking the remaining user presets as replacements and counting the
 * waypoints that still point at it, both in memory and in waypoint save files on disk.
 * applyDeletion drives the work in a fixed order: it remaps or detaches live waypoints from the
 * waypoint manager, then rewrites every save file (only when a replacement was chosen), then
 * repoints config ids, and only then asks the store to delete the preset. Save files come in three
 * shapes: a bare array of waypoint objects, an object with an "items" array whose entries hold a
 * nested "label" object, or an object with a "waypoints" array. Each shape has its own count and
 * replace helpers. When remapping, customizations identical to the deleted preset are dropped,
 * while the icon source fields the waypoint showed are carried onto the replacement. Failures in
 * waypoint and file work are swallowed, so counts fall back to partial or zero values and
 * unreadable files stay as they were.
 */
package com.rennotec.client.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.ModPaths;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointStorage;
import com.rennotec.client.label.compose.ElementStyle;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

final class PresetDeletionService {
    /**
     * Pretty-printing Gson shared by file parsing, element conversion and file writing, so
     * rewritten save files come out indented.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Split of references to one preset: pristine ones carry no style of their own, customized
     * ones do. For live waypoints this is decided by waypointHasExactCustomStyle; for files it is
     * decided by customization fields in the JSON.
     */
    record ReferenceCounts(int pristine, int customized) {
        int total() {
            return pristine + customized;
        }
    }

    private PresetDeletionService() {}

    /**
     * Returns every user preset except the one being deleted, best replacement first; entries that
     * are null or have no id are skipped, and a null preset keeps all of them.
     */
    static List<LabelPreset> replacementPresetsFor(LabelPreset preset) {
        ArrayList<LabelPreset> out = new ArrayList<>();
        for (LabelPreset p : LabelPresetStore.myPresets()) {
            if (p == null || p.id == null) continue;
            if (preset == null || !p.id.equals(preset.id)) out.add(p);
        }
        // The comparator passes b before a, so a higher bestFitRemapScore sorts first; List.sort
        // is stable, so tied candidates keep store order.
        out.sort((a, b) -> Integer.compare(bestFitRemapScore(preset, b), bestFitRemapScore(preset, a)));
        return out;
    }

    /**
     * Scores how well a candidate can stand in for a deleted preset; higher is better and the
     * result can be negative. Example: deleted shows text and icon using waypoint color, candidate
     * shows only text without color. Same primary kind (text) gives +1000, one shared element
     * +140, one missing (icon) −90, no extras, color use differs with equal primary −70, text
     * visibility equal +80, icon not equal 0, distance both hidden +40, shape both hidden +30,
     * total 1130.
     */
    static int bestFitRemapScore(LabelPreset deleted, LabelPreset candidate) {
        if (deleted == null || candidate == null) return 0;
        LabelComposition source = deleted.composition;
        LabelComposition target = candidate.composition;
        int score = 0;
        int sourcePrimary = primaryElementKind(source);
        int targetPrimary = primaryElementKind(target);
        // A primary kind of 0 means nothing is visible, so two empty compositions never earn this
        // bonus.
        if (sourcePrimary != 0 && sourcePrimary == targetPrimary) score += 1000;
        score += 140 * sharedVisibleElementCount(source, target);
        score -= 90 * missingVisibleElementCount(source, target);
        score -= 35 * extraVisibleElementCount(source, target);

        boolean sourceColored = compositionUsesWaypointColor(source);
        boolean targetColored = compositionUsesWaypointColor(target);
        // Matching color use weighs more than one shared element; a mismatch is only penalized
        // when the primary kinds agree.
        if (sourceColored == targetColored) {
            score += 260;
        } else if (sourcePrimary == targetPrimary) {
            score -= 70;
        }
        // These compare booleans, so two compositions that both hide an element also score here.
        if (visibleText(source) == visibleText(target)) score += 80;
        if (visibleIcon(source) == visibleIcon(target)) score += 80;
        if (visibleDistance(source) == visibleDistance(target)) score += 40;
        if (visibleShape(source) == visibleShape(target)) score += 30;
        return score;
    }

    /**
     * Picks the first visible kind in fixed priority: text 1, icon 2, shape 3, distance 4, or 0
     * when none is visible; a composition showing icon and text yields 1.
     */
    static int primaryElementKind(LabelComposition composition) {
        if (visibleText(composition)) return 1;
        if (visibleIcon(composition)) return 2;
        if (visibleShape(composition)) return 3;
        if (visibleDistance(composition)) return 4;
        return 0;
    }

    /**
     * Counts the four element kinds visible in both compositions, giving a value from 0 to 4.
     */
    static int sharedVisibleElementCount(LabelComposition a, LabelComposition b) {
        int count = 0;
        if (visibleIcon(a) && visibleIcon(b)) count++;
        if (visibleText(a) && visibleText(b)) count++;
        if (visibleDistance(a) && visibleDistance(b)) count++;
        if (visibleShape(a) && visibleShape(b)) count++;
        return count;
    }

    /**
     * Counts kinds visible in source but hidden in target, giving 0 to 4; bestFitRemapScore weighs
     * these more heavily than extras.
     */
    static int missingVisibleElementCount(LabelComposition source, LabelComposition target) {
        int count = 0;
        if (visibleIcon(source) && !visibleIcon(target)) count++;
        if (visibleText(source) && !visibleText(target)) count++;
        if (visibleDistance(source) && !visibleDistance(target)) count++;
        if (visibleShape(source) && !visibleShape(target)) count++;
        return count;
    }

    /**
     * Counts kinds hidden in source but visible in target, giving 0 to 4.
     */
    static int extraVisibleElementCount(LabelComposition source, LabelComposition target) {
        int count = 0;
        if (!visibleIcon(source) && visibleIcon(target)) count++;
        if (!visibleText(source) && visibleText(target)) count++;
        if (!visibleDistance(source) && visibleDistance(target)) count++;
        if (!visibleShape(source) && visibleShape(target)) count++;
        return count;
    }

    /**
     * This and the three helpers below treat a null composition or a null element as hidden.
     */
    static boolean visibleIcon(LabelComposition composition) {
        return composition != null && composition.icon != null && composition.icon.visible;
    }

    static boolean visibleText(LabelComposition composition) {
        return composition != null && composition.text != null && composition.text.visible;
    }

    static boolean visibleDistance(LabelComposition composition) {
        return composition != null && composition.distance != null && composition.distance.visible;
    }

    static boolean visibleShape(LabelComposition composition) {
        return composition != null && composition.shape != null && composition.shape.visible;
    }

    /**
     * True when any of the four element styles fills or outlines with the waypoint color, whether
     * that element is visible or not.
     */
    static boolean compositionUsesWaypointColor(LabelComposition composition) {
        if (composition == null) return false;
        return styleUsesWaypointColor(composition.icon != null ? composition.icon.style : null)
                || styleUsesWaypointColor(composition.text != null ? composition.text.style : null)
                || styleUsesWaypointColor(composition.distance != null ? composition.distance.style : null)
                || styleUsesWaypointColor(composition.shape != null ? composition.shape.style : null);
    }

    static boolean styleUsesWaypointColor(ElementStyle style) {
        return style != null && (style.coloredFill || style.coloredOutline);
    }

    /**
     * Tells whether a preset still equals the data it came from; a null preset counts as matching.
     */
    static boolean presetMatchesOrigin(LabelPreset preset) {
        if (preset == null) return true;
        LabelComposition originComp = LabelPresetStore.originCompositionForPreset(preset);
        LabelGlobals originGlobals = LabelPresetStore.originGlobalsForPreset(preset);
        // With no origin data at all, the built-in composition and globals serve as the reference
        // instead.
        if (originComp == null && originGlobals == null) {
            LabelComposition builtInComp = LabelPresetStore.builtInCompositionForPreset(preset);
            LabelGlobals builtInGlobals = LabelPresetStore.builtInGlobalsForPreset(preset);
            // A missing reference side counts as a match, so a preset with nothing to compare
            // against returns true.
            boolean compMatches = builtInComp == null || LabelCompositions.equalsPresetOrigin(preset.composition, builtInComp);
            boolean globalsMatches = builtInGlobals == null || LabelGlobals.equals(preset.globals, builtInGlobals);
            return compMatches && globalsMatches;
        }
        boolean compMatches = originComp == null || LabelCompositions.equalsPresetOrigin(preset.composition, originComp);
        boolean globalsMatches = originGlobals == null || LabelGlobals.equals(preset.globals, originGlobals);
        return compMatches && globalsMatches;
    }

    /**
     * Counts presets flagged visibleInLists; a null list or null entries contribute nothing.
     */
    static int visiblePresetCount(List<LabelPreset> presets) {
        int count = 0;
        if (presets == null) return 0;
        for (LabelPreset p : presets) {
            if (p != null && p.visibleInLists) count++;
        }
        return count;
    }

    /**
     * A null replacement, or one with a blank id, detaches referencing waypoints instead of
     * remapping them.
     */
    static void applyDeletion(LabelPreset preset, LabelPreset replacement) {
        if (preset == null || preset.id == null) return;
        // allMatch is true on an empty stream, so deletion is also refused when no other preset
        // exists, not only when every other preset is block-only.
        if (replacementPresetsFor(preset).stream().allMatch(LabelPresetStore::isBlockOnlyPreset)) {
            WaypointsClient.toast("At least one label preset must exist.");
            return;
        }
        // An empty id stands for "no replacement"; later checks use isBlank, so a blank
        // replacement id is treated the same way.
        String replacementId = replacement != null ? replacement.id : "";
        try {
            if (WaypointsClient.waypointManager != null) {
                boolean changedLiveWaypoints = false;
                for (Waypoint wp : WaypointsClient.waypointManager.getInternal()) {
                    if (wp == null || !preset.id.equals(wp.getSourcePresetId())) continue;
                    if (replacementId != null && !replacementId.isBlank()) {
                        // The icon is read before the stale customizations are cleared, because
                        // clearing can drop the waypoint's own composition that holds the icon to
                        // carry over.
                        IconElement remapIcon = effectiveRemapIcon(wp, preset);
                        // Order matters: drop customizations equal to the deleted preset, repoint
                        // the waypoint, then put the carried icon fields onto the replacement
                        // look.
                        clearStaleRemappedWaypointCustomizations(wp, preset);
                        wp.setSourcePresetId(replacementId);
                        preserveRemappedIconSource(wp, replacement, remapIcon);
                        changedLiveWaypoints = true;
                    } else {
                        // Customization must be checked while the waypoint still points at the
                        // deleted preset. An uncustomized waypoint also loses any leftover
                        // composition and globals, while a customized one keeps its own as a
                        // standalone style.
                        boolean customized = LabelPresetStore.waypointHasExactCustomStyle(wp, preset);
                        wp.clearSourcePresetId();
                        changedLiveWaypoints = true;
                        if (!customized) {
                            wp.clearLabelComposition();
                            wp.clearLabelGlobals();
                        }
                    }
                }
                // The live waypoints are saved once after the loop, and only if one of them was
                // touched.
                if (changedLiveWaypoints) {
                    WaypointsClient.saveWaypoints();
                }
            }
        } catch (Throwable ignored) {}

        // Save files are rewritten only when a replacement exists; with no replacement they keep
        // the old id on disk.
        if (replacementId != null && !replacementId.isBlank()) {
            replacePresetReferencesInAllSaves(preset, replacement);
        }

        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg != null) {
            boolean configChanged = false;
            // Config slots that name the deleted preset receive the replacement id, or become
            // empty when there is none.
            String newConfigPresetId = replacementId != null ? replacementId : "";
            if (preset.id.equals(cfg.activeLabelPresetId)) {
                cfg.activeLabelPresetId = newConfigPresetId;
                configChanged = true;
            }
            // The |= accumulation checks every defaults block, and the config is written once if
            // any slot changed.
            configChanged |= replaceDefaultPresetId(cfg.singleWaypointDefaults, preset.id, newConfigPresetId);
            configChanged |= replaceDefaultPresetId(cfg.clumpDefaults, preset.id, newConfigPresetId);
            configChanged |= replaceDefaultPresetId(cfg.groupDefaults, preset.id, newConfigPresetId);
            if (configChanged) WaypointsClient.saveConfig();
        }

        // Deletion happens last so the steps above can still read the preset's data; a false
        // result from the store is reported with the same toast.
        if (!LabelPresetStore.deletePreset(preset.id)) {
            WaypointsClient.toast("At least one label preset must exist.");
        }
    }

    /**
     * Returns true only when the defaults named the old id; a null new id is written as an empty
     * string.
     */
    static boolean replaceDefaultPresetId(ModConfig.TypeDefaults defaults, String oldPresetId, String newPresetId) {
        if (defaults == null || oldPresetId == null || !oldPresetId.equals(defaults.defaultLabelPresetId)) return false;
        defaults.defaultLabelPresetId = newPresetId != null ? newPresetId : "";
        return true;
    }

    /**
     * Counts for the confirm dialog. The current world combines live waypoints with other save
     * files that belong to the current world, and other worlds gets everything else. An exception
     * keeps whatever was summed so far.
     */
    static PresetDeleteConfirmScreen.AffectCounts countAffectedWaypoints(LabelPreset preset) {
        int currentWorld = 0;
        int otherWorlds = 0;
        try {
            if (preset == null || preset.id == null) return new PresetDeleteConfirmScreen.AffectCounts(0, 0);
            ReferenceCounts live = countLivePresetReferences(preset);
            currentWorld += live.total();

            Path activeSavePath = activeWaypointSavePath();
            for (Path path : waypointSaveFiles()) {
                // The active save file is skipped because its waypoints are already counted from
                // memory, and counting them twice would inflate the total.
                if (samePath(path, activeSavePath)) continue;
                ReferenceCounts c = countPresetReferencesInFile(path, preset);
                int total = c.total();
                // Files with no references are skipped before deciding which world they belong to.
                if (total <= 0) continue;
                if (isCurrentWorldSaveFile(path)) currentWorld += total;
                else otherWorlds += total;
            }
        } catch (Throwable ignored) {}
        return new PresetDeleteConfirmScreen.AffectCounts(currentWorld, otherWorlds);
    }

    /**
     * Walks the live waypoints only; an exception stops the walk but keeps the counts made up to
     * that point.
     */
    static ReferenceCounts countLivePresetReferences(LabelPreset preset) {
        if (preset == null || preset.id == null || WaypointsClient.waypointManager == null) return new ReferenceCounts(0, 0);
        int pristine = 0;
        int customized = 0;
        try {
            for (Waypoint wp : WaypointsClient.waypointManager.getInternal()) {
                if (wp == null || !preset.id.equals(wp.getSourcePresetId())) continue;
                if (LabelPresetStore.waypointHasExactCustomStyle(wp, preset)) customized++;
                else pristine++;
            }
        } catch (Throwable ignored) {}
        return new ReferenceCounts(pristine, customized);
    }

    /**
     * Removes the waypoint's own composition when it equals the deleted preset's (exactly, or
     * ignoring icon source), and its globals when they are equal. What survives is only styling
     * that differed from the deleted preset.
     */
    static void clearStaleRemappedWaypointCustomizations(Waypoint waypoint, LabelPreset deletedPreset) {
        if (waypoint == null || deletedPreset == null) return;
        if (waypoint.hasLabelComposition() && compositionMatchesDeletedPresetForRemap(waypoint.getLabelComposition(), deletedPreset)) {
            waypoint.clearLabelComposition();
        }
        if (waypoint.hasLabelGlobals() && LabelGlobals.equals(waypoint.getLabelGlobals(), deletedPreset.globals)) {
            waypoint.clearLabelGlobals();
        }
    }

    /**
     * Icon to carry over: the waypoint's own composition icon when it has one, otherwise the
     * deleted preset's icon, which may be null.
     */
    static IconElement effectiveRemapIcon(Waypoint waypoint, LabelPreset deletedPreset) {
        if (waypoint != null && waypoint.hasLabelComposition()) {
            LabelComposition comp = waypoint.getLabelComposition();
            if (comp != null && comp.icon != null) return comp.icon;
        }
        return deletedPreset != null && deletedPreset.composition != null ? deletedPreset.composition.icon : null;
    }

    /**
     * Does nothing if any input or the replacement icon is missing. Otherwise it copies the
     * waypoint's composition, or the replacement's when the waypoint has none, and applies the
     * carried icon source fields to that copy.
     */
    static void preserveRemappedIconSource(Waypoint waypoint, LabelPreset replacement, IconElement sourceIcon) {
        if (waypoint == null || replacement == null || replacement.composition == null || replacement.composition.icon == null || sourceIcon == null) return;
        LabelComposition custom = waypoint.hasLabelComposition() && waypoint.getLabelComposition() != null
                ? LabelCompositions.deepCopy(waypoint.getLabelComposition())
                : LabelCompositions.deepCopy(replacement.composition);
        if (custom == null || custom.icon == null) return;
        copyIconSourceAndSubsource(sourceIcon, custom.icon);
        // An equal result means the carried icon adds nothing over the replacement, so no own
        // composition is kept; otherwise the copy is stored and the label type switches to
        // STYLIST.
        if (LabelCompositions.equals(custom, replacement.composition)) {
            waypoint.clearLabelComposition();
        } else {
            waypoint.setLabelComposition(custom);
            waypoint.setLabelType(Waypoint.LabelType.STYLIST);
        }
    }

    /**
     * Copies only source, iconId and customIconFile; nulls become FIRST_LETTER or empty strings,
     * and all other icon fields on the target stay as they were.
     */
    static void copyIconSourceAndSubsource(IconElement from, IconElement to) {
        if (from == null || to == null) return;
        to.source = from.source != null ? from.source : IconElement.Source.FIRST_LETTER;
        to.iconId = from.iconId != null ? from.iconId : "";
        to.customIconFile = from.customIconFile != null ? from.customIconFile : "";
    }

    /**
     * Equality ignoring icon source also counts, so a waypoint that differs only in its icon
     * choice is treated as stale; its icon is carried separately by the preserve step.
     */
    static boolean compositionMatchesDeletedPresetForRemap(LabelComposition composition, LabelPreset deletedPreset) {
        if (composition == null || deletedPreset == null || deletedPreset.composition == null) return false;
        return LabelCompositions.equals(composition, deletedPreset.composition)
                || LabelCompositions.equalsIgnoringIconSource(composition, deletedPreset.composition);
    }

    /**
     * Collects waypoint JSON files by walking three roots recursively. Roots may nest, so paths
     * are normalized and deduplicated, keeping first-seen order. Missing roots are skipped, and a
     * walk error stops only that root while keeping files already added.
     */
    static List<Path> waypointSaveFiles() {
        ArrayList<Path> out = new ArrayList<>();
        Set<Path> seen = new HashSet<>();
        for (Path root : List.of(ModPaths.worldsRootDir(), ModPaths.worldsDir(), ModPaths.baseDir())) {
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> stream = Files.walk(root)) {
                stream
                    .filter(Files::isRegularFile)
                    .filter(PresetDeletionService::isWaypointJsonFile)
                    .forEach(path -> {
                        Path normalized = path.toAbsolutePath().normalize();
                        if (seen.add(normalized)) out.add(normalized);
                    });
            } catch (Exception ignored) {}
        }
        return out;
    }

    /**
     * Save path for the current world and active dimension; null when there is no world id or when
     * the lookup throws.
     */
    static Path activeWaypointSavePath() {
        try {
            String worldId = WaypointsClient.getCurrentWorldId();
            String dimensionId = WaypointsClient.getActiveDimensionId();
            if (worldId == null || worldId.isBlank()) return null;
            return WaypointStorage.getPathForDimensionId(worldId, dimensionId).toAbsolutePath().normalize();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Equal after normalization, or else the same file on disk when both exist; null input and I/O
     * errors give false.
     */
    static boolean samePath(Path a, Path b) {
        if (a == null || b == null) return false;
        Path na = a.toAbsolutePath().normalize();
        Path nb = b.toAbsolutePath().normalize();
        if (na.equals(nb)) return true;
        try {
            return Files.exists(na) && Files.exists(nb) && Files.isSameFile(na, nb);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A file belongs to the current world if it lies under the active location's world directory.
     * The other accepted places are worldsDir/<worldId>/, baseDir/<worldId>/, and the single file
     * baseDir/<worldId>.json.
     */
    static boolean isCurrentWorldSaveFile(Path path) {
        if (path == null) return false;
        Path normalized = path.toAbsolutePath().normalize();
        WaypointStorage.WorldLocation location = WaypointStorage.getActiveLocation();
        if (location != null) {
            Path currentRoot = ModPaths.worldDir(location.kind(), location.safeName()).toAbsolutePath().normalize();
            if (normalized.startsWith(currentRoot)) return true;
        }
        String worldId = WaypointsClient.getCurrentWorldId();
        if (worldId == null || worldId.isBlank()) return false;
        Path legacyWorldsRoot = ModPaths.worldsDir().resolve(worldId).toAbsolutePath().normalize();
        if (normalized.startsWith(legacyWorldsRoot)) return true;
        Path legacyPerWorldRoot = ModPaths.baseDir().resolve(worldId).toAbsolutePath().normalize();
        if (normalized.startsWith(legacyPerWorldRoot)) return true;
        Path legacyFlatFile = ModPaths.baseDir().resolve(worldId + ".json").toAbsolutePath().normalize();
        return normalized.equals(legacyFlatFile);
    }

    /**
     * Accepts files ending in .json unless any path segment is named backups or config, compared
     * case-insensitively; for example a path through a "Backups" folder is rejected.
     */
    static boolean isWaypointJsonFile(Path path) {
        if (path == null) return false;
        String name = path.getFileName().toString();
        if (!name.endsWith(".json") || name.endsWith(".tmp") || name.endsWith(".bak")) return false;
        for (Path part : path) {
            if ("backups".equalsIgnoreCase(part.toString()) || "config".equalsIgnoreCase(part.toString())) return false;
        }
        return true;
    }

    /**
     * A file that cannot be read or parsed counts as zero references.
     */
    static ReferenceCounts countPresetReferencesInFile(Path path, LabelPreset preset) {
        try {
            JsonElement root = GSON.fromJson(Files.readString(path), JsonElement.class);
            return countPresetReferences(root, preset);
        } catch (Exception ignored) {
            return new ReferenceCounts(0, 0);
        }
    }

    /**
     * Shape detection: a top-level array is read per element as waypoint objects. An object uses
     * its "items" array when present, otherwise its "waypoints" array, so only "items" is counted
     * when both exist. Any other shape gives zero.
     */
    static ReferenceCounts countPresetReferences(JsonElement root, LabelPreset preset) {
        if (root == null || preset == null || preset.id == null) return new ReferenceCounts(0, 0);
        int pristine = 0;
        int customized = 0;
        if (root.isJsonArray()) {
            for (JsonElement el : root.getAsJsonArray()) {
                ReferenceCounts c = countLegacyWaypointReference(el, preset);
                pristine += c.pristine();
                customized += c.customized();
            }
            return new ReferenceCounts(pristine, customized);
        }
        if (!root.isJsonObject()) return new ReferenceCounts(0, 0);
        JsonObject obj = root.getAsJsonObject();
        JsonArray arr = null;
        boolean isItemsFormat = false;
        if (obj.has("items") && obj.get("items").isJsonArray()) { arr = obj.getAsJsonArray("items"); isItemsFormat = true; }
        else if (obj.has("waypoints") && obj.get("waypoints").isJsonArray()) { arr = obj.getAsJsonArray("waypoints"); }
        if (arr == null) return new ReferenceCounts(0, 0);
        for (JsonElement el : arr) {
            ReferenceCounts c = isItemsFormat ? countV10ItemReference(el, preset) : countLegacyWaypointReference(el, preset);
            pristine += c.pristine();
            customized += c.customized();
        }
        return new ReferenceCounts(pristine, customized);
    }

    /**
     * An item counts when label.preset equals the preset id; it is customized only if
     * label.customized is true, and a missing flag means pristine.
     */
    static ReferenceCounts countV10ItemReference(JsonElement el, LabelPreset preset) {
        if (el == null || !el.isJsonObject()) return new ReferenceCounts(0, 0);
        JsonObject item = el.getAsJsonObject();
        JsonObject label = item.has("label") && item.get("label").isJsonObject() ? item.getAsJsonObject("label") : null;
        if (label == null || !label.has("preset") || label.get("preset").isJsonNull()) return new ReferenceCounts(0, 0);
        if (!preset.id.equals(label.get("preset").getAsString())) return new ReferenceCounts(0, 0);
        boolean customized = label.has("customized") && label.get("customized").getAsBoolean();
        return customized ? new ReferenceCounts(0, 1) : new ReferenceCounts(1, 0);
    }

    /**
     * A waypoint object counts by sourcePresetId. The mere presence of a labelComposition or
     * labelGlobals key, even with a null value, makes it customized.
     */
    static ReferenceCounts countLegacyWaypointReference(JsonElement el, LabelPreset preset) {
        if (el == null || !el.isJsonObject()) return new ReferenceCounts(0, 0);
        JsonObject obj = el.getAsJsonObject();
        if (!obj.has("sourcePresetId") || obj.get("sourcePresetId").isJsonNull()) return new ReferenceCounts(0, 0);
        if (!preset.id.equals(obj.get("sourcePresetId").getAsString())) return new ReferenceCounts(0, 0);
        boolean customized = obj.has("labelComposition") || obj.has("labelGlobals");
        return customized ? new ReferenceCounts(0, 1) : new ReferenceCounts(1, 0);
    }

    /**
     * Does nothing unless both ids are non-blank; each file is read, changed and written on its
     * own, so one bad file does not stop the rest.
     */
    static void replacePresetReferencesInAllSaves(LabelPreset deletedPreset, LabelPreset replacementPreset) {
        String oldPresetId = deletedPreset != null ? deletedPreset.id : null;
        String newPresetId = replacementPreset != null ? replacementPreset.id : null;
        if (oldPresetId == null || oldPresetId.isBlank() || newPresetId == null || newPresetId.isBlank()) return;
        for (Path path : waypointSaveFiles()) replacePresetReferencesInFile(path, deletedPreset, replacementPreset);
    }

    /**
     * The file is left untouched unless something was replaced in it.
     */
    static void replacePresetReferencesInFile(Path path, LabelPreset deletedPreset, LabelPreset replacementPreset) {
        try {
            JsonElement root = GSON.fromJson(Files.readString(path), JsonElement.class);
            if (!replacePresetReferences(root, deletedPreset, replacementPreset)) return;

            // The .bak and .tmp siblings do not end in .json, so later scans in waypointSaveFiles
            // skip them.
            Path bak = path.resolveSibling(path.getFileName().toString() + ".bak");
            Path tmp = path.resolveSibling(path.getFileName().toString() + ".tmp");
            try {
                // The backup is overwritten on each rewrite, and a failed backup does not stop the
                // write.
                Files.copy(path, bak, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            } catch (Exception ignored) {}
            // Content goes to the .tmp sibling first and is then moved over the original,
            // atomically where the file system allows and by plain replace otherwise. Any failure
            // before the move leaves the original file as it was.
            Files.writeString(tmp, GSON.toJson(root));
            try {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception ignored) {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Mutates the parsed tree in place and reports whether any element changed. Unlike counting,
     * an object holding both "items" and "waypoints" arrays has both rewritten.
     */
    static boolean replacePresetReferences(JsonElement root, LabelPreset deletedPreset, LabelPreset replacementPreset) {
        if (root == null) return false;
        String oldPresetId = deletedPreset != null ? deletedPreset.id : null;
        String newPresetId = replacementPreset != null ? replacementPreset.id : null;
        if (oldPresetId == null || oldPresetId.isBlank() || newPresetId == null || newPresetId.isBlank()) return false;
        boolean changed = false;
        if (root.isJsonArray()) {
            for (JsonElement el : root.getAsJsonArray()) changed |= replaceLegacyWaypointReference(el, deletedPreset, replacementPreset);
            return changed;
        }
        if (!root.isJsonObject()) return false;
        JsonObject obj = root.getAsJsonObject();
        if (obj.has("items") && obj.get("items").isJsonArray()) for (JsonElement el : obj.getAsJsonArray("items")) changed |= replaceV10ItemReference(el, deletedPreset, replacementPreset);
        if (obj.has("waypoints") && obj.get("waypoints").isJsonArray()) for (JsonElement el : obj.getAsJsonArray("waypoints")) changed |= replaceLegacyWaypointReference(el, deletedPreset, replacementPreset);
        return changed;
    }

    /**
     * Mirrors the live-waypoint order: read the icon to carry, set label.preset to the new id,
     * drop customizations equal to the deleted preset, then write the carried icon.
     */
    static boolean replaceV10ItemReference(JsonElement el, LabelPreset deletedPreset, LabelPreset replacementPreset) {
        if (el == null || !el.isJsonObject()) return false;
        String oldPresetId = deletedPreset != null ? deletedPreset.id : null;
        String newPresetId = replacementPreset != null ? replacementPreset.id : null;
        JsonObject item = el.getAsJsonObject();
        JsonObject label = item.has("label") && item.get("label").isJsonObject() ? item.getAsJsonObject("label") : null;
        if (label == null || !label.has("preset") || label.get("preset").isJsonNull()) return false;
        if (!oldPresetId.equals(label.get("preset").getAsString())) return false;
        IconElement remapIcon = effectiveV10RemapIcon(label, deletedPreset);
        label.addProperty("preset", newPresetId);
        clearStaleV10LabelCustomizations(label, deletedPreset);
        preserveV10RemappedIconSource(label, replacementPreset, remapIcon);
        return true;
    }

    /**
     * Same sequence for a waypoint object, using sourcePresetId and the labelComposition and
     * labelGlobals keys.
     */
    static boolean replaceLegacyWaypointReference(JsonElement el, LabelPreset deletedPreset, LabelPreset replacementPreset) {
        if (el == null || !el.isJsonObject()) return false;
        String oldPresetId = deletedPreset != null ? deletedPreset.id : null;
        String newPresetId = replacementPreset != null ? replacementPreset.id : null;
        JsonObject obj = el.getAsJsonObject();
        if (!obj.has("sourcePresetId") || obj.get("sourcePresetId").isJsonNull()) return false;
        if (!oldPresetId.equals(obj.get("sourcePresetId").getAsString())) return false;
        IconElement remapIcon = effectiveLegacyRemapIcon(obj, deletedPreset);
        obj.addProperty("sourcePresetId", newPresetId);
        clearStaleLegacyWaypointCustomizations(obj, deletedPreset);
        preserveLegacyRemappedIconSource(obj, replacementPreset, remapIcon);
        return true;
    }

    /**
     * Takes the icon from label.customizations.composition after migration. When that entry is
     * absent, cannot be parsed or has no icon, it falls back to the deleted preset's icon.
     */
    static IconElement effectiveV10RemapIcon(JsonObject label, LabelPreset deletedPreset) {
        if (label != null) {
            JsonObject custom = label.has("customizations") && label.get("customizations").isJsonObject()
                    ? label.getAsJsonObject("customizations") : null;
            if (custom != null && custom.has("composition") && custom.get("composition").isJsonObject()) {
                LabelComposition comp = fromJsonElement(custom.get("composition"), LabelComposition.class);
                comp = comp != null ? LabelCompositions.migrate(comp) : null;
                if (comp != null && comp.icon != null) return comp.icon;
            }
        }
        return deletedPreset != null && deletedPreset.composition != null ? deletedPreset.composition.icon : null;
    }

    /**
     * Same lookup using labelComposition, falling back to the deleted preset's icon.
     */
    static IconElement effectiveLegacyRemapIcon(JsonObject obj, LabelPreset deletedPreset) {
        if (obj != null && obj.has("labelComposition") && obj.get("labelComposition").isJsonObject()) {
            LabelComposition comp = fromJsonElement(obj.get("labelComposition"), LabelComposition.class);
            comp = comp != null ? LabelCompositions.migrate(comp) : null;
            if (comp != null && comp.icon != null) return comp.icon;
        }
        return deletedPreset != null && deletedPreset.composition != null ? deletedPreset.composition.icon : null;
    }

    /**
     * An existing customized composition keeps its styling and takes the carried icon fields.
     * Otherwise the written composition is built from the replacement preset plus those fields,
     * and writing it always marks the label customized.
     */
    static void preserveV10RemappedIconSource(JsonObject label, LabelPreset replacementPreset, IconElement sourceIcon) {
        JsonObject existing = label != null && label.has("customizations") && label.get("customizations").isJsonObject()
                ? label.getAsJsonObject("customizations") : null;
        if (existing != null && existing.has("composition") && existing.get("composition").isJsonObject()) {
            LabelComposition own = fromJsonElement(existing.get("composition"), LabelComposition.class);
            own = own != null ? LabelCompositions.migrate(own) : null;
            // An own composition that cannot be parsed, has no icon, or meets a null carried icon
            // is left as stored.
            if (own == null || own.icon == null || sourceIcon == null) return;
            copyIconSourceAndSubsource(sourceIcon, own.icon);
            // The composition is written back in its migrated form, not the form read from disk.
            existing.add("composition", GSON.toJsonTree(own));
            return;
        }
        // Null when inputs are missing or the carried icon already equals the replacement's, in
        // which case the label is left as is.
        LabelComposition custom = remappedCompositionWithPreservedIcon(replacementPreset, sourceIcon);
        if (label == null || custom == null) return;
        // A customizations value set to JSON null by the clearing step is not an object, so a
        // fresh object replaces it.
        JsonObject customizations = label.has("customizations") && label.get("customizations").isJsonObject()
                ? label.getAsJsonObject("customizations") : new JsonObject();
        customizations.add("composition", GSON.toJsonTree(custom));
        label.add("customizations", customizations);
        label.addProperty("customized", true);
    }

    static void preserveLegacyRemappedIconSource(JsonObject obj, LabelPreset replacementPreset, IconElement sourceIcon) {
        // An existing customized composition keeps its styling; its own icon is the carried one.
        if (obj != null && obj.has("labelComposition") && obj.get("labelComposition").isJsonObject()) return;
        // Null when inputs are missing or when nothing differs from the replacement, leaving the
        // waypoint without its own composition.
        LabelComposition custom = remappedCompositionWithPreservedIcon(replacementPreset, sourceIcon);
        if (obj == null || custom == null) return;
        obj.add("labelComposition", GSON.toJsonTree(custom));
        // The label type is stored as the enum's name string, as that format expects.
        obj.addProperty("labelType", Waypoint.LabelType.STYLIST.name());
    }

    /**
     * Returns a copy of the replacement composition with the carried icon source fields applied,
     * or null when inputs are missing or the copy equals the replacement. For example, a
     * replacement icon using FIRST_LETTER and a carried icon with another source give a copy that
     * differs, so the copy is returned.
     */
    static LabelComposition remappedCompositionWithPreservedIcon(LabelPreset replacementPreset, IconElement sourceIcon) {
        if (replacementPreset == null || replacementPreset.composition == null || replacementPreset.composition.icon == null || sourceIcon == null) return null;
        LabelComposition custom = LabelCompositions.deepCopy(replacementPreset.composition);
        if (custom == null || custom.icon == null) return null;
        copyIconSourceAndSubsource(sourceIcon, custom.icon);
        return LabelCompositions.equals(custom, replacementPreset.composition) ? null : custom;
    }

    /**
     * Drops the composition and globals entries that equal the deleted preset, comparing the
     * composition after migration. Without a customizations object it returns early and leaves the
     * customized flag alone.
     */
    static void clearStaleV10LabelCustomizations(JsonObject label, LabelPreset deletedPreset) {
        if (label == null || deletedPreset == null) return;
        JsonObject custom = label.has("customizations") && label.get("customizations").isJsonObject()
                ? label.getAsJsonObject("customizations") : null;
        if (custom == null) return;
        if (custom.has("composition") && custom.get("composition").isJsonObject()) {
            LabelComposition comp = fromJsonElement(custom.get("composition"), LabelComposition.class);
            if (comp != null && compositionMatchesDeletedPresetForRemap(LabelCompositions.migrate(comp), deletedPreset)) {
                custom.remove("composition");
            }
        }
        if (custom.has("globals") && custom.get("globals").isJsonObject()) {
            LabelGlobals globals = fromJsonElement(custom.get("globals"), LabelGlobals.class);
            if (globals != null && LabelGlobals.equals(globals, deletedPreset.globals)) {
                custom.remove("globals");
            }
        }
        // When nothing is left, the label is marked uncustomized and customizations becomes JSON
        // null, so the item then counts as pristine.
        if (custom.size() == 0) {
            label.addProperty("customized", false);
            label.add("customizations", JsonNull.INSTANCE);
        }
    }

    /**
     * Removes the labelComposition and labelGlobals keys when they equal the deleted preset; this
     * format has no customized flag to update.
     */
    static void clearStaleLegacyWaypointCustomizations(JsonObject obj, LabelPreset deletedPreset) {
        if (obj == null || deletedPreset == null) return;
        if (obj.has("labelComposition") && obj.get("labelComposition").isJsonObject()) {
            LabelComposition comp = fromJsonElement(obj.get("labelComposition"), LabelComposition.class);
            if (comp != null && compositionMatchesDeletedPresetForRemap(LabelCompositions.migrate(comp), deletedPreset)) {
                obj.remove("labelComposition");
            }
        }
        if (obj.has("labelGlobals") && obj.get("labelGlobals").isJsonObject()) {
            LabelGlobals globals = fromJsonElement(obj.get("labelGlobals"), LabelGlobals.class);
            if (globals != null && LabelGlobals.equals(globals, deletedPreset.globals)) {
                obj.remove("labelGlobals");
            }
        }
    }

    /**
     * Converts a JSON subtree to the given type, returning null on any Gson failure so that
     * callers fall back or skip.
     */
    static <T> T fromJsonElement(JsonElement element, Class<T> type) {
        try {
            return GSON.fromJson(element, type);
        } catch (Exception ignored) {
            return null;
        }
    }
}
