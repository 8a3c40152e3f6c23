/*
 * Positions the widgets in the details panel's scrolling area. When the shared folder editor is
 * active, that editor lays itself out. Otherwise the screen's geometry, mode flags and widgets are
 * copied into a WaypointDetailsScrollLayout.Context, the layout runs, and its results are written
 * back to the screen. On both paths the toggle switches are then right-aligned.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;

import net.minecraft.client.gui.components.AbstractWidget;

final class WaypointListDetailsPanelController {
    private WaypointListDetailsPanelController() {
    }

    static void layoutDetailsScrollWidgets(WaypointListScreen screen) {
        if (screen.sharedFolderEditor != null && screen.sharedFolderEditor.active()) {
            screen.sharedFolderEditor.layout();
            alignPrimaryToggleEdges(screen);
            return;
        }
        WaypointDetailsScrollLayout.Context context = new WaypointDetailsScrollLayout.Context();
        context.detailsScrollState = screen.detailsScrollState;
        context.detailsScrollLeft = screen.detailsScrollLeft;
        context.detailsScrollWidth = screen.detailsScrollWidth;
        context.detailsScrollTop = screen.detailsScrollTop;
        context.detailsScrollBottom = screen.detailsScrollBottom;
        context.settingsRowGap = screen.settingsRowGap;
        context.detailsLeft = screen.detailsLeft;
        context.detailsTop = screen.detailsTop;
        context.propertiesPanelTop = screen.propertiesPanelTop;
        context.advancedPanelTop = WaypointListDetailsStateController.advancedPanelTop(screen);
        // When the delete button is absent, the footer anchor falls back: left to the scroll
        // area's right edge, and top to footerActionY if positive, else the scroll bottom.
        context.footerActionLeft = screen.deleteButton != null
                ? screen.deleteButton.getX()
                : screen.detailsScrollLeft + screen.detailsScrollWidth;
        context.footerActionTop = screen.deleteButton != null
                ? screen.deleteButton.getY()
                : screen.footerActionY > 0 ? screen.footerActionY : screen.detailsScrollBottom;
        context.hsvSquareX = screen.hsvSquareX;
        context.hsvSquareY = screen.hsvSquareY;
        context.hsvSquareSize = screen.hsvSquareSize;
        context.colorSwatchSize = WaypointListColorPickerController.colorSwatchSize(screen);
        context.detailsScrollContentHeight = screen.detailsScrollContentHeight;
        context.detailsScroll = screen.detailsScroll;
        context.wideEditor = WaypointListDetailsStateController.wideCollectionEditorActive(screen);
        context.commonBulkEditor = screen.commonBulkFieldsEditorActive();
        context.folderEditor = WaypointListDetailsStateController.folderEditorActive(screen);
        context.largeLayout = WaypointListColorPickerController.largeUiScale(screen);
        context.mapEditorOnly = screen.mapEditorOnly;
        EditCollection bulkCollection = screen.currentBulkEditCollection();
        boolean bulkEditing = bulkCollection != null;
        // Advanced flags follow the bulk edit collection when one exists, otherwise the single
        // selected waypoint; the locked row is active whenever something is selected or
        // bulk-edited.
        context.lockedAdvancedActive = screen.selected != null || bulkEditing;
        context.clumpAdvancedActive = bulkEditing
                ? screen.bulkSelectionAllType(Waypoint.Type.CLUMP)
                : screen.selected != null && screen.selected.getType() == Waypoint.Type.CLUMP;
        context.groupAdvancedActive = bulkEditing
                ? bulkCollection == EditCollection.GROUPS
                : screen.selected != null && screen.selected.getType() == Waypoint.Type.GROUP;
        // In bulk mode the advanced section counts as locked if any member is locked, including
        // locks inherited from containers.
        context.advancedSelectionLocked = bulkEditing
                ? screen.currentBulkEditSelection().stream().anyMatch(screen::isWaypointLockedIncludingContainers)
                : screen.selected != null && screen.isSelectedLockedIncludingContainers();
        context.nameField = screen.nameField;
        context.colorEyedropperButton = screen.colorEyedropperButton;
        context.managePresetsButton = screen.managePresetsButton;
        context.labelPresetDropdown = screen.labelPresetDropdown;
        context.labelToggleRow = screen.labelToggleRow;
        context.labelHeaderWidget = screen.labelHeaderWidget;
        context.blockToggleRow = screen.blockToggleRow;
        context.blockHeaderWidget = screen.blockHeaderWidget;
        context.settingsGroupSpacer = screen.settingsGroupSpacer;
        context.groupCollapseDistanceSlider = screen.groupCollapseDistanceSlider;
        context.openClumpToggleButton = screen.openClumpToggleButton;
        context.deleteOnArrivalToggleButton = screen.deleteOnArrivalToggleButton;
        context.propertiesHeaderWidget = screen.propertiesHeaderWidget;
        context.throughWallsRow = screen.throughWallsRow;
        context.colorCaptionWidget = screen.colorCaptionWidget;
        context.presetCaptionWidget = screen.presetCaptionWidget;
        context.iconTypeCaptionWidget = screen.iconTypeCaptionWidget;
        context.blockIconCaptionWidget = screen.blockIconCaptionWidget;
        context.labelIconValueButton = screen.labelIconValueButton;
        context.labelCustomizeButton = screen.labelCustomizeButton;
        context.blockIconDropdown = screen.blockIconDropdown;
        context.customIconDropdown = screen.customIconDropdown;
        context.initialIconPreviewAnchor = screen.initialIconPreviewAnchor;
        context.labelIconTypeDropdown = screen.labelIconTypeDropdown;
        context.folderKeybindRow = screen.folderKeybindRow;
        context.lockedToggleRow = screen.lockedToggleRow;

        // The scroll offset and content height are both inputs and outputs here, so each layout
        // call starts from the previous call's results.
        WaypointDetailsScrollLayout.Result result = WaypointDetailsScrollLayout.layout(context);

        screen.hsvSquareX = result.hsvSquareX();
        screen.hsvSquareY = result.hsvSquareY();
        screen.detailsScrollContentHeight = result.detailsScrollContentHeight();
        screen.detailsScroll = result.detailsScroll();
        screen.compactAdvancedBounds = result.compactAdvancedBounds();
        // Runs after compactAdvancedBounds is updated, because the alignment reads it.
        alignPrimaryToggleEdges(screen);
    }

    /**
     * Compact rows put the switch 8 px inside their own right edge, and other rows use the shared
     * panel edge; for example rowX 100 and width 120 give 212.
     */
    static int toggleRightEdge(int panelEdge, boolean compactAdvanced, int rowX, int rowWidth) {
        return compactAdvanced ? rowX + rowWidth - 8 : panelEdge;
    }

    private static void alignPrimaryToggleEdges(WaypointListScreen screen) {
        // Shared switch edge sits 14 px inside the details panel's right side.
        int switchRightEdge = screen.detailsLeft + screen.detailsWidth - 14;
        for (AbstractWidget widget : new AbstractWidget[] {
                screen.waypointVisibleToggle,
                screen.blockToggleRow,
                screen.throughWallsRow,
                screen.lockedToggleRow,
                screen.openClumpToggleButton
        }) {
            // Entries that are null or not a ToggleRowWidget fail the instanceof test and are left
            // untouched.
            if (widget instanceof ToggleRowWidget toggle) {
                // Only the locked and open-clump rows use the compact edge, and only when the
                // compact advanced bounds are non-empty.
                boolean compactAdvanced = !screen.compactAdvancedBounds.isEmpty()
                        && (toggle == screen.lockedToggleRow || toggle == screen.openClumpToggleButton);
                toggle.setSwitchRightEdge(toggleRightEdge(switchRightEdge, compactAdvanced, toggle.getX(), toggle.getWidth()));
            }
        }
    }
}
