/*
 * Lays out the search results page into the settings screen's row and widget lists, carrying a
 * running y coordinate from step to step. build adds a summary row, then cards for action results.
 * It then reruns each matching page's own row builders in filter mode, so only the planned rows
 * appear. Because it rewrites the screen's page and section-header fields for each page, it saves
 * them first and restores them afterwards. Callbacks on the summary controls and result cards
 * change search state and call screen.init() to rebuild.
 */
package com.rennotec.client.screen;

import java.util.List;

import net.minecraft.network.chat.Component;

final class SettingsSearchResultsPage {

    private SettingsSearchResultsPage() {
    }

    static void build(SettingsScreen screen, int y, int rowH, int rowGap) {
        List<SettingsSearchResult> results = screen.currentSearchResults();
        int listY = y + 2;
        // Jump targets and active keys from the previous layout are dropped before new ones are
        // added.
        screen.searchState.clearJumpTargets();
        screen.searchState.clearActiveResultKeys();
        // These six fields are overwritten for each result page and restored after the loop.
        // Without the restore, the screen would be left pointing at the last result page.
        SettingsScreen.Page savedPage = screen.page;
        boolean savedSearchFilterMode = screen.searchFilterMode;
        SettingsScreen.Page savedSearchBuildPage = screen.searchBuildPage;
        boolean savedSearchBuildPageHeaderAdded = screen.searchBuildPageHeaderAdded;
        String savedPendingSearchSectionHeader = screen.pendingSearchSectionHeader;
        String savedCurrentSectionHeader = screen.currentSectionHeader;
        String normalizedQuery = SettingsSearchUtil.normalizeText(screen.searchState.query());
        // The plan supplies the visible count for the summary, the action results, the active keys
        // used for row matching, and the pages to rebuild.
        SettingsSearchIndex.SearchResultPlan plan = SettingsSearchIndex.resultPlan(results, normalizedQuery);

        screen.searchFilterMode = true;
        listY = addSummary(screen, listY, plan.visibleCount(), normalizedQuery, rowH, rowGap);

        for (SettingsSearchResult result : plan.actionResults()) {
            listY = addActionResult(screen, listY, result, rowH, rowGap);
        }
        // Active keys are set before the page rows are built, so matchesRow can tell which rows on
        // each page belong to the results.
        screen.searchState.addActiveResultKeys(plan.activeKeys());

        for (SettingsScreen.Page pageForResults : plan.pages()) {
            // Both page fields point at the page being rebuilt, and both header fields start from
            // the page label.
            screen.page = pageForResults;
            screen.searchBuildPage = pageForResults;
            screen.searchBuildPageHeaderAdded = false;
            screen.pendingSearchSectionHeader = pageForResults.label;
            screen.currentSectionHeader = pageForResults.label;
            int before = screen.currentBuiltContentBottom(y);
            SettingsPageRouter.buildRows(screen, listY, rowH, rowGap);
            int after = screen.currentBuiltContentBottom(y);
            // The y cursor moves only when the page added content. For example, a bottom of 300
            // before and 420 after, with rowGap 4, moves listY to 424 plus the extra result gap.
            // An unchanged bottom keeps listY where it was.
            listY = (after > before) ? after + rowGap + screen.searchResultExtraGap() : listY;
        }

        screen.searchFilterMode = savedSearchFilterMode;
        screen.searchBuildPage = savedSearchBuildPage;
        screen.searchBuildPageHeaderAdded = savedSearchBuildPageHeaderAdded;
        screen.pendingSearchSectionHeader = savedPendingSearchSectionHeader;
        screen.currentSectionHeader = savedCurrentSectionHeader;
        screen.page = savedPage;
        // Active keys are cleared again after the page pass, so row matching outside this build
        // sees an empty set.
        screen.searchState.clearActiveResultKeys();

        // Empty results still get the summary row. The placeholder sits 14 pixels below the
        // current y and shows a typing hint when the query is blank.
        if (results.isEmpty()) {
            String subtitle = normalizedQuery == null || normalizedQuery.isBlank()
                    ? "Type a setting name or action."
                    : "No settings match \"" + normalizedQuery + "\"";
            screen.rowTexts.add(new RowText(listY + 14, "No results found", subtitle, null, 0,
                    screen.panelLeft() + 20, screen.panelWidth() - 40, -1381654, -4208688, null));
        }
    }

    static int addSummary(SettingsScreen screen, int y, int resultCount, String normalizedQuery, int rowH, int rowGap) {
        String title = "Search Results";
        String subtitle = normalizedQuery == null || normalizedQuery.isBlank()
                ? "Type to search settings, nested menus, and Waypoint Preset options."
                : (resultCount == 1 ? "1 result" : resultCount + " results") + " for \"" + normalizedQuery + "\"";
        int summaryX = screen.panelLeft() + 20;
        // The width is clamped to at least 1 so very narrow panels still give a positive width.
        int summaryW = Math.max(1, screen.panelWidth() - 40);
        screen.rowTexts.add(new RowText(y, title, subtitle, null, 0, summaryX, summaryW, -1381654, -4208688, null));
        // The scope dropdown and the Clear button appear only for a nonblank query.
        if (normalizedQuery != null && !normalizedQuery.isBlank()) {
            addActiveSearchTopControls(screen, rowH);
        }
        // The next y is the row height plus 18, rowGap and 10. For example, y 52 with rowH 20 and
        // rowGap 4 gives 104.
        return y + rowH + 18 + rowGap + 10;
    }

    private static void addActiveSearchTopControls(SettingsScreen screen, int rowH) {
        int clearW = 86;
        int dropdownW = 194;
        int gap = 10;
        int controlH = Math.min(18, rowH);
        int y = screen.panelTop;
        // The controls are right-aligned 112 pixels inside the panel's right edge. Clear takes the
        // 86 pixels to the left of that point, and the 194-pixel dropdown sits 10 pixels further
        // left.
        int maxX = screen.panelRight() - 112;
        int clearX = maxX - clearW;
        int dropdownX = clearX - gap - dropdownW;

        UiDropdown<SettingsSearchScope> scopeBox = new UiDropdown<>(
                dropdownX, y, dropdownW, controlH,
                SettingsSearchScope.valuesList(),
                screen.searchState.scope(),
                value -> "Search in: " + (value != null ? value.label() : SettingsSearchScope.ALL.label()),
                value -> {
                    // A new scope resets scrolling and rebuilds the screen, so results are
                    // recomputed under that scope.
                    screen.searchState.setScope(value);
                    screen.contentScroll = 0;
                    screen.init();
                });
        screen.addSettingsWidget(scopeBox);
        screen.fixedWidgets.add(scopeBox);

        UiButton clearButton = new UiButton(clearX, y, clearW, controlH, Component.literal("Clear"), () -> {
            // Clear empties the query and cached results, scrolls to the top and rebuilds, which
            // takes the screen out of search.
            screen.searchState.clear();
            screen.contentScroll = 0;
            screen.init();
        });
        screen.addSettingsWidget(clearButton);
        screen.fixedWidgets.add(clearButton);
    }

    static int addActionResult(SettingsScreen screen, int y, SettingsSearchResult result, int rowH, int rowGap) {
        SettingsSearchEntry entry = result != null ? result.entry() : null;
        // A null result or entry adds nothing and returns y unchanged.
        if (entry == null) return y;

        int cardInnerPadding = 18;
        int rightPadding = 18;
        int contentX = screen.resultCardX() + cardInnerPadding;
        int contentW = Math.max(1, screen.resultCardW() - cardInnerPadding - rightPadding);
        String buttonLabel = actionButtonLabel(entry);
        int minButtonW = 96;
        int maxButtonW = 150;
        // The button width is the label's text width plus 34, clamped to 96..150. A 70-pixel label
        // gives 104. With no font, a 60-pixel label is assumed, and 94 is raised to 96.
        int buttonW = Math.max(minButtonW, Math.min(maxButtonW,
                (screen.screenFont() != null ? screen.screenFont().width(buttonLabel) : 60) + 34));
        int buttonGap = 18;
        // The label keeps at least 120 pixels even when that pushes the button past contentW.
        int labelW = Math.max(120, contentW - buttonW - buttonGap);
        int buttonX = contentX + labelW + buttonGap;

        // Row text is allowed only for the duration of this addRowText call, under the entry's
        // page and section.
        screen.setSearchPageAndSection(entry.page(), entry.section());
        screen.setSearchRowTextAllowed(true);
        int extra = SettingsContentRows.addRowText(screen, y, entry.label(), entry.description(), contentX, labelW, rowH,
                () -> SettingsSearchCoordinator.openResult(screen, entry));
        screen.setSearchRowTextAllowed(false);

        int usedH = rowH + extra;
        int topInset = SettingsRowTextRenderer.searchCardTopInset();
        // The button is centred on any extra height the row used. For example, rowH 20 and extra
        // 10 give usedH 30, so buttonY is y minus the card inset plus 5.
        int buttonY = y - topInset + Math.max(0, (usedH - rowH) / 2);
        UiButton button = new UiButton(buttonX, buttonY, buttonW, rowH, Component.literal(buttonLabel),
                () -> SettingsSearchCoordinator.openResult(screen, entry));
        screen.addSettingsWidget(button);

        // The whole card, starting 9 pixels above y and usedH tall, becomes a click target that
        // opens the same result as the label and the button.
        screen.addRowActionTarget(new RowActionTarget(screen.resultCardX(), y - 9,
                screen.resultCardW(), usedH, () -> SettingsSearchCoordinator.openResult(screen, entry)));
        return y + usedH + rowGap + screen.searchResultExtraGap();
    }

    static String actionButtonLabel(SettingsSearchEntry entry) {
        SettingsSearchAction action = entry != null ? entry.action() : null;
        if (action == SettingsSearchAction.OPEN_LABEL_STYLIST) return "Open Waypoint Presets";
        if (action == SettingsSearchAction.OPEN_TOGGLE_SNEAK_OPTIONS) return "Open Options";
        // OPEN_PAGE shows "Open Controls" for the KEYBINDS page and "Open Page" otherwise. Every
        // other action, including null, falls back to "Open Menu".
        if (action == SettingsSearchAction.OPEN_PAGE && entry != null && entry.page() == SettingsScreen.Page.KEYBINDS) {
            return "Open Controls";
        }
        return action == SettingsSearchAction.OPEN_PAGE ? "Open Page" : "Open Menu";
    }
}
