/*
 * Draws the waypoint list screen's details panel by reading the screen's package-visible fields
 * and handing them to dedicated renderer and presenter classes. It holds no state of its own.
 * renderCustomizeLayout lays out the details scroll widgets first, then draws the edit card chrome
 * and the top field labels, so both use fresh positions. renderDetailsScrollWidgets passes the
 * scroll renderer a callback that draws shared folder sections, row dividers, the icon preview and
 * the collapse distance row. The only field any method here writes is the status toast text, which
 * is cleared when the toast renderer returns true.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.sharing.PartySyncService;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Static-only holder; the private constructor blocks instances, and every method takes the screen
 * whose fields it reads.
 */
final class WaypointListDetailsRenderCoordinator {
    private WaypointListDetailsRenderCoordinator() {
    }

    /**
     * Passes the four special rows so the divider renderer can skip them among the scroll widgets.
     */
    static void renderDetailsRowDividers(WaypointListScreen screen, GuiGraphics guiGraphics) {
        WaypointListDetailsRowDividers.render(guiGraphics,
                screen.detailsScrollWidth,
                screen.detailsScrollState.widgets(),
                screen.lockedToggleRow,
                screen.folderKeybindRow,
                screen.openClumpToggleButton,
                screen.groupCollapseDistanceSlider);
    }

    /**
     * Returns without drawing when there is no graphics context, or when more than one entry is
     * multi-selected but the screen reports no bulk edit collection.
     */
    static void renderCustomizeLayout(WaypointListScreen screen, GuiGraphics guiGraphics) {
        if (guiGraphics == null) return;

        EditCollection bulkCollection = screen.currentBulkEditCollection();
        if (screen.multiSelectedIds.size() > 1 && bulkCollection == null) return;

        // Layout must run before chrome and labels are drawn, because both read widget positions
        // set by the layout pass.
        WaypointListDetailsStateController.layoutDetailsScrollWidgets(screen);
        renderEditCardChrome(screen, guiGraphics);
        renderTopFieldLabels(screen, guiGraphics);
    }

    static void renderEditCardChrome(WaypointListScreen screen, GuiGraphics guiGraphics) {
        // The locked toggle row is passed only when there is no shared folder editor or it is
        // inactive; otherwise null goes in its place, so the chrome renderer gets no locked row
        // while that editor is active.
        WaypointDetailsPanelRenderer.renderEditCardChrome(guiGraphics,
                screen.waypointListFont(),
                screen.nameField,
                screen.xField,
                screen.yField,
                screen.zField,
                screen.copyCoordsButton,
                screen.detailsLeft,
                screen.detailsTop,
                screen.detailsWidth,
                screen.detailsScrollLeft,
                screen.detailsScrollTop,
                screen.detailsScrollBottom,
                screen.detailsScrollWidth,
                screen.propertiesPanelTop,
                WaypointListDetailsStateController.advancedPanelTop(screen),
                WaypointListDetailsStateController.folderNamePanelBottom(screen),
                WaypointListDetailsStateController.folderEditorActive(screen),
                screen.commonBulkFieldsEditorActive(),
                WaypointListDetailsStateController.wideCollectionEditorActive(screen),
                compactAdvancedPanelActive(screen),
                screen.compactAdvancedBounds.x(),
                screen.compactAdvancedBounds.y(),
                screen.compactAdvancedBounds.width(),
                screen.compactAdvancedBounds.height(),
                screen.sharedFolderEditor == null || !screen.sharedFolderEditor.active()
                        ? screen.lockedToggleRow : null,
                screen.openClumpToggleButton,
                screen.groupCollapseDistanceSlider);
    }

    /**
     * True only when the UI is at large scale or the screen is in map-editor-only mode, no folder
     * or common bulk fields editor is active, and there is something to edit.
     */
    private static boolean compactAdvancedPanelActive(WaypointListScreen screen) {
        return (WaypointListColorPickerController.largeUiScale(screen) || screen.mapEditorOnly)
                && !WaypointListDetailsStateController.folderEditorActive(screen)
                && !screen.commonBulkFieldsEditorActive()
                && desiredAdvancedControlVisible(screen);
    }

    /**
     * A bulk edit collection counts as editable even when no single waypoint is selected;
     * otherwise a selected waypoint is required.
     */
    private static boolean desiredAdvancedControlVisible(WaypointListScreen screen) {
        EditCollection bulkCollection = screen.currentBulkEditCollection();
        if (bulkCollection != null) return true;
        return screen.selected != null;
    }

    static void renderTopFieldLabels(WaypointListScreen screen, GuiGraphics guiGraphics) {
        WaypointDetailsPanelRenderer.renderTopFieldLabels(guiGraphics,
                screen.waypointListFont(),
                screen.nameField,
                screen.xField,
                screen.yField,
                screen.zField);
    }

    static void renderFolderToggleIcon(WaypointListScreen screen, GuiGraphics guiGraphics) {
        WaypointDetailsPanelRenderer.renderFolderToggleIcon(guiGraphics,
                screen.folderToggleButton,
                screen.folderToggleIconTexture());
    }

    /**
     * Draws hover outlines over the screen's children, with extra highlight flags for drag and
     * drop.
     */
    static void renderHoverOutlines(WaypointListScreen screen,
                                    GuiGraphics guiGraphics,
                                    int mouseX,
                                    int mouseY) {
        // Both drop-target flags are ANDed with draggingActive, so the back-drop and
        // dimension-button hit tests run only during a drag. For the dimension target, the drag
        // must also be eligible for a dimension drop.
        WaypointListHoverOutlineRenderer.render(guiGraphics,
                screen.children(),
                mouseX,
                mouseY,
                screen.screenScale,
                screen.draggingActive,
                screen.draggingActive && screen.isBackDropTarget(mouseX, mouseY),
                screen.draggingActive && screen.isDragEligibleForDimensionDrop()
                        && screen.isDragOverDimensionButton(mouseX, mouseY),
                screen.backButton,
                screen.dimensionButton,
                screen.labelTypeDropdown,
                screen.outlineThicknessSlider,
                screen.iconScaleSlider,
                screen.groupCollapseDistanceSlider);
    }

    static void renderDetailsScrollWidgets(WaypointListScreen screen,
                                           GuiGraphics guiGraphics,
                                           int mouseX,
                                           int mouseY,
                                           float delta) {
        // The bottom passed here may extend past detailsScrollBottom when the compact advanced
        // panel is shown; see detailsWidgetsRenderBottom.
        WaypointDetailsScrollRenderer.render(screen,
                guiGraphics,
                screen.detailsScrollState,
                screen.detailsScrollLeft,
                screen.detailsScrollWidth,
                screen.detailsScrollTop,
                detailsWidgetsRenderBottom(screen),
                mouseX,
                mouseY,
                delta,
                () -> {
                    // The shared folder editor's sections are drawn first, then dividers, the icon
                    // preview and the collapse row, so later items paint over earlier ones.
                    if (screen.sharedFolderEditor != null) screen.sharedFolderEditor.renderSections(guiGraphics);
                    renderDetailsRowDividers(screen, guiGraphics);
                    renderIconPreviewBox(screen, guiGraphics);
                    renderAdvancedCollapseDistanceRow(screen, guiGraphics, mouseX, mouseY);
                });
    }

    /**
     * Picks the lower of the scroll bottom and the compact panel's bottom when that panel is
     * active and has non-empty bounds. For example, scroll bottom 300 with panel bottom 340 gives
     * 340, so widgets in the compact panel below the scroll area still render.
     */
    private static int detailsWidgetsRenderBottom(WaypointListScreen screen) {
        if (!compactAdvancedPanelActive(screen)
                || screen.compactAdvancedBounds == null
                || screen.compactAdvancedBounds.isEmpty()) {
            return screen.detailsScrollBottom;
        }
        return Math.max(screen.detailsScrollBottom, screen.compactAdvancedBounds.bottom());
    }

    /**
     * Gathers icon preview inputs for the current quick icon source and the bulk selection, then
     * delegates drawing to the preview presenter.
     */
    static void renderIconPreviewBox(WaypointListScreen screen, GuiGraphics guiGraphics) {
        IconElement.Source source = WaypointListIconDropdownState.currentQuickIconSource(screen);
        boolean multipleIconTypes = WaypointListIconDropdownState.bulkHasMultipleIconTypes(screen);
        Waypoint bulkPreviewWaypoint = null;
        IconElement bulkPreviewIcon = null;
        String bulkPreviewWorldBlockIconId = null;
        String bulkPreviewRememberedBlockIconId = null;
        Waypoint displayedStyleTarget = null;
        String nameFieldValue = null;
        // Three cases. With mixed icon types, a representative bulk waypoint and its effective
        // icon and block ids are used. With a first-letter source, the preview waypoint, the
        // single displayed style target and the live name text are used. Otherwise all of these
        // stay null.
        if (multipleIconTypes) {
            bulkPreviewWaypoint = WaypointListIconDropdownState.currentBulkIconPreviewWaypoint(screen);
            if (bulkPreviewWaypoint != null) {
                bulkPreviewIcon = WaypointListStyleEditingController.effectiveIconElement(bulkPreviewWaypoint);
                bulkPreviewWorldBlockIconId = WaypointListIconDropdownState.currentWorldBlockIconId(screen, bulkPreviewWaypoint);
                bulkPreviewRememberedBlockIconId = WaypointListRules.rememberedBlockIconId(bulkPreviewWaypoint);
            }
        } else if (source == IconElement.Source.FIRST_LETTER) {
            bulkPreviewWaypoint = WaypointListIconDropdownState.currentBulkIconPreviewWaypoint(screen);
            displayedStyleTarget = WaypointListStyleEditingController.singleDisplayedStyleTarget(screen);
            nameFieldValue = screen.nameField != null ? screen.nameField.getValue() : null;
        }
        // The block icon id is looked up only for a BLOCK source and the custom preview file only
        // for a CUSTOM source; any other source passes null for both.
        WaypointDetailsIconPreviewPresenter.render(guiGraphics,
                screen.waypointListFont(),
                screen.detailsScrollLeft,
                screen.initialIconPreviewAnchor,
                screen.blockIconDropdown,
                screen.customIconDropdown,
                source,
                multipleIconTypes,
                source == IconElement.Source.BLOCK ? WaypointListIconDropdownState.currentBlockIconId(screen) : null,
                source == IconElement.Source.CUSTOM ? WaypointListIconDropdownState.currentCustomIconPreviewFile(screen) : null,
                nameFieldValue,
                bulkPreviewWaypoint,
                displayedStyleTarget,
                bulkPreviewIcon,
                bulkPreviewWorldBlockIconId,
                bulkPreviewRememberedBlockIconId,
                "rennotec:default_block");
    }

    static void renderAdvancedCollapseDistanceRow(WaypointListScreen screen,
                                                  GuiGraphics guiGraphics,
                                                  int mouseX,
                                                  int mouseY) {
        WaypointDetailsPanelRenderer.renderAdvancedCollapseDistanceRow(guiGraphics,
                screen.waypointListFont(),
                screen.groupCollapseDistanceSlider,
                screen.detailsScrollLeft,
                screen.detailsScrollWidth,
                mouseX,
                mouseY,
                WaypointListScreen.COLLAPSE_ICON_TEX);
    }

    static void renderEyedropperButtonIcon(WaypointListScreen screen, GuiGraphics guiGraphics) {
        WaypointDetailsPanelRenderer.renderEyedropperButtonIcon(guiGraphics,
                screen.colorEyedropperButton,
                WaypointListScreen.EYEDROPPER_ICON_TEX);
    }

    static void renderOpenLabelEditorIcon(WaypointListScreen screen, GuiGraphics guiGraphics) {
        WaypointDetailsPanelRenderer.renderOpenLabelEditorIcon(guiGraphics,
                screen.waypointListFont(),
                screen.labelCustomizeButton,
                WaypointListScreen.OPEN_MENU_ICON_TEX,
                WaypointListColorPickerController.largeUiScale(screen));
    }

    /**
     * The hint state depends on whether a waypoint is selected; when one is, the create-mode hints
     * are handled by the renderer accordingly.
     */
    static void renderCreateCoordHints(WaypointListScreen screen, GuiGraphics guiGraphics) {
        WaypointListCoordinateFields.renderCreateHints(guiGraphics,
                screen.waypointListFont(),
                screen.selected != null,
                screen.createHintsActive,
                screen.xField,
                screen.yField,
                screen.zField,
                screen.createHintX,
                screen.createHintY,
                screen.createHintZ,
                -11053225);
    }

    /**
     * The toast renderer gets the text, its end time in milliseconds and the window rectangle.
     */
    static void renderStatusToast(WaypointListScreen screen, GuiGraphics guiGraphics) {
        if (WaypointListStatusToastRenderer.render(
                guiGraphics,
                screen.waypointListFont(),
                screen.statusToastText,
                screen.statusToastUntilMs,
                screen.windowLeft,
                screen.windowTop,
                screen.windowWidth,
                screen.windowHeight,
                screen.clearUnlockedButton)) {
            // When the renderer returns true, the text is dropped, so later frames pass null until
            // new toast text is set.
            screen.statusToastText = null;
        }
    }

    /**
     * Uses the coordinator's viewport top, which follows the shared folder editor whenever that
     * editor exists.
     */
    static void renderDetailsScrollbar(WaypointListScreen screen, GuiGraphics guiGraphics) {
        WaypointListDetailsScrollbarRenderer.render(guiGraphics,
                screen.detailsScrollState,
                screen.detailsScrollLeft,
                screen.detailsScrollWidth,
                WaypointListDetailsScrollCoordinator.viewportTop(screen),
                screen.detailsScrollBottom,
                screen.detailsScrollContentHeight,
                screen.detailsScroll);
    }

    /**
     * Party membership is read from a fresh PartySyncService snapshot on each call, not cached on
     * the screen.
     */
    static void renderModeHint(WaypointListScreen screen, GuiGraphics guiGraphics) {
        boolean partyFolder = WaypointPartyFolderActions.isPartyFolder(
                screen.selected,
                PartySyncService.get().snapshot());
        WaypointListModeHeaderRenderer.State state = WaypointListModeHeaderRenderer.state(
                screen.multiSelectedIds.size(),
                screen.currentBulkEditCollection(),
                screen.selected,
                partyFolder);
        // The header state is built from the selection count, bulk collection, selected entry and
        // party flag; nothing is drawn when that state is not visible.
        if (!state.visible()) return;

        WaypointListModeHeaderRenderer.render(guiGraphics,
                screen.waypointListFont(),
                screen.detailsLeft,
                screen.detailsWidth,
                screen.modeHintY,
                screen.modeHintHeight,
                state.createMode(),
                state.title(),
                state.helperText(),
                largeCompactModeHeader(screen));
    }

    /**
     * Compact header applies only at large UI scale when the window is narrower than 760 or
     * shorter than 430. For example, 700×500 qualifies but 800×500 does not.
     */
    private static boolean largeCompactModeHeader(WaypointListScreen screen) {
        return WaypointListColorPickerController.largeUiScale(screen)
                && (screen.windowWidth < 760 || screen.windowHeight < 430);
    }

    static void renderNamePlaceholder(WaypointListScreen screen, GuiGraphics guiGraphics) {
        WaypointListNamePlaceholderRenderer.render(guiGraphics,
                screen.waypointListFont(),
                screen.nameField,
                WaypointListDetailsStateController.bulkNameFieldHasMixedNames(screen),
                -11053225);
        // The sharing attribution is drawn right after the placeholder, in the same pass.
        WaypointSharingAttributionPresenter.render(screen, guiGraphics);
    }

    static void renderHsvPicker(WaypointListScreen screen,
                                GuiGraphics guiGraphics,
                                int mouseX,
                                int mouseY) {
        WaypointListHsvPickerRenderer.render(screen, guiGraphics, mouseX, mouseY);
    }
}
