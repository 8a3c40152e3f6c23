/*
 * Builds, and on each later re-init rebuilds, every widget and layout field of a
 * WaypointListScreen, then restores what the user had selected or typed. initScreen captures the
 * previous selection id, field text, HSV colour, screen scale and animation frame, clears the
 * widgets, and recomputes scale and geometry through WaypointListInitLayout. It then calls the
 * helpers in a fixed order, because each one reads screen fields written by an earlier one. For
 * example, initHiddenColorEditControls reads the hsvSquare position set by initEditCardGeometry,
 * and initBlockAndFullWidthControls reuses two widgets made by initPropertyControls. Last, it
 * hands the captured state to the screen's finishing step and starts the scale animation from the
 * captured frame.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.UiScale;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointIcons;
import com.rennotec.client.compat.EditBoxCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

final class WaypointListInitControlsCoordinator {
    /**
     * Private constructor so no instance is ever made; every member is static and works on the
     * screen passed in.
     */
    private WaypointListInitControlsCoordinator() {
    }

    /**
     * Full (re)initialisation entry point. It must run on the render thread, since it reads the
     * live window through Minecraft.getInstance(), and it overwrites almost every layout field and
     * widget reference on the screen.
     */
    static void initScreen(WaypointListScreen screen) {
        // nameField is assigned only inside this init path, in initPrimaryEditFields, so a null
        // value marks the very first init of this screen instance.
        boolean prevInitialized = screen.nameField != null;
        Minecraft mc = Minecraft.getInstance();
        int actualW = mc.getWindow().getGuiScaledWidth();
        int actualH = mc.getWindow().getGuiScaledHeight();
        // True only on a re-init where the GUI-scaled window size did not change. For example,
        // 854x480 before and after gives true, while a resize to 960x540, or a first init, gives
        // false.
        boolean sameWindowDimensions = shouldAnimateReinit(prevInitialized, screen.lastActualGuiWidth, screen.lastActualGuiHeight, actualW, actualH);
        // After a resize the running scale animation is dropped, so no transition computed for the
        // old window size carries over into the new layout.
        if (prevInitialized && !sameWindowDimensions) {
            WaypointListScaleAnimation.reset(screen);
        }
        // The old scale and the current animation frame are read before anything is rebuilt. An
        // empty snapshot is used when the size changed, so startFromFrame at the end has no old
        // frame to blend from.
        float previousScreenScale = screen.screenScale;
        UiSurfaceScaleTransition.FrameSnapshot previousFrame = sameWindowDimensions
            ? WaypointListScaleAnimation.currentFrame(screen)
            : UiSurfaceScaleTransition.FrameSnapshot.empty();
        // Selection id, field text and HSV values are saved here because clearWaypointWidgets and
        // the new EditBoxes discard them. On the first init the field reads all yield null.
        String prevSelectedId = screen.selected != null ? screen.selected.getId() : null;
        String prevName = prevInitialized && screen.nameField != null ? screen.nameField.getValue() : null;
        String prevX = prevInitialized && screen.xField != null ? screen.xField.getValue() : null;
        String prevY = prevInitialized && screen.yField != null ? screen.yField.getValue() : null;
        String prevZ = prevInitialized && screen.zField != null ? screen.zField.getValue() : null;
        float prevHue = screen.currentHueDeg;
        float prevSat = screen.currentSaturation;
        float prevVal = screen.currentValue;

        // Old widgets are removed and any open dropdown menu is closed before new controls are
        // made. Otherwise an open menu could still point at a dropdown from the previous widget
        // set.
        screen.clearWaypointWidgets();
        UiDropdown.closeAnyMenu();
        // Undo history is loaded only on the first init, so a re-init after a popup or resize
        // keeps the history already in memory.
        if (!prevInitialized) {
            screen.loadUndoHistoryForCurrentContextIfNeeded();
        }

        // The screen works in its own virtual coordinate space: the window's scaled size divided
        // by screenScale, rounded, and never below 1. For example, actualW 960 with scale 1.5
        // gives width 640.
        screen.screenScale = WaypointListScreen.computeMenuScreenScale(mc, WaypointsClient.getConfig(), actualW, actualH);
        screen.width = Math.max(1, Math.round(actualW / screen.screenScale));
        screen.height = Math.max(1, Math.round(actualH / screen.screenScale));
        // These values are stored so the next init can compare them in shouldAnimateReinit.
        screen.lastActualGuiWidth = actualW;
        screen.lastActualGuiHeight = actualH;
        // uiScale stays at 1.0 here; overall sizing comes from screenScale, and the later
        // UiScale.s calls receive this fixed 1.0.
        screen.uiScale = 1.0F;

        // Screens opened only as a map editor use a separate frame layout. Both variants also
        // receive the large-menu flag from the current config.
        WaypointListInitLayout.Frame frameLayout = screen.mapEditorOnly
            ? WaypointListInitLayout.mapEditorFrame(screen.width, screen.height, screen.uiScale, largeWaypointMenuScale())
            : WaypointListInitLayout.frame(
                screen.width,
                screen.height,
                screen.uiScale,
                largeWaypointMenuScale());
        // The frame's row, padding and window metrics are copied onto the screen, where rendering
        // and the later init helpers read them.
        screen.listRowHeight = frameLayout.listRowHeight();
        screen.listRowGap = frameLayout.listRowGap();
        screen.listSpacing = frameLayout.listSpacing();
        screen.listInnerPadding = frameLayout.listInnerPadding();
        screen.listScrollPadding = frameLayout.listScrollPadding();
        screen.contextRowHeight = frameLayout.contextRowHeight();
        screen.contextPad = frameLayout.contextPad();
        screen.contextHpad = frameLayout.contextHpad();
        screen.windowWidth = frameLayout.windowWidth();
        screen.windowHeight = frameLayout.windowHeight();
        screen.windowLeft = frameLayout.windowLeft();
        screen.windowTop = frameLayout.windowTop();

        boolean compact = frameLayout.compact();
        int panelPadding = frameLayout.panelPadding();
        int headerHeight = frameLayout.headerHeight();
        int headerGap = frameLayout.headerGap();
        screen.listLeft = frameLayout.listLeft();
        screen.listWidth = frameLayout.listWidth();
        screen.detailsLeft = frameLayout.detailsLeft();
        screen.detailsWidth = frameLayout.detailsWidth();
        screen.detailsTop = frameLayout.detailsTop();
        boolean largeCompact = frameLayout.largeCompact();

        // Header row y is detailsTop + headerHeight + headerGap + font line height + 4. For
        // example, 30 + 20 + 6 + 9 + 4 = 69.
        initListHeaderControls(screen, compact, largeCompact, screen.detailsTop + headerHeight + headerGap + screen.screenFont().lineHeight + 4);
        // Navigation is refreshed only after the header exists, because the refresh updates
        // backButton, which initListHeaderControls has just created.
        refreshNavigationStateAfterHeaderInit(screen);
        // A map-editor-only screen that is not a WaypointMapListPanel hides the five header
        // controls shown here. A WaypointMapListPanel hides only the add and dimension controls.
        // This must follow header init, since these widgets are created there.
        if (screen.mapEditorOnly && !(screen instanceof WaypointMapListPanel)) {
            screen.backButton.visible = false;
            screen.folderToggleButton.visible = false;
            screen.addWaypointButton.visible = false;
            screen.searchBox.visible = false;
            screen.dimensionButton.visible = false;
        } else if (screen instanceof WaypointMapListPanel) {
            screen.addWaypointButton.visible = false;
            screen.dimensionButton.visible = false;
        }

        float uiScale = screen.uiScale;

        // The content layout depends on where the search box ended up, so it can only be computed
        // after the header controls are placed.
        WaypointListInitLayout.Content contentLayout = WaypointListInitLayout.content(frameLayout, uiScale, screen.searchBox.getY(), screen.screenFont().lineHeight);
        screen.sectionTitleY = contentLayout.sectionTitleY();
        screen.modeHintHeight = contentLayout.modeHintHeight();
        screen.modeHintY = contentLayout.modeHintY();
        int rowGap = contentLayout.rowGap();
        screen.listTop = contentLayout.listTop();
        int baseBtnH = contentLayout.baseButtonHeight();
        screen.listHeight = contentLayout.listHeight();
        int fieldHeight = contentLayout.fieldHeight();

        // Top field layout is sized from the pixel width of the text "Copy Coords" in the list
        // font, which decides whether the copy button has room for a text label.
        WaypointListInitLayout.TopFields topFields = WaypointListInitLayout.topFields(frameLayout, contentLayout, screen.waypointListFont().width("Copy Coords"));
        // The returned y is the row just below the coordinate fields, and it becomes the top of
        // the edit cards.
        int y = initPrimaryEditFields(screen, topFields, fieldHeight, baseBtnH, rowGap);

        int btnH = baseBtnH;

        // extrasW is the width beside the colour square: 6 + 14 + 6 + 14*2 + 4 = 58 pixels for the
        // gaps, the hue bar and the two opacity bars.
        final int pickerGap = 6;
        screen.hsvHueWidth = 14;
        final int opacityW = 14;
        final int opacityGap = 4;
        final int extrasW = pickerGap + screen.hsvHueWidth + pickerGap + opacityW * 2 + opacityGap;

        int preferredPicker = contentLayout.preferredPicker();

        // Two cards split the details area with a 10 px gap, each with a floor (120 in
        // large-compact mode, otherwise 240 and 220). For example, detailsWidth 500 gives
        // labelCardW max(240, 245) = 245 and blockCardW max(220, 245) = 245, and the block card
        // starts at detailsLeft + 255.
        int labelCardW = frameLayout.largeCompact()
            ? Math.max(120, (screen.detailsWidth - 10) / 2)
            : Math.max(240, (screen.detailsWidth - 10) / 2);
        int blockCardW = frameLayout.largeCompact()
            ? Math.max(120, screen.detailsWidth - labelCardW - 10)
            : Math.max(220, screen.detailsWidth - labelCardW - 10);
        int labelCardX = screen.detailsLeft;
        int blockCardX = screen.detailsLeft + labelCardW + 10;
        int cardTop = y;
        int cardPad = contentLayout.cardPad();
        int createY = contentLayout.createY();
        contentLayout.deleteY();
        // The footer row y is stored on the screen; it is passed on again as closeY to the
        // finishing step below.
        screen.footerActionY = contentLayout.closeY();

        int detailsScrollBottom = WaypointListInitLayout.detailsScrollBottom(frameLayout, contentLayout);
        // Card geometry must be computed before any colour or details controls, because they are
        // placed from hsvSquareX/Y and detailsScrollLeft/Top set here.
        initEditCardGeometry(
            screen,
            compact,
            rowGap,
            detailsScrollBottom,
            preferredPicker,
            labelCardW,
            blockCardW,
            labelCardX,
            blockCardX,
            cardTop,
            cardPad,
            extrasW,
            pickerGap
        );
        initHiddenColorEditControls(screen, btnH);
        // Create spans the full details width at createY and runs the screen's primaryAction when
        // pressed. The width is clamped at 0 in case the layout yields a negative value.
        screen.createButton = new UiButton(
            screen.detailsLeft,
            createY,
            Math.max(0, screen.detailsWidth),
            btnH,
            Component.literal("Create"),
            screen::primaryAction,
            true,
            UiButton.Style.PRIMARY
        );
        screen.addWaypointWidget(screen.createButton);

        // Property controls are built before the block controls, because
        // initBlockAndFullWidthControls passes on the openClumpToggleButton and
        // groupCollapseDistanceSlider created here.
        initPropertyControls(screen, btnH);
        initLabelPresetControls(screen, btnH);
        initLabelIconControls(screen, btnH);
        initLabelBehaviorControls(screen, btnH);
        initBlockAndFullWidthControls(screen, btnH);
        // The finishing step gets every value captured before the rebuild, so it can restore
        // selection or in-progress create input.
        screen.finishInitLayoutAndRestoreSelection(
            panelPadding,
            btnH,
            contentLayout.closeY(),
            prevInitialized,
            prevSelectedId,
            prevName,
            prevX,
            prevY,
            prevZ,
            prevHue,
            prevSat,
            prevVal
        );
        // An animation runs only when the window size was unchanged but the computed scale moved
        // by more than a small float tolerance. For example, a change from 1.5 to 1.25 counts; a
        // difference of 0.00001 does not.
        boolean scaleChanged = sameWindowDimensions && Math.abs(previousScreenScale - screen.screenScale) > 0.0001F;
        WaypointListScaleAnimation.startFromFrame(screen, previousFrame, scaleChanged);
    }

    /**
     * Pure check used by initScreen; it returns false on the first init, and false whenever either
     * scaled dimension differs from the last recorded one.
     */
    static boolean shouldAnimateReinit(
        boolean prevInitialized,
        int previousActualW,
        int previousActualH,
        int actualW,
        int actualH
    ) {
        return prevInitialized && previousActualW == actualW && previousActualH == actualH;
    }

    /**
     * Reads the large-menu decision fresh from the current client and config on each call.
     */
    private static boolean largeWaypointMenuScale() {
        return UiScale.usesLargeMenuLayout(Minecraft.getInstance(), WaypointsClient.getConfig());
    }

    /**
     * Builds the four widgets of the properties section. All four start at the panel's top-left
     * origin with the same width, with width clamped at 0 for a negative panel width.
     */
    static void initPropertyControls(WaypointListScreen screen, int buttonHeight) {
        int width = Math.max(0, screen.propertiesPanelWidth);

        screen.propertiesHeaderWidget = new SectionHeaderWidget(
            screen.propertiesPanelLeft,
            screen.propertiesPanelTop,
            width,
            20,
            "Properties"
        );
        screen.addWaypointWidget(screen.propertiesHeaderWidget);

        // Group collapse distance slider: range 8 to 128 in steps of 1, reading and writing
        // through the selected waypoint's special-property actions. The config's
        // groupCollapseDistance is passed as the final argument.
        screen.groupCollapseDistanceSlider = new WaypointRangedFloatSlider(
            screen.propertiesPanelLeft,
            screen.propertiesPanelTop,
            width,
            buttonHeight,
            () -> WaypointListSpecialPropertyActions.getSelectedGroupCollapseDistance(screen),
            value -> WaypointListSpecialPropertyActions.setSelectedGroupCollapseDistance(screen, value),
            8.0F,
            128.0F,
            1.0F,
            value -> WaypointListSpecialPropertyActions.groupCollapseDistanceLabel(screen, value),
            WaypointsClient.getConfig().groupCollapseDistance
        );
        screen.groupCollapseDistanceSlider.setEmbeddedRow(true);
        screen.addWaypointWidget(screen.groupCollapseDistanceSlider);

        screen.openClumpToggleButton = new ToggleRowWidget(
            screen.propertiesPanelLeft,
            screen.propertiesPanelTop,
            width,
            buttonHeight,
            "Clump Edits",
            () -> WaypointListSpecialPropertyActions.isCurrentClumpOpen(screen),
            () -> WaypointListSpecialPropertyActions.toggleOpenClump(screen),
            (guiGraphics, x, y, size, active) -> WaypointDetailsPanelRenderer.renderClumpToggleIcon(guiGraphics, WaypointListScreen.LABEL_STYLIST_ICON_TEX, x, y, size, active)
        );
        screen.addWaypointWidget(screen.openClumpToggleButton);

        // This button's label is computed once here from the current selection, not by a supplier,
        // unlike the toggle row above.
        screen.deleteOnArrivalToggleButton = new UiButton(
            screen.propertiesPanelLeft,
            screen.propertiesPanelTop,
            width,
            buttonHeight,
            WaypointListSpecialPropertyActions.deleteOnArrivalLabel(screen),
            () -> WaypointListSpecialPropertyActions.toggleDeleteOnArrival(screen),
            true
        );
        screen.addWaypointWidget(screen.deleteOnArrivalToggleButton);
    }

    /**
     * Lays the header out left to right: back, folder toggle, add, search, dimension dropdown.
     * Each x is the previous x plus its width and gap; for example, listLeft 10, backW 20, backGap
     * 2, folderToggleW 20, gap 2 gives addWaypointX 54. The invitation button is a square sitting
     * at the list's right edge.
     */
    static void initListHeaderControls(WaypointListScreen screen, boolean compact, boolean largeCompact, int searchY) {
        WaypointListHeaderLayout.Initial layout = WaypointListHeaderLayout.initial(compact, largeCompact, screen.uiScale, screen.listWidth);
        int dimBtnH = layout.buttonHeight();
        int dimGap = layout.gap();
        int dimW = layout.dimensionWidth();
        screen.headerBaseDimensionWidth = dimW;
        screen.navState = WaypointsClient.getWaypointMenuNavigationForCurrentContext();
        int backW = layout.backWidth();
        int backGap = layout.backGap();
        int folderToggleW = layout.folderToggleWidth();
        int folderToggleGap = layout.folderToggleGap();
        int addWaypointW = layout.addWaypointWidth();
        int addWaypointGap = layout.addWaypointGap();
        int searchW = layout.searchWidth();
        screen.backButton = new UiButton(
            screen.listLeft,
            searchY,
            backW,
            dimBtnH,
            Component.literal("←"),
            screen::goBackNavigation,
            true
        );
        // Back is enabled only when a navigation state exists and reports that it can go back.
        screen.backButton.active = screen.navState != null && screen.navState.canGoBack();
        screen.addWaypointWidget(screen.backButton);

        screen.folderToggleButton = new UiButton(
            screen.listLeft + backW + backGap,
            searchY,
            folderToggleW,
            dimBtnH,
            Component.empty(),
            screen::toggleAllFoldersFolded,
            true
        );
        screen.addWaypointWidget(screen.folderToggleButton);
        // The folder toggle is created with an empty label; updateFolderToggleButtonState fills in
        // its current look once it is registered.
        screen.updateFolderToggleButtonState();

        int addWaypointX = screen.listLeft + backW + backGap + folderToggleW + folderToggleGap;
        screen.addWaypointButton = new UiButton(
            addWaypointX,
            searchY,
            addWaypointW,
            dimBtnH,
            Component.literal("+"),
            screen::openCreateMenu,
            true
        );
        screen.addWaypointWidget(screen.addWaypointButton);

        int searchX = addWaypointX + addWaypointW + addWaypointGap;
        screen.searchBox = SearchEditBoxFactory.create(
            screen.waypointListFont(),
            searchX,
            searchY,
            searchW,
            dimBtnH,
            Component.literal("Search")
        );
        // Large-compact layouts use the shorter hint without the ellipsis.
        screen.searchBox.setHint(Component.literal(largeCompact ? "Search" : "Search..."));
        // On each query change, the filter is applied first, then the list is rebuilt, then the
        // selection is reconciled against the rebuilt visible rows, and finally the folder toggle
        // state is updated. Reconciling before the rebuild would check stale rows.
        screen.searchBox.setResponder(query -> {
            screen.applySearchFilter();
            screen.rebuildList();
            WaypointListSelectionController.reconcileVisibleSelection(screen);
            screen.updateFolderToggleButtonState();
        });
        screen.addWaypointWidget(screen.searchBox);

        // The dropdown starts on the client's active dimension, converted to a DimensionOption.
        screen.menuDimension = DimensionOption.fromDimensionId(WaypointsClient.getActiveDimensionId());
        screen.dimensionButton = new UiDropdown<>(
            searchX + searchW + dimGap,
            searchY,
            dimW,
            dimBtnH,
            DimensionOption.valuesList(),
            screen.menuDimension,
            v -> v != null ? v.label : "",
            v -> v != null ? v.icon : null,
            value -> {
                // A null choice falls back to OVERWORLD. The override is stored before any reload,
                // so the loads below read folded groups, folders and navigation for the newly
                // chosen dimension's context.
                screen.menuDimension = value != null ? value : DimensionOption.OVERWORLD;
                WaypointsClient.setWaypointMenuDimensionOverride(screen.menuDimension.dimensionId);
                // Context menu, drag and marquee state are cleared because they refer to rows of
                // the list that is about to be replaced.
                screen.contextMenuOpen = false;
                screen.draggingActive = false;
                screen.draggingEntry = null;
                screen.marqueeActive = false;
                screen.marqueeDragging = false;
                screen.loadFoldedGroupsForCurrentContext();
                screen.loadFoldedFoldersForCurrentContext();
                screen.navState = WaypointsClient.getWaypointMenuNavigationForCurrentContext();
                if (screen.backButton != null) {
                    screen.backButton.active = screen.navState != null && screen.navState.canGoBack();
                }
                screen.updateFolderToggleButtonState();
                // Both scroll positions, the multi-selection and the single selection are reset,
                // and the screen enters create mode. The filter and list are then rebuilt for the
                // new dimension and the action buttons are updated.
                screen.listScroll = 0;
                screen.detailsScroll = 0;
                screen.clearMultiSelection();
                screen.selected = null;
                screen.selectedSnapshot = null;
                screen.dirty = false;
                screen.enterCreateMode(true);
                screen.applySearchFilter();
                screen.rebuildList();
                screen.updateActionButtons();
            }
        );
        screen.addWaypointWidget(screen.dimensionButton);

        // The count supplier reads the screen field renderedIncomingInvitationCount each time, so
        // the badge follows later updates of that field without rebuilding the button.
        screen.invitationButton = new SharingInvitationButton(
            screen.listLeft + screen.listWidth - dimBtnH,
            searchY,
            dimBtnH,
            () -> screen.renderedIncomingInvitationCount,
            screen::openInvitationInbox
        );
        screen.renderedInvitationCount = screen.currentInvitationCount();
        screen.renderedIncomingInvitationCount = screen.currentIncomingInvitationCount();
        // Shown only outside map-editor-only mode and only when there is at least one invitation
        // in total, not just incoming ones.
        screen.invitationButton.visible = !screen.mapEditorOnly && screen.renderedInvitationCount > 0;
        screen.addWaypointWidget(screen.invitationButton);
        // Back and folder states are updated again once every header widget exists.
        screen.updateBackButtonState();
        screen.updateFolderToggleButtonState();
    }

    /**
     * Reloads folded groups and folders and the navigation state for the current context, then
     * syncs the back and folder buttons. The back button is null-checked, so this is a no-op for
     * it before the header is built.
     */
    static void refreshNavigationStateAfterHeaderInit(WaypointListScreen screen) {
        screen.loadFoldedGroupsForCurrentContext();
        screen.loadFoldedFoldersForCurrentContext();
        screen.navState = WaypointsClient.getWaypointMenuNavigationForCurrentContext();
        if (screen.backButton != null) {
            screen.backButton.active = screen.navState != null && screen.navState.canGoBack();
        }
        screen.updateFolderToggleButtonState();
    }

    /**
     * Three 80-wide, 20-high footer buttons are right-aligned with 6 px gaps: Cancel at right -
     * padding - 80, Delete at -166, Send at -252. For example, windowLeft 0, windowWidth 600 and
     * padding 10 give x 510, 424 and 338. The local named cancelButton holds the Delete button,
     * which is stored in deleteButton.
     */
    static void initFooterActionButtons(WaypointListScreen screen, int panelPadding, int btnH, int footerActionY) {
        UiButton cancelButton = new UiButton(
            screen.windowLeft + screen.windowWidth - panelPadding - 166,
            footerActionY,
            80,
            20,
            Component.literal("Delete"),
            screen::deleteSelected,
            true,
            UiButton.Style.DANGER
        ).withLeadingIcon(PresetLibraryScreen.DELETE_ICON);
        screen.addWaypointWidget(cancelButton);
        screen.deleteButton = cancelButton;

        UiButton shareButton = new UiButton(
            screen.windowLeft + screen.windowWidth - panelPadding - 252,
            footerActionY,
            80,
            20,
            Component.literal("Send"),
            screen::openSharing,
            true,
            UiButton.Style.PRIMARY
        ).withLeadingIcon(SharingInvitationButton.OUTGOING_ICON);
        screen.addWaypointWidget(shareButton);
        screen.shareButton = shareButton;
        // No stop-sharing button is built in this layout, so the field is reset to null on each
        // init.
        screen.stopSharingButton = null;

        UiButton closeButton = new UiButton(
            screen.windowLeft + screen.windowWidth - panelPadding - 80,
            footerActionY,
            80,
            20,
            Component.literal("Cancel"),
            screen::closeScreen,
            true
        );
        screen.addWaypointWidget(closeButton);
        screen.closeButton = closeButton;

        // Clear Unlocked sits 8 px below the list and spans its width. It fires clearUnlockedNow
        // only after a hold of 1000 ms, and it is hidden in map-editor-only mode.
        int listControlsY = screen.listTop + screen.listHeight + 8;
        screen.clearUnlockedButton = new HoldToConfirmTextureButton(
            screen.listLeft,
            listControlsY,
            screen.listWidth,
            btnH,
            Component.literal("Clear Unlocked"),
            PresetLibraryScreen.DELETE_ICON,
            1000L,
            () -> WaypointListDeleteActions.clearUnlockedNow(screen)
        );
        screen.addWaypointWidget(screen.clearUnlockedButton);
        if (screen.mapEditorOnly) {
            screen.clearUnlockedButton.visible = false;
        }
    }

    /**
     * Creates four colour controls hidden and inactive, all anchored at the colour square's
     * origin. They are therefore invisible until other code shows them. This must run after
     * initEditCardGeometry, which sets hsvSquareX/Y.
     */
    static void initHiddenColorEditControls(WaypointListScreen screen, int btnH) {
        // The button sits 8*(btnH+5) to the right of the square. For example, btnH 20 gives an
        // offset of 200.
        screen.colorEyedropperButton = new UiButton(
            screen.hsvSquareX + 8 * (btnH + 5),
            screen.hsvSquareY,
            28,
            btnH,
            Component.literal("..."),
            () -> {
                // A locked edit ignores the press. Otherwise an open preset editor is closed
                // first, then the expanded picker toggles; a picker that is already closing counts
                // as closed, so the press reopens it.
                if (screen.isCurrentEditLocked()) {
                    return;
                }
                if (screen.colorPickerExpanded && screen.colorPresetEditMode) {
                    WaypointListColorPickerController.closeColorPresetEditor(screen);
                }
                if (screen.colorPickerExpanded && !screen.colorPickerClosing) {
                    WaypointListColorPickerController.closeExpandedColorPicker(screen);
                } else {
                    WaypointListColorPickerController.openExpandedColorPicker(screen);
                }
                // When the picker ends up expanded, the hex field is synced to the colour and
                // focused. Highlight start 0 with the cursor at the end selects the whole text, so
                // typing replaces it.
                if (screen.colorHexField != null && screen.colorPickerExpanded) {
                    WaypointListColorPickerController.syncHexFieldToCurrentColor(screen);
                    screen.setFocused(screen.colorHexField);
                    screen.colorHexField.setFocused(true);
                    screen.colorHexField.setHighlightPos(0);
                    screen.colorHexField.setCursorPosition(screen.colorHexField.getValue().length());
                }
            },
            true
        );
        screen.colorEyedropperButton.visible = false;
        screen.colorEyedropperButton.active = false;
        screen.addWaypointWidget(screen.colorEyedropperButton);

        screen.colorHexField = new EditBox(
            screen.waypointListFont(),
            screen.hsvSquareX,
            screen.hsvSquareY,
            100,
            btnH,
            Component.literal("Hex Color")
        );
        screen.colorHexField.setMaxLength(64);
        EditBoxCompat.setFilter(screen.colorHexField, HexColorText::isValidEdit);
        // The initial value is set before the responder is attached, so filling in the current
        // colour does not call applyHexColorIfValid.
        screen.colorHexField.setValue(HexColorText.format(screen.currentColorRgb));
        screen.colorHexField.setResponder(screen::applyHexColorIfValid);
        screen.colorHexField.visible = false;
        screen.colorHexField.active = false;
        screen.addWaypointWidget(screen.colorHexField);

        screen.fillOpacityPercentField = new EditBox(
            screen.waypointListFont(),
            screen.hsvSquareX,
            screen.hsvSquareY,
            44,
            btnH,
            Component.literal("Fill opacity percent")
        );
        // Up to three characters, enough for "100". The boolean given to applyOpacityPercentField
        // is false for the fill field and true for the outline field below.
        screen.fillOpacityPercentField.setMaxLength(3);
        EditBoxCompat.setCentered(screen.fillOpacityPercentField, true);
        EditBoxCompat.setFilter(screen.fillOpacityPercentField, WaypointListRenderUtil::isOpacityPercentText);
        screen.fillOpacityPercentField.setResponder(value -> WaypointListBlockOpacityController.applyOpacityPercentField(screen, false, value));
        screen.fillOpacityPercentField.visible = false;
        screen.fillOpacityPercentField.active = false;
        screen.addWaypointWidget(screen.fillOpacityPercentField);

        screen.outlineOpacityPercentField = new EditBox(
            screen.waypointListFont(),
            screen.hsvSquareX,
            screen.hsvSquareY,
            44,
            btnH,
            Component.literal("Outline opacity percent")
        );
        screen.outlineOpacityPercentField.setMaxLength(3);
        EditBoxCompat.setCentered(screen.outlineOpacityPercentField, true);
        EditBoxCompat.setFilter(screen.outlineOpacityPercentField, WaypointListRenderUtil::isOpacityPercentText);
        screen.outlineOpacityPercentField.setResponder(value -> WaypointListBlockOpacityController.applyOpacityPercentField(screen, true, value));
        screen.outlineOpacityPercentField.visible = false;
        screen.outlineOpacityPercentField.active = false;
        screen.addWaypointWidget(screen.outlineOpacityPercentField);
    }

    /**
     * Creates the name field, the X/Y/Z fields, the copy button and the visibility toggle, and
     * returns the y below the coordinate row for the cards.
     */
    static int initPrimaryEditFields(
        WaypointListScreen screen,
        WaypointListInitLayout.TopFields layout,
        int fieldHeight,
        int baseBtnH,
        int rowGap
    ) {
        screen.nameField = new EditBox(
            screen.waypointListFont(),
            layout.nameX(),
            layout.nameY(),
            layout.nameW(),
            fieldHeight,
            Component.literal("Name")
        );
        // The name field's initial x and width are kept as base values, next to the field's own
        // position.
        screen.baseNameFieldX = layout.nameX();
        screen.baseNameFieldW = layout.nameW();
        screen.nameField.setHint(Component.empty());
        screen.nameField.setSuggestion("");
        EditBoxCompat.setCentered(screen.nameField, false);
        screen.nameField.setResponder(screen::onNameFieldChanged);
        screen.addWaypointWidget(screen.nameField);

        screen.xField = new EditBox(screen.waypointListFont(), layout.xX(), layout.coordY(), layout.coordW(), fieldHeight, Component.empty());
        screen.yField = new EditBox(screen.waypointListFont(), layout.yX(), layout.coordY(), layout.coordW(), fieldHeight, Component.empty());
        screen.zField = new EditBox(screen.waypointListFont(), layout.zX(), layout.coordY(), layout.coordW(), fieldHeight, Component.empty());
        screen.xField.setHint(Component.empty());
        screen.yField.setHint(Component.empty());
        screen.zField.setHint(Component.empty());
        screen.xField.setSuggestion("");
        screen.yField.setSuggestion("");
        screen.zField.setSuggestion("");
        // Y uses its own validation filter, while X and Z share one. All three responders ignore
        // the new text and call onCoordsChanged, which reads the fields itself.
        EditBoxCompat.setFilter(screen.xField, WaypointListCoordinateFields::isCoordinateFieldValue);
        EditBoxCompat.setFilter(screen.yField, WaypointListCoordinateFields::isYCoordinateFieldValue);
        EditBoxCompat.setFilter(screen.zField, WaypointListCoordinateFields::isCoordinateFieldValue);
        EditBoxCompat.setCentered(screen.xField, true);
        EditBoxCompat.setCentered(screen.yField, true);
        EditBoxCompat.setCentered(screen.zField, true);

        screen.xField.setResponder(v -> screen.onCoordsChanged());
        screen.yField.setResponder(v -> screen.onCoordsChanged());
        screen.zField.setResponder(v -> screen.onCoordsChanged());

        screen.addWaypointWidget(screen.xField);
        screen.addWaypointWidget(screen.yField);
        screen.addWaypointWidget(screen.zField);
        // The label depends on copyHasLabel: with room it reads "Copy Coords" and is switched to
        // show text; otherwise the longer string is passed as the component. The icon is drawn
        // white while the button is active and grey otherwise. The tint lambda null-checks
        // copyCoordsButton because it reads the field that this statement is still assigning.
        screen.copyCoordsButton = new UiTextureButton(
            layout.copyX(),
            layout.coordY(),
            layout.copyW(),
            baseBtnH,
            Component.literal(layout.copyHasLabel() ? "Copy Coords" : "Copy Coordinates"),
            () -> PresetLibraryScreen.COPY_ICON,
            16,
            2,
            screen::copySelectedCoordsToClipboard
        )
            .withStrongChrome()
            .withIconTint(() -> screen.copyCoordsButton != null && screen.copyCoordsButton.active ? 0xFFFFFFFF : 0xFF6B7480);
        if (layout.copyHasLabel()) {
            ((UiTextureButton) screen.copyCoordsButton).withTextLabel();
        }
        screen.addWaypointWidget(screen.copyCoordsButton);

        int y = layout.nextY();

        // The customize header sits one row gap below the returned y.
        screen.customizeHeaderY = y + rowGap;

        // The Visible toggle is right-aligned 6 px inside the details area and is at least 112
        // wide, or wider if its full label needs it. It sits 3 px below modeHintY.
        int visibilityToggleRight = screen.detailsLeft + screen.detailsWidth - 6;
        int visibilityToggleWidth = Math.max(112, ToggleRowWidget.minimumWidthForFullLabel("Visible", true));
        screen.waypointVisibleToggle = new ToggleRowWidget(
            visibilityToggleRight - visibilityToggleWidth,
            screen.modeHintY + 3,
            visibilityToggleWidth,
            baseBtnH,
            "Visible",
            screen::isCurrentWaypointVisible,
            screen::toggleCurrentWaypointVisible,
            (guiGraphics, iconX, iconY, size, active) ->
                WaypointDetailsPanelRenderer.renderEyeToggleIcon(guiGraphics, iconX, iconY, size, active, screen.isCurrentWaypointVisible())
        );
        screen.addWaypointWidget(screen.waypointVisibleToggle);

        return y;
    }

    /**
     * Computes where the colour picker, the properties panel and the scrolling details area go,
     * and resets details scrolling to the top.
     */
    static void initEditCardGeometry(
        WaypointListScreen screen,
        boolean compact,
        int rowGap,
        int detailsScrollBottom,
        int preferredPicker,
        int labelCardW,
        int blockCardW,
        int labelCardX,
        int blockCardX,
        int cardTop,
        int cardPad,
        int extrasW,
        int pickerGap
    ) {
        // The colour square is the preferred size, capped so that the square, both paddings and
        // extrasW fit in the label card, with a floor of 60. For example, labelCardW 245, cardPad
        // 8 and extrasW 58 give a cap of 171, so a preferred size of 120 stays 120.
        int maxPicker = Math.max(60, labelCardW - cardPad * 2 - extrasW);

        screen.hsvSquareSize = Math.min(preferredPicker, maxPicker);
        screen.hsvSquareX = labelCardX + cardPad;
        screen.hsvSquareY = cardTop + UiScale.s(compact ? 96 : 110, screen.uiScale, 70);
        screen.hsvHueX = screen.hsvSquareX + screen.hsvSquareSize + pickerGap;
        screen.hsvHueY = screen.hsvSquareY;
        screen.customizePickerTotalW = screen.hsvSquareSize + extrasW;

        screen.propertiesPanelLeft = screen.detailsLeft;
        screen.propertiesPanelTop = cardTop + UiScale.s(compact ? 235 : 244, screen.uiScale, 182);
        screen.propertiesPanelWidth = screen.detailsWidth;
        // The properties panel starts with zero height (bottom equals top), and
        // detailsScrollBottom is kept no higher than its top.
        screen.propertiesPanelBottom = screen.propertiesPanelTop;
        screen.detailsScrollLeft = screen.detailsLeft;
        screen.detailsScrollWidth = screen.detailsWidth;
        screen.customizeSettingsX = blockCardX;
        screen.customizeSettingsW = blockCardW;
        screen.detailsScrollTop = cardTop;
        screen.detailsScrollBottom = Math.max(screen.detailsScrollTop, detailsScrollBottom);
        // Scroll state is cleared because the widgets it tracked were just rebuilt.
        screen.detailsScrollState.clear();
        screen.detailsScroll = 0;
        screen.settingsRowGap = rowGap;
        // The base* copies record the positions as computed here, before any later change to the
        // working fields.
        screen.baseHsvSquareX = screen.hsvSquareX;
        screen.baseHsvHueX = screen.hsvHueX;
        screen.baseCustomizeSettingsX = screen.customizeSettingsX;
        screen.baseCustomizeSettingsW = screen.customizeSettingsW;
        screen.baseDetailsScrollLeft = screen.detailsScrollLeft;
        screen.baseDetailsScrollWidth = screen.detailsScrollWidth;
    }

    /**
     * The factory builds the label preset widgets and registers each one through the two
     * callbacks: normal widget registration and the details scroll column. The returned references
     * are then stored on the screen. The source preset passed here is read once at this point,
     * while the enabled state comes from suppliers at render time.
     */
    static void initLabelPresetControls(WaypointListScreen screen, int btnH) {
        WaypointDetailsControlsFactory.LabelPresetControls controls = WaypointDetailsControlsFactory.labelPresetControls(
            screen.detailsScrollLeft,
            screen.detailsScrollTop,
            screen.detailsScrollWidth,
            btnH,
            screen.waypointListFont(),
            WaypointListStyleEditingController.currentSourcePreset(screen),
            () -> WaypointListBlockLabelEditActions.isLabelEnabled(screen),
            () -> WaypointListBlockLabelEditActions.toggleLabelEnabled(screen),
            preset -> WaypointListStyleEditingController.labelPresetDropdownText(screen, preset),
            preset -> WaypointListStylistPresetActions.applyPresetToCurrentSelection(screen, preset),
            () -> WaypointListStyleEditingController.openPresetLibrary(screen),
            screen::addWaypointWidget,
            (widget, column) -> WaypointListDetailsStateController.registerDetailsScrollWidget(screen, widget, column)
        );
        screen.labelHeaderWidget = controls.labelHeaderWidget();
        screen.labelToggleRow = controls.labelToggleRow();
        screen.colorCaptionWidget = controls.colorCaptionWidget();
        screen.presetCaptionWidget = controls.presetCaptionWidget();
        screen.labelPresetDropdown = controls.labelPresetDropdown();
        screen.managePresetsButton = controls.managePresetsButton();
    }

    /**
     * Builds the icon dropdowns the same way. The pinned lists and current values are read once
     * now; the labels, icon stacks and setters are lambdas that run later against the screen.
     */
    static void initLabelIconControls(WaypointListScreen screen, int btnH) {
        WaypointDetailsControlsFactory.LabelIconControls controls = WaypointDetailsControlsFactory.labelIconControls(
            screen.detailsScrollLeft,
            screen.detailsScrollTop,
            screen.detailsScrollWidth,
            btnH,
            screen.waypointListFont(),
            WaypointListIconDropdownState.currentQuickIconSource(screen),
            source -> WaypointListLabelStyleActions.setQuickIconSource(screen, source),
            WaypointListIconDropdownState.pinnedBlockIconValues(screen),
            WaypointListIconDropdownState.currentBlockIconDropdownValue(screen),
            id -> WaypointListIconDropdownState.blockIconDropdownLabel(screen, id),
            id -> WaypointIcons.stack(WaypointListIconDropdownState.resolveBlockDropdownIconId(screen, id)),
            iconId -> WaypointListLabelStyleActions.setQuickBlockIconId(screen, iconId),
            WaypointListIconDropdownState.pinnedCustomIconValues(screen),
            WaypointListIconDropdownState.currentCustomIconDropdownValue(screen),
            WaypointListIconDropdownState::customIconDropdownLabel,
            filename -> WaypointListLabelStyleActions.setQuickCustomIconFile(screen, filename),
            () -> WaypointListLabelStyleActions.openQuickIconValuePicker(screen),
            screen::addWaypointWidget,
            (widget, column) -> WaypointListDetailsStateController.registerDetailsScrollWidget(screen, widget, column)
        );
        screen.iconTypeCaptionWidget = controls.iconTypeCaptionWidget();
        screen.labelIconTypeDropdown = controls.labelIconTypeDropdown();
        screen.blockIconCaptionWidget = controls.blockIconCaptionWidget();
        screen.blockIconDropdown = controls.blockIconDropdown();
        screen.customIconDropdown = controls.customIconDropdown();
        screen.initialIconPreviewAnchor = controls.initialIconPreviewAnchor();
        screen.labelIconValueButton = controls.labelIconValueButton();
    }

    /**
     * The initial label type and icon label are taken from the current edit when the controls are
     * built. Scale, distance and fade values come from suppliers, so they follow later selection
     * changes.
     */
    static void initLabelBehaviorControls(WaypointListScreen screen, int btnH) {
        WaypointDetailsControlsFactory.LabelBehaviorControls controls = WaypointDetailsControlsFactory.labelBehaviorControls(
            screen.detailsScrollLeft,
            screen.detailsScrollTop,
            screen.detailsScrollWidth,
            btnH,
            () -> WaypointListLabelStyleActions.openWaypointLabelCustomize(screen),
            screen.getCurrentEditLabelType(),
            screen::setEditLabelType,
            WaypointListDisplayText.iconLabel(screen.getCurrentEditIconId()),
            () -> WaypointListLabelStyleActions.toggleIcon(screen),
            screen::getCurrentEditIconId,
            () -> WaypointListBlockLabelEditActions.getSelectedIconScale(screen),
            value -> WaypointListBlockLabelEditActions.setSelectedIconScale(screen, value),
            value -> WaypointListBlockLabelEditActions.labelScaleOverrideLabel(screen, value),
            WaypointsClient.getConfig().iconScale,
            () -> WaypointListBlockLabelEditActions.getCurrentEditShowDistanceEffective(screen),
            () -> WaypointListBlockLabelEditActions.toggleShowDistance(screen),
            () -> WaypointListBlockLabelEditActions.getCurrentEditLabelFadeStartEffective(screen),
            () -> WaypointListBlockLabelEditActions.getCurrentEditLabelFadeEndEffective(screen),
            (startBlocks, endBlocks) -> WaypointListBlockLabelEditActions.setCurrentEditLabelFadeRange(screen, startBlocks, endBlocks),
            () -> WaypointListBlockLabelEditActions.labelFadeRangeLabel(screen),
            () -> WaypointListBlockLabelEditActions.defaultLabelFadeStartForSelected(screen),
            () -> WaypointListBlockLabelEditActions.defaultLabelFadeEndForSelected(screen),
            screen::addWaypointWidget,
            (widget, column) -> WaypointListDetailsStateController.registerDetailsScrollWidget(screen, widget, column)
        );
        screen.labelCustomizeButton = controls.labelCustomizeButton();
        screen.labelTypeDropdown = controls.labelTypeDropdown();
        screen.iconButton = controls.iconButton();
        screen.iconScaleSlider = controls.iconScaleSlider();
        screen.showDistanceRow = controls.showDistanceRow();
        screen.labelFadeRangeSlider = controls.labelFadeRangeSlider();
    }

    /**
     * Reuses openClumpToggleButton and groupCollapseDistanceSlider from initPropertyControls, so
     * that method must run first or null would be passed. The folder keybind row reads the
     * selected waypoint's keybind, or null when nothing is selected.
     */
    static void initBlockAndFullWidthControls(WaypointListScreen screen, int btnH) {
        WaypointDetailsControlsFactory.BlockAndFullControls controls = WaypointDetailsControlsFactory.blockAndFullControls(
            screen.detailsScrollLeft,
            screen.detailsScrollTop,
            screen.detailsScrollWidth,
            btnH,
            () -> WaypointListBlockLabelEditActions.isBlockEnabled(screen),
            () -> WaypointListBlockLabelEditActions.toggleBlockEnabled(screen),
            () -> WaypointListBlockLabelEditActions.getCurrentEditRenderThroughWallsEffective(screen),
            () -> WaypointListBlockLabelEditActions.toggleRenderThroughBlocks(screen),
            () -> WaypointListBlockLabelEditActions.getSelectedOutlineThickness(screen),
            value -> WaypointListBlockLabelEditActions.setSelectedOutlineThickness(screen, value),
            value -> WaypointListBlockLabelEditActions.outlineThicknessLabel(screen, value),
            WaypointsClient.getConfig().outlineThickness,
            screen.openClumpToggleButton,
            new FolderKeybindRowWidget(
                screen.detailsScrollLeft,
                screen.detailsScrollTop,
                screen.detailsScrollWidth,
                btnH,
                () -> screen.selected != null ? screen.selected.getFolderNavigationKeybind() : null,
                () -> screen.folderKeybindCaptureActive,
                () -> WaypointFolderKeybindCaptureController.begin(screen)
            ),
            screen::isCurrentLockEnabled,
            screen::toggleCurrentLock,
            (guiGraphics, x, y, size, active) -> WaypointDetailsPanelRenderer.renderLockToggleIcon(guiGraphics, WaypointListScreen.LOCK_ICON_TEX, x, y, size, active),
            screen.groupCollapseDistanceSlider,
            screen::addWaypointWidget,
            (widget, column) -> WaypointListDetailsStateController.registerDetailsScrollWidget(screen, widget, column)
        );
        screen.settingsGroupSpacer = controls.settingsGroupSpacer();
        screen.blockHeaderWidget = controls.blockHeaderWidget();
        screen.blockToggleRow = controls.blockToggleRow();
        screen.throughWallsRow = controls.throughWallsRow();
        screen.outlineThicknessSlider = controls.outlineThicknessSlider();
        screen.folderKeybindRow = controls.folderKeybindRow();
        screen.lockedToggleRow = controls.lockedToggleRow();
        // The shared folder editor is built last, once the details controls above exist.
        screen.sharedFolderEditor = new WaypointSharedFolderEditor(screen, btnH);
    }

    /**
     * Decides what the rebuilt screen shows, in this order: a pending resume id, then a pending
     * resume of create mode, then the opening waypoint on the first init, then the previous
     * selection, and finally create mode on a re-init with nothing selected.
     */
    static void restoreSelectionStateAfterInit(
        WaypointListScreen screen,
        boolean prevInitialized,
        String prevSelectedId,
        String prevName,
        String prevX,
        String prevY,
        String prevZ,
        float prevHue,
        float prevSat,
        float prevVal
    ) {
        String targetId = null;
        boolean restoreCreate = false;
        if (screen.resumeSelectedId != null) {
            targetId = screen.resumeSelectedId;
        } else if (screen.resumeCreateMode) {
            restoreCreate = true;
        } else if (screen.initialSelectedId != null && !prevInitialized) {
            // The waypoint the list was opened on, at the first init only; a later init (after a
            // popup) keeps what the user chose.
            targetId = screen.initialSelectedId;
        } else if (prevSelectedId != null) {
            targetId = prevSelectedId;
        } else if (prevInitialized) {
            restoreCreate = true;
        }
        // If the target id no longer resolves, for example because the waypoint was deleted, the
        // method falls back to create mode.
        if (targetId != null) {
            Waypoint initial = WaypointsClient.waypointManager.getById(targetId);
            if (initial != null) {
                screen.selectWaypoint(initial);
            } else {
                restoreCreate = true;
            }
        }
        if (restoreCreate) {
            screen.clearMultiSelection();
            screen.selected = null;
            screen.selectedSnapshot = null;
            screen.dirty = false;
            // suppressFieldUpdates is true only while the restored text is written into the four
            // fields, and it is cleared right after.
            screen.suppressFieldUpdates = true;
            screen.nameField.setValue(prevName != null ? prevName : "");
            screen.xField.setValue(prevX != null ? prevX : "");
            screen.yField.setValue(prevY != null ? prevY : "");
            screen.zField.setValue(prevZ != null ? prevZ : "");
            screen.suppressFieldUpdates = false;
            WaypointListColorPickerController.setCurrentHsv(screen, prevHue, prevSat, prevVal, false);
            // The player's standing position is applied as coordinate hints only when all three
            // restored coordinates are null or blank. A restored X of "100" keeps the typed values
            // instead.
            if (screen.minecraftClient() != null
                && screen.minecraftClient().player != null
                && (prevX == null || prevX.isBlank())
                && (prevY == null || prevY.isBlank())
                && (prevZ == null || prevZ.isBlank())) {
                screen.applyCreateCoordHints(WaypointsClient.standingWaypointPos(screen.minecraftClient().player));
            }
        } else if (screen.selected == null && !prevInitialized) {
            if (screen.initialCreatePreset != null) {
                screen.enterCreateModeFromPreset(screen.initialCreatePreset);
            } else if (screen.initialCreatePos != null) {
                screen.enterCreateModeAt(screen.initialCreatePos);
            } else {
                screen.enterCreateMode(true);
            }
        }
        // The resume flags are consumed here, so they affect only the one init that follows them.
        screen.resumeCreateMode = false;
        screen.resumeSelectedId = null;
        screen.updateActionButtons();
        screen.editUndoCaptured = false;
        // The name field is focused, with the cursor at the end, only on the first init; a re-init
        // leaves focus alone.
        if (!prevInitialized && screen.nameField != null) {
            screen.setFocused(screen.nameField);
            screen.nameField.setFocused(true);
            screen.nameField.setCursorPosition(screen.nameField.getValue().length());
        }
    }
}
