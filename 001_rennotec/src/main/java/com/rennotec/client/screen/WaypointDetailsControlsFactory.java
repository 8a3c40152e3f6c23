/*
 * Builds the widget groups of a waypoint details panel. Each static method creates its widgets at
 * one shared starting position and width, then passes each widget through add(): first to
 * addWidget, then to registerWidget together with the DetailsColumn it belongs to. The widgets
 * come back in a record so the caller can keep references, position them and switch them on or off
 * later. Every widget starts at the same x and y, so the caller has to arrange them afterwards.
 * The order of the add calls is the order in which the widgets reach both callbacks.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint.LabelType;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

final class WaypointDetailsControlsFactory {

    /**
     * Only static members are used, so the constructor is private to block instances.
     */
    private WaypointDetailsControlsFactory() {
    }

    /**
     * Builds the Label section: a header, a visibility toggle, two captions, the preset dropdown
     * and the button that opens the preset library. All of these go into DetailsColumn.LABEL.
     * State is read and changed only through the suppliers and consumers the caller passes in.
     */
    static LabelPresetControls labelPresetControls(int x,
                                                   int y,
                                                   int width,
                                                   int buttonHeight,
                                                   Font font,
                                                   LabelPreset currentPreset,
                                                   BooleanSupplier labelEnabled,
                                                   Runnable toggleLabelEnabled,
                                                   Function<LabelPreset, String> labeler,
                                                   Consumer<LabelPreset> applyPreset,
                                                   Runnable openPresetLibrary,
                                                   Consumer<AbstractWidget> addWidget,
                                                   BiConsumer<AbstractWidget, DetailsColumn> registerWidget) {
        // A negative width is clamped to zero, so every widget gets a width of at least 0; for
        // example, width -5 becomes 0. left and top are plain copies of x and y, and all widgets
        // below share them.
        int w = Math.max(0, width);
        int left = x;
        int top = y;

        // The header height is fixed at 20, whatever buttonHeight is.
        SectionHeaderWidget labelHeaderWidget = new SectionHeaderWidget(left, top, w, 20, "Label");
        add(addWidget, registerWidget, labelHeaderWidget, DetailsColumn.LABEL);

        // Each time the icon lambda runs, it reads labelEnabled again, so the eye icon follows the
        // current value even when it is changed somewhere else. A null supplier counts as false.
        ToggleRowWidget labelToggleRow = new ToggleRowWidget(
                left,
                top,
                w,
                buttonHeight,
                "Visible",
                labelEnabled,
                toggleLabelEnabled,
                (guiGraphics, iconX, iconY, size, active) -> WaypointDetailsPanelRenderer.renderEyeToggleIcon(
                        guiGraphics,
                        iconX,
                        iconY,
                        size,
                        active,
                        labelEnabled != null && labelEnabled.getAsBoolean()));
        add(addWidget, registerWidget, labelToggleRow, DetailsColumn.LABEL);

        // Both captions are one font line tall because their height is font.lineHeight, not
        // buttonHeight.
        CaptionWidget colorCaptionWidget = new CaptionWidget(
                left,
                top,
                w,
                font.lineHeight,
                "Waypoint Color");
        add(addWidget, registerWidget, colorCaptionWidget, DetailsColumn.LABEL);

        CaptionWidget presetCaptionWidget = new CaptionWidget(
                left,
                top,
                w,
                font.lineHeight,
                "Preset");
        add(addWidget, registerWidget, presetCaptionWidget, DetailsColumn.LABEL);

        // The store is loaded before visiblePresets() is called, so the dropdown gets its option
        // list from a loaded store.
        LabelPresetStore.ensureLoaded();
        UiDropdown<LabelPreset> labelPresetDropdown = new UiDropdown<>(
                left,
                top,
                w,
                buttonHeight,
                LabelPresetStore.visiblePresets(),
                currentPreset,
                labeler,
                applyPreset,
                UiDropdown.Style.EMBEDDED_ROW);
        add(addWidget, registerWidget, labelPresetDropdown, DetailsColumn.LABEL);

        UiButton managePresetsButton = new UiButton(
                left,
                top,
                w,
                buttonHeight,
                Component.literal("Manage Presets"),
                openPresetLibrary,
                true);
        add(addWidget, registerWidget, managePresetsButton, DetailsColumn.LABEL);

        return new LabelPresetControls(
                labelHeaderWidget,
                labelToggleRow,
                colorCaptionWidget,
                presetCaptionWidget,
                labelPresetDropdown,
                managePresetsButton);
    }

    /**
     * Builds the rows for label behaviour: the Customize button, the label-type dropdown, the icon
     * picker row, the icon scale slider, the Show Distance toggle and the fade range slider. All
     * of them go into DetailsColumn.LABEL, in that order. Each getter and setter pair is handed
     * straight to its widget, so the widgets read and write the caller's state directly.
     */
    static LabelBehaviorControls labelBehaviorControls(int x,
                                                       int y,
                                                       int width,
                                                       int buttonHeight,
                                                       Runnable openCustomize,
                                                       LabelType currentLabelType,
                                                       Consumer<LabelType> setLabelType,
                                                       Component iconLabel,
                                                       Runnable toggleIcon,
                                                       Supplier<String> currentIconId,
                                                       Supplier<Float> iconScaleGetter,
                                                       Consumer<Float> iconScaleSetter,
                                                       Function<Float, Component> iconScaleLabel,
                                                       float iconScaleDefault,
                                                       BooleanSupplier showDistanceGetter,
                                                       Runnable toggleShowDistance,
                                                       Supplier<Float> labelFadeStartGetter,
                                                       Supplier<Float> labelFadeEndGetter,
                                                       BiConsumer<Float, Float> setLabelFadeRange,
                                                       Supplier<Component> labelFadeRangeLabel,
                                                       Supplier<Float> defaultLabelFadeStart,
                                                       Supplier<Float> defaultLabelFadeEnd,
                                                       Consumer<AbstractWidget> addWidget,
                                                       BiConsumer<AbstractWidget, DetailsColumn> registerWidget) {
        int w = Math.max(0, width);
        int left = x;
        int top = y;

        UiButton labelCustomizeButton = new UiButton(
                left,
                top,
                w,
                buttonHeight,
                Component.literal("Customize"),
                openCustomize,
                true,
                UiButton.Style.DEFAULT);
        add(addWidget, registerWidget, labelCustomizeButton, DetailsColumn.LABEL);

        // The options are a fixed list of four types. The initial selection and every value the
        // user picks both pass through WaypointListRules.normalizeLabelType, so setLabelType only
        // ever receives the normalized form.
        UiDropdown<LabelType> labelTypeDropdown = new UiDropdown<>(
                left,
                top,
                w,
                buttonHeight,
                List.of(LabelType.INITIAL, LabelType.TEXT, LabelType.ICON, LabelType.STYLIST),
                WaypointListRules.normalizeLabelType(currentLabelType),
                v -> "Label Type: " + switch (v) {
                    // Only TEXT, ICON and STYLIST have their own names; any other constant,
                    // including INITIAL, shows as "Initial". For example, TEXT becomes "Label
                    // Type: Text" and INITIAL becomes "Label Type: Initial".
                    case TEXT -> "Text";
                    case ICON -> "Icon";
                    case STYLIST -> "Stylist";
                    default -> "Initial";
                },
                v -> setLabelType.accept(WaypointListRules.normalizeLabelType(v)),
                UiDropdown.Style.EMBEDDED_ROW);
        add(addWidget, registerWidget, labelTypeDropdown, DetailsColumn.LABEL);

        // The icon row gets currentIconId as a Supplier, not a String, so it can read the current
        // icon id again whenever it needs it.
        IconPickerRowWidget iconButton = new IconPickerRowWidget(
                left,
                top,
                w,
                buttonHeight,
                iconLabel,
                toggleIcon,
                currentIconId);
        add(addWidget, registerWidget, iconButton, DetailsColumn.LABEL);

        // The getter and setter give the slider live access to the icon scale. iconScaleDefault is
        // passed as a plain float, so its value is fixed when the controls are built.
        WaypointRangedFloatSlider iconScaleSlider = new WaypointRangedFloatSlider(
                left,
                top,
                w,
                buttonHeight,
                iconScaleGetter,
                iconScaleSetter,
                0.5f,
                4.0f,
                0.1f,
                iconScaleLabel,
                iconScaleDefault);
        add(addWidget, registerWidget, iconScaleSlider, DetailsColumn.LABEL);

        ToggleRowWidget showDistanceRow = new ToggleRowWidget(
                left,
                top,
                w,
                buttonHeight,
                "Show Distance",
                showDistanceGetter,
                toggleShowDistance);
        add(addWidget, registerWidget, showDistanceRow, DetailsColumn.LABEL);

        // The fade start and end are read through two separate getters but written together in one
        // setLabelFadeRange call, so both ends change at once. The default start and end are
        // passed as Suppliers, so the slider decides when to read them instead of taking a fixed
        // value now.
        UiRangeSlider labelFadeRangeSlider = new UiRangeSlider(
                left,
                top,
                w,
                buttonHeight,
                0.0f,
                10.0f,
                0.1f,
                2.0f,
                labelFadeStartGetter,
                labelFadeEndGetter,
                setLabelFadeRange,
                labelFadeRangeLabel,
                defaultLabelFadeStart,
                defaultLabelFadeEnd);
        add(addWidget, registerWidget, labelFadeRangeSlider, DetailsColumn.LABEL);

        return new LabelBehaviorControls(
                labelCustomizeButton,
                labelTypeDropdown,
                iconButton,
                iconScaleSlider,
                showDistanceRow,
                labelFadeRangeSlider);
    }

    /**
     * Builds the Block Display section in DetailsColumn.BLOCK, then the rows of
     * DetailsColumn.FULL. The caller builds three of the FULL widgets itself. folderKeybindRow
     * goes through add(), so it is both added and registered. openClumpToggleButton and
     * groupCollapseDistanceSlider are only registered, so the caller has to add them to the screen
     * itself.
     */
    static BlockAndFullControls blockAndFullControls(int x,
                                                    int y,
                                                    int width,
                                                    int buttonHeight,
                                                    BooleanSupplier blockEnabled,
                                                    Runnable toggleBlockDisplay,
                                                    BooleanSupplier renderThroughWalls,
                                                    Runnable toggleRenderThroughBlocks,
                                                    Supplier<Float> outlineThicknessGetter,
                                                    Consumer<Float> outlineThicknessSetter,
                                                    Function<Float, Component> outlineThicknessLabel,
                                                    float outlineThicknessDefault,
                                                    AbstractWidget openClumpToggleButton,
                                                    FolderKeybindRowWidget folderKeybindRow,
                                                    BooleanSupplier currentLockEnabled,
                                                    Runnable toggleCurrentLock,
                                                    ToggleRowWidget.IconRenderer lockIconRenderer,
                                                    AbstractWidget groupCollapseDistanceSlider,
                                                    Consumer<AbstractWidget> addWidget,
                                                    BiConsumer<AbstractWidget, DetailsColumn> registerWidget) {
        int w = Math.max(0, width);
        int left = x;
        int top = y;

        // A spacer of zero height opens the BLOCK column. It is returned so the caller can
        // position the settings group by it.
        SpacerWidget settingsGroupSpacer = new SpacerWidget(left, top, w, 0);
        add(addWidget, registerWidget, settingsGroupSpacer, DetailsColumn.BLOCK);

        // As in the Label section, the header is a fixed 20 tall.
        SectionHeaderWidget blockHeaderWidget = new SectionHeaderWidget(left, top, w, 20, "Block Display");
        add(addWidget, registerWidget, blockHeaderWidget, DetailsColumn.BLOCK);

        ToggleRowWidget blockToggleRow = new ToggleRowWidget(
                left,
                top,
                w,
                buttonHeight,
                "Block Display",
                blockEnabled,
                toggleBlockDisplay);
        add(addWidget, registerWidget, blockToggleRow, DetailsColumn.BLOCK);

        ToggleRowWidget throughWallsRow = new ToggleRowWidget(
                left,
                top,
                w,
                buttonHeight,
                "Render Through Walls",
                renderThroughWalls,
                toggleRenderThroughBlocks);
        add(addWidget, registerWidget, throughWallsRow, DetailsColumn.BLOCK);

        WaypointRangedFloatSlider outlineThicknessSlider = new WaypointRangedFloatSlider(
                left,
                top,
                w,
                buttonHeight,
                outlineThicknessGetter,
                outlineThicknessSetter,
                0.5f,
                6.0f,
                0.1f,
                outlineThicknessLabel,
                outlineThicknessDefault);
        add(addWidget, registerWidget, outlineThicknessSlider, DetailsColumn.BLOCK);

        // This widget is registered directly instead of going through add(). The null check
        // matches the one in add(), so a missing registerWidget skips it. FULL registration order
        // is: the clump toggle, the keybind row, the Locked row, then the collapse-distance
        // slider.
        if (registerWidget != null) {
            registerWidget.accept(openClumpToggleButton, DetailsColumn.FULL);
        }
        add(addWidget, registerWidget, folderKeybindRow, DetailsColumn.FULL);

        // Unlike the other toggle rows in this method, this one takes an icon renderer from the
        // caller.
        ToggleRowWidget lockedToggleRow = new ToggleRowWidget(
                left,
                top,
                w,
                buttonHeight,
                "Locked",
                currentLockEnabled,
                toggleCurrentLock,
                lockIconRenderer);
        add(addWidget, registerWidget, lockedToggleRow, DetailsColumn.FULL);

        if (registerWidget != null) {
            registerWidget.accept(groupCollapseDistanceSlider, DetailsColumn.FULL);
        }

        // The two widgets that were only registered are left out of the record, because the caller
        // already holds them.
        return new BlockAndFullControls(
                settingsGroupSpacer,
                blockHeaderWidget,
                blockToggleRow,
                throughWallsRow,
                outlineThicknessSlider,
                folderKeybindRow,
                lockedToggleRow);
    }

    /**
     * Builds the icon controls of a label: the icon-type caption and dropdown, a caption and
     * dropdown for block icons, a dropdown for custom icons, a spacer row for the initial preview,
     * and a Browse button. All go into DetailsColumn.LABEL. Both value dropdowns and the spacer
     * are always created, whatever currentSource is. WaypointDetailsIconPreviewPresenter chooses
     * among them later by their visible flags.
     */
    static LabelIconControls labelIconControls(int x,
                                              int y,
                                              int width,
                                              int buttonHeight,
                                              Font font,
                                              IconElement.Source currentSource,
                                              Consumer<IconElement.Source> setSource,
                                              List<String> pinnedBlockIconValues,
                                              String currentBlockIconValue,
                                              Function<String, String> blockIconLabeler,
                                              Function<String, ItemStack> blockIconer,
                                              Consumer<String> setBlockIcon,
                                              List<String> pinnedCustomIconValues,
                                              String currentCustomIconValue,
                                              Function<String, String> customIconLabeler,
                                              Consumer<String> setCustomIcon,
                                              Runnable openIconValuePicker,
                                              Consumer<AbstractWidget> addWidget,
                                              BiConsumer<AbstractWidget, DetailsColumn> registerWidget) {
        int w = Math.max(0, width);
        int left = x;
        int top = y;

        CaptionWidget iconTypeCaptionWidget = new CaptionWidget(
                left,
                top,
                w,
                font.lineHeight,
                "Icon Type");
        add(addWidget, registerWidget, iconTypeCaptionWidget, DetailsColumn.LABEL);

        // Only these three sources are offered, in this order. FIRST_LETTER is shown as "Initial".
        UiDropdown<IconElement.Source> labelIconTypeDropdown = new UiDropdown<>(
                left,
                top,
                w,
                buttonHeight,
                List.of(IconElement.Source.BLOCK, IconElement.Source.FIRST_LETTER, IconElement.Source.CUSTOM),
                currentSource,
                v -> switch (v != null ? v : IconElement.Source.FIRST_LETTER) {
                    // A null option or selection is labelled as FIRST_LETTER, so it shows
                    // "Initial" instead of reaching the switch as null.
                    case BLOCK -> "Block";
                    case CUSTOM -> "Custom";
                    default -> "Initial";
                },
                setSource,
                UiDropdown.Style.EMBEDDED_ROW);
        add(addWidget, registerWidget, labelIconTypeDropdown, DetailsColumn.LABEL);

        CaptionWidget blockIconCaptionWidget = new CaptionWidget(
                left,
                top,
                w,
                font.lineHeight,
                "Block");
        add(addWidget, registerWidget, blockIconCaptionWidget, DetailsColumn.LABEL);

        // The block dropdown also takes blockIconer, which maps each option string to an
        // ItemStack. The custom dropdown below takes no such function.
        UiDropdown<String> blockIconDropdown = new UiDropdown<>(
                left,
                top,
                w,
                buttonHeight,
                pinnedBlockIconValues,
                currentBlockIconValue,
                blockIconLabeler,
                blockIconer,
                setBlockIcon,
                UiDropdown.Style.EMBEDDED_ROW).showHeaderIcon(false);
        add(addWidget, registerWidget, blockIconDropdown, DetailsColumn.LABEL);

        UiDropdown<String> customIconDropdown = new UiDropdown<>(
                left,
                top,
                w,
                buttonHeight,
                pinnedCustomIconValues,
                currentCustomIconValue,
                customIconLabeler,
                setCustomIcon,
                UiDropdown.Style.EMBEDDED_ROW).showHeaderIcon(false);
        add(addWidget, registerWidget, customIconDropdown, DetailsColumn.LABEL);

        // This spacer has no control of its own. It reserves a row of buttonHeight whose y and
        // height the preview presenter uses as its anchor for FIRST_LETTER icons and for mixed
        // icon types.
        SpacerWidget initialIconPreviewAnchor = new SpacerWidget(left, top, w, buttonHeight);
        add(addWidget, registerWidget, initialIconPreviewAnchor, DetailsColumn.LABEL);

        UiButton labelIconValueButton = new UiButton(
                left,
                top,
                w,
                buttonHeight,
                Component.literal("Browse"),
                openIconValuePicker,
                true);
        add(addWidget, registerWidget, labelIconValueButton, DetailsColumn.LABEL);

        return new LabelIconControls(
                iconTypeCaptionWidget,
                labelIconTypeDropdown,
                blockIconCaptionWidget,
                blockIconDropdown,
                customIconDropdown,
                initialIconPreviewAnchor,
                labelIconValueButton);
    }

    /**
     * Each callback is skipped on its own when it is null, so a caller can add without
     * registering, or register without adding. When both are set, addWidget always runs before
     * registerWidget.
     */
    private static void add(Consumer<AbstractWidget> addWidget,
                            BiConsumer<AbstractWidget, DetailsColumn> registerWidget,
                            AbstractWidget widget,
                            DetailsColumn column) {
        if (addWidget != null) {
            addWidget.accept(widget);
        }
        if (registerWidget != null) {
            registerWidget.accept(widget, column);
        }
    }

    /**
     * The records only hold the built widgets so the caller can reach them after building. They
     * have no behaviour of their own.
     */
    record LabelPresetControls(SectionHeaderWidget labelHeaderWidget,
                               ToggleRowWidget labelToggleRow,
                               CaptionWidget colorCaptionWidget,
                               CaptionWidget presetCaptionWidget,
                               UiDropdown<LabelPreset> labelPresetDropdown,
                               UiButton managePresetsButton) {
    }

    /**
     * iconButton is typed as AbstractWidget even though it is built as an IconPickerRowWidget.
     */
    record LabelBehaviorControls(UiButton labelCustomizeButton,
                                 UiDropdown<LabelType> labelTypeDropdown,
                                 AbstractWidget iconButton,
                                 WaypointRangedFloatSlider iconScaleSlider,
                                 ToggleRowWidget showDistanceRow,
                                 UiRangeSlider labelFadeRangeSlider) {
    }

    /**
     * openClumpToggleButton and groupCollapseDistanceSlider are not fields here, because the
     * caller passed them in and still holds them.
     */
    record BlockAndFullControls(AbstractWidget settingsGroupSpacer,
                                SectionHeaderWidget blockHeaderWidget,
                                ToggleRowWidget blockToggleRow,
                                ToggleRowWidget throughWallsRow,
                                WaypointRangedFloatSlider outlineThicknessSlider,
                                FolderKeybindRowWidget folderKeybindRow,
                                ToggleRowWidget lockedToggleRow) {
    }

    /**
     * blockIconDropdown, customIconDropdown and initialIconPreviewAnchor are the three widgets
     * that WaypointDetailsIconPreviewPresenter can use as its preview anchor.
     */
    record LabelIconControls(CaptionWidget iconTypeCaptionWidget,
                             UiDropdown<IconElement.Source> labelIconTypeDropdown,
                             CaptionWidget blockIconCaptionWidget,
                             UiDropdown<String> blockIconDropdown,
                             UiDropdown<String> customIconDropdown,
                             SpacerWidget initialIconPreviewAnchor,
                             UiButton labelIconValueButton) {
    }
}
