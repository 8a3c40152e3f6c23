/*
 * Static helpers that work out labels, dropdown values and preview icon ids for the waypoint
 * list's block-icon and custom-icon dropdowns. Every screen-dependent input arrives as an argument
 * or supplier, so nothing here reads screen state itself. Most methods delegate to
 * WaypointIconDropdownService, WaypointCustomIconDropdownService or WaypointLabelPresetService.
 * Around those calls they add null and empty-selection guards, the default-icon predicate and, for
 * rotating previews, the current clock time. Sentinel ids for the "multiple" and "default" entries
 * are compared with the sentinel on the left, so the sentinel must be non-null but a null id
 * simply fails to match.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointCustomIconDropdownService;
import com.rennotec.client.WaypointIconDropdownService;
import com.rennotec.client.WaypointIcons;
import com.rennotec.client.WaypointLabelPresetService;

/**
 * Non-instantiable holder of static methods; the private constructor blocks instances.
 */
final class WaypointListIconDropdownModel {
    private WaypointListIconDropdownModel() {}

    /**
     * Sentinels are checked before display-name lookup, so a sentinel id never reaches
     * WaypointIcons.displayName. The default entry names the previewed icon only while UiDropdown
     * reports it is drawing the header, and reads "Default Block" in the open list. The supplier
     * is invoked only in that header case. A null or blank id falls back to fallbackIconId: for
     * example, id "" with fallback "minecraft:grass_block" yields the grass block's display name.
     */
    static String blockLabel(String id, String multipleId, String defaultId,
        java.util.function.Supplier<String> defaultPreviewIconId, String fallbackIconId) {
        if (multipleId.equals(id)) {
            return "Multiple Blocks";
        }
        if (defaultId.equals(id)) {
            return com.rennotec.client.screen.UiDropdown.isRenderingHeader()
                ? WaypointIcons.displayName(defaultPreviewIconId.get())
                : "Default Block";
        }
        return WaypointIcons.displayName(id != null && !id.isBlank() ? id : fallbackIconId);
    }

    /**
     * A null or blank value shows "(none)". Any other value except the sentinel is shown as the
     * raw file string. multipleId must be non-null.
     */
    static String customLabel(String value, String multipleId) {
        if (multipleId.equals(value)) {
            return "Multiple";
        }
        return value != null && !value.isBlank() ? value : "(none)";
    }

    /**
     * Sentinel-first equality, so a null id returns false instead of throwing; the same holds for
     * the two checks below.
     */
    static boolean isDefaultBlock(String id, String defaultId) {
        return defaultId.equals(id);
    }

    static boolean isMultipleBlock(String id, String multipleId) {
        return multipleId.equals(id);
    }

    static boolean isMultipleCustom(String file, String multipleId) {
        return multipleId.equals(file);
    }

    static java.util.List<String> pinnedBlockIconValues(String defaultId, String multipleId,
        String currentId, java.util.List<String> pinnedIds) {
        return WaypointIconDropdownService.pinnedBlockIconValues(defaultId, multipleId, currentId, pinnedIds);
    }

    /**
     * Supplies WaypointListRules::isDefaultIconId as the default-icon test the service receives.
     */
    static String blockDropdownValue(String mixedBulkValue, com.rennotec.client.label.compose.IconElement quickIcon,
        String defaultId) {
        return WaypointIconDropdownService.blockDropdownValue(mixedBulkValue, quickIcon, defaultId,
            WaypointListRules::isDefaultIconId);
    }

    static String resolveBlockDropdownIconId(String id, String multipleId, String defaultId,
        String mixedBulkPreviewIconId, String defaultPreviewIconId, String fallbackIconId) {
        return WaypointIconDropdownService.resolveBlockDropdownIconId(id, multipleId, defaultId,
            mixedBulkPreviewIconId, defaultPreviewIconId, fallbackIconId);
    }

    /**
     * Builds the three candidates for currentQuickIconElement. The waypoint's effective icon is
     * used when a waypoint exists. Otherwise the draft composition is fetched, and only when
     * createDraftActive is set and the supplier is non-null. The source preset is fetched whenever
     * its supplier is non-null, so with a waypoint present the composition argument is always
     * null.
     */
    static com.rennotec.client.label.compose.IconElement quickBlockIconElement(Waypoint waypoint,
        boolean createDraftActive, java.util.function.Function<Waypoint, com.rennotec.client.label.compose.IconElement> effectiveIcon,
        java.util.function.Supplier<com.rennotec.client.label.compose.LabelComposition> composition,
        java.util.function.Supplier<com.rennotec.client.label.preset.LabelPreset> sourcePreset) {
        return WaypointLabelPresetService.currentQuickIconElement(
            waypoint != null ? effectiveIcon.apply(waypoint) : null,
            waypoint == null && createDraftActive && composition != null ? composition.get() : null,
            sourcePreset != null ? sourcePreset.get() : null);
    }

    /**
     * Routes through explicitBulkBlockIconIds, so outside bulk editing the service receives an
     * empty list rather than the raw selection.
     */
    static String mixedBulkBlockDropdownValue(java.util.List<Waypoint> selected, boolean bulkEditing,
        java.util.function.Function<Waypoint, com.rennotec.client.label.compose.IconElement> effectiveIcon,
        String multipleId) {
        return WaypointIconDropdownService.mixedBulkDropdownValue(
            explicitBulkBlockIconIds(selected, bulkEditing, effectiveIcon), multipleId);
    }

    /**
     * The result depends on the explicit bulk ids and on System.currentTimeMillis(), so it is
     * time-dependent rather than fixed for a given selection.
     */
    static String mixedBulkBlockPreviewIconId(java.util.List<Waypoint> selected, boolean bulkEditing,
        java.util.function.Function<Waypoint, com.rennotec.client.label.compose.IconElement> effectiveIcon,
        String fallbackIconId) {
        return WaypointIconDropdownService.rotatingValue(
            explicitBulkBlockIconIds(selected, bulkEditing, effectiveIcon), fallbackIconId, System.currentTimeMillis());
    }

    /**
     * A null or empty selection, or bulkEditing false, returns an immutable List.of() without
     * calling the service; callers must not add to the result.
     */
    static java.util.List<String> explicitBulkBlockIconIds(java.util.List<Waypoint> selected,
        boolean bulkEditing, java.util.function.Function<Waypoint, com.rennotec.client.label.compose.IconElement> effectiveIcon) {
        if (selected == null || selected.isEmpty() || !bulkEditing) {
            return java.util.List.of();
        }
        return WaypointIconDropdownService.explicitBulkBlockIconIds(selected, effectiveIcon, WaypointListRules::isDefaultIconId);
    }

    /**
     * Pure delegation that appends WaypointListRules::isDefaultIconId as the default-icon
     * predicate.
     */
    static String currentBlockIconId(String dropdownValue, String multipleId, String defaultId,
        String mixedBulkPreviewIconId, String defaultPreviewIconId, String currentWorldBlockIconId,
        com.rennotec.client.label.compose.IconElement quickIcon, String rememberedBlockIconId,
        String defaultIconId) {
        return WaypointIconDropdownService.currentBlockIconId(dropdownValue, multipleId, defaultId,
            mixedBulkPreviewIconId, defaultPreviewIconId, currentWorldBlockIconId, quickIcon,
            rememberedBlockIconId, defaultIconId, WaypointListRules::isDefaultIconId);
    }

    /**
     * Rotates over the candidate ids using the current time, with defaultIconId as the fallback
     * value handed to rotatingValue.
     */
    static String defaultBlockPreviewIconId(java.util.List<Waypoint> selected, boolean bulkEditing,
        Waypoint waypoint, java.util.function.Function<Waypoint, String> currentWorldBlockIconId,
        java.util.function.Function<Waypoint, String> rememberedBlockIconId, String defaultIconId) {
        return WaypointIconDropdownService.rotatingValue(
            defaultBlockPreviewIconIds(selected, bulkEditing, waypoint, currentWorldBlockIconId, rememberedBlockIconId, defaultIconId),
            defaultIconId, System.currentTimeMillis());
    }

    static java.util.List<String> defaultBlockPreviewIconIds(java.util.List<Waypoint> selected, boolean bulkEditing,
        Waypoint waypoint, java.util.function.Function<Waypoint, String> currentWorldBlockIconId,
        java.util.function.Function<Waypoint, String> rememberedBlockIconId, String defaultIconId) {
        return WaypointIconDropdownService.defaultBlockPreviewIconIds(selected, bulkEditing, waypoint,
            currentWorldBlockIconId, rememberedBlockIconId, defaultIconId);
    }

    static String customDropdownValue(String mixedBulkValue, String currentFile) {
        return WaypointCustomIconDropdownService.customDropdownValue(mixedBulkValue, currentFile);
    }

    static java.util.List<String> pinnedCustomIconValues(String multipleId, String currentValue,
        java.util.List<String> availableFiles, java.util.List<String> pinnedFiles) {
        return WaypointCustomIconDropdownService.pinnedCustomIconValues(multipleId, currentValue, availableFiles, pinnedFiles);
    }

    /**
     * Custom-icon counterpart of mixedBulkBlockDropdownValue, with the same bulk-editing guard
     * applied through explicitBulkCustomIconFiles.
     */
    static String mixedBulkCustomDropdownValue(java.util.List<Waypoint> selected, boolean bulkEditing,
        java.util.function.Function<Waypoint, com.rennotec.client.label.compose.IconElement> effectiveIcon,
        String multipleId) {
        return WaypointCustomIconDropdownService.mixedBulkDropdownValue(
            explicitBulkCustomIconFiles(selected, bulkEditing, effectiveIcon), multipleId);
    }

    /**
     * Uses "" as the fallback, so callers get an empty string rather than null when the service
     * falls back.
     */
    static String mixedBulkCustomPreviewFile(java.util.List<Waypoint> selected, boolean bulkEditing,
        java.util.function.Function<Waypoint, com.rennotec.client.label.compose.IconElement> effectiveIcon) {
        return WaypointCustomIconDropdownService.rotatingNonBlankValue(
            explicitBulkCustomIconFiles(selected, bulkEditing, effectiveIcon), "", System.currentTimeMillis());
    }

    /**
     * Same guard as the block variant: a null or empty selection, or no bulk editing, yields an
     * immutable empty list.
     */
    static java.util.List<String> explicitBulkCustomIconFiles(java.util.List<Waypoint> selected, boolean bulkEditing,
        java.util.function.Function<Waypoint, com.rennotec.client.label.compose.IconElement> effectiveIcon) {
        if (selected == null || selected.isEmpty() || !bulkEditing) {
            return java.util.List.of();
        }
        return WaypointCustomIconDropdownService.explicitBulkCustomIconFiles(selected, effectiveIcon);
    }

    /**
     * Only one supplier is invoked. The mixed-bulk one runs when the dropdown holds the multiple
     * sentinel, the current-file one otherwise, and a null supplier gives "". A null dropdownValue
     * does not match the sentinel, so it takes the current-file branch.
     */
    static String customPreviewFile(String dropdownValue, String multipleId,
        java.util.function.Supplier<String> mixedBulkPreviewFile,
        java.util.function.Supplier<String> currentFile) {
        return isMultipleCustom(dropdownValue, multipleId)
            ? (mixedBulkPreviewFile != null ? mixedBulkPreviewFile.get() : "")
            : (currentFile != null ? currentFile.get() : "");
    }

    /**
     * Sources are tried in order: the explicit icon, then the draft composition's icon, then the
     * source preset's composition icon. The first non-null IconElement wins even if its
     * customIconFile is null. In that case "" is returned, and later sources are not consulted,
     * even when the preset has a file.
     */
    static String customFile(com.rennotec.client.label.compose.IconElement icon,
        java.util.function.Supplier<com.rennotec.client.label.compose.LabelComposition> composition,
        java.util.function.Supplier<com.rennotec.client.label.preset.LabelPreset> sourcePreset) {
        com.rennotec.client.label.compose.IconElement current = icon;
        if (current == null && composition != null) {
            com.rennotec.client.label.compose.LabelComposition draft = composition.get();
            if (draft != null) current = draft.icon;
        }
        if (current == null) {
            var preset = sourcePreset != null ? sourcePreset.get() : null;
            // The preset's composition may be null, so it is checked before its icon is read.
            if (preset != null && preset.composition != null) current = preset.composition.icon;
        }
        return current != null && current.customIconFile != null ? current.customIconFile : "";
    }
}
