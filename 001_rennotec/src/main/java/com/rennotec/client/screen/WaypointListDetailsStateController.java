/*
 * Derives details-panel modes and geometry from the screen's selection and bulk edit state. It
 * keeps the bulk name field in step with the selection and bundles screen widgets into Controls
 * records for the visibility and action layout helpers. Scroll calls are forwarded to
 * WaypointListDetailsScrollCoordinator. folderEditorActive decides several layout choices: a bulk
 * collection governs when present, otherwise the selected entry's type.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.components.AbstractWidget;

final class WaypointListDetailsStateController {
    private WaypointListDetailsStateController() {
    }

    /**
     * Copies each base layout value back into its live field, undoing any earlier shift of the
     * picker, settings and scroll columns.
     */
    static void applyCustomizeLayoutForSelectedType(WaypointListScreen screen, Waypoint.Type selectedType) {
        screen.hsvSquareX = screen.baseHsvSquareX;
        screen.hsvHueX = screen.baseHsvHueX;
        screen.customizeSettingsX = screen.baseCustomizeSettingsX;
        screen.customizeSettingsW = screen.baseCustomizeSettingsW;
        screen.detailsScrollLeft = screen.baseDetailsScrollLeft;
        screen.detailsScrollWidth = screen.baseDetailsScrollWidth;
    }

    static boolean folderEditorActive(WaypointListScreen screen) {
        EditCollection bulkCollection = screen.currentBulkEditCollection();
        // When a bulk collection exists, it alone decides, even if a selected entry is a folder.
        if (bulkCollection != null) return bulkCollection == EditCollection.FOLDERS;
        return screen.selected != null && screen.selected.getType() == Waypoint.Type.FOLDER;
    }

    /**
     * Wide layout applies when any of the group, folder, mixed-selection label or common bulk
     * fields editors is active.
     */
    static boolean wideCollectionEditorActive(WaypointListScreen screen) {
        return WaypointListEditState.groupEditorActive(screen)
                || folderEditorActive(screen)
                || WaypointListEditState.mixedSelectionWideLabelEditorActive(screen)
                || screen.commonBulkFieldsEditorActive();
    }

    /**
     * Returns the y just below the name area, falling back to detailsTop when the name field is
     * missing or hidden.
     */
    static int folderNamePanelBottom(WaypointListScreen screen) {
        if (screen.nameField == null || !screen.nameField.visible) return screen.detailsTop;
        // Twelve pixels below the name field. For example, y 40 and height 20 give 72.
        int bottom = screen.nameField.getY() + screen.nameField.getHeight() + 12;
        // In folder or common bulk editing with a visible eyedropper, the bottom also clears the
        // colour swatch. With hsvSquareY 50 and swatch size 16, that gives 86, which beats 72.
        if (folderEditorActive(screen) || screen.commonBulkFieldsEditorActive()) {
            if (screen.colorEyedropperButton != null && screen.colorEyedropperButton.visible) {
                bottom = Math.max(bottom, screen.hsvSquareY + WaypointListColorPickerController.colorSwatchSize(screen) + 20);
            }
        }
        return bottom;
    }

    /**
     * Folder and common bulk editing place the advanced panel 10 pixels below the name area, 96 in
     * the example above; other modes use propertiesPanelTop.
     */
    static int advancedPanelTop(WaypointListScreen screen) {
        if (folderEditorActive(screen) || screen.commonBulkFieldsEditorActive()) return folderNamePanelBottom(screen) + 10;
        return screen.propertiesPanelTop;
    }

    static void syncBulkNameField(WaypointListScreen screen) {
        // Returns while suppressFieldUpdates is set, so a sync triggered by the setValue below
        // does not re-enter.
        if (screen.nameField == null || screen.suppressFieldUpdates) return;
        List<Waypoint> bulkSelection = screen.currentBulkEditSelection();
        // Only applies with a non-empty bulk selection and a known bulk collection.
        if (bulkSelection.isEmpty() || screen.currentBulkEditCollection() == null) return;
        String value = WaypointBulkNameModel.resolve(bulkSelection).value();
        // Writes only when the resolved name differs, which avoids resetting the field when
        // nothing changed.
        if (!Objects.equals(screen.nameField.getValue(), value)) {
            screen.suppressFieldUpdates = true;
            screen.nameField.setValue(value);
            screen.suppressFieldUpdates = false;
        }
        // The suggestion is cleared on every sync, including when the value did not change.
        screen.nameField.setSuggestion("");
    }

    /**
     * False outside bulk editing; otherwise reports whether the selected names differ.
     */
    static boolean bulkNameFieldHasMixedNames(WaypointListScreen screen) {
        List<Waypoint> bulkSelection = screen.currentBulkEditSelection();
        if (bulkSelection.isEmpty() || screen.currentBulkEditCollection() == null) return false;
        return WaypointBulkNameModel.resolve(bulkSelection).mixed();
    }

    /**
     * Packs the screen's details widgets and scroll state into the record used by
     * WaypointDetailsVisibilityApplier.
     */
    static WaypointDetailsVisibilityApplier.Controls detailsVisibilityControls(WaypointListScreen screen) {
        return new WaypointDetailsVisibilityApplier.Controls(
                screen.createButton,
                screen.deleteButton,
                screen.blockHeaderWidget,
                screen.blockToggleRow,
                screen.settingsGroupSpacer,
                screen.propertiesHeaderWidget,
                screen.labelHeaderWidget,
                screen.labelToggleRow,
                screen.labelPresetDropdown,
                screen.presetCaptionWidget,
                screen.managePresetsButton,
                screen.labelIconTypeDropdown,
                screen.iconTypeCaptionWidget,
                screen.colorEyedropperButton,
                screen.colorCaptionWidget,
                screen.blockIconDropdown,
                screen.customIconDropdown,
                screen.initialIconPreviewAnchor,
                screen.blockIconCaptionWidget,
                screen.labelIconValueButton,
                screen.labelCustomizeButton,
                screen.labelTypeDropdown,
                screen.openClumpToggleButton,
                screen.deleteOnArrivalToggleButton,
                screen.groupCollapseDistanceSlider,
                screen.folderKeybindRow,
                screen.lockedToggleRow,
                screen.iconButton,
                screen.throughWallsRow,
                screen.outlineThicknessSlider,
                screen.iconScaleSlider,
                screen.showDistanceRow,
                screen.labelFadeRangeSlider,
                screen.detailsScrollState);
    }

    /**
     * Clears both the expanded and closing flags, then closes the colour preset editor.
     */
    static void closeColorPickerForLockedSelection(WaypointListScreen screen) {
        screen.colorPickerExpanded = false;
        screen.colorPickerClosing = false;
        WaypointListColorPickerController.closeColorPresetEditor(screen);
    }

    /**
     * Packs the header fields, buttons and base name-field geometry into the record used by
     * WaypointDetailsActionLayout.
     */
    static WaypointDetailsActionLayout.Controls detailsActionControls(WaypointListScreen screen) {
        return new WaypointDetailsActionLayout.Controls(
                screen.nameField,
                screen.xField,
                screen.yField,
                screen.zField,
                screen.copyCoordsButton,
                screen.waypointVisibleToggle,
                screen.createButton,
                screen.deleteButton,
                screen.shareButton,
                screen.stopSharingButton,
                screen.closeButton,
                screen.detailsLeft,
                screen.detailsWidth,
                screen.baseNameFieldX,
                screen.baseNameFieldW);
    }

    static void hideDetailsForMultiSelection(WaypointListScreen screen) {
        WaypointDetailsVisibilityApplier.hideForMultiSelection(detailsVisibilityControls(screen));
    }

    /**
     * The remaining methods forward unchanged to WaypointListDetailsScrollCoordinator.
     */
    static boolean isMouseOverDetailsScrollArea(WaypointListScreen screen, double mouseX, double mouseY) {
        return WaypointListDetailsScrollCoordinator.isMouseOverDetailsScrollArea(screen, mouseX, mouseY);
    }

    static double clampDetailsScroll(WaypointListScreen screen, double value) {
        return WaypointListDetailsScrollCoordinator.clampDetailsScroll(screen, value);
    }

    static void registerDetailsScrollWidget(WaypointListScreen screen, AbstractWidget widget, DetailsColumn column) {
        WaypointListDetailsScrollCoordinator.registerDetailsScrollWidget(screen, widget, column);
    }

    static void layoutPropertiesWidgets(WaypointListScreen screen) {
        WaypointListDetailsScrollCoordinator.layoutPropertiesWidgets(screen);
    }

    static void snapshotDetailsDesiredVisibility(WaypointListScreen screen) {
        WaypointListDetailsScrollCoordinator.snapshotDetailsDesiredVisibility(screen);
    }

    static void layoutDetailsScrollWidgets(WaypointListScreen screen) {
        WaypointListDetailsScrollCoordinator.layoutDetailsScrollWidgets(screen);
    }

    static void updateDetailsScrollPositions(WaypointListScreen screen) {
        WaypointListDetailsScrollCoordinator.updateDetailsScrollPositions(screen);
    }
}
