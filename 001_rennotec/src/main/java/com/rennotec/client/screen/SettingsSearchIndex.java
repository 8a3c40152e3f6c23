/*
 * Builds and queries the in-memory search index behind the settings screen's search box. Visible
 * rows are recorded as entries with inferred keywords, and hand-written synthetic entries are
 * added for screens and tools that have no row of their own. results() scores entries through
 * SettingsSearchUtil and sorts them, and resultPlan() splits the sorted list into a few capped
 * action shortcuts plus a set of setting keys for rows to keep. During rendering, matchesRow,
 * metaLine and the jump-target helpers use those keys and stored row positions to filter rows,
 * label them with their page path and map clicks back to a setting. Each entry's ordinal is the
 * list size when it was recorded, so recording order is the final tie-break.
 */
package com.rennotec.client.screen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BiConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

@Environment(EnvType.CLIENT)
final class SettingsSearchIndex {
    /**
     * Holds only static helpers; the private constructor prevents instances.
     */
    private SettingsSearchIndex() {
    }

    /**
     * Appends one setting row as a search entry. The action depends on the page: rows on the label
     * stylist page open the stylist, the Keybinds "Cycle Options" row opens a page, and every
     * other row jumps to itself. A null list or page drops the row, and so does a row whose
     * trimmed label and description are both empty. The ordinal is the list size before adding, so
     * it counts insertion order.
     */
    static void recordEntry(
            List<SettingsSearchEntry> entries,
            SettingsScreen.Page page,
            String section,
            String label,
            String description
    ) {
        if (entries == null || page == null) return;
        String cleanLabel = label != null ? label.trim() : "";
        String cleanDescription = description != null ? description.trim() : "";
        if (cleanLabel.isEmpty() && cleanDescription.isEmpty()) return;
        SettingsSearchAction action = page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST
                ? SettingsSearchAction.OPEN_LABEL_STYLIST
                : cycleOptionsRedirect(page, cleanLabel) ? SettingsSearchAction.OPEN_PAGE : SettingsSearchAction.JUMP;
        // Stylist rows get a fixed keyword list ahead of the inferred keywords, so searches like
        // "outline" or "preset" reach the stylist even when the row text lacks those words.
        String keywords = action == SettingsSearchAction.OPEN_LABEL_STYLIST
                ? "label stylist labels composer composition style appearance text icon distance shape background outline shadow scale fade height preview preset"
                : "";
        // The trim removes the leading space left behind when the fixed keyword part is empty.
        keywords = (keywords + " " + SettingsSearchUtil.inferredKeywords(page.label, section, cleanLabel, cleanDescription)).trim();
        entries.add(new SettingsSearchEntry(page, section, cleanLabel, cleanDescription, entries.size(), action, keywords));
    }

    /**
     * True only for the Keybinds row labelled "Cycle Options", ignoring case; the same test later
     * relabels that result as "Open Controls".
     */
    private static boolean cycleOptionsRedirect(SettingsScreen.Page page, String label) {
        return page == SettingsScreen.Page.KEYBINDS && label != null && label.equalsIgnoreCase("Cycle Options");
    }

    /**
     * Adds fixed entries whose keywords are given explicitly rather than inferred. Several of them
     * share one action and page, for example the six Toggle Sneak entries all use
     * OPEN_TOGGLE_SNEAK_OPTIONS on KEYBINDS. resultPlan therefore collapses them into a single
     * shortcut while each keeps its own wording for matching.
     */
    static void addSyntheticEntries(List<SettingsSearchEntry> entries) {
        recordSyntheticEntry(entries, SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST, "Waypoint Presets", "Open Waypoint Presets",
                "Opens preset management for label appearance presets, sharing, creating, editing, visibility, and reordering.",
                "label labels stylist composer composition global default style appearance preset editor menu text icon distance shape background outline shadow scale fade height preview color waypoint",
                SettingsSearchAction.OPEN_LABEL_STYLIST);
        recordSyntheticEntry(entries, SettingsScreen.Page.KEYBINDS, "Extras", "Toggle Sneak Options",
                "Opens Toggle Sneak settings: container persistence, better interactions, Sneak cancel behavior, HUD indicator, and the Toggle Sneak keybind.",
                "toggle sneak options menu configure config improvements advanced containers chests inventory interactions waterlog slab bucket keybind overrides cancel release crawling crawl indicator hotbar persistent hud",
                SettingsSearchAction.OPEN_TOGGLE_SNEAK_OPTIONS);
        recordSyntheticEntry(entries, SettingsScreen.Page.KEYBINDS, "Toggle Sneak Options", "Stay Sneaked in Containers",
                "Open Toggle Sneak options to keep Toggle Sneak active while inventory and container screens are open.",
                "toggle sneak stay sneaked containers container chest inventory gui screen persistent",
                SettingsSearchAction.OPEN_TOGGLE_SNEAK_OPTIONS);
        recordSyntheticEntry(entries, SettingsScreen.Page.KEYBINDS, "Toggle Sneak Options", "Better Sneak Interactions",
                "Open Toggle Sneak options to allow container clicks with items in hand and slab waterlogging while toggle-sneaking.",
                "toggle sneak better interactions container chest right click item hand offhand waterlog waterlogging slab bucket",
                SettingsSearchAction.OPEN_TOGGLE_SNEAK_OPTIONS);
        recordSyntheticEntry(entries, SettingsScreen.Page.KEYBINDS, "Toggle Sneak Options", "Sneak Keybind Overrides",
                "Open Toggle Sneak options to make the normal Sneak key cancel Toggle Sneak when released.",
                "toggle sneak normal key shift cancel release keybind overrides tap disable",
                SettingsSearchAction.OPEN_TOGGLE_SNEAK_OPTIONS);
        recordSyntheticEntry(entries, SettingsScreen.Page.KEYBINDS, "Toggle Sneak Options", "Toggle Sneak Indicator",
                "Open Toggle Sneak options to control the persistent indicator above the hotbar.",
                "toggle sneak indicator hud hotbar crawl crawling always persistent enabled message",
                SettingsSearchAction.OPEN_TOGGLE_SNEAK_OPTIONS);
        recordSyntheticEntry(entries, SettingsScreen.Page.KEYBINDS, "Toggle Sneak Options", "Toggle Sneak Keybind",
                "Open Toggle Sneak options to rebind the key used to toggle sneak on or off.",
                "toggle sneak key keybind bind rebind controls shortcut",
                SettingsSearchAction.OPEN_TOGGLE_SNEAK_OPTIONS);
        recordSyntheticEntry(entries, SettingsScreen.Page.IMPORT, "Waypoints", "Save or Send Waypoints",
                "Open Import / Export to export waypoint data to a file or clipboard so you can back it up or send it to someone.",
                "save saved saving send share export backup copy copied clipboard file download transfer give upload waypoint waypoints data",
                SettingsSearchAction.OPEN_IMPORT_EXPORT);
        recordSyntheticEntry(entries, SettingsScreen.Page.IMPORT, "Waypoints", "Receive or Load Waypoints",
                "Open Import / Export to import waypoint data from a file, clipboard, another world, or Xaero's Minimap.",
                "receive received load loaded open import restore bring copy paste clipboard file upload transfer move migrate world xaero waypoint waypoints data",
                SettingsSearchAction.OPEN_IMPORT_EXPORT);
        recordSyntheticEntry(entries, SettingsScreen.Page.IMPORT, "Settings", "Save or Share Settings",
                "Open Import / Export to save settings, defaults, pinned icons, and Waypoint Presets to a .wsettings file.",
                "save saved saving send share export backup copy file download transfer settings defaults pinned icons presets config configuration",
                SettingsSearchAction.OPEN_IMPORT_EXPORT);
        recordSyntheticEntry(entries, SettingsScreen.Page.IMPORT, "Settings", "Load or Restore Settings",
                "Open Import / Export to load settings, defaults, pinned icons, and Waypoint Presets from a .wsettings file.",
                "load loaded receive import restore open backup file upload settings defaults pinned icons presets config configuration",
                SettingsSearchAction.OPEN_IMPORT_EXPORT);
        recordSyntheticEntry(entries, SettingsScreen.Page.TEMPLATES, "Templates", "Open Templates",
                "Opens saved waypoint templates so you can apply, rename, edit, delete, and reorder them.",
                "templates template groups saved layouts apply use rename edit delete remove reorder drag organize",
                SettingsSearchAction.OPEN_PAGE);
        recordSyntheticEntry(entries, SettingsScreen.Page.TEMPLATES, "Templates", "Rename or Edit Templates",
                "Open Templates to rename a saved template or edit its group settings.",
                "template templates rename edit group settings saved layout change name",
                SettingsSearchAction.OPEN_PAGE);
        recordSyntheticEntry(entries, SettingsScreen.Page.TEMPLATES, "Templates", "Delete Templates",
                "Open Templates to remove saved waypoint templates.",
                "template templates delete remove erase saved layout group",
                SettingsSearchAction.OPEN_PAGE);
    }

    /**
     * Hands label composer control names and descriptions to a caller-supplied recorder, which
     * decides their page and section. A null recorder does nothing, and the calls happen in this
     * fixed order, which becomes their ordinal order if the recorder appends entries.
     */
    static void addLabelComposerEntries(BiConsumer<String, String> recorder) {
        if (recorder == null) return;
        recorder.accept("Add icon", "Restore the icon element to the composition.");
        recorder.accept("Add text", "Restore the text element to the composition.");
        recorder.accept("Add distance", "Restore the distance element to the composition.");
        recorder.accept("Add shape", "Show the shape element in the composition.");
        recorder.accept("Shape type", "Pick the shape primitive (square, circle, diamond, triangle).");
        recorder.accept("Uniform Scale", "Keep shape width and height scaling together.");
        recorder.accept("Scale X", "Change the selected shape width.");
        recorder.accept("Scale Y", "Change the selected shape height.");
        recorder.accept("Colored Fill", "Use the waypoint color for this element's fill.");
        recorder.accept("Colored Outline", "Use the waypoint color for this element's outline.");
        recorder.accept("Outline", "Toggle, color, and width of the shape outline.");
        recorder.accept("Rotate", "Rotate the shape 90\u00b0 clockwise.");
        recorder.accept("Color", "Chooses Random or Fixed waypoint colors for this preset.");
        recorder.accept("Label height", "How high above the waypoint the label appears.");
        recorder.accept("Fade Range (Blocks)", "Fade labels when close.");
        recorder.accept("Always Center X", "Keep elements centered on the X axis while editing.");
        recorder.accept("Center When Done", "Center the full composition when closing the stylist.");
        recorder.accept("Scale", "Scales the selected element.");
        recorder.accept("Hide when near", "Hide the selected layer within 20 blocks.");
        recorder.accept("Show only when facing", "Only show the selected layer while facing the waypoint.");
        recorder.accept("Background", "Show or hide the selected element background.");
        recorder.accept("BG Opacity", "Background opacity for the selected element.");
        recorder.accept("Padding", "Background padding for the selected element.");
        recorder.accept("Text Shadow", "Enable a shadow for the selected element.");
        recorder.accept("Icon source", "Switch between initial and block icon.");
        recorder.accept("Block icon", "Pick the block or item icon used by the icon layer.");
        recorder.accept("Custom icon", "Pick a custom image file used by the icon layer.");
        recorder.accept("Capitalize", "Capitalize the first-letter initial.");
        recorder.accept("Square BG", "Use a square background for the initial icon.");
        recorder.accept("Shorten Distance", "Show long distances in a compact format.");
        recorder.accept("Default Text", "Text shown by the global text layer.");
        recorder.accept("Waypoint Name", "Edit this waypoint's label text.");
        recorder.accept("Max limit", "Maximum number of special waypoints to keep.");
        recorder.accept("Delete on arrival", "Delete special waypoints after reaching them.");
    }

    /**
     * A null entry scores Integer.MIN_VALUE, the value every caller treats as no match. A null
     * page falls back to an empty page label. Only JUMP entries pass true for the direct-row flag.
     */
    static int score(SettingsSearchEntry entry, String normalizedQuery, String[] tokens) {
        if (entry == null) return Integer.MIN_VALUE;
        return SettingsSearchUtil.score(
                entry.label(),
                entry.description(),
                entry.section(),
                entry.page() != null ? entry.page().label : "",
                entry.keywords(),
                entry.action() == SettingsSearchAction.JUMP,
                entry.ordinal(),
                normalizedQuery,
                tokens
        );
    }

    /**
     * A query counts as active only when normalization leaves some text.
     */
    static boolean isActive(String query) {
        return !SettingsSearchUtil.normalizeQuery(query).isEmpty();
    }

    /**
     * Builds the key that identifies a row. A null page contributes an empty page label.
     * resultPlan, matchesRow and matchesJumpHighlight must all build keys through this method so
     * that their keys compare equal.
     */
    static String settingKey(SettingsScreen.Page page, String section, String label) {
        return SettingsSearchUtil.settingKey(page != null ? page.label : "", section, label);
    }

    /**
     * Decides whether a row stays visible while rendering. With filter mode off or an inactive
     * query, every row shows. When a result plan produced keys, only rows whose key is in that set
     * show, which applies the plan's caps. With no keys, the row is scored on the spot as a
     * temporary entry with ordinal 0 and shows if it matches at all.
     */
    static boolean matchesRow(
            boolean searchFilterMode,
            String query,
            Collection<String> activeSearchResultKeys,
            SettingsScreen.Page searchBuildPage,
            String currentSectionHeader,
            String label,
            String description
    ) {
        if (!searchFilterMode || !isActive(query)) return true;
        if (activeSearchResultKeys != null && !activeSearchResultKeys.isEmpty()) {
            return activeSearchResultKeys.contains(settingKey(searchBuildPage, currentSectionHeader, label));
        }
        SettingsSearchEntry entry = new SettingsSearchEntry(searchBuildPage, currentSectionHeader, label, description, 0);
        String normalizedQuery = SettingsSearchUtil.normalizeText(query);
        // The query is split into whitespace tokens the same way results() does, so both paths
        // score rows alike.
        return normalizedQuery.isEmpty() || score(entry, normalizedQuery, normalizedQuery.split("\\s+")) > Integer.MIN_VALUE;
    }

    /**
     * Builds the breadcrumb drawn above a result row, such as "Group / Page / Section". The
     * section is left off when it is blank or equals the page label or the breadcrumb, ignoring
     * case, so no part repeats. Returns null outside filter mode, which metaLineHeight turns into
     * zero height.
     */
    static String metaLine(boolean searchFilterMode, SettingsScreen.Page page, String currentSectionHeader) {
        if (!searchFilterMode || page == null) return null;
        String pageLabel = metaPageLabel(page);
        String section = currentSectionHeader;
        return section == null || section.isBlank() || section.equalsIgnoreCase(page.label) || section.equalsIgnoreCase(pageLabel)
                ? pageLabel
                : pageLabel + " / " + section;
    }

    /**
     * Hoplite gets a fixed label. Keybinds and Import show only their sidebar group label. Other
     * pages show "Group / Page", unless the group label already equals the page label.
     */
    private static String metaPageLabel(SettingsScreen.Page page) {
        if (page == null) return "";
        if (page == SettingsScreen.Page.HOPLITE) return "Hoplite";
        SettingsScreen.Page sidebarPage = SettingsNavigationModel.sidebarOf(page);
        String groupLabel = SettingsNavigationModel.sidebarLabelFor(sidebarPage);
        String pageLabel = page.label;
        return page == SettingsScreen.Page.KEYBINDS || page == SettingsScreen.Page.IMPORT || groupLabel.equalsIgnoreCase(pageLabel)
                ? groupLabel
                : groupLabel + " / " + pageLabel;
    }

    /**
     * Pixel height of the wrapped breadcrumb: 9 per line, 1 between lines, plus 3 of padding. For
     * example, text that wraps to two lines gives 2*9 + 1*1 + 3 = 22. The width is clamped to at
     * least 1 before splitting, and a split that yields no lines still counts as one. A null font
     * or blank text gives 0.
     */
    static int metaLineHeight(Font font, String meta, int width) {
        if (meta == null || meta.isBlank() || font == null) return 0;
        int w = Math.max(1, width);
        int lineH = 9;
        int lineGap = 1;
        List<FormattedCharSequence> metaLines = font.split(Component.literal(meta), w);
        int metaCount = Math.max(1, metaLines.size());
        return metaCount * lineH + Math.max(0, metaCount - 1) * lineGap + 3;
    }

    /**
     * The title starts 2 pixels down plus the breadcrumb height, so the offset is 2 when there is
     * no breadcrumb.
     */
    static int titleOffset(Font font, String meta, int width) {
        return 2 + metaLineHeight(font, meta, width);
    }

    /**
     * Rows are spaced 12 pixels further apart while filtering, and not at all otherwise.
     */
    static int resultExtraGap(boolean searchFilterMode) {
        return searchFilterMode ? 12 : 0;
    }

    /**
     * Records a row's clickable area. The width is at least 18, and the height is a fixed 13
     * whenever a font is given, otherwise the caller's row height.
     */
    static SettingsSearchJumpTarget jumpTarget(
            SettingsScreen.Page page,
            String section,
            String label,
            int x,
            int y,
            int width,
            Font font,
            int rowH
    ) {
        return new SettingsSearchJumpTarget(page, section, label, x, y, Math.max(18, width), font != null ? 13 : rowH);
    }

    /**
     * Hit-tests stored targets against the mouse. Target y is in content coordinates, so the
     * scroll is subtracted first, and any target wholly outside contentTop..contentBottom is
     * skipped. For example, y 120, height 13 and scroll 100 put the target at 20..33 on screen;
     * with contentTop 40 it is skipped because 33 < 40. Edges count as hits, and the first match
     * in list order wins.
     */
    static SettingsSearchJumpTarget jumpTargetAt(
            List<SettingsSearchJumpTarget> targets,
            int mouseX,
            int mouseY,
            int contentScroll,
            int contentTop,
            int contentBottom
    ) {
        if (targets == null || targets.isEmpty()) return null;
        for (SettingsSearchJumpTarget target : targets) {
            int yy = target.y() - contentScroll;
            if (yy + target.h() < contentTop || yy > contentBottom) continue;
            if (mouseX >= target.x() && mouseX <= target.x() + target.w() && mouseY >= yy && mouseY <= yy + target.h()) {
                return target;
            }
        }
        return null;
    }

    /**
     * Finds the target recorded for a rendered row. It needs the same page, the same x, an equal
     * label, and a target y inside the row box, whose height is taken as at least 1 so a
     * zero-height row can still match its top edge.
     */
    static SettingsSearchJumpTarget jumpTargetForRow(
            List<SettingsSearchJumpTarget> targets,
            SettingsScreen.Page page,
            RowText row
    ) {
        if (targets == null || targets.isEmpty() || row == null) return null;
        for (SettingsSearchJumpTarget target : targets) {
            if (target.page() == page
                    && target.x() == row.x
                    && target.label().equals(row.label)
                    && target.y() >= row.y
                    && target.y() <= row.y + Math.max(1, row.boxHeight)) {
                return target;
            }
        }
        return null;
    }

    /**
     * The post-jump highlight lasts only until the wall-clock deadline; a deadline of 0 or less
     * means no highlight. A row matches when the pages are equal and the setting keys built from
     * both sides are equal.
     */
    static boolean matchesJumpHighlight(
            long jumpHighlightUntilMs,
            SettingsScreen.Page page,
            String currentSectionHeader,
            String label,
            SettingsScreen.Page jumpHighlightPage,
            String jumpHighlightSection,
            String jumpHighlightLabel
    ) {
        if (jumpHighlightUntilMs <= 0L || System.currentTimeMillis() > jumpHighlightUntilMs) return false;
        return page == jumpHighlightPage && settingKey(page, currentSectionHeader, label)
                .equals(settingKey(jumpHighlightPage, jumpHighlightSection, jumpHighlightLabel));
    }

    /**
     * Searches every entry, with no scope restriction.
     */
    static List<SettingsSearchResult> results(List<SettingsSearchEntry> entries, String query) {
        return results(entries, query, SettingsSearchScope.ALL);
    }

    /**
     * An empty normalized query returns an immutable empty list. Entries outside the scope are
     * skipped, and a null scope keeps every entry. Entries scoring Integer.MIN_VALUE are dropped.
     * The rest are sorted by score, highest first, then by label ignoring case, then by ordinal,
     * and returned as an immutable copy.
     */
    static List<SettingsSearchResult> results(List<SettingsSearchEntry> entries, String query, SettingsSearchScope scope) {
        String normalizedQuery = SettingsSearchUtil.normalizeText(query);
        if (normalizedQuery.isEmpty()) return List.of();
        String[] tokens = normalizedQuery.split("\\s+");
        List<SettingsSearchResult> results = new ArrayList<>();
        for (SettingsSearchEntry entry : entries) {
            if (scope != null && !scope.includes(entry)) continue;
            int score = score(entry, normalizedQuery, tokens);
            if (score > Integer.MIN_VALUE) {
                results.add(new SettingsSearchResult(entry, score));
            }
        }
        results.sort(Comparator.comparingInt(SettingsSearchResult::score).reversed()
                .thenComparing(r -> r.entry().label(), String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(r -> r.entry().ordinal()));
        return List.copyOf(results);
    }

    /**
     * Walks the sorted results once. Non-JUMP entries become action shortcuts, deduplicated by
     * action and destination page. JUMP entries supply their setting key and page. A one-character
     * query allows 2 actions and 5 direct rows; longer queries allow 4 and 8. Because the input is
     * sorted, the kept entries are the highest scoring. For example, "sneak" matching all six
     * Toggle Sneak entries yields one shortcut.
     */
    static SearchResultPlan resultPlan(List<SettingsSearchResult> results, String normalizedQuery) {
        int directLimit = normalizedQuery.length() <= 1 ? 5 : 8;
        int actionLimit = normalizedQuery.length() <= 1 ? 2 : 4;
        int actionCount = 0;
        int directCount = 0;
        List<SettingsSearchResult> actionResults = new ArrayList<>();
        LinkedHashSet<String> actionKeys = new LinkedHashSet<>();
        LinkedHashSet<SettingsScreen.Page> pages = new LinkedHashSet<>();
        LinkedHashSet<String> activeKeys = new LinkedHashSet<>();
        for (SettingsSearchResult result : results) {
            SettingsSearchEntry entry = result.entry();
            // Action entries never count toward the direct cap, and the continue keeps them out of
            // activeKeys, so matchesRow does not show them as rows.
            if (entry.action() != SettingsSearchAction.JUMP) {
                String actionKey = actionResultKey(entry);
                if (actionCount < actionLimit && actionKeys.add(actionKey)) {
                    actionResults.add(canonicalActionResult(result));
                    actionCount++;
                }
                continue;
            }
            // directCount rises even when the key was already in the set, so duplicate keys still
            // use up the cap.
            if (directCount >= directLimit) continue;
            activeKeys.add(settingKey(entry.page(), entry.section(), entry.label()));
            // Pages are kept in the order their first direct hit appears.
            if (entry.page() != null) pages.add(entry.page());
            directCount++;
        }
        return new SearchResultPlan(List.copyOf(actionResults), pages, activeKeys);
    }

    /**
     * The key joins the action and the page enum name, giving for example "OPEN_PAGE:TEMPLATES".
     * Stylist actions are always keyed to the stylist page, so stylist entries recorded on any
     * page merge into one shortcut.
     */
    private static String actionResultKey(SettingsSearchEntry entry) {
        if (entry == null) return "";
        SettingsScreen.Page page = entry.action() == SettingsSearchAction.OPEN_LABEL_STYLIST
                ? SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST
                : entry.page();
        return entry.action() + ":" + (page != null ? page.name() : "");
    }

    /**
     * Replaces the first entry kept for an action group with a generic entry for its destination.
     * The ordinal, keywords and score are carried over so the order is unchanged. OPEN_PAGE keeps
     * its page and section but is relabelled "Open <page label>". Actions without a case, such as
     * Toggle Sneak options, keep the original entry.
     */
    private static SettingsSearchResult canonicalActionResult(SettingsSearchResult result) {
        SettingsSearchEntry entry = result != null ? result.entry() : null;
        if (entry == null) return result;
        SettingsSearchEntry canonical = switch (entry.action()) {
            case OPEN_LABEL_STYLIST -> new SettingsSearchEntry(
                    SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST,
                    "Waypoint Presets",
                    "Open Waypoint Presets",
                    "Opens the Waypoint Presets editor for label colors, outlines, fills, text, icons, shape, scale, and visibility.",
                    entry.ordinal(),
                    SettingsSearchAction.OPEN_LABEL_STYLIST,
                    entry.keywords()
            );
            case OPEN_IMPORT_EXPORT -> new SettingsSearchEntry(
                    SettingsScreen.Page.IMPORT,
                    "Data",
                    "Open Import / Export",
                    "Opens import, export, backup, restore, and sharing tools for waypoints and settings.",
                    entry.ordinal(),
                    SettingsSearchAction.OPEN_IMPORT_EXPORT,
                    entry.keywords()
            );
            case OPEN_PAGE -> new SettingsSearchEntry(
                    entry.page(),
                    entry.section(),
                    canonicalOpenPageLabel(entry),
                    canonicalOpenPageDescription(entry),
                    entry.ordinal(),
                    entry.action(),
                    entry.keywords()
            );
            default -> entry;
        };
        return new SettingsSearchResult(canonical, result.score());
    }

    /**
     * The Cycle Options row points users to the Controls page instead of naming its own page.
     */
    private static String canonicalOpenPageLabel(SettingsSearchEntry entry) {
        if (entry != null && cycleOptionsRedirect(entry.page(), entry.label())) {
            return "Open Controls";
        }
        return entry != null && entry.page() != null ? "Open " + entry.page().label : entry != null ? entry.label() : "";
    }

    /**
     * Every OPEN_PAGE result keeps its original description except the Cycle Options row, which
     * gets a fixed one.
     */
    private static String canonicalOpenPageDescription(SettingsSearchEntry entry) {
        if (entry != null && cycleOptionsRedirect(entry.page(), entry.label())) {
            return "Open Controls / Hide Waypoints to edit cycle visibility options.";
        }
        return entry != null ? entry.description() : "";
    }

    /**
     * Holds the shortcuts, the pages with direct hits and the keys that matchesRow filters by.
     * visibleCount adds the shortcuts to the distinct direct keys, so a duplicated key counts
     * once.
     */
    record SearchResultPlan(
            List<SettingsSearchResult> actionResults,
            LinkedHashSet<SettingsScreen.Page> pages,
            LinkedHashSet<String> activeKeys
    ) {
        int visibleCount() {
            return actionResults.size() + activeKeys.size();
        }
    }

    /**
     * Unlike recordEntry, a synthetic entry is skipped only for a null list, a null page or a
     * blank label. Section, description and keywords are stored untrimmed and nothing is inferred.
     * The ordinal is again the list size before adding.
     */
    private static void recordSyntheticEntry(
            List<SettingsSearchEntry> entries,
            SettingsScreen.Page page,
            String section,
            String label,
            String description,
            String keywords,
            SettingsSearchAction action
    ) {
        if (entries == null || page == null || label == null || label.isBlank()) return;
        entries.add(new SettingsSearchEntry(page, section, label, description, entries.size(), action, keywords));
    }
}
