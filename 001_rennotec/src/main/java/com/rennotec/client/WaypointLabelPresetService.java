/*
 * Resolves which label preset a waypoint follows, and copies preset or creation-style settings
 * onto waypoints and per-type defaults, using LabelPresetStore for lookups. Resolution runs
 * through effectiveSourcePresetId: the waypoint's own preset id if the store still has it, then
 * the type default, then the store's default; folders and death, supply-drop and autopick
 * waypoints get no preset. The selection helpers build on that chain to report one shared preset
 * or status string for a single waypoint or a bulk selection, and to pick icon sources and a
 * rotating preview target. Every method is static and keeps no state; the waypoints and defaults
 * passed in are changed in place.
 */
package com.rennotec.client;

import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public final class WaypointLabelPresetService {
    private WaypointLabelPresetService() {
    }

    /**
     * Links a waypoint to its type's default preset and copies the preset's composition, block
     * settings and display mode; returns true only when a preset was applied. Folders lose any
     * preset link, composition and globals, and the method returns false for them.
     */
    public static boolean applyDefaultLabelPreset(
        Waypoint waypoint,
        ModConfig.TypeDefaults defaults,
        Runnable saveConfig
    ) {
        if (waypoint == null || defaults == null) {
            return false;
        }
        if (waypoint.getType() == Waypoint.Type.FOLDER) {
            waypoint.clearSourcePresetId();
            waypoint.clearLabelComposition();
            waypoint.clearLabelGlobals();
            return false;
        }

        String presetId = defaults.defaultLabelPresetId;
        // repairDefaultPresetId may rewrite defaults.defaultLabelPresetId, so the id is read again
        // after it. The config is saved through the callback only when the repair returns true,
        // and a null callback skips the save.
        if (LabelPresetStore.repairDefaultPresetId(defaults, LabelPresetStore.defaultPresetId(), false)) {
            presetId = defaults.defaultLabelPresetId;
            if (saveConfig != null) {
                saveConfig.run();
            }
        }
        // Null, blank or unknown ids return false before the waypoint is changed.
        if (presetId == null || presetId.isBlank() || LabelPresetStore.findById(presetId) == null) {
            return false;
        }

        waypoint.setSourcePresetId(presetId);
        LabelPreset preset = LabelPresetStore.findById(presetId);
        waypoint.setLabelComposition(preset != null ? LabelCompositions.deepCopy(preset.composition) : null);
        waypoint.clearLabelGlobals();
        waypoint.setLabelType(Waypoint.LabelType.STYLIST);
        applyPresetBlockProperties(waypoint, preset);
        // blockRender true gives DisplayMode.BOTH and false gives LABEL_ONLY;
        // applyPresetBlockPropertiesToDefaults uses the same mapping.
        waypoint.setDisplayMode(preset.blockRender ? Waypoint.DisplayMode.BOTH : Waypoint.DisplayMode.LABEL_ONLY);
        return true;
    }

    /**
     * Applies a creation style to a new waypoint: display mode, label type and icon, the preset
     * link (the label then comes from the preset, so any own composition and globals are cleared)
     * and the block settings. Unset values in the style (-1, null, a blank id) leave the
     * waypoint's own.
     */
    public static void applyCreationPreset(Waypoint waypoint, WaypointCreationStyle style) {
        if (waypoint == null || style == null) {
            return;
        }
        // Display mode, label type and the show-distance and through-walls overrides are applied
        // as given, with no unset check.
        waypoint.setDisplayMode(style.displayMode);
        waypoint.setLabelType(style.labelType);
        if (style.iconId != null && !style.iconId.isBlank()) {
            waypoint.setIconId(style.iconId);
        }
        if (style.presetId != null && !style.presetId.isBlank()) {
            waypoint.setSourcePresetId(style.presetId);
        }
        // The composition and globals are cleared even when the style carries no preset id.
        waypoint.clearLabelComposition();
        waypoint.clearLabelGlobals();
        waypoint.setShowDistanceOverride(style.showDistance);
        waypoint.setRenderThroughWallsOverride(style.blockThroughWalls);
        if (style.outlineOpacityPercent >= 0) {
            waypoint.setOutlineOpacityPercentOverride(style.outlineOpacityPercent);
        }
        if (style.fillOpacityPercent >= 0) {
            waypoint.setFillOpacityPercentOverride(style.fillOpacityPercent);
        }
        if (style.outlineThickness != null && Float.isFinite(style.outlineThickness)) {
            waypoint.setOutlineThicknessOverride(style.outlineThickness);
        }
        if (style.iconScale != null && Float.isFinite(style.iconScale)) {
            waypoint.setIconScaleOverride(style.iconScale);
        }
        // The fade range is set only when both ends are present; one end alone is ignored.
        if (style.labelFadeStartBlocks != null && style.labelFadeEndBlocks != null) {
            waypoint.setLabelFadeRangeOverride(style.labelFadeStartBlocks, style.labelFadeEndBlocks);
        }
    }

    /**
     * Copies the preset's block settings onto the waypoint as overrides. Unlike
     * applyCreationPreset, an unset preset value clears the waypoint's override instead of keeping
     * it: a negative opacity, or a thickness that is missing or not finite. Example: a preset
     * fillOpacityPercent of -1 removes any fill override the waypoint already had.
     */
    public static void applyPresetBlockProperties(Waypoint waypoint, LabelPreset preset) {
        if (waypoint == null || preset == null) {
            return;
        }
        waypoint.setRenderThroughWallsOverride(preset.blockThroughWalls);
        if (preset.outlineOpacityPercent >= 0) {
            waypoint.setOutlineOpacityPercentOverride(preset.outlineOpacityPercent);
        } else {
            waypoint.clearOutlineOpacityPercentOverride();
        }
        if (preset.fillOpacityPercent >= 0) {
            waypoint.setFillOpacityPercentOverride(preset.fillOpacityPercent);
        } else {
            waypoint.clearFillOpacityPercentOverride();
        }
        if (preset.outlineThickness != null && Float.isFinite(preset.outlineThickness)) {
            waypoint.setOutlineThicknessOverride(preset.outlineThickness);
        } else {
            waypoint.clearOutlineThicknessOverride();
        }
    }

    /**
     * Writes the preset's block settings straight into the per-type defaults, including negative
     * opacity values as given. Only the thickness is normalised: NaN or infinity becomes null.
     */
    public static void applyPresetBlockPropertiesToDefaults(ModConfig.TypeDefaults defaults, LabelPreset preset) {
        if (defaults == null || preset == null) {
            return;
        }
        defaults.displayMode = preset.blockRender ? Waypoint.DisplayMode.BOTH : Waypoint.DisplayMode.LABEL_ONLY;
        defaults.blockThroughWalls = preset.blockThroughWalls;
        defaults.outlineOpacityPercent = preset.outlineOpacityPercent;
        defaults.fillOpacityPercent = preset.fillOpacityPercent;
        defaults.outlineThickness = preset.outlineThickness != null && Float.isFinite(preset.outlineThickness)
            ? preset.outlineThickness
            : null;
    }

    /**
     * Returns the preset id a waypoint's label follows, or null for folders and for death,
     * supply-drop and autopick waypoints (including those flagged by extraAutoPickDetector). The
     * order is the waypoint's own id, then the type default, then
     * LabelPresetStore.defaultPresetId(). That last id is returned without checking that the store
     * contains it.
     */
    public static String effectiveSourcePresetId(
        Waypoint waypoint,
        Function<Waypoint.Type, ModConfig.TypeDefaults> defaultsForType,
        Predicate<Waypoint> extraAutoPickDetector
    ) {
        if (waypoint == null) {
            return null;
        }
        if (waypoint.getType() == Waypoint.Type.FOLDER
            || waypoint.isDeathWaypoint()
            || waypoint.isAutoSupplyDrop()
            || waypoint.isAutoPickWaypoint()
            || (extraAutoPickDetector != null && extraAutoPickDetector.test(waypoint))) {
            return null;
        }

        // An own id the store no longer has falls through to the defaults instead of returning
        // null.
        if (waypoint.hasSourcePresetId()) {
            String id = waypoint.getSourcePresetId();
            if (LabelPresetStore.findById(id) != null) {
                return id;
            }
        }

        ModConfig.TypeDefaults defaults = defaultsForType != null
            ? defaultsForType.apply(waypoint.getType())
            : null;
        if (defaults != null
            && defaults.defaultLabelPresetId != null
            && !defaults.defaultLabelPresetId.isBlank()
            && LabelPresetStore.findById(defaults.defaultLabelPresetId) != null) {
            return defaults.defaultLabelPresetId;
        }

        String fallback = LabelPresetStore.defaultPresetId();
        if (fallback != null && !fallback.isBlank()) {
            return fallback;
        }
        return null;
    }

    /**
     * Loads the store if needed, then filters its visible presets through addPresetChoiceIfValid
     * in store order.
     */
    public static List<LabelPreset> visibleLabelPresetChoices() {
        LabelPresetStore.ensureLoaded();
        ArrayList<LabelPreset> choices = new ArrayList<>();
        for (LabelPreset preset : LabelPresetStore.visiblePresets()) {
            addPresetChoiceIfValid(choices, preset);
        }
        return choices;
    }

    /**
     * Adds a preset only if its id is non-blank, its name is not "Multiple presets" (trimmed, any
     * case) and its id is not already in the list, so the first preset with an id wins. "Multiple
     * presets" is also the text bulkWaypointStyleStatus returns for a mixed selection. The
     * duplicate check is a linear scan, so building n choices costs O(n²).
     */
    static void addPresetChoiceIfValid(List<LabelPreset> choices, LabelPreset preset) {
        if (choices == null || preset == null || preset.id == null || preset.id.isBlank()) {
            return;
        }
        String name = preset.name != null ? preset.name.trim() : "";
        if ("Multiple presets".equalsIgnoreCase(name)) {
            return;
        }
        for (LabelPreset existing : choices) {
            if (existing != null && preset.id.equals(existing.id)) {
                return;
            }
        }
        choices.add(preset);
    }

    /**
     * Finds the preset the editor is showing. For a bulk selection this is the preset every entry
     * shares; a null entry, an unresolved id or any disagreement gives null. For a single
     * selection it is that waypoint's effective preset, and otherwise it is the type default.
     */
    public static LabelPreset currentSourcePreset(
        List<Waypoint> bulkSelection,
        Waypoint selected,
        ModConfig.TypeDefaults defaults,
        boolean updateDefaults,
        Function<Waypoint, String> effectiveSourcePresetId
    ) {
        LabelPresetStore.ensureLoaded();
        String presetId = null;
        if (bulkSelection != null && !bulkSelection.isEmpty()) {
            for (Waypoint waypoint : bulkSelection) {
                if (waypoint == null) {
                    return null;
                }
                String id = effectiveSourcePresetId != null ? effectiveSourcePresetId.apply(waypoint) : null;
                if (id == null) {
                    return null;
                }
                if (presetId == null) {
                    presetId = id;
                } else if (!presetId.equals(id)) {
                    return null;
                }
            }
        } else if (selected != null) {
            presetId = effectiveSourcePresetId != null ? effectiveSourcePresetId.apply(selected) : null;
        } else {
            // With nothing selected, a blank or unknown type default is replaced by the store's
            // default. When updateDefaults is true, that replacement is also written back into
            // defaults.
            if (defaults != null && defaults.defaultLabelPresetId != null && !defaults.defaultLabelPresetId.isBlank()) {
                presetId = defaults.defaultLabelPresetId;
            }
            if (presetId == null || presetId.isBlank() || LabelPresetStore.findById(presetId) == null) {
                presetId = LabelPresetStore.defaultPresetId();
                if (updateDefaults && defaults != null) {
                    defaults.defaultLabelPresetId = presetId;
                }
            }
        }
        // The final lookup can still give null, for example when the resolver returns an id the
        // store lacks.
        return presetId != null ? LabelPresetStore.findById(presetId) : null;
    }

    /**
     * A special label (Death, Supply Drop, Autopick) wins over any preset. Otherwise the result is
     * the preset name, or "(no preset)", with " [Customized]" added when the store reports that
     * the waypoint's display style departs from the preset.
     */
    public static String waypointStyleStatus(
        Waypoint waypoint,
        LabelPreset preset,
        Predicate<Waypoint> extraAutoPickDetector
    ) {
        String special = specialPresetLabel(waypoint, extraAutoPickDetector);
        if (special != null) {
            return special;
        }
        String name = preset != null ? presetName(preset) : "(no preset)";
        return LabelPresetStore.waypointHasDisplayCustomStyle(waypoint, preset) ? name + " [Customized]" : name;
    }

    /**
     * Summarises the style of a bulk selection, skipping nulls and folders; returns null when
     * labels are unsupported or no waypoint remains. Each waypoint gets a key built from its
     * special label, or from its preset id (or "none") plus its customized flag. Any key that
     * differs from the first gives "Multiple presets". Example: two waypoints on the same preset,
     * one customized, have different keys and so report mixed.
     */
    public static String bulkWaypointStyleStatus(
        List<Waypoint> bulkSelection,
        boolean labelsSupported,
        Function<Waypoint, String> effectiveSourcePresetId,
        Predicate<Waypoint> extraAutoPickDetector
    ) {
        if (bulkSelection == null || bulkSelection.isEmpty() || !labelsSupported) {
            return null;
        }
        String sharedKey = null;
        LabelPreset sharedPreset = null;
        String sharedSpecial = null;
        boolean mixed = false;
        boolean customized = false;

        for (Waypoint waypoint : bulkSelection) {
            if (waypoint == null || waypoint.getType() == Waypoint.Type.FOLDER) {
                continue;
            }
            LabelPreset preset = null;
            String special = specialPresetLabel(waypoint, extraAutoPickDetector);
            String key;
            if (special != null) {
                key = "special:" + special;
            } else {
                String presetId = effectiveSourcePresetId != null ? effectiveSourcePresetId.apply(waypoint) : null;
                preset = presetId != null ? LabelPresetStore.findById(presetId) : null;
                key = preset != null && preset.id != null ? "preset:" + preset.id : "none";
                key += LabelPresetStore.waypointHasDisplayCustomStyle(waypoint, preset) ? ":customized" : ":preset";
            }
            if (sharedKey == null) {
                sharedKey = key;
                sharedPreset = preset;
                sharedSpecial = special;
            } else if (!sharedKey.equals(key)) {
                mixed = true;
            }
            // Because the customized flag is part of each key, a result that is not mixed only
            // reaches the [Customized] suffix when every non-special waypoint is customized.
            if (special == null && LabelPresetStore.waypointHasDisplayCustomStyle(waypoint, preset)) {
                customized = true;
            }
        }

        if (sharedKey == null) {
            return null;
        }
        if (mixed) {
            return "Multiple presets";
        }
        if (sharedSpecial != null) {
            return sharedSpecial;
        }
        String name = sharedPreset != null ? presetName(sharedPreset) : "(no preset)";
        return customized ? name + " [Customized]" : name;
    }

    /**
     * Only NORMAL waypoints get a special label. The checks run as Death, Supply Drop, Autopick,
     * so a waypoint with several flags reports the first that matches.
     */
    public static String specialPresetLabel(Waypoint waypoint, Predicate<Waypoint> extraAutoPickDetector) {
        if (waypoint == null || waypoint.getType() != Waypoint.Type.NORMAL) {
            return null;
        }
        if (waypoint.isDeathWaypoint()) {
            return "Death";
        }
        if (waypoint.isAutoSupplyDrop()) {
            return "Supply Drop";
        }
        if (waypoint.isAutoPickWaypoint() || (extraAutoPickDetector != null && extraAutoPickDetector.test(waypoint))) {
            return "Autopick";
        }
        return null;
    }

    /**
     * An untouched draft, or one with neither part set, never differs. With no preset, any part
     * that is set counts as different. Otherwise only the parts present in the draft are compared,
     * so a null part is treated as following the preset.
     */
    public static boolean draftLabelDiffersFromPreset(
        boolean draftTouched,
        LabelComposition draftComposition,
        LabelGlobals draftGlobals,
        LabelPreset preset
    ) {
        if (!draftTouched) {
            return false;
        }
        if (draftComposition == null && draftGlobals == null) {
            return false;
        }
        if (preset == null) {
            return draftComposition != null || draftGlobals != null;
        }
        boolean compositionDiffers = draftComposition != null && !LabelCompositions.equals(draftComposition, preset.composition);
        boolean globalsDiffers = draftGlobals != null && !LabelGlobals.equals(draftGlobals, preset.globals);
        return compositionDiffers || globalsDiffers;
    }

    /**
     * Falls back from the store's effective composition to the config default, which
     * ensureLabelComposition fills in first, and then to LabelCompositions.defaultComposition()
     * when both are null.
     */
    public static LabelComposition effectiveStyleComposition(Waypoint waypoint, ModConfig config) {
        LabelComposition composition = LabelPresetStore.effectiveComposition(waypoint, config);
        if (composition == null && config != null) {
            config.ensureLabelComposition();
            composition = config.defaultLabelComposition;
        }
        return composition != null ? composition : LabelCompositions.defaultComposition();
    }

    /**
     * When the store resolves no globals, falls back to globals built from the config.
     */
    public static LabelGlobals effectiveStyleGlobals(Waypoint waypoint, ModConfig config) {
        LabelGlobals globals = LabelPresetStore.effectiveGlobals(waypoint);
        return globals != null ? globals : LabelGlobals.fromConfig(config);
    }

    public static IconElement effectiveIconElement(Waypoint waypoint, ModConfig config) {
        LabelComposition composition = effectiveStyleComposition(waypoint, config);
        return composition != null ? composition.icon : null;
    }

    /**
     * An icon layer counts only when it exists and its visible flag is set.
     */
    public static boolean hasVisibleIconLayer(LabelComposition composition) {
        return composition != null && composition.icon != null && composition.icon.visible;
    }

    public static boolean hasVisiblePresetIconLayer(LabelPreset preset) {
        return preset != null && hasVisibleIconLayer(preset.composition);
    }

    /**
     * A missing icon or a missing source defaults to FIRST_LETTER, so the result is never null.
     */
    public static IconElement.Source iconSourceOrDefault(IconElement icon) {
        return icon != null && icon.source != null ? icon.source : IconElement.Source.FIRST_LETTER;
    }

    public static IconElement.Source currentQuickIconSource(
        IconElement waypointIcon,
        LabelComposition draftComposition,
        LabelPreset preset
    ) {
        return iconSourceOrDefault(currentQuickIconElement(waypointIcon, draftComposition, preset));
    }

    /**
     * Picks the icon the quick editor shows in priority order: the waypoint's own icon, then the
     * draft composition's icon, then the preset's; null when none has one.
     */
    public static IconElement currentQuickIconElement(
        IconElement waypointIcon,
        LabelComposition draftComposition,
        LabelPreset preset
    ) {
        if (waypointIcon != null) {
            return waypointIcon;
        }
        IconElement draftIcon = draftComposition != null ? draftComposition.icon : null;
        if (draftIcon != null) {
            return draftIcon;
        }
        return preset != null && preset.composition != null ? preset.composition.icon : null;
    }

    /**
     * Collects the distinct icon sources of a bulk selection in first-seen order, skipping nulls
     * and folders. A waypoint whose resolver gives null counts as FIRST_LETTER, so a one-element
     * result means every counted waypoint shares that source.
     */
    public static List<IconElement.Source> bulkIconSources(
        List<Waypoint> bulkSelection,
        Function<Waypoint, IconElement> iconResolver
    ) {
        if (bulkSelection == null || bulkSelection.isEmpty()) {
            return List.of();
        }
        ArrayList<IconElement.Source> sources = new ArrayList<>();
        for (Waypoint waypoint : bulkSelection) {
            if (waypoint == null || waypoint.getType() == Waypoint.Type.FOLDER) {
                continue;
            }
            IconElement icon = iconResolver != null ? iconResolver.apply(waypoint) : null;
            IconElement.Source source = iconSourceOrDefault(icon);
            if (!sources.contains(source)) {
                sources.add(source);
            }
        }
        return sources;
    }

    /**
     * Keeps the non-null, non-folder entries in order; a null or empty selection gives an
     * immutable empty list.
     */
    public static List<Waypoint> bulkIconPreviewTargets(List<Waypoint> bulkSelection) {
        if (bulkSelection == null || bulkSelection.isEmpty()) {
            return List.of();
        }
        ArrayList<Waypoint> targets = new ArrayList<>();
        for (Waypoint waypoint : bulkSelection) {
            if (waypoint != null && waypoint.getType() != Waypoint.Type.FOLDER) {
                targets.add(waypoint);
            }
        }
        return targets;
    }

    /**
     * Cycles through the targets once per second of nowMs. Example: nowMs 7400 with 3 targets
     * gives bucket 7 and index 7 mod 3 = 1. floorMod keeps the index non-negative even when the
     * int cast wraps to a negative value.
     */
    public static Waypoint bulkIconPreviewWaypoint(List<Waypoint> targets, long nowMs) {
        if (targets == null || targets.isEmpty()) {
            return null;
        }
        if (targets.size() == 1) {
            return targets.get(0);
        }
        long bucket = nowMs / 1000L;
        int index = Math.floorMod((int) bucket, targets.size());
        return targets.get(index);
    }

    /**
     * Uses "Preset" when the name is missing or blank.
     */
    private static String presetName(LabelPreset preset) {
        return preset != null && preset.name != null && !preset.name.isBlank() ? preset.name : "Preset";
    }
}
