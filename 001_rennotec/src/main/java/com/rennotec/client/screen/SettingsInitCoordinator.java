/*
 * Rebuilds the settings screen's geometry and widgets on each init. It first clears the previous
 * pass's state, then computes the scaled screen size and frame bounds, and derives header, button
 * and row metrics from the UI scale. In detached stylist mode it builds only the label composer
 * page with a close button and no scrolling. Otherwise it builds the search index, search box,
 * sidebar, tab strips, page content and top buttons, then settles the scroll position. The order
 * matters: collections must be cleared before the builders append to them, and the scaled width
 * must be set before the UI scale is read from it.
 */
package com.rennotec.client.screen;

final class SettingsInitCoordinator {
    private SettingsInitCoordinator() {
    }

    static void init(SettingsScreen screen) {
        UiDropdown.closeAnyMenu();
        resetInitState(screen);
        computeScaledLayout(screen);
        // Read after computeScaledLayout because uiScale uses screen.width, which that call has
        // just updated.
        float ui = SettingsContentLayout.uiScale(screen.width);
        int margin = 8;
        computeFrameLayout(screen, margin);
        int headerHeight = 22;
        // Each metric scales with the UI factor but has a floor. For example, at ui 1.0 the gap is
        // 6, and at ui 0.5 round(3) gives 3, which is raised to 4.
        int headerGap = Math.max(4, Math.round(6 * ui));
        // At ui 1.0 the button height is 20; at ui 0.6 it is round(12) = 12, which is raised to
        // the 14 floor.
        int btnH = Math.max(14, Math.round(20 * ui));
        int rowGap = Math.max(3, Math.round(6 * ui));
        // These are the default content bounds; the normal path may later push contentTop down
        // below the tab strips.
        screen.contentBottom = screen.panelBottom - 6;
        screen.contentTop = screen.panelTop + 2 + headerHeight + headerGap;

        // The detached path returns early and skips finalizeInitScroll, because it pins its own
        // scroll to zero.
        if (screen.detachedStylistActive()) {
            buildDetachedStylistInit(screen, margin, headerHeight, headerGap, btnH, rowGap);
            return;
        }

        buildSettingsInitContent(screen, headerHeight, headerGap, btnH, rowGap);
        finalizeInitScroll(screen);
    }

    /**
     * Clears every per-build collection and resets page-change state so the builders start from
     * empty.
     */
    static void resetInitState(SettingsScreen screen) {
        // lastPage must be checked before it is overwritten below. Leaving the stylist page while
        // forceComposerStylist is set saves the preview colour.
        if (screen.lastPage == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST
                && screen.lastPage != screen.page
                && screen.forceComposerStylist) {
            SettingsStylistPreviewColorController.maybeSavePreviewColor(screen, true);
        }
        // A page change resets the scroll to the top. It also closes the templates import modal on
        // any page other than TEMPLATES.
        if (screen.lastPage != screen.page) {
            screen.contentScroll = 0;
            screen.lastPage = screen.page;
            if (screen.page != SettingsScreen.Page.TEMPLATES) SettingsTemplatesPage.closeImportModal(screen);
        }
        // The builders append to these collections, so skipping any clear would duplicate widgets,
        // tooltips or rows from the previous init.
        screen.clearSettingsWidgets();
        screen.tooltips.clear();
        screen.headers.clear();
        screen.rowTexts.clear();
        screen.stylistRowTexts.clear();
        screen.composerPropRowTexts.clear();
        screen.fixedWidgets.clear();
        screen.keybindButtons.clear();
        screen.contentBaseY.clear();
        screen.contentBaseActive.clear();
        screen.dynamicActiveBindings.clear();
        screen.sidebarRows.clear();
        screen.tabStripRows.clear();
        screen.secondaryTabStripRows.clear();
        screen.contentCards.clear();
        screen.toggleSneakDisclosure.clearLayout();
        screen.searchState.resetForInit();
        screen.rowActionTargets.clear();
        screen.stylistLeftScrollWidgets.clear();
        screen.stylistLeftScrollBaseYByWidget.clear();
        screen.stylistLeftScrollDesiredVisible.clear();
        screen.stylistLeftScrollDesiredActive.clear();
        screen.composerPropsScrollWidgets.clear();
        screen.composerPropsScrollBaseYByWidget.clear();
        screen.composerPropsScrollDesiredVisible.clear();
        screen.composerPropsScrollDesiredActive.clear();
        screen.composerDisclosureClips.clear();
        screen.composerPropsDisclosureKeyByWidget.clear();
        screen.composerPropsDisclosureKeyByRow.clear();
        screen.composerPropsActiveDisclosureKey = null;
        screen.embeddedPresetLibrary = null;
        screen.embeddedPresetMouseActive = false;
        screen.settingsSearchBox = null;
        // -1 marks that no jump highlight is placed. finalizeInitScroll scrolls to the highlight
        // only if a builder sets a non-negative Y during this pass.
        screen.jumpHighlightBaseX = -1;
        screen.jumpHighlightBaseY = -1;
    }

    /**
     * Resets the scale animation when the real GUI size changes, and resets the tab and sidebar
     * indicators when the scaled size changes.
     */
    static void computeScaledLayout(SettingsScreen screen) {
        int actualW = SettingsScaleAnimation.actualGuiWidth(screen);
        int actualH = SettingsScaleAnimation.actualGuiHeight(screen);
        // The > 0 checks skip the reset on the first init, when no earlier size is recorded. A
        // later change, such as 854x480 to 1280x720, does reset the animation.
        boolean actualSizeChanged = screen.lastActualGuiWidth > 0
                && screen.lastActualGuiHeight > 0
                && (screen.lastActualGuiWidth != actualW || screen.lastActualGuiHeight != actualH);
        if (actualSizeChanged) SettingsScaleAnimation.reset(screen);
        screen.lastActualGuiWidth = actualW;
        screen.lastActualGuiHeight = actualH;

        SettingsFrameLayout.Scale layout = SettingsFrameLayout.scale(screen.minecraftClient());
        screen.screenScale = layout.screenScale();
        screen.width = layout.width();
        screen.height = layout.height();
        // Indicators are reset whenever the scaled width or height differs from the values stored
        // at the previous init.
        if (screen.prevScreenW != screen.width || screen.prevScreenH != screen.height) {
            screen.sidebarIndicator.reset();
            screen.primaryTabIndicator.reset();
            screen.secondaryTabIndicator.reset();
        }
        screen.prevScreenW = screen.width;
        screen.prevScreenH = screen.height;
    }

    /**
     * Copies the frame and panel bounds computed from the static windowedMode flag, the scaled
     * size and the margin onto the screen.
     */
    static void computeFrameLayout(SettingsScreen screen, int margin) {
        SettingsFrameLayout.Frame layout = SettingsFrameLayout.frame(
                SettingsScreen.windowedMode,
                screen.width,
                screen.height,
                margin);
        screen.frameLeft = layout.frameLeft();
        screen.frameTop = layout.frameTop();
        screen.frameRight = layout.frameRight();
        screen.frameBottom = layout.frameBottom();
        screen.panelTop = layout.panelTop();
        screen.panelBottom = layout.panelBottom();
        screen.sidebarLeft = layout.sidebarLeft();
        screen.sidebarRight = layout.sidebarRight();
        screen.sidebarWidth = layout.sidebarWidth();
        screen.panelLeft = layout.panelLeft();
        screen.panelRight = layout.panelRight();
        screen.panelWidth = layout.panelWidth();
    }

    static void buildDetachedStylistInit(SettingsScreen screen, int margin, int headerHeight, int headerGap, int btnH, int rowGap) {
        // The detached stylist spans the frame width minus the margin, with no sidebar.
        screen.panelLeft = screen.frameLeft + margin;
        // The max keeps panelWidth at 1 or more even when the frame is narrower than two margins.
        // For example, frameLeft 0, frameRight 10 and margin 8 give panelLeft 8 and panelRight 9.
        screen.panelRight = Math.max(screen.panelLeft + 1, screen.frameRight - margin);
        screen.panelWidth = Math.max(1, screen.panelRight - screen.panelLeft);
        // The sidebar collapses to zero width at the panel's left edge.
        screen.sidebarLeft = screen.frameLeft + margin;
        screen.sidebarRight = screen.sidebarLeft;
        screen.sidebarWidth = 0;
        screen.contentBottom = screen.panelBottom - 6;
        screen.contentTop = screen.panelTop + 2 + headerHeight + headerGap;

        // Sidebar and tab strips are not built in detached mode.
        screen.prepareDetachedStylistConfig();
        screen.buildLabelComposerPage(screen.contentTop, btnH, rowGap);

        addDetachedStylistCloseButton(screen);
        // Base Y positions are captured before the scroll is applied, and the scroll and its
        // maximum are both forced to 0.
        SettingsContentRows.captureContentBaseY(screen);
        screen.contentScroll = 0;
        screen.contentMaxScroll = 0;
        SettingsContentRows.applyContentScroll(screen);
    }

    /**
     * The close button is registered as a widget, given a tooltip and added to fixedWidgets, like
     * the search box and top buttons.
     */
    static void addDetachedStylistCloseButton(SettingsScreen screen) {
        UiTextureButton closeBtn = SettingsTopControlsFactory.detachedCloseButton(
                screen.frameRight,
                screen.frameTop,
                SettingsTopControlsFactory::closeIcon,
                screen::closeScreen);
        screen.addSettingsWidget(closeBtn);
        screen.putTip(closeBtn, "Close label editor");
        screen.fixedWidgets.add(closeBtn);
    }

    /**
     * The search index snapshot is built first, before the real widgets are created, from rows
     * laid out at the current contentTop.
     */
    static void buildSettingsInitContent(SettingsScreen screen, int headerHeight, int headerGap, int btnH, int rowGap) {
        screen.searchState.entries().addAll(SettingsSearchCoordinator.buildIndexSnapshot(screen, screen.contentTop, btnH, rowGap));
        // The active label preset is synced into the config only on the stylist page, with no
        // search active and no embedded preset library showing.
        if (!screen.isSearchActive() && screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST && !SettingsPageRouter.showingEmbeddedPresetLibrary(screen)) {
            screen.syncActiveLabelPresetIntoConfig();
        }

        addSettingsSearchBox(screen);
        buildSidebarRows(screen, headerHeight, headerGap);

        // If an extension is active outside search, no tab strips are built and contentTop stays
        // where init set it. Otherwise layoutTabStrips returns a lower contentTop beneath the
        // strips.
        if (SettingsExtensions.active(screen) != null && !screen.isSearchActive()) {
            screen.tabStripRows.clear();
            screen.secondaryTabStripRows.clear();
        } else {
            screen.contentTop = SettingsNavigationModel.layoutTabStrips(
                    screen.tabStripRows,
                    screen.secondaryTabStripRows,
                    screen.page,
                    screen.isSearchActive(),
                    screen.contentTop,
                    screen.panelLeft,
                    screen.panelRight);
        }

        // Content is built from the contentTop that may have been shifted by the tab strips.
        SettingsPageRouter.buildContent(screen, screen.contentTop, btnH, rowGap);

        addTopButtons(screen);
        // Init recreated the search box, so while searching it is refocused with the cursor at the
        // end of the query and no selection.
        if (screen.isSearchActive() && screen.settingsSearchBox != null) {
            screen.settingsSearchBox.setFocused(true);
            screen.settingsSearchBox.setCursorPosition(screen.settingsSearchBox.getValue().length());
            screen.settingsSearchBox.setHighlightPos(screen.settingsSearchBox.getCursorPosition());
        }
    }

    static void addSettingsSearchBox(SettingsScreen screen) {
        screen.settingsSearchBox = SettingsSearchBoxFactory.create(
                screen.screenFont(),
                screen.panelLeft,
                screen.panelTop,
                screen.panelWidth,
                screen.searchState.query(),
                screen::onSearchQueryChanged);
        screen.addSettingsWidget(screen.settingsSearchBox);
        screen.fixedWidgets.add(screen.settingsSearchBox);
    }

    static void buildSidebarRows(SettingsScreen screen, int headerHeight, int headerGap) {
        SettingsNavigationModel.buildSidebarRows(
                screen.sidebarRows,
                screen.panelTop,
                screen.sidebarLeft,
                screen.sidebarWidth,
                headerHeight,
                headerGap,
                SettingsContentLayout.uiScale(screen.width));
    }

    /**
     * When an extension is active, the page is passed as null. The expand button is also stored on
     * the screen.
     */
    static void addTopButtons(SettingsScreen screen) {
        SettingsTopControlsFactory.TopButtons buttons = SettingsTopControlsFactory.topButtons(
                screen.frameRight,
                screen.frameTop,
                SettingsScreen.windowedMode,
                SettingsExtensions.active(screen) != null ? null : screen.page,
                SettingsTopControlsFactory::closeIcon,
                () -> SettingsTopControlsFactory.expandIcon(SettingsScreen.windowedMode),
                () -> ComposerResetButton.RESET_ICON,
                screen::closeScreen,
                screen::toggleWindowedMode,
                screen::resetCurrentPageToDefaults);
        screen.addSettingsWidget(buttons.closeButton());
        screen.putTip(buttons.closeButton(), buttons.closeTip());
        screen.fixedWidgets.add(buttons.closeButton());
        screen.addSettingsWidget(buttons.expandButton());
        screen.putTip(buttons.expandButton(), buttons.expandTip());
        screen.expandButton = buttons.expandButton();
        screen.fixedWidgets.add(buttons.expandButton());
        screen.addSettingsWidget(buttons.resetPageButton());
        screen.putTip(buttons.resetPageButton(), buttons.resetTip());
        screen.fixedWidgets.add(buttons.resetPageButton());
    }

    /**
     * Captures base Y positions, recomputes scroll bounds and captures sections before choosing a
     * scroll value.
     */
    static void finalizeInitScroll(SettingsScreen screen) {
        SettingsContentRows.captureContentBaseY(screen);
        SettingsContentRows.recomputeContentScrollBounds(screen);
        screen.sections.capture(screen);
        if (!screen.isSearchActive() && screen.jumpHighlightUntilMs > System.currentTimeMillis() && screen.jumpHighlightBaseY >= 0) {
            // Scrolls so the highlighted row sits 12 px below the content top. For example, baseY
            // 300 and contentTop 50 give 238, clamped to contentMaxScroll.
            screen.contentScroll = UiListViewport.clampPixelScroll(screen.jumpHighlightBaseY - screen.contentTop - 12, screen.contentMaxScroll);
        }
        // The stylist and templates pages never scroll outside search, and this overrides any jump
        // scroll set above.
        if (!screen.isSearchActive() && (screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST || screen.page == SettingsScreen.Page.TEMPLATES)) {
            screen.contentScroll = 0;
            screen.contentMaxScroll = 0;
        }
        SettingsContentRows.applyContentScroll(screen);
    }
}
