/*
 * Binds the dropdown model to a live WaypointListScreen. Each method reads screen state (the
 * bulk-edit selection and collection, the single displayed style target, the selected waypoint,
 * the dropdown widgets) and client config. It then fills in the fixed sentinel ids and fallback
 * icon ids and calls WaypointListIconDropdownModel or WaypointLabelPresetService. A bulk edit
 * counts only when currentBulkEditCollection() is non-null, while screen.selected == null marks
 * the draft-creation case. Nothing is cached: every call recomputes from the screen, and composite
 * methods such as currentBlockIconId call the simpler ones, so each call rereads the clock for
 * rotating previews.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointLabelPresetService;

final class WaypointListIconDropdownState {
    private WaypointListIconDropdownState() {}

    /**
     * Config may be null, in which case null is passed as the pinned list. The current dropdown
     * value is computed fresh and passed along with the pinned ids.
     */
    static java.util.List<String> pinnedBlockIconValues(WaypointListScreen screen) {
        var cfg = WaypointsClient.getConfig();
        return WaypointListIconDropdownModel.pinnedBlockIconValues(
                "__rennotec_default_block__",
                "__rennotec_multiple_blocks__",
                currentBlockIconDropdownValue(screen),
                cfg != null ? cfg.pinnedBlockIcons : null);
    }

    /**
     * Combines the mixed-bulk value and the single-target quick icon, with the default sentinel as
     * the default id.
     */
    static String currentBlockIconDropdownValue(WaypointListScreen screen) {
        return WaypointListIconDropdownModel.blockDropdownValue(
            currentMixedBulkBlockIconDropdownValue(screen),
            currentQuickBlockIconElement(screen),
            "__rennotec_default_block__");
    }

    /**
     * The default preview is passed as a supplier, so it is computed only if the display-text code
     * asks for it.
     */
    static String blockIconDropdownLabel(WaypointListScreen screen, String iconId) {
        return WaypointListDisplayText.blockIconDropdownLabel(iconId, "__rennotec_multiple_blocks__",
            "__rennotec_default_block__", () -> currentDefaultBlockPreviewIconId(screen), "minecraft:grass_block");
    }

    /**
     * Both rotating previews are computed eagerly before delegating, each reading the current
     * time.
     */
    static String resolveBlockDropdownIconId(WaypointListScreen screen, String iconId) {
        return WaypointListIconDropdownModel.resolveBlockDropdownIconId(iconId,
            "__rennotec_multiple_blocks__", "__rennotec_default_block__",
            currentMixedBulkBlockPreviewIconId(screen), currentDefaultBlockPreviewIconId(screen), "minecraft:grass_block");
    }

    static boolean isDefaultBlockDropdownId(String iconId) {
        return WaypointListIconDropdownModel.isDefaultBlock(iconId, "__rennotec_default_block__");
    }

    static boolean isMultipleBlocksDropdownId(String iconId) {
        return WaypointListIconDropdownModel.isMultipleBlock(iconId, "__rennotec_multiple_blocks__");
    }

    /**
     * The bulk flag is only whether a collection exists; an empty selection is handled by the
     * model's own guard.
     */
    static String currentMixedBulkBlockIconDropdownValue(WaypointListScreen screen) {
        return WaypointListIconDropdownModel.mixedBulkBlockDropdownValue(screen.currentBulkEditSelection(),
            screen.currentBulkEditCollection() != null,
            WaypointListStyleEditingController::effectiveIconElement,
            "__rennotec_multiple_blocks__");
    }

    static String currentMixedBulkBlockPreviewIconId(WaypointListScreen screen) {
        return WaypointListIconDropdownModel.mixedBulkBlockPreviewIconId(screen.currentBulkEditSelection(),
            screen.currentBulkEditCollection() != null,
            WaypointListStyleEditingController::effectiveIconElement, "minecraft:grass_block");
    }

    /**
     * A null screen.selected enables the draft composition. The draft and preset are passed as
     * suppliers, so the model decides whether to fetch them.
     */
    static com.rennotec.client.label.compose.IconElement currentQuickBlockIconElement(WaypointListScreen screen) {
        var waypoint = WaypointListStyleEditingController.singleDisplayedStyleTarget(screen);
        return WaypointListIconDropdownModel.quickBlockIconElement(waypoint, screen.selected == null,
            WaypointListStyleEditingController::effectiveIconElement,
            () -> WaypointListStyleEditingController.createDraftComposition(screen),
            () -> WaypointListStyleEditingController.currentSourcePreset(screen));
    }

    static java.util.List<String> pinnedCustomIconValues(WaypointListScreen screen) {
        var cfg = WaypointsClient.getConfig();
        return WaypointListIconDropdownModel.pinnedCustomIconValues("__rennotec_multiple_custom_icons__",
            currentCustomIconDropdownValue(screen),
            com.rennotec.client.label.CustomIcons.listAvailable(),
            cfg != null ? cfg.pinnedCustomIcons : null);
    }

    static String currentCustomIconDropdownValue(WaypointListScreen screen) {
        return WaypointListIconDropdownModel.customDropdownValue(
            currentMixedBulkCustomIconDropdownValue(screen), currentCustomIconFile(screen));
    }

    static String customIconDropdownLabel(String value) {
        return WaypointListDisplayText.customIconDropdownLabel(value, "__rennotec_multiple_custom_icons__");
    }

    static boolean isMultipleCustomIconsDropdownId(String file) {
        return WaypointListIconDropdownModel.isMultipleCustom(file, "__rennotec_multiple_custom_icons__");
    }

    static String currentMixedBulkCustomIconDropdownValue(WaypointListScreen screen) {
        return WaypointListIconDropdownModel.mixedBulkCustomDropdownValue(screen.currentBulkEditSelection(),
            screen.currentBulkEditCollection() != null,
            WaypointListStyleEditingController::effectiveIconElement,
            "__rennotec_multiple_custom_icons__");
    }

    static String currentMixedBulkCustomPreviewFile(WaypointListScreen screen) {
        return WaypointListIconDropdownModel.mixedBulkCustomPreviewFile(screen.currentBulkEditSelection(),
            screen.currentBulkEditCollection() != null,
            WaypointListStyleEditingController::effectiveIconElement);
    }

    /**
     * Same candidate selection as currentQuickBlockIconElement, but done eagerly: the draft is
     * created only with no target and no selection, while the source preset is always fetched.
     */
    static com.rennotec.client.label.compose.IconElement.Source currentQuickIconSource(WaypointListScreen screen) {
        var waypoint = WaypointListStyleEditingController.singleDisplayedStyleTarget(screen);
        return WaypointLabelPresetService.currentQuickIconSource(
            waypoint != null ? WaypointListStyleEditingController.effectiveIconElement(waypoint) : null,
            waypoint == null && screen.selected == null ? WaypointListStyleEditingController.createDraftComposition(screen) : null,
            WaypointListStyleEditingController.currentSourcePreset(screen));
    }

    /**
     * True only when more than one icon source is reported; outside bulk editing the source list
     * is empty, so the result is false.
     */
    static boolean bulkHasMultipleIconTypes(WaypointListScreen screen) {
        return currentBulkIconSources(screen).size() > 1;
    }

    /**
     * Calls isEmpty() on the selection directly, so currentBulkEditSelection() must not return
     * null here.
     */
    static java.util.List<com.rennotec.client.label.compose.IconElement.Source> currentBulkIconSources(WaypointListScreen screen) {
        var list = screen.currentBulkEditSelection();
        if (list.isEmpty() || screen.currentBulkEditCollection() == null) return java.util.List.of();
        return WaypointLabelPresetService.bulkIconSources(list, WaypointListStyleEditingController::effectiveIconElement);
    }

    /**
     * The preview waypoint is chosen from the filtered targets using the current time.
     */
    static Waypoint currentBulkIconPreviewWaypoint(WaypointListScreen screen) {
        var list = currentBulkIconPreviewTargets(screen);
        return WaypointLabelPresetService.bulkIconPreviewWaypoint(list, System.currentTimeMillis());
    }

    static java.util.List<Waypoint> currentBulkIconPreviewTargets(WaypointListScreen screen) {
        var list = screen.currentBulkEditSelection();
        if (list.isEmpty() || screen.currentBulkEditCollection() == null) return java.util.List.of();
        return WaypointLabelPresetService.bulkIconPreviewTargets(list);
    }

    /**
     * A null widget yields a null raw value. All other arguments are evaluated eagerly, including
     * the world-block lookup and both rotating previews. Here "rennotec:default_block" is the
     * concrete default icon id, distinct from the "__rennotec_default_block__" dropdown sentinel.
     */
    static String currentBlockIconId(WaypointListScreen screen) {
        String raw = screen.blockIconDropdown != null ? screen.blockIconDropdown.getValue() : null;
        var waypoint = WaypointListStyleEditingController.singleDisplayedStyleTarget(screen);
        return WaypointListIconDropdownModel.currentBlockIconId(raw,
                "__rennotec_multiple_blocks__",
                "__rennotec_default_block__",
                currentMixedBulkBlockPreviewIconId(screen),
                currentDefaultBlockPreviewIconId(screen),
                currentWorldBlockIconId(screen, waypoint),
                currentQuickBlockIconElement(screen),
                WaypointListRules.rememberedBlockIconId(waypoint),
                "rennotec:default_block");
    }

    /**
     * Here the bulk flag also requires a non-empty selection, computed inline. The world-block
     * lookup lambda captures the screen so it can run per waypoint.
     */
    static String currentDefaultBlockPreviewIconId(WaypointListScreen screen) {
        var list = screen.currentBulkEditSelection();
        return WaypointListIconDropdownModel.defaultBlockPreviewIconId(list,
            !list.isEmpty() && screen.currentBulkEditCollection() != null,
            WaypointListStyleEditingController.singleDisplayedStyleTarget(screen),
            waypoint -> currentWorldBlockIconId(screen, waypoint),
            WaypointListRules::rememberedBlockIconId,
            "rennotec:default_block");
    }

    /**
     * The draft supplier is given only when there is no style target and nothing is selected.
     * Otherwise it is null and customFile skips straight from the icon to the preset.
     */
    static String currentCustomIconFile(WaypointListScreen screen) {
        var waypoint = WaypointListStyleEditingController.singleDisplayedStyleTarget(screen);
        return WaypointListIconDropdownModel.customFile(
            waypoint != null ? WaypointListStyleEditingController.effectiveIconElement(waypoint) : null,
            waypoint == null && screen.selected == null ? () -> WaypointListStyleEditingController.createDraftComposition(screen) : null,
            () -> WaypointListStyleEditingController.currentSourcePreset(screen));
    }

    /**
     * With no dropdown widget the raw value is null, which never matches the sentinel, so the
     * preview falls back to the current custom file.
     */
    static String currentCustomIconPreviewFile(WaypointListScreen screen) {
        String raw = screen.customIconDropdown != null ? screen.customIconDropdown.getValue() : null;
        return WaypointListIconDropdownModel.customPreviewFile(raw, "__rennotec_multiple_custom_icons__",
            () -> currentMixedBulkCustomPreviewFile(screen),
            () -> currentCustomIconFile(screen));
    }

    /**
     * Lookup of the block in the world is enabled only when nothing is selected and bulk edit is
     * inactive. Position and block-to-icon mapping come from the screen's method references.
     */
    static String currentWorldBlockIconId(WaypointListScreen screen, Waypoint waypoint) {
        return WaypointWorldBlockIconLookup.currentWorldBlockIconId(waypoint,
                screen.selected == null && !screen.isBulkEditActive(),
                screen::currentDraftOrPlayerPosition,
                screen::iconIdForWorldBlock,
                screen::iconIdForWorldBlockIgnoringAir);
    }
}
