/*
 * Static helpers that drive search on the settings screen by reading and writing its fields
 * directly. Query edits go through onQueryChanged, which rebuilds the screen with init and
 * restores the field's focus. buildIndexSnapshot switches the screen into indexing mode, replays
 * each searchable page's row builder to collect entries, then restores the saved fields.
 * openResult routes a chosen entry to a special action, a plain page open, or a jump with a timed
 * highlight. Layout code calls the row-match, meta-line and jump-target helpers while placing
 * rows.
 */
package com.rennotec.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

final class SettingsSearchCoordinator {
    private SettingsSearchCoordinator() {}

    static boolean matchesRow(SettingsScreen screen, String label, String description) {
        return screen.searchState.matchesRow(screen.searchFilterMode, screen.searchBuildPage, screen.currentSectionHeader, label, description);
    }

    /**
     * In filter mode with a build page, this marks the header as added and drops the pending one.
     * Either way y comes back unchanged, so flushing never uses vertical space.
     */
    static int flushHeaders(SettingsScreen screen, int y) {
        if (screen.searchFilterMode && screen.searchBuildPage != null) {
            screen.searchBuildPageHeaderAdded = true;
            screen.pendingSearchSectionHeader = null;
            return y;
        }
        return y;
    }

    static String currentMetaLine(SettingsScreen screen) {
        return SettingsSearchIndex.metaLine(screen.searchFilterMode, screen.page, screen.currentSectionHeader);
    }

    static int metaLineHeight(SettingsScreen screen, String meta, int width) {
        return SettingsSearchIndex.metaLineHeight(screen.screenFont(), meta, width);
    }

    static int titleOffset(SettingsScreen screen, String meta, int width) {
        return SettingsSearchIndex.titleOffset(screen.screenFont(), meta, width);
    }

    static void addJumpTarget(SettingsScreen screen, String meta, String label, int x, int y, int width, int rowH) {
        // The target is shifted down by the title offset so the jump lands on the title line
        // rather than on the meta line above it.
        int targetY = y + titleOffset(screen, meta, width);
        screen.searchState.addJumpTarget(screen.page, screen.currentSectionHeader, label, x, targetY, width, screen.screenFont(), rowH);
    }

    static int resultExtraGap(SettingsScreen screen) {
        return SettingsSearchIndex.resultExtraGap(screen.searchFilterMode);
    }

    static int resultCardX(SettingsScreen screen) {
        return screen.panelLeft() + 20;
    }

    static int resultCardW(SettingsScreen screen) {
        // The card is inset 20 on each side. Clamping to 1 keeps a very narrow panel from giving a
        // zero or negative width.
        return Math.max(1, screen.panelRight() - screen.panelLeft() - 40);
    }

    static boolean matchesJumpHighlight(SettingsScreen screen, String label) {
        return SettingsSearchIndex.matchesJumpHighlight(
            screen.jumpHighlightUntilMs,
            screen.page,
            screen.currentSectionHeader,
            label,
            screen.jumpHighlightPage,
            screen.jumpHighlightSection,
            screen.jumpHighlightLabel
        );
    }

    static void onQueryChanged(SettingsScreen screen, String query) {
        // updateQuery reports whether the query changed and which scroll to use. The screen is
        // re-initialised only on a real change, so repeated identical input costs nothing.
        SettingsSearchState.QueryChange change = screen.searchState.updateQuery(query, screen.contentScroll);
        if (change.changed()) {
            // init rebuilds the widgets, so focus is read first and reapplied after. The cursor
            // goes to the end and the highlight position matches it, leaving no selection.
            boolean wasFocused = screen.settingsSearchBox != null && screen.settingsSearchBox.isFocused();
            screen.contentScroll = change.contentScrollAfter();
            screen.init();
            if (wasFocused && screen.settingsSearchBox != null) {
                screen.settingsSearchBox.setFocused(true);
                screen.settingsSearchBox.setCursorPosition(screen.settingsSearchBox.getValue().length());
                screen.settingsSearchBox.setHighlightPos(screen.settingsSearchBox.getCursorPosition());
            }
        }
    }

    static List<SettingsSearchEntry> buildIndexSnapshot(SettingsScreen screen, int startY, int btnH, int rowGap) {
        // These fields steer buildRows, so they are saved here and restored after the loop.
        SettingsScreen.Page previousPage = screen.page;
        boolean previousIndexingMode = screen.searchIndexingMode;
        SettingsScreen.Page previousIndexPage = screen.searchIndexPage;
        String previousIndexSection = screen.searchIndexSection;

        screen.searchIndexingMode = true;
        // Each page is made current, with its label as both index section and section header, so
        // buildRows records its rows under that page.
        for (SettingsScreen.Page page : searchablePages()) {
            screen.page = page;
            screen.searchIndexPage = page;
            screen.searchIndexSection = page.label;
            screen.currentSectionHeader = page.label;
            SettingsPageRouter.buildRows(screen, startY, btnH, rowGap);
        }
        screen.searchState.addSyntheticEntries();

        // The copy is taken before clearEntries, so the returned list outlives the cleared shared
        // entries.
        List<SettingsSearchEntry> snapshot = List.copyOf(screen.searchState.entries());
        screen.searchState.clearEntries();

        screen.searchIndexingMode = previousIndexingMode;
        screen.searchIndexPage = previousIndexPage;
        screen.searchIndexSection = previousIndexSection;
        screen.page = previousPage;
        screen.clearSearchIndexBuildArtifacts();
        return snapshot;
    }

    static List<SettingsScreen.Page> searchablePages() {
        // The LinkedHashSet drops a page reached both from the sidebar and from a tab. It keeps
        // first-seen order: each sidebar page, then its tab targets.
        LinkedHashSet<SettingsScreen.Page> pages = new LinkedHashSet<>();
        for (SettingsSidebarEntry entry : SettingsNavigationModel.sidebarEntries()) {
            if (entry == null || entry.page == null) continue;
            pages.add(entry.page);
            for (SettingsTabDef tab : SettingsNavigationModel.tabsFor(entry.page)) {
                if (tab != null && tab.target() != null) pages.add(tab.target());
            }
        }
        return new ArrayList<>(pages);
    }

    static void openResult(SettingsScreen screen, SettingsSearchEntry entry) {
        // Special actions are checked first and each returns early. Any other action falls through
        // to a jump on the entry's page.
        if (entry == null || entry.page() == null) return;
        if (entry.action() == SettingsSearchAction.OPEN_LABEL_STYLIST) {
            clearAndOpenPage(screen, SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST);
            return;
        }
        if (entry.action() == SettingsSearchAction.OPEN_TOGGLE_SNEAK_OPTIONS) {
            openToggleSneakOptions(screen);
            return;
        }
        if (entry.action() == SettingsSearchAction.OPEN_IMPORT_EXPORT) {
            clearAndOpenPage(screen, SettingsScreen.Page.IMPORT);
            return;
        }
        if (entry.action() == SettingsSearchAction.OPEN_PAGE) {
            clearAndOpenPage(screen, entry.page());
            return;
        }
        screen.page = entry.page();
        screen.jumpHighlightPage = entry.page();
        screen.jumpHighlightSection = entry.section();
        screen.jumpHighlightLabel = entry.label();
        // The highlight lasts 1000 ms from now. matchesJumpHighlight compares against this
        // deadline together with the stored page, section and label.
        screen.jumpHighlightUntilMs = System.currentTimeMillis() + 1000L;
        screen.searchState.clear();
        screen.contentScroll = 0;
        screen.sections.revealSearchResult(screen, entry);
        // Advanced toggle-sneak results sit behind a disclosure, which is opened so the target row
        // is laid out by init.
        if (SettingsToggleSneakSection.isAdvancedResult(entry.section(), entry.label())) screen.toggleSneakDisclosure.reveal();
        screen.init();
    }

    static void clearState(SettingsScreen screen) {
        screen.searchState.clear();
    }

    static void openToggleSneakOptions(SettingsScreen screen) {
        clearState(screen);
        screen.contentScroll = 0;
        // The page is set before opening the popup, so the screen behind it shows this page.
        screen.page = SettingsScreen.Page.HOPLITE_EXTRAS;
        ScreenPopupHost.open(screen, new ToggleSneakConfigScreen(screen));
    }

    static void clearAndOpenPage(SettingsScreen screen, SettingsScreen.Page targetPage) {
        if (targetPage == null) return;
        clearState(screen);
        screen.contentScroll = 0;
        if (targetPage == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST) screen.forceComposerStylist = false;
        SettingsExtensions.clearActive(screen);
        screen.page = targetPage;
        // Tab strip signatures are taken before init and compared after. Each tab indicator resets
        // only when its strip's rows actually changed.
        String primarySig = SettingsNavigationModel.stripSignature(screen.tabStripRows);
        String secondarySig = SettingsNavigationModel.stripSignature(screen.secondaryTabStripRows);
        screen.init();
        if (!primarySig.equals(SettingsNavigationModel.stripSignature(screen.tabStripRows))) screen.primaryTabIndicator.reset();
        if (!secondarySig.equals(SettingsNavigationModel.stripSignature(screen.secondaryTabStripRows))) screen.secondaryTabIndicator.reset();
    }
}
