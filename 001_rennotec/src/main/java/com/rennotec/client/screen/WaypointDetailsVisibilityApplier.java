/*
 * Sets the visibility and clickability of the waypoint details panel's widgets from snapshot
 * records of the current selection. The screen packs its widgets into Controls and its state into
 * SectionState, IconState (which carries a ColorState) and PropertyState, then calls the three
 * update methods, or hideForMultiSelection to hide every widget the record lists. Several widgets
 * are written by more than one method, such as the properties header and the block toggle row, so
 * the last call decides their final flags. Within each method, caption widgets read the visibility
 * already given to the widgets they label, so those lines must stay in order.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.preset.LabelPreset;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

/**
 * Holds only static helpers and is never instantiated; all state arrives through the record
 * arguments, and the only side effects are on the passed widgets and the ColorState callback.
 */
final class WaypointDetailsVisibilityApplier {
    private WaypointDetailsVisibilityApplier() {
    }

    /**
     * Handles the create and delete buttons, the block and label section headers, and the label
     * preset picker with its caption and manage button.
     */
    static void updateSectionAndPresetControls(Controls controls, SectionState state) {
        // In bulk editing the create button is hidden and delete is forced on; otherwise only the
        // create button's visibility changes, and delete keeps whatever flags it had before.
        if (state.bulkEditing()) {
            setWidgetVisibleAndActive(controls.createButton(), false, false);
            setWidgetVisibleAndActive(controls.deleteButton(), true, true);
        } else {
            // Dereferenced without a null check, so createButton must be non-null when not bulk
            // editing.
            controls.createButton().visible = !state.hasSelection();
        }

        // The header, toggle row and spacer appear and respond together, all driven by the single
        // showBlockSection flag.
        setWidgetVisibleAndActive(controls.blockHeaderWidget(), state.showBlockSection(), state.showBlockSection());
        setWidgetVisibleAndActive(controls.blockToggleRow(), state.showBlockSection(), state.showBlockSection());
        setWidgetVisibleAndActive(controls.settingsGroupSpacer(), state.showBlockSection(), state.showBlockSection());

        // Shown but inactive here, yet updatePropertyAndQuickControls hides it again, so its final
        // state depends on which of the two runs last.
        setWidgetVisibleAndActive(controls.propertiesHeaderWidget(), true, false);
        setWidgetVisibleAndActive(controls.labelHeaderWidget(), state.supportsLabels(), state.supportsLabels());
        setWidgetVisibleAndActive(controls.labelToggleRow(), state.supportsLabels(), state.supportsLabels());

        // The suppliers below are only evaluated when the dropdown exists, so their cost is
        // skipped for screens without one.
        if (controls.labelPresetDropdown() != null) {
            // A folder as the displayed style target hides the preset dropdown and also makes it
            // inactive.
            boolean folderStyleTarget = state.displayedStyleTarget() != null
                    && state.displayedStyleTarget().getType() == Waypoint.Type.FOLDER;
            // Both suppliers are queried on every update, so they report the current state rather
            // than a cached one.
            boolean lockedSpecialPreset = state.representativeUsesLockedSpecialPreset().getAsBoolean();
            String bulkPresetStatus = state.currentBulkWaypointStyleStatus().get();
            controls.labelPresetDropdown()
                    .setValues(state.visibleLabelPresetChoices().get());
            // The constant comes first in equals, so a null status just clears the override; any
            // status other than this exact text also clears it.
            controls.labelPresetDropdown()
                    .setHeaderLabelOverride("Multiple presets".equals(bulkPresetStatus)
                            ? "Multiple presets"
                            : null);
            controls.labelPresetDropdown().setValue(state.currentSourcePreset().get());
            // For example, labels supported and a non-folder target gives visible true; active
            // further needs labels enabled, no lock and no locked special preset.
            controls.labelPresetDropdown().visible = state.supportsLabels() && !folderStyleTarget;
            controls.labelPresetDropdown().active = state.labelEnabled()
                    && !state.selectionLocked()
                    && !lockedSpecialPreset
                    && !folderStyleTarget;
        }
        // Reads the dropdown's visible flag set just above, so the caption follows it and stays
        // inactive; a missing dropdown hides the caption.
        setWidgetVisibleAndActive(
                controls.presetCaptionWidget(),
                controls.labelPresetDropdown() != null && controls.labelPresetDropdown().visible,
                false);
        // Visibility mirrors the preset dropdown, and active reuses the visible flag just written,
        // so a hidden button is never active.
        if (controls.managePresetsButton() != null) {
            controls.managePresetsButton().visible = controls.labelPresetDropdown() != null
                    && controls.labelPresetDropdown().visible;
            controls.managePresetsButton().active = controls.managePresetsButton().visible
                    && state.labelEnabled()
                    && !state.selectionLocked();
        }
    }

    /**
     * Handles the icon type dropdown, the colour controls, the icon source widgets and the
     * customize button, passing IconState's nested ColorState to the colour step.
     */
    static void updateIconCustomizationControls(Controls controls, IconState state) {
        // When the selection mixes icon types the header shows "Multiple"; otherwise the override
        // is cleared with null and the current source is shown.
        if (controls.labelIconTypeDropdown() != null) {
            controls.labelIconTypeDropdown()
                    .setHeaderLabelOverride(state.multipleIconTypes() ? "Multiple" : null);
            controls.labelIconTypeDropdown().setValue(state.source());
            // Active reuses this visible value, so a folder selection or a missing icon layer both
            // hide and disable the dropdown.
            controls.labelIconTypeDropdown().visible = state.hasIconLayer() && !state.folderSelected();
            controls.labelIconTypeDropdown().active = controls.labelIconTypeDropdown().visible
                    && state.canCustomize()
                    && state.labelControlsEnabled();
        }
        setWidgetVisibleAndActive(
                controls.iconTypeCaptionWidget(),
                controls.labelIconTypeDropdown() != null && controls.labelIconTypeDropdown().visible,
                false);

        // The colour step runs first, then the source step, whose caption logic depends on
        // dropdown visibility set inside it.
        updateColorPickerControls(controls, state.colorState());
        updateIconSourceControls(controls, state);

        // The message is replaced with an empty component on every update, so any text the button
        // had is cleared.
        if (controls.labelCustomizeButton() != null) {
            controls.labelCustomizeButton().visible = state.showCustomizeControls() && !state.folderSelected();
            controls.labelCustomizeButton().active = state.canCustomize() && state.labelControlsEnabled();
            controls.labelCustomizeButton().setMessage(Component.empty());
        }
        // The label type is normalized before being set as the value, even though the dropdown is
        // then hidden and disabled.
        if (controls.labelTypeDropdown() != null) {
            controls.labelTypeDropdown().setValue(WaypointListRules.normalizeLabelType(state.labelType()));
            setWidgetVisibleAndActive(controls.labelTypeDropdown(), false, false);
        }
    }

    /**
     * Handles per-type property widgets and the quick sliders and rows, then greys out detail
     * widgets when the selection is locked.
     */
    static void updatePropertyAndQuickControls(Controls controls, PropertyState state) {
        // Only clumps show this toggle; a locked clump keeps it visible but inactive.
        setWidgetVisibleAndActive(
                controls.openClumpToggleButton(),
                state.clumpSelected(),
                state.clumpSelected() && !state.selectionLocked());
        // The toggle is hidden, but its message is still refreshed from the supplier, so this
        // control must be non-null.
        setWidgetVisibleAndActive(controls.deleteOnArrivalToggleButton(), false, false);
        controls.deleteOnArrivalToggleButton().setMessage(state.deleteOnArrivalLabel().get());
        setWidgetVisibleAndActive(
                controls.groupCollapseDistanceSlider(),
                state.groupSelected(),
                state.groupSelected() && !state.selectionLocked());
        // The slider is refreshed only for groups, after its flags are set; other selections leave
        // its value untouched.
        if (state.groupSelected()) {
            controls.groupCollapseDistanceSlider().refresh();
        }
        // The keybind row needs exactly one folder selected outside bulk editing; the lock affects
        // only whether it responds.
        setWidgetVisibleAndActive(
                controls.folderKeybindRow(),
                state.folderSelected() && state.hasSelection() && !state.bulkEditing(),
                state.folderSelected() && state.hasSelection() && !state.bulkEditing() && !state.selectionLocked());

        // Overrides the visible-but-inactive state given by updateSectionAndPresetControls if that
        // ran earlier.
        setWidgetVisibleAndActive(controls.propertiesHeaderWidget(), false, false);
        // For example, bulk editing a non-shared selection shows and enables the row even with no
        // single selection; a shared folder always hides it.
        setWidgetVisibleAndActive(
                controls.lockedToggleRow(),
                (state.hasSelection() || state.bulkEditing()) && !state.sharedFolderSelected(),
                (state.hasSelection() || state.bulkEditing()) && !state.sharedFolderSelected());

        // Hidden like several controls below, yet its message and the sliders' values are still
        // refreshed, so each must be non-null.
        setWidgetVisibleAndActive(controls.iconButton(), false, false);
        controls.iconButton().setMessage(state.iconLabel().get());

        // The through-walls row is shown whenever blocks are supported; it also needs block
        // rendering enabled and no block lock to respond.
        boolean showBlockSettings = state.supportsBlocks();
        // Only disables the row and never re-enables it, so an unlocked state keeps whatever
        // active flag updateSectionAndPresetControls gave it.
        if (controls.blockToggleRow() != null && state.blockSettingsLocked()) {
            controls.blockToggleRow().active = false;
        }
        setWidgetVisibleAndActive(
                controls.throughWallsRow(),
                showBlockSettings,
                showBlockSettings && state.blockEnabled() && !state.blockSettingsLocked());
        setWidgetVisibleAndActive(controls.outlineThicknessSlider(), false, false);
        controls.outlineThicknessSlider().refresh();
        setWidgetVisibleAndActive(controls.iconScaleSlider(), false, false);
        controls.iconScaleSlider().refresh();
        setWidgetVisibleAndActive(controls.showDistanceRow(), false, false);

        // Worked example: quick fade on, labels supported and a non-folder waypoint with label
        // type STYLIST gives false, hiding the slider; any other type shows it.
        boolean showFade = state.showQuickLabelFadeRange()
                && state.supportsLabels()
                && !state.folderSelected()
                && state.labelType() != Waypoint.LabelType.STYLIST;
        setWidgetVisibleAndActive(
                controls.labelFadeRangeSlider(),
                showFade,
                showFade && state.labelEnabled() && !state.selectionLocked());

        // Runs last so its disabling overrides every active flag set above for visible widgets.
        if (state.selectionLocked()) {
            disableLockedDetailWidgets(controls);
        }
    }

    /**
     * Hides and disables every control the record lists, through the null-tolerant helper, so
     * absent widgets are skipped without error.
     */
    static void hideForMultiSelection(Controls controls) {
        setWidgetVisibleAndActive(controls.createButton(), false, false);
        setWidgetVisibleAndActive(controls.deleteButton(), false, false);
        setWidgetVisibleAndActive(controls.blockHeaderWidget(), false, false);
        setWidgetVisibleAndActive(controls.blockToggleRow(), false, false);
        setWidgetVisibleAndActive(controls.throughWallsRow(), false, false);
        setWidgetVisibleAndActive(controls.outlineThicknessSlider(), false, false);
        setWidgetVisibleAndActive(controls.settingsGroupSpacer(), false, false);
        setWidgetVisibleAndActive(controls.labelHeaderWidget(), false, false);
        setWidgetVisibleAndActive(controls.labelToggleRow(), false, false);
        setWidgetVisibleAndActive(controls.colorCaptionWidget(), false, false);
        setWidgetVisibleAndActive(controls.labelPresetDropdown(), false, false);
        setWidgetVisibleAndActive(controls.presetCaptionWidget(), false, false);
        setWidgetVisibleAndActive(controls.managePresetsButton(), false, false);
        setWidgetVisibleAndActive(controls.labelIconTypeDropdown(), false, false);
        setWidgetVisibleAndActive(controls.iconTypeCaptionWidget(), false, false);
        setWidgetVisibleAndActive(controls.blockIconDropdown(), false, false);
        setWidgetVisibleAndActive(controls.customIconDropdown(), false, false);
        setWidgetVisibleAndActive(controls.initialIconPreviewAnchor(), false, false);
        setWidgetVisibleAndActive(controls.blockIconCaptionWidget(), false, false);
        setWidgetVisibleAndActive(controls.labelIconValueButton(), false, false);
        setWidgetVisibleAndActive(controls.labelCustomizeButton(), false, false);
        setWidgetVisibleAndActive(controls.labelTypeDropdown(), false, false);
        setWidgetVisibleAndActive(controls.iconButton(), false, false);
        setWidgetVisibleAndActive(controls.labelFadeRangeSlider(), false, false);
        setWidgetVisibleAndActive(controls.showDistanceRow(), false, false);
        setWidgetVisibleAndActive(controls.iconScaleSlider(), false, false);
        setWidgetVisibleAndActive(controls.openClumpToggleButton(), false, false);
        setWidgetVisibleAndActive(controls.deleteOnArrivalToggleButton(), false, false);
        setWidgetVisibleAndActive(controls.propertiesHeaderWidget(), false, false);
        setWidgetVisibleAndActive(controls.groupCollapseDistanceSlider(), false, false);
        setWidgetVisibleAndActive(controls.folderKeybindRow(), false, false);
        setWidgetVisibleAndActive(controls.lockedToggleRow(), false, false);
    }

    /**
     * Updates the eyedropper and colour caption; a locked selection also runs the supplied close
     * callback, but only when the eyedropper exists.
     */
    private static void updateColorPickerControls(Controls controls, ColorState state) {
        if (controls.colorEyedropperButton() != null) {
            controls.colorEyedropperButton().visible = state.hasSelection() || state.bulkEditing() || !state.bulkEditing();
            controls.colorEyedropperButton().active = controls.colorEyedropperButton().visible && !state.selectionLocked();
            // Runs the callback on every update while locked, so it must be harmless to call
            // repeatedly.
            if (state.selectionLocked()) {
                state.closeForLockedSelection().run();
            }
        }
        // The caption appears only beside a visible eyedropper, outside the common bulk-fields
        // editor, and never for groups or folders; it is never active.
        if (controls.colorCaptionWidget() != null) {
            controls.colorCaptionWidget().visible = !state.commonBulkFieldsEditorActive().getAsBoolean()
                    && !state.groupSelected()
                    && !state.folderSelected()
                    && controls.colorEyedropperButton() != null
                    && controls.colorEyedropperButton().visible;
            controls.colorCaptionWidget().active = false;
        }
    }

    /**
     * Chooses which icon source widget shows: the block dropdown for BLOCK, the custom dropdown
     * for CUSTOM, the initial preview for FIRST_LETTER or mixed types.
     */
    private static void updateIconSourceControls(Controls controls, IconState state) {
        if (controls.blockIconDropdown() != null) {
            controls.blockIconDropdown().setValues(state.pinnedBlockIconValues().get());
            controls.blockIconDropdown().setValue(state.currentBlockIconDropdownValue().get());
            // Values are reloaded from the pinned list before the current value is set, then
            // visibility requires a single BLOCK source on a non-folder with an icon layer.
            controls.blockIconDropdown().visible = state.hasIconLayer()
                    && !state.multipleIconTypes()
                    && state.source() == IconElement.Source.BLOCK
                    && !state.folderSelected();
            controls.blockIconDropdown().active = controls.blockIconDropdown().visible
                    && state.canCustomize()
                    && state.labelControlsEnabled();
        }
        if (controls.customIconDropdown() != null) {
            controls.customIconDropdown().setValues(state.pinnedCustomIconValues().get());
            controls.customIconDropdown().setValue(state.currentCustomIconDropdownValue().get());
            controls.customIconDropdown().visible = state.hasIconLayer()
                    && !state.multipleIconTypes()
                    && state.source() == IconElement.Source.CUSTOM
                    && !state.folderSelected();
            controls.customIconDropdown().active = controls.customIconDropdown().visible
                    && state.canCustomize()
                    && state.labelControlsEnabled();
        }
        // Unlike the two dropdowns, the preview also appears when icon types are mixed, acting as
        // a generic preview; it is never active.
        if (controls.initialIconPreviewAnchor() != null) {
            controls.initialIconPreviewAnchor().visible = state.hasIconLayer()
                    && (state.multipleIconTypes() || state.source() == IconElement.Source.FIRST_LETTER)
                    && !state.folderSelected();
            controls.initialIconPreviewAnchor().active = false;
        }

        // Must follow the three visibility assignments above, since the caption reads them.
        updateIconSourceCaption(controls, state.bulkEditing(), state.multipleIconTypes(), state.source());

        // The browse button appears for any single non-initial source, so BLOCK and CUSTOM both
        // show it alongside their dropdown.
        if (controls.labelIconValueButton() != null) {
            controls.labelIconValueButton().visible = state.hasIconLayer()
                    && !state.multipleIconTypes()
                    && state.source() != IconElement.Source.FIRST_LETTER
                    && !state.folderSelected();
            controls.labelIconValueButton().active = controls.labelIconValueButton().visible
                    && state.canCustomize()
                    && state.labelControlsEnabled();
            controls.labelIconValueButton().setMessage(Component.literal("Browse"));
        }
    }

    /**
     * Sets the caption shared by the block, custom and preview widgets, or returns early when no
     * caption widget exists.
     */
    private static void updateIconSourceCaption(
            Controls controls,
            boolean bulkEditing,
            boolean multipleIconTypes,
            IconElement.Source source
    ) {
        if (controls.blockIconCaptionWidget() == null) return;
        // The caption is visible when at least one of the three source widgets it labels is
        // visible, treating missing ones as hidden.
        controls.blockIconCaptionWidget().visible = (controls.blockIconDropdown() != null
                && controls.blockIconDropdown().visible)
                || (controls.customIconDropdown() != null
                && controls.customIconDropdown().visible)
                || (controls.initialIconPreviewAnchor() != null
                && controls.initialIconPreviewAnchor().visible);
        // True only while bulk editing with the preview anchor visible, which swaps the
        // source-specific caption for a generic one.
        boolean genericBulkPreview = bulkEditing
                && controls.initialIconPreviewAnchor() != null
                && controls.initialIconPreviewAnchor().visible;
        // Worked cases: mixed types gives "Preview"; a single CUSTOM source gives "Image";
        // FIRST_LETTER gives "Initial Preview"; BLOCK gives "Block". Here source must be non-null,
        // since a switch on null throws NullPointerException.
        String caption = multipleIconTypes || genericBulkPreview
                ? "Preview"
                : switch (source) {
            case CUSTOM -> "Image";
            case FIRST_LETTER -> "Initial Preview";
            default -> "Block";
        };
        controls.blockIconCaptionWidget().setText(caption);
        controls.blockIconCaptionWidget().active = false;
    }

    /**
     * Walks every widget registered in the details scroll state and sets active false on
     * qualifying ones, leaving visibility alone.
     */
    private static void disableLockedDetailWidgets(Controls controls) {
        for (AbstractWidget widget : controls.detailsScrollState().widgets()) {
            // Skips null and hidden widgets, and keeps create, delete and the locked toggle usable
            // so the lock itself can still be changed.
            if (widget != null
                    && widget.visible
                    && widget != controls.createButton()
                    && widget != controls.deleteButton()
                    && widget != controls.lockedToggleRow()) {
                widget.active = false;
            }
        }
    }

    /**
     * Null-tolerant setter used for optional widgets; a null widget is silently skipped, whereas
     * direct field writes elsewhere require non-null widgets.
     */
    private static void setWidgetVisibleAndActive(AbstractWidget widget, boolean visible, boolean active) {
        if (widget == null) return;
        widget.visible = visible;
        widget.active = active;
    }

    /**
     * Bundles every widget the applier touches; several are checked for null before use, while
     * others are dereferenced directly and must be present.
     */
    record Controls(
            AbstractWidget createButton,
            AbstractWidget deleteButton,
            SectionHeaderWidget blockHeaderWidget,
            ToggleRowWidget blockToggleRow,
            AbstractWidget settingsGroupSpacer,
            SectionHeaderWidget propertiesHeaderWidget,
            SectionHeaderWidget labelHeaderWidget,
            ToggleRowWidget labelToggleRow,
            UiDropdown<LabelPreset> labelPresetDropdown,
            CaptionWidget presetCaptionWidget,
            UiButton managePresetsButton,
            UiDropdown<IconElement.Source> labelIconTypeDropdown,
            CaptionWidget iconTypeCaptionWidget,
            AbstractWidget colorEyedropperButton,
            CaptionWidget colorCaptionWidget,
            UiDropdown<String> blockIconDropdown,
            UiDropdown<String> customIconDropdown,
            AbstractWidget initialIconPreviewAnchor,
            CaptionWidget blockIconCaptionWidget,
            AbstractWidget labelIconValueButton,
            AbstractWidget labelCustomizeButton,
            UiDropdown<Waypoint.LabelType> labelTypeDropdown,
            AbstractWidget openClumpToggleButton,
            AbstractWidget deleteOnArrivalToggleButton,
            WaypointRangedFloatSlider groupCollapseDistanceSlider,
            AbstractWidget folderKeybindRow,
            ToggleRowWidget lockedToggleRow,
            AbstractWidget iconButton,
            ToggleRowWidget throughWallsRow,
            WaypointRangedFloatSlider outlineThicknessSlider,
            WaypointRangedFloatSlider iconScaleSlider,
            ToggleRowWidget showDistanceRow,
            UiRangeSlider labelFadeRangeSlider,
            DetailsScrollState detailsScrollState
    ) {
    }

    /**
     * Snapshot for the section and preset update; the suppliers are evaluated only when the preset
     * dropdown exists.
     */
    record SectionState(
            boolean bulkEditing,
            boolean hasSelection,
            boolean showBlockSection,
            boolean supportsLabels,
            boolean labelEnabled,
            boolean selectionLocked,
            Waypoint displayedStyleTarget,
            Supplier<List<LabelPreset>> visibleLabelPresetChoices,
            Supplier<LabelPreset> currentSourcePreset,
            BooleanSupplier representativeUsesLockedSpecialPreset,
            Supplier<String> currentBulkWaypointStyleStatus
    ) {
    }

    /**
     * Snapshot for icon customization; source drives which source widget and caption appear, and
     * the suppliers feed dropdown values at update time.
     */
    record IconState(
            boolean bulkEditing,
            boolean folderSelected,
            boolean showCustomizeControls,
            boolean canCustomize,
            boolean hasIconLayer,
            boolean labelControlsEnabled,
            boolean multipleIconTypes,
            Waypoint.LabelType labelType,
            IconElement.Source source,
            ColorState colorState,
            Supplier<List<String>> pinnedBlockIconValues,
            Supplier<String> currentBlockIconDropdownValue,
            Supplier<List<String>> pinnedCustomIconValues,
            Supplier<String> currentCustomIconDropdownValue
    ) {
    }

    /**
     * Snapshot for the colour widgets; closeForLockedSelection is run whenever the selection is
     * locked and an eyedropper exists.
     */
    record ColorState(
            boolean hasSelection,
            boolean bulkEditing,
            boolean groupSelected,
            boolean folderSelected,
            boolean selectionLocked,
            BooleanSupplier commonBulkFieldsEditorActive,
            Runnable closeForLockedSelection
    ) {
    }

    /**
     * Snapshot for the property and quick controls; the two suppliers supply button messages, and
     * those buttons are refreshed even while hidden.
     */
    record PropertyState(
            boolean hasSelection,
            boolean bulkEditing,
            boolean groupSelected,
            boolean supportsLabels,
            boolean supportsBlocks,
            boolean blockEnabled,
            boolean labelEnabled,
            boolean selectionLocked,
            boolean folderSelected,
            boolean sharedFolderSelected,
            Waypoint.LabelType labelType,
            boolean showQuickLabelFadeRange,
            boolean showQuickRenderThroughWalls,
            boolean clumpSelected,
            boolean blockSettingsLocked,
            Supplier<Component> deleteOnArrivalLabel,
            Supplier<Component> iconLabel
    ) {
    }
}
