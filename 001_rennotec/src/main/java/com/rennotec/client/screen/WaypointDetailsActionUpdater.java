/*
 * Recomputes the whole details panel of WaypointListScreen from its current selection, bulk-edit
 * collection, lock state, display mode, sharing state and config. It first builds a
 * WaypointDetailsActionLayout.State and applies top fields, name sync and action buttons in that
 * order. A multi-selection outside bulk editing then hides the details and stops there. Otherwise
 * it passes section, icon and property states to WaypointDetailsVisibilityApplier, using suppliers
 * for values that are only read when needed. It finishes by laying out the widgets, snapshotting
 * desired visibility and laying out the scroll area.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.sharing.PartyPersonalFolderService;
import com.rennotec.client.sharing.WaypointSharingService;

import java.util.List;

final class WaypointDetailsActionUpdater {
    private WaypointDetailsActionUpdater() {}

    /**
     * Reads screen fields directly and writes widget flags and positions, so it is meant to run
     * whenever selection or edit state changes.
     */
    static void update(WaypointListScreen screen) {
        boolean hasSelection = screen.selected != null;
        EditCollection bulkCollection = screen.currentBulkEditCollection();
        boolean bulkEditing = bulkCollection != null;
        BulkEditProfile bulkProfile = screen.currentBulkEditProfile();
        // In bulk mode one locked member (counting locks inherited from containers) locks the
        // whole edit. Otherwise only the single selection is checked, and no selection is never
        // locked.
        boolean selectionLocked = bulkEditing
                ? screen.currentBulkEditSelection().stream().anyMatch(screen::isWaypointLockedIncludingContainers)
                : hasSelection && screen.isSelectedLockedIncludingContainers();
        // More than one multi-selected id counts as multi-editing; a single id does not.
        boolean multiEditing = screen.multiSelectedIds.size() > 1;
        Waypoint.Type selectedType = hasSelection ? screen.selected.getType() : null;
        // Receives null when nothing is selected, the same value later used for coordinate
        // visibility.
        WaypointListDetailsStateController.applyCustomizeLayoutForSelectedType(screen, selectedType);

        Waypoint.LabelType labelType = screen.getCurrentEditLabelType();
        Waypoint.DisplayMode displayMode = screen.getCurrentEditDisplayMode();
        boolean labelEnabled = displayMode.includesLabel();
        boolean dynamicYLocked = WaypointListBlockLabelEditActions.isDynamicYLocked(screen);
        // The block counts as enabled only when the display mode includes it and the dynamic Y
        // lock is off.
        boolean blockEnabled = displayMode.includesBlock() && !dynamicYLocked;
        // Bulk editing decides group and folder from the edited collection; otherwise they come
        // from the single selection's type.
        boolean groupSelected = bulkEditing ? bulkCollection == EditCollection.GROUPS : selectedType == Waypoint.Type.GROUP;
        boolean folderSelected = bulkEditing ? bulkCollection == EditCollection.FOLDERS : selectedType == Waypoint.Type.FOLDER;
        // In bulk mode a missing profile means no label or block support. Outside bulk mode
        // folders have no labels, and neither groups nor folders have blocks.
        boolean supportsLabels = bulkEditing ? (bulkProfile != null && bulkProfile.supportsLabels()) : !folderSelected;
        boolean supportsBlocks = bulkEditing
                ? (bulkProfile != null && bulkProfile.supportsBlocks())
                : (!groupSelected && !folderSelected);
        boolean showBlockSection = supportsBlocks;
        ModConfig cfg = WaypointsClient.getConfig();
        ModConfig.PerWaypointEditorCustomization qc = cfg != null ? cfg.perWaypointEditor : null;
        // A missing config, missing editor section or null flag all hide the quick fade-range
        // control; only an explicit TRUE shows it.
        boolean showQuickLabelFadeRange = qc != null && Boolean.TRUE.equals(qc.quickLabelFadeRange);
        boolean showQuickRenderThroughWalls = true;
        // Becomes the create button's enable condition when combined with valid coordinates.
        boolean anyEnabled = labelEnabled || blockEnabled;
        boolean validCoords = screen.hasValidCoordinates();

        List<Waypoint> shareSelection = WaypointMultiActionService.sharingSelection(
                screen.selected,
                screen.multiSelectedIds,
                WaypointsClient.waypointManager,
                screen.listEntries);
        // Sharing-folder details are looked up only when the sharing selection is exactly one
        // waypoint; with zero or several, ownership stays false.
        Waypoint shareTarget = shareSelection.size() == 1 ? shareSelection.get(0) : null;
        WaypointSharingService.SharedFolderInfo sharedFolder =
                shareTarget != null ? WaypointSharingService.get().sharedFolderFor(shareTarget) : null;
        boolean selectedSharedFolder = shareTarget != null
                && shareTarget.getType() == Waypoint.Type.FOLDER
                && SharedFolderVisuals.isSharedFolder(shareTarget);
        // A selection is shareable only if it is non-empty and contains no shared folder. A single
        // shared folder is handled through selectedSharedFolder instead, which labels the button
        // "Invite".
        boolean shareableSelection = !shareSelection.isEmpty()
                && shareSelection.stream().noneMatch(waypoint -> waypoint.getType() == Waypoint.Type.FOLDER
                && SharedFolderVisuals.isSharedFolder(waypoint));

        WaypointDetailsActionLayout.Controls actionControls =
                WaypointListDetailsStateController.detailsActionControls(screen);
        boolean groupOrFolderSelected = groupSelected || folderSelected;
        // Positional record: selectedSharedFolder fills the State's sharedFolder slot, and
        // ownership comes from the looked-up folder info.
        WaypointDetailsActionLayout.State actionState = new WaypointDetailsActionLayout.State(
                hasSelection,
                bulkEditing,
                multiEditing,
                selectedType,
                selectionLocked,
                groupOrFolderSelected,
                validCoords,
                anyEnabled,
                selectedSharedFolder,
                sharedFolder != null && sharedFolder.owned(),
                shareableSelection,
                screen.windowLeft,
                screen.windowTop,
                screen.windowWidth,
                screen.windowHeight,
                screen.detailsLeft,
                screen.detailsWidth);
        WaypointDetailsActionLayout.applyTopFieldsBeforeNameSync(actionControls, actionState);

        // Syncing is skipped while the name field has focus, so the text being typed is not
        // replaced. Outside bulk editing an unfocused field has its suggestion cleared.
        if (bulkEditing && !screen.nameField.isFocused()) {
            WaypointListDetailsStateController.syncBulkNameField(screen);
        } else if (!bulkEditing && screen.nameField != null && !screen.nameField.isFocused()) {
            screen.nameField.setSuggestion("");
        }
        WaypointDetailsActionLayout.applyTopFieldsAfterNameSync(actionControls, actionState);
        // Overrides the active flag set by applyTopFieldsBeforeNameSync, so it must stay after
        // that call; the current party personal folder's name cannot be edited.
        if (!bulkEditing && PartyPersonalFolderService.isCurrentPartyPersonalFolder(WaypointsClient.waypointManager, screen.selected)) {
            screen.nameField.active = false;
        }
        WaypointSharingAttributionPresenter.applyNameLayout(screen);
        // Action buttons come after the name layout steps, and WaypointPartyFolderActions updates
        // its own button afterwards.
        WaypointDetailsActionLayout.applyActionButtons(actionControls, actionState);
        WaypointPartyFolderActions.updateButton(screen);

        // A plain multi-selection shows no per-waypoint details. Only hiding, the visibility
        // snapshot and the scroll layout run, and the back button is not updated on this path.
        if (multiEditing && !bulkEditing) {
            WaypointListDetailsStateController.hideDetailsForMultiSelection(screen);
            WaypointListDetailsStateController.snapshotDetailsDesiredVisibility(screen);
            WaypointListDetailsStateController.layoutDetailsScrollWidgets(screen);
            return;
        }

        // The displayed target decides what is shown, and the separate editable target decides
        // whether customizing is allowed.
        Waypoint displayedStyleTarget = WaypointListStyleEditingController.singleDisplayedStyleTarget(screen);
        Waypoint customizeTarget = WaypointListStyleEditingController.singleEditableStyleTarget(screen);
        WaypointDetailsVisibilityApplier.Controls visibilityControls =
                WaypointListDetailsStateController.detailsVisibilityControls(screen);
        WaypointDetailsVisibilityApplier.updateSectionAndPresetControls(
                visibilityControls,
                new WaypointDetailsVisibilityApplier.SectionState(
                        bulkEditing,
                        hasSelection,
                        showBlockSection,
                        supportsLabels,
                        labelEnabled,
                        selectionLocked,
                        displayedStyleTarget,
                        WaypointListStyleEditingController::visibleLabelPresetChoices,
                        () -> WaypointListStyleEditingController.currentSourcePreset(screen),
                        () -> WaypointListStyleEditingController.representativeUsesLockedSpecialPreset(screen),
                        () -> WaypointListStyleEditingController.currentBulkWaypointStyleStatus(screen)));

        // In create mode the customize controls are both shown and usable even without a style
        // target.
        boolean createMode = !hasSelection && !bulkEditing;
        boolean showCustomizeControls = displayedStyleTarget != null || createMode;
        boolean canCustomize = customizeTarget != null || createMode;
        // An icon layer only matters when the customize controls are shown at all.
        boolean hasIconLayer = showCustomizeControls && WaypointListStyleEditingController.hasVisibleCurrentStyleIconLayer(screen, displayedStyleTarget);
        boolean labelControlsEnabled = labelEnabled && !selectionLocked;
        boolean multipleIconTypes = WaypointListIconDropdownState.bulkHasMultipleIconTypes(screen);
        IconElement.Source source = WaypointListIconDropdownState.currentQuickIconSource(screen);
        WaypointDetailsVisibilityApplier.updateIconCustomizationControls(
                visibilityControls,
                new WaypointDetailsVisibilityApplier.IconState(
                        bulkEditing,
                        folderSelected,
                        showCustomizeControls,
                        canCustomize,
                        hasIconLayer,
                        labelControlsEnabled,
                        multipleIconTypes,
                        labelType,
                        source,
                        new WaypointDetailsVisibilityApplier.ColorState(
                                hasSelection,
                                bulkEditing,
                                groupSelected,
                                folderSelected,
                                selectionLocked,
                                screen::commonBulkFieldsEditorActive,
                                () -> WaypointListDetailsStateController.closeColorPickerForLockedSelection(screen)),
                        () -> WaypointListIconDropdownState.pinnedBlockIconValues(screen),
                        () -> WaypointListIconDropdownState.currentBlockIconDropdownValue(screen),
                        () -> WaypointListIconDropdownState.pinnedCustomIconValues(screen),
                        () -> WaypointListIconDropdownState.currentCustomIconDropdownValue(screen)));

        // In bulk mode clump-only options need every selected waypoint to be a clump.
        boolean clumpSelected = bulkEditing
                ? screen.bulkSelectionAllType(Waypoint.Type.CLUMP)
                : (screen.selected != null && screen.selected.getType() == Waypoint.Type.CLUMP);
        // Shared-folder handling here applies only to a single selection, never to bulk edits.
        boolean sharedFolderSelected = !bulkEditing && SharedFolderVisuals.isSharedFolder(screen.selected);
        WaypointDetailsVisibilityApplier.updatePropertyAndQuickControls(
                visibilityControls,
                new WaypointDetailsVisibilityApplier.PropertyState(
                        hasSelection,
                        bulkEditing,
                        groupSelected,
                        supportsLabels,
                        supportsBlocks,
                        blockEnabled,
                        labelEnabled,
                        selectionLocked,
                        folderSelected,
                        sharedFolderSelected,
                        labelType,
                        showQuickLabelFadeRange,
                        showQuickRenderThroughWalls,
                        clumpSelected,
                        dynamicYLocked,
                        () -> WaypointListSpecialPropertyActions.deleteOnArrivalLabel(screen),
                        () -> WaypointListDisplayText.iconLabel(screen.getCurrentEditIconId())));
        // Widgets are laid out after every visibility update so positions reflect the final
        // visible set. Then desired visibility is snapshotted before the scroll area is laid out.
        WaypointListDetailsStateController.layoutPropertiesWidgets(screen);
        WaypointListDetailsStateController.snapshotDetailsDesiredVisibility(screen);
        WaypointListDetailsStateController.layoutDetailsScrollWidgets(screen);
        screen.updateBackButtonState();
    }
}
