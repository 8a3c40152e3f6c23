/*
 * Holds the settings screen's search query, scope, recorded entries, jump targets and active
 * result keys, and delegates matching and scoring to SettingsSearchIndex. Entries are cleared on
 * init and refilled while the screen indexes its pages. Results are recomputed on request and
 * cached for later reads. updateQuery also decides the scroll position when search starts and
 * ends.
 */
package com.rennotec.client.screen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.gui.Font;

final class SettingsSearchState {

    private final List<SettingsSearchEntry> entries = new ArrayList<>();
    private final List<SettingsSearchJumpTarget> jumpTargets = new ArrayList<>();
    private final LinkedHashSet<String> activeResultKeys = new LinkedHashSet<>();

    private String query = "";
    private SettingsSearchScope scope = SettingsSearchScope.ALL;
    /**
     * Content scroll captured when search becomes active and restored when it ends.
     */
    private int savedContentScrollBeforeSearch;
    /**
     * Last computed results. They are reset to empty when the scope changes or clear runs.
     */
    private List<SettingsSearchResult> cachedResults = List.of();

    boolean isActive() {
        return SettingsSearchIndex.isActive(query);
    }

    String query() {
        return query;
    }

    SettingsSearchScope scope() {
        return scope;
    }

    void setScope(SettingsSearchScope scope) {
        SettingsSearchScope next = scope != null ? scope : SettingsSearchScope.ALL;
        // A null scope falls back to ALL. Cached results, jump targets and keys are dropped only
        // when the scope actually changes.
        if (this.scope != next) {
            this.scope = next;
            this.cachedResults = List.of();
            this.jumpTargets.clear();
            this.activeResultKeys.clear();
        }
    }

    QueryChange updateQuery(String rawQuery, int currentContentScroll) {
        String next = rawQuery != null ? rawQuery : "";
        // An identical query reports no change and keeps the caller's scroll.
        if (next.equals(query)) {
            return new QueryChange(false, currentContentScroll);
        }

        boolean wasSearching = isActive();
        query = next;
        boolean nowSearching = isActive();

        int nextScroll = currentContentScroll;
        // Entering search saves the scroll and jumps to the top, and changing an active query also
        // returns to the top. Leaving search restores the saved scroll, and otherwise the scroll
        // is kept. For example, scroll 240 becomes 0 when the query turns active and returns to
        // 240 once it is inactive again.
        if (!wasSearching && nowSearching) {
            savedContentScrollBeforeSearch = currentContentScroll;
            nextScroll = 0;
        } else if (wasSearching && nowSearching) {
            nextScroll = 0;
        } else if (wasSearching) {
            nextScroll = savedContentScrollBeforeSearch;
        }
        return new QueryChange(true, nextScroll);
    }

    void clear() {
        query = "";
        jumpTargets.clear();
        activeResultKeys.clear();
        cachedResults = List.of();
    }

    /**
     * Unlike clear, this keeps the query, scope and cached results, so an ongoing search survives
     * a screen rebuild.
     */
    void resetForInit() {
        entries.clear();
        jumpTargets.clear();
        activeResultKeys.clear();
    }

    List<SettingsSearchEntry> entries() {
        return entries;
    }

    void clearEntries() {
        entries.clear();
    }

    void addSyntheticEntries() {
        SettingsSearchIndex.addSyntheticEntries(entries);
    }

    void recordEntry(SettingsScreen.Page page, String section, String label, String description) {
        SettingsSearchIndex.recordEntry(entries, page, section, label, description);
    }

    List<SettingsSearchResult> currentResults() {
        // Recomputes on every call and overwrites the cache.
        cachedResults = SettingsSearchIndex.results(entries, query, scope);
        return cachedResults;
    }

    List<SettingsSearchResult> cachedResults() {
        return cachedResults;
    }

    boolean matchesRow(boolean hoverPage, SettingsScreen.Page buildPage, String sectionHeader, String label, String description) {
        return SettingsSearchIndex.matchesRow(hoverPage, query, activeResultKeys, buildPage, sectionHeader, label, description);
    }

    void clearJumpTargets() {
        jumpTargets.clear();
    }

    void addJumpTarget(SettingsScreen.Page page, String section, String label, int rowX, int rowY, int rowW,
                       Font layoutFont, int rowH) {
        jumpTargets.add(SettingsSearchIndex.jumpTarget(page, section, label, rowX, rowY, rowW, layoutFont, rowH));
    }

    SettingsSearchJumpTarget jumpTargetAt(int mouseX, int mouseY, int contentScroll, int contentTop, int contentBottom) {
        return SettingsSearchIndex.jumpTargetAt(jumpTargets, mouseX, mouseY, contentScroll, contentTop, contentBottom);
    }

    SettingsSearchJumpTarget jumpTargetForRow(SettingsScreen.Page currentPage, RowText row) {
        return SettingsSearchIndex.jumpTargetForRow(jumpTargets, currentPage, row);
    }

    void clearActiveResultKeys() {
        activeResultKeys.clear();
    }

    void addActiveResultKeys(Collection<String> keys) {
        // A null collection is ignored. The LinkedHashSet drops duplicate keys and keeps insertion
        // order.
        if (keys != null) activeResultKeys.addAll(keys);
    }

    record QueryChange(boolean changed, int contentScrollAfter) {
    }
}
