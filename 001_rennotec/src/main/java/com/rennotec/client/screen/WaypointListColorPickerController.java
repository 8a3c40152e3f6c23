/*
 * Runs the color controls of the waypoint list screen: a row of nine quick-color swatches, an
 * expandable HSV overlay with a saturation/value square, a hue slider and a hex text field, and a
 * preset editor that rewrites the stored color of one swatch. Every method is static and keeps its
 * state in fields of the passed screen, such as the current hue, saturation, value and RGB, the
 * expand and closing-animation flags, and the preset-edit slot. Clicks come in through
 * handleColorSwatchClick and handleColorPickerOverlayClick and go to setCurrentHsv or to the
 * preset-edit updaters, and the result is then written back into the hex field. Geometry is
 * recomputed from screen fields on every call through the renderer's helpers, so hit tests use the
 * same layout inputs as drawing.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ColorUtil;
import com.rennotec.client.HsvPickerMath;
import com.rennotec.client.UiScale;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointColors;
import com.rennotec.client.compat.InputCompat;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Holder for static helpers only; the private constructor blocks instantiation.
 */
final class WaypointListColorPickerController {
    private WaypointListColorPickerController() {
    }

    /**
     * Looks up the stored RGB of a swatch slot, with one of two preset sets chosen by whether the
     * folder editor is active, so swatches show different colors when a folder is being edited.
     */
    static int quickColorSwatchRgb(WaypointListScreen screen, int index) {
        return WaypointColors.presetRgb(WaypointListDetailsStateController.folderEditorActive(screen), index);
    }

    /**
     * Returns true when the click landed on a swatch and was handled. Swatches sit in one row
     * starting at hsvSquareX on hsvSquareY, each step being size plus gap; with size 16 and gap 2,
     * slot 3 spans x from hsvSquareX+54 to hsvSquareX+70. A double click opens the preset editor
     * for that slot instead of applying its color.
     */
    static boolean handleColorSwatchClick(WaypointListScreen screen, double mouseX, double mouseY, boolean doubleClick) {
        // Uses the same visibility conditions as renderColorSwatches, so only drawn swatches take
        // clicks, and also refuses clicks while the current edit is locked.
        if (screen.hsvSquareSize <= 0 || screen.colorEyedropperButton == null || !screen.colorEyedropperButton.visible || screen.isCurrentEditLocked()) {
            return false;
        }
        int swatchSize = colorSwatchSize(screen);
        boolean wideEditor = WaypointListDetailsStateController.wideCollectionEditorActive(screen);
        int swatchGap = WaypointListColorPickerRenderer.swatchGap(wideEditor, largeUiScale(screen));
        int swatchY = screen.hsvSquareY;
        // The count of nine must match the swatch count passed to renderSwatches, or drawn
        // swatches and click targets drift apart.
        for (int i = 0; i < 9; i++) {
            int swatchX = screen.hsvSquareX + i * (swatchSize + swatchGap);
            if (WaypointListRules.isMouseOverRect(mouseX, mouseY, swatchX, swatchY, swatchSize, swatchSize)) {
                if (doubleClick) {
                    openColorPresetEditor(screen, i);
                    return true;
                }
                float[] hsv = ColorUtil.rgbToHsv(quickColorSwatchRgb(screen, i));
                // The color goes onto waypoints only when one is selected or a bulk edit is
                // active; otherwise it only changes the screen's current color.
                setCurrentHsv(screen, hsv[0], hsv[1], hsv[2], screen.selected != null || screen.isBulkEditActive());
                // With nothing selected the color belongs to the draft of a new waypoint, so the
                // draft is flagged as changed by the user.
                if (screen.selected == null && !screen.isBulkEditActive()) {
                    screen.createDraftTouched = true;
                }
                screen.updateActionButtons();
                return true;
            }
        }
        return false;
    }

    /**
     * Enters preset-edit mode for one slot. The current HSV is saved first because loading the
     * preset color overwrites it, and closeColorPresetEditor falls back to the saved values when
     * there is no edit anchor.
     */
    static void openColorPresetEditor(WaypointListScreen screen, int index) {
        screen.colorPresetEditMode = true;
        screen.colorPresetEditFolder = WaypointListDetailsStateController.folderEditorActive(screen);
        screen.colorPresetEditIndex = index;
        screen.colorPresetEditReturnHueDeg = screen.currentHueDeg;
        screen.colorPresetEditReturnSaturation = screen.currentSaturation;
        screen.colorPresetEditReturnValue = screen.currentValue;
        openExpandedColorPicker(screen);
        float[] hsv = ColorUtil.rgbToHsv(WaypointColors.presetRgb(screen.colorPresetEditFolder, screen.colorPresetEditIndex));
        // Passing false keeps the preset's color off any selected waypoints while it is only being
        // shown for editing.
        setCurrentHsv(screen, hsv[0], hsv[1], hsv[2], false);
        if (screen.colorHexField != null) {
            syncHexFieldToCurrentColor(screen);
            screen.setFocused(screen.colorHexField);
            screen.colorHexField.setFocused(true);
            // Highlight at 0 with the cursor at the end selects the whole hex text, so typing
            // replaces it.
            screen.colorHexField.setHighlightPos(0);
            screen.colorHexField.setCursorPosition(screen.colorHexField.getValue().length());
        }
    }

    /**
     * With animations off the start time is 0, which is harmless because colorPickerVisualProgress
     * then returns 1 without reading it.
     */
    static void openExpandedColorPicker(WaypointListScreen screen) {
        screen.colorPickerExpanded = true;
        screen.colorPickerClosing = false;
        screen.colorPickerAnimStartedAtMs = UiAnimations.all() ? System.currentTimeMillis() : 0L;
    }

    /**
     * Stops any square or hue drag and hides the hex field at once. With animations on, the picker
     * stays expanded with the closing flag set, and colorPickerVisualProgress finishes the
     * collapse once the animation ends; otherwise it collapses immediately.
     */
    static void closeExpandedColorPicker(WaypointListScreen screen) {
        if (!screen.colorPickerExpanded) {
            return;
        }
        screen.hsvDragSv = false;
        screen.hsvDragHue = false;
        hideAndUnfocusColorHexField(screen);
        if (UiAnimations.all()) {
            screen.colorPickerClosing = true;
            screen.colorPickerAnimStartedAtMs = System.currentTimeMillis();
        } else {
            screen.colorPickerExpanded = false;
            screen.colorPickerClosing = false;
            screen.colorPickerAnimStartedAtMs = 0L;
        }
    }

    /**
     * Returns the picker's 0 to 1 reveal amount over a 145 ms eased animation, reversed while
     * closing. It has a side effect: the closing animation only resets the expand flags when this
     * method is called after the time is up, which renderExpandedColorPickerOverlay does on each
     * frame.
     */
    static float colorPickerVisualProgress(WaypointListScreen screen) {
        if (!screen.colorPickerExpanded) {
            return 0.0f;
        }
        if (!UiAnimations.all()) {
            return 1.0f;
        }
        float t = UiAnimations.progress(screen.colorPickerAnimStartedAtMs, 145L);
        float eased = UiAnimations.easeOutCubic(t);
        if (screen.colorPickerClosing) {
            eased = 1.0f - eased;
            // Closing animation finished: fully collapse the picker.
            if (t >= 1.0f) {
                screen.colorPickerExpanded = false;
                screen.colorPickerClosing = false;
                screen.colorPickerAnimStartedAtMs = 0L;
                hideAndUnfocusColorHexField(screen);
                return 0.0f;
            }
        }
        // The clamp keeps the value inside 0 to 1 whatever the easing returns.
        return net.minecraft.util.Mth.clamp(eased, 0.0f, 1.0f);
    }

    /**
     * Setting the index to -1 makes updateColorPresetEditRgb and the reset button ignore later
     * input. The current color then goes back to the edit target's color and the hex field is
     * refreshed to show it.
     */
    static void closeColorPresetEditor(WaypointListScreen screen) {
        if (!screen.colorPresetEditMode) {
            return;
        }
        screen.colorPresetEditMode = false;
        screen.colorPresetEditIndex = -1;
        restoreCurrentColorFromEditTarget(screen);
        syncHexFieldToCurrentColor(screen);
    }

    /**
     * Writes the new color into the preset slot, then mirrors it into the current HSV without
     * touching waypoints, and finally into the hex field, so the preset, the overlay and the text
     * stay in step.
     */
    static void updateColorPresetEditRgb(WaypointListScreen screen, int rgb) {
        if (!screen.colorPresetEditMode || screen.colorPresetEditIndex < 0) {
            return;
        }
        WaypointColors.setPresetRgb(screen.colorPresetEditFolder, screen.colorPresetEditIndex, rgb);
        float[] hsv = ColorUtil.rgbToHsv(rgb);
        setCurrentHsv(screen, hsv[0], hsv[1], hsv[2], false);
        syncHexFieldToCurrentColor(screen);
    }

    static void updateColorPresetEditHsv(WaypointListScreen screen, float hueDeg, float saturation, float value) {
        // Saturation and value are clamped before conversion and the result is masked to 24 bits;
        // hue is passed through unchanged.
        int rgb = ColorUtil.hsvToRgb(hueDeg, net.minecraft.util.Mth.clamp(saturation, 0.0f, 1.0f), net.minecraft.util.Mth.clamp(value, 0.0f, 1.0f)) & 0xFFFFFF;
        updateColorPresetEditRgb(screen, rgb);
    }

    /**
     * Keeps the current hue and maps the mouse point inside the square to saturation and value,
     * then stores the result in the preset slot.
     */
    static void updateColorPresetHsvFromSquare(WaypointListScreen screen, double mouseX, double mouseY) {
        int pickerY = expandedColorPickerY(screen);
        int squareSize = expandedColorPickerSquareSize(screen);
        HsvPickerMath.SaturationValue point = HsvPickerMath.saturationValue(mouseX, mouseY, expandedColorPickerX(screen), pickerY, squareSize);
        updateColorPresetEditHsv(screen, screen.currentHueDeg, point.saturation(), point.value());
    }

    /**
     * Maps the vertical mouse position along the slider, which uses the square's height, to a hue
     * while keeping saturation and value.
     */
    static void updateColorPresetHueFromSlider(WaypointListScreen screen, double mouseY) {
        int pickerY = expandedColorPickerY(screen);
        updateColorPresetEditHsv(screen, HsvPickerMath.hueDegrees(mouseY, pickerY, expandedColorPickerSquareSize(screen)), screen.currentSaturation, screen.currentValue);
    }

    /**
     * Reset is offered only in preset-edit mode with a valid slot whose color differs from that
     * slot's default.
     */
    static boolean colorPresetEditCanReset(WaypointListScreen screen) {
        return screen.colorPresetEditMode
                && screen.colorPresetEditIndex >= 0
                && !WaypointColors.presetMatchesDefault(screen.colorPresetEditFolder, screen.colorPresetEditIndex);
    }

    static void resetColorPresetEditSlot(WaypointListScreen screen) {
        if (!screen.colorPresetEditMode || screen.colorPresetEditIndex < 0 || !colorPresetEditCanReset(screen)) {
            return;
        }
        int rgb = WaypointColors.defaultPresetRgb(screen.colorPresetEditFolder, screen.colorPresetEditIndex);
        // Sending the default through updateColorPresetEditRgb updates the slot, the current color
        // and the hex field together.
        updateColorPresetEditRgb(screen, rgb);
    }

    /**
     * Prefers the color of the current edit anchor and otherwise uses the values saved by
     * openColorPresetEditor; false keeps this restore from writing anything to waypoints.
     */
    static void restoreCurrentColorFromEditTarget(WaypointListScreen screen) {
        Waypoint anchor = screen.currentEditAnchor();
        if (anchor != null) {
            setCurrentHsv(screen, anchor.getHueDeg(), anchor.getSaturation(), anchor.getValue(), false);
            return;
        }
        setCurrentHsv(screen, screen.colorPresetEditReturnHueDeg, screen.colorPresetEditReturnSaturation, screen.colorPresetEditReturnValue, false);
    }

    static void renderColorSwatches(WaypointListScreen screen, GuiGraphics guiGraphics) {
        if (guiGraphics == null || screen.hsvSquareSize <= 0 || screen.colorEyedropperButton == null || !screen.colorEyedropperButton.visible) {
            return;
        }
        int swatchSize = colorSwatchSize(screen);
        boolean wideEditor = WaypointListDetailsStateController.wideCollectionEditorActive(screen);
        boolean largeLayout = largeUiScale(screen);
        int swatchGap = WaypointListColorPickerRenderer.swatchGap(wideEditor, largeLayout);
        // Available width is only computed for the large layout; the normal layout's renderer call
        // gets 0.
        int availableWidth = largeLayout ? colorSwatchAvailableWidth(screen, wideEditor) : 0;
        WaypointListColorPickerRenderer.renderSwatches(
                guiGraphics,
                screen.colorEyedropperButton,
                screen.hsvSquareX,
                screen.hsvSquareY,
                swatchSize,
                swatchGap,
                9,
                screen.currentColorRgb,
                screen.isCurrentEditLocked(),
                wideEditor,
                largeLayout,
                availableWidth,
                index -> quickColorSwatchRgb(screen, index)
        );
    }

    /**
     * In the large layout the swatch size is fitted to the width left in the row; otherwise it
     * comes from the details scroll width and the label header width.
     */
    static int colorSwatchSize(WaypointListScreen screen) {
        boolean wideEditor = WaypointListDetailsStateController.wideCollectionEditorActive(screen);
        boolean largeLayout = largeUiScale(screen);
        if (largeLayout) {
            return WaypointListColorPickerRenderer.swatchSizeForAvailable(
                    wideEditor,
                    colorSwatchAvailableWidth(screen, wideEditor),
                    true
            );
        }
        DetailsLayoutMetrics metrics = detailsLayoutMetrics(screen, wideEditor);
        return WaypointListColorPickerRenderer.swatchSize(wideEditor, screen.detailsScrollWidth, metrics.labelHeaderWidth(), false);
    }

    private static int colorSwatchAvailableWidth(WaypointListScreen screen, boolean wideEditor) {
        return colorSwatchAvailableWidth(detailsLayoutMetrics(screen, wideEditor), wideEditor);
    }

    /**
     * The row starts at labelX plus rowInset in the wide editor, else at labelX plus 14, and ends
     * rowInset plus 2 before the header's right edge. With labelX 100, header width 200 and
     * rowInset 6 in the normal editor, that is 292 minus 114, so 178; a negative span is clamped
     * to 0.
     */
    private static int colorSwatchAvailableWidth(DetailsLayoutMetrics metrics, boolean wideEditor) {
        int rowX = wideEditor ? metrics.labelX + metrics.rowInset : metrics.labelX + 14;
        int rowRight = metrics.labelX + metrics.labelHeaderWidth() - metrics.rowInset - 2;
        return Math.max(0, rowRight - rowX);
    }

    private static DetailsLayoutMetrics detailsLayoutMetrics(WaypointListScreen screen, boolean wideEditor) {
        return DetailsLayoutMetrics.from(
                screen.detailsScrollLeft,
                screen.detailsScrollWidth,
                screen.settingsRowGap,
                screen.labelIconValueButton != null ? screen.labelIconValueButton.getHeight() : 22,
                wideEditor,
                screen.commonBulkFieldsEditorActive(),
                WaypointListDetailsStateController.folderEditorActive(screen)
        );
    }

    /**
     * A null screen counts as the normal layout.
     */
    static boolean largeUiScale(WaypointListScreen screen) {
        return screen != null && UiScale.usesLargeMenuLayout(screen.minecraftClient(), WaypointsClient.getConfig());
    }

    /**
     * Applies typed hex text. Updates made while syncHexFieldToCurrentColor is writing the field
     * are ignored.
     */
    static void applyHexColorIfValid(WaypointListScreen screen, String raw) {
        if (screen.suppressColorHexFieldUpdate || raw == null) {
            return;
        }
        Integer parsed = HexColorText.parseFlexible(raw);
        // Complete but unparseable input falls back to black.
        if (parsed == null && raw != null && !raw.isBlank() && !HexColorText.looksLikeIncompleteHex(raw)) {
            parsed = 0;
        }
        if (parsed == null) {
            return;
        }
        // Only the low 24 bits are kept, dropping any alpha or higher bits from the parsed value.
        int rgb = parsed & 0xFFFFFF;
        // In preset-edit mode the text edits the preset slot and never the selected waypoints.
        if (screen.colorPresetEditMode) {
            updateColorPresetEditRgb(screen, rgb);
            return;
        }
        float[] hsv = ColorUtil.rgbToHsv(rgb);
        setCurrentHsv(screen, hsv[0], hsv[1], hsv[2], screen.selected != null || screen.isBulkEditActive());
        if (screen.selected == null && !screen.isBulkEditActive()) {
            screen.createDraftTouched = true;
        }
        screen.updateActionButtons();
    }

    /**
     * Saturation and value are clamped to 0..1 and the hue is stored as given; RGB is recomputed
     * from them. Waypoints change only when applyToSelected is true and there is an edit anchor. A
     * locked edit still updates the screen's current color but leaves waypoints alone and only
     * refreshes the buttons.
     */
    static void setCurrentHsv(WaypointListScreen screen, float hueDeg, float saturation, float value, boolean applyToSelected) {
        screen.currentHueDeg = hueDeg;
        screen.currentSaturation = net.minecraft.util.Mth.clamp(saturation, 0.0f, 1.0f);
        screen.currentValue = net.minecraft.util.Mth.clamp(value, 0.0f, 1.0f);
        screen.currentColorRgb = ColorUtil.hsvToRgb(screen.currentHueDeg, screen.currentSaturation, screen.currentValue) & 0xFFFFFF;
        if (applyToSelected && screen.currentEditAnchor() != null) {
            List<Waypoint> bulkSelection = screen.currentBulkEditSelection();
            EditCollection bulkCollection = screen.currentBulkEditCollection();
            // A non-null bulk collection means every waypoint in the bulk selection gets the
            // color; otherwise only the single selected waypoint does.
            if (bulkCollection != null) {
                if (screen.isCurrentEditLocked()) {
                    screen.updateActionButtons();
                    return;
                }
                // The undo state is pushed before any waypoint changes, so undo can return to the
                // colors from before the edit.
                screen.pushUndoStateForEditIfNeeded("color");
                for (Waypoint waypoint : bulkSelection) {
                    if (waypoint == null) {
                        continue;
                    }
                    waypoint.setColorHsv(screen.currentHueDeg, screen.currentSaturation, screen.currentValue);
                    // A clump passes its new color and icon on to its members, so they keep the
                    // clump's appearance.
                    if (waypoint.getType() == Waypoint.Type.CLUMP) {
                        WaypointsClient.waypointManager.syncClumpMembersAppearance(waypoint.getId(), waypoint.getColor(), waypoint.getIconId());
                    }
                }
                // Marks unsaved changes, rebuilds the list so the rows show the new color, and
                // refreshes the buttons.
                screen.markDirty();
                screen.rebuildList();
                screen.updateActionButtons();
                return;
            }
            // For a single waypoint the lock check also covers its containers.
            if (screen.isSelectedLockedIncludingContainers()) {
                screen.updateActionButtons();
                return;
            }
            screen.pushUndoStateForEditIfNeeded("color");
            screen.selected.setColorHsv(screen.currentHueDeg, screen.currentSaturation, screen.currentValue);
            if (screen.selected.getType() == Waypoint.Type.CLUMP) {
                WaypointsClient.waypointManager.syncClumpMembersAppearance(screen.selected.getId(), screen.selected.getColor(), screen.selected.getIconId());
            }
            screen.markDirty();
            screen.rebuildList();
            screen.updateActionButtons();
        }
    }

    /**
     * Draws the expanded overlay, or hides the hex field when the picker is collapsed or has no
     * layout. The progress call here is also what completes a pending close.
     */
    static void renderExpandedColorPickerOverlay(WaypointListScreen screen, GuiGraphics guiGraphics) {
        if (!screen.colorPickerExpanded || screen.hsvSquareSize <= 0) {
            hideColorHexFieldFromWidgetPass(screen);
            return;
        }
        float pickerT = colorPickerVisualProgress(screen);
        // At 0.06 or less of the reveal the overlay is skipped and the hex field hidden, so the
        // field cannot be used during the first and last instants of the animation.
        if (pickerT <= 0.06f) {
            hideColorHexFieldFromWidgetPass(screen);
            return;
        }
        int overlaySize = expandedColorPickerSquareSize(screen);
        WaypointListColorPickerRenderer.renderExpandedOverlay(
                guiGraphics,
                screen.colorHexField,
                WaypointListScreen.RESET_ICON_TEX,
                expandedColorPickerX(screen),
                screen.hsvSquareY + colorSwatchSize(screen) + 8,
                overlaySize,
                14,
                20,
                screen.colorPresetEditMode,
                screen.colorPickerClosing,
                pickerT,
                screen.currentHueDeg,
                screen.currentSaturation,
                screen.currentValue,
                colorPresetEditCanReset(screen),
                isMouseOverColorPresetResetButton(screen, screen.lastScaledMouseX, screen.lastScaledMouseY)
        );
    }

    /**
     * Hides and disables the hex field for this frame but leaves focus alone, unlike
     * hideAndUnfocusColorHexField.
     */
    static void hideColorHexFieldFromWidgetPass(WaypointListScreen screen) {
        if (screen.colorHexField != null) {
            screen.colorHexField.visible = false;
            screen.colorHexField.active = false;
        }
    }

    static void hideAndUnfocusColorHexField(WaypointListScreen screen) {
        if (screen.colorHexField == null) {
            return;
        }
        screen.colorHexField.visible = false;
        screen.colorHexField.active = false;
        screen.colorHexField.setFocused(false);
        // Focus is cleared on the screen only if the hex field holds it, so focus on another
        // widget is kept.
        if (screen.getFocused() == screen.colorHexField) {
            screen.setFocused(null);
        }
    }

    /**
     * Only the primary button is handled; any other button returns false. Clicks outside the
     * overlay or on the eyedropper button close the picker and the preset editor. Inside, the
     * click goes to the hex field, starts a square or hue drag, or hits the reset button. Any
     * other point inside the overlay is still reported as handled.
     */
    static boolean handleColorPickerOverlayClick(WaypointListScreen screen, MouseButtonEvent event) {
        if (event == null || SdlInputCompat.legacyMouseButton(event) != 0) {
            return false;
        }
        if (screen.colorEyedropperButton != null && screen.colorEyedropperButton.visible && screen.colorEyedropperButton.isMouseOver(event.x(), event.y())) {
            closeExpandedColorPicker(screen);
            closeColorPresetEditor(screen);
            return true;
        }
        if (!isMouseOverColorPickerOverlay(screen, event.x(), event.y())) {
            closeExpandedColorPicker(screen);
            closeColorPresetEditor(screen);
            if (screen.colorHexField != null) {
                screen.colorHexField.setFocused(false);
            }
            return true;
        }
        if (screen.colorHexField != null && WaypointListRules.isMouseOverRect(
                event.x(),
                event.y(),
                screen.colorHexField.getX(),
                screen.colorHexField.getY(),
                screen.colorHexField.getWidth(),
                screen.colorHexField.getHeight())) {
            screen.setFocused(screen.colorHexField);
            screen.colorHexField.setFocused(true);
            // After focusing the field the click is forwarded to it, so it can place the cursor;
            // its result is the return value.
            return InputCompat.mouseClicked(screen.colorHexField, event, false);
        }
        if (isMouseOverHsvSquare(screen, event.x(), event.y())) {
            // The drag flag is set so later mouse moves keep updating saturation and value until
            // it is cleared.
            screen.hsvDragSv = true;
            if (screen.colorPresetEditMode) {
                updateColorPresetHsvFromSquare(screen, event.x(), event.y());
            } else {
                updateHsvFromSquare(screen, event.x(), event.y(), screen.selected != null || screen.isBulkEditActive());
            }
            // setCurrentHsv does not touch the hex field, so the text is refreshed here after the
            // change.
            syncHexFieldToCurrentColor(screen);
            return true;
        }
        if (isMouseOverHsvHue(screen, event.x(), event.y())) {
            screen.hsvDragHue = true;
            if (screen.colorPresetEditMode) {
                updateColorPresetHueFromSlider(screen, event.y());
            } else {
                updateHueFromSlider(screen, event.y(), screen.selected != null || screen.isBulkEditActive());
            }
            syncHexFieldToCurrentColor(screen);
            return true;
        }
        // The reset button is only hit-tested in preset-edit mode, where it exists.
        if (screen.colorPresetEditMode && isMouseOverColorPresetResetButton(screen, event.x(), event.y())) {
            resetColorPresetEditSlot(screen);
            return true;
        }
        return true;
    }

    /**
     * The renderer's overlay rectangle includes the hue slider width and changes with preset-edit
     * mode; a collapsed picker is never hit.
     */
    static boolean isMouseOverColorPickerOverlay(WaypointListScreen screen, double mouseX, double mouseY) {
        int overlaySize = expandedColorPickerSquareSize(screen);
        return WaypointListColorPickerRenderer.isMouseOverOverlay(
                mouseX,
                mouseY,
                screen.colorPickerExpanded,
                expandedColorPickerX(screen),
                expandedColorPickerY(screen),
                overlaySize,
                screen.hsvHueWidth,
                screen.colorPresetEditMode
        );
    }

    /**
     * Uses the same x, y and size as the square and hue hit tests, so the reset button lines up
     * with what is drawn.
     */
    static boolean isMouseOverColorPresetResetButton(WaypointListScreen screen, double mouseX, double mouseY) {
        int overlaySize = expandedColorPickerSquareSize(screen);
        return WaypointListColorPickerRenderer.isMouseOverReset(
                mouseX,
                mouseY,
                screen.colorPresetEditMode,
                expandedColorPickerX(screen),
                expandedColorPickerY(screen),
                overlaySize
        );
    }

    /**
     * The suppress flag is raised around setValue so that applyHexColorIfValid ignores anything
     * this write triggers; the order of the three lines matters.
     */
    static void syncHexFieldToCurrentColor(WaypointListScreen screen) {
        if (screen.colorHexField != null) {
            screen.suppressColorHexFieldUpdate = true;
            screen.colorHexField.setValue(HexColorText.format(screen.currentColorRgb));
            screen.suppressColorHexFieldUpdate = false;
        }
    }

    /**
     * True only while the picker is expanded and the point lies inside the saturation/value
     * square.
     */
    static boolean isMouseOverHsvSquare(WaypointListScreen screen, double mouseX, double mouseY) {
        int pickerY = expandedColorPickerY(screen);
        int overlaySize = expandedColorPickerSquareSize(screen);
        int pickerX = expandedColorPickerX(screen);
        return WaypointListColorPickerRenderer.isMouseOverSquare(
                mouseX,
                mouseY,
                screen.colorPickerExpanded,
                pickerX,
                pickerY,
                overlaySize
        );
    }

    /**
     * True only while the picker is expanded and the point lies on the hue slider beside the
     * square.
     */
    static boolean isMouseOverHsvHue(WaypointListScreen screen, double mouseX, double mouseY) {
        int pickerY = expandedColorPickerY(screen);
        int overlaySize = expandedColorPickerSquareSize(screen);
        return WaypointListColorPickerRenderer.isMouseOverHue(
                mouseX,
                mouseY,
                screen.colorPickerExpanded,
                expandedColorPickerX(screen),
                pickerY,
                overlaySize,
                screen.hsvHueWidth
        );
    }

    /**
     * Keeps the current hue and sets saturation and value from the mouse point, applying to
     * waypoints only when the caller asks.
     */
    static void updateHsvFromSquare(WaypointListScreen screen, double mouseX, double mouseY, boolean applyToSelected) {
        int pickerY = expandedColorPickerY(screen);
        int squareSize = expandedColorPickerSquareSize(screen);
        HsvPickerMath.SaturationValue point = HsvPickerMath.saturationValue(mouseX, mouseY, expandedColorPickerX(screen), pickerY, squareSize);
        setCurrentHsv(screen, screen.currentHueDeg, point.saturation(), point.value(), applyToSelected);
    }

    /**
     * Keeps saturation and value and sets the hue from the vertical mouse position on the slider.
     */
    static void updateHueFromSlider(WaypointListScreen screen, double mouseY, boolean applyToSelected) {
        int pickerY = expandedColorPickerY(screen);
        setCurrentHsv(screen, HsvPickerMath.hueDegrees(mouseY, pickerY, expandedColorPickerSquareSize(screen)), screen.currentSaturation, screen.currentValue, applyToSelected);
    }

    /**
     * The overlay's top depends on the swatch size, so it moves when the swatch row is resized.
     */
    static int expandedColorPickerY(WaypointListScreen screen) {
        return WaypointListColorPickerRenderer.expandedY(screen.hsvSquareY, colorSwatchSize(screen));
    }

    /**
     * The overlay's left edge depends on preset-edit mode and the eyedropper button, so it can
     * shift when preset editing starts or ends.
     */
    static int expandedColorPickerX(WaypointListScreen screen) {
        int overlaySize = expandedColorPickerSquareSize(screen);
        return WaypointListColorPickerRenderer.expandedX(
                screen.hsvSquareX,
                overlaySize,
                screen.hsvHueWidth,
                screen.colorPresetEditMode,
                screen.colorEyedropperButton
        );
    }

    /**
     * The overlay square's size is derived only from hsvSquareSize.
     */
    static int expandedColorPickerSquareSize(WaypointListScreen screen) {
        return WaypointListColorPickerRenderer.expandedSquareSize(screen.hsvSquareSize);
    }
}
