package com.rennotec.client.screen;
import com.rennotec.rennoTecClient;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

// Main settings screen.
@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {
    @Environment(EnvType.CLIENT)
    private enum Page {
        GENERAL("General"),
        KEYBINDS("Keybinds"),
        WAYPOINTS_LABEL_STYLIST("Waypoint Presets"),
        WAYPOINTS("Defaults"),
        /**
         * Labels are not unique: WAYPOINTS and DEFAULTS both read "Defaults". The label also
         * serves as the section name while indexing.
         */
        DEFAULTS("Defaults"),
        DEFAULTS_SINGLE("Single"),
        DEFAULTS_CLUMP("Clumps"),
        DEFAULTS_GROUP("Groups"),
        QUICK_SETTINGS("Quick Settings"),
        TEMPLATES("Templates"),
        HOPLITE("Hoplite"),
        HOPLITE_EXTRAS("Extras"),
        IMPORT("Import / Export"),
        WORLD_MAP("World Map");

        final String label;

        Page(String label) { this.label = label; }
    }

    @Environment(EnvType.CLIENT)
    private record Header(int y, String text, Page targetPage, int color) {}

    @Environment(EnvType.CLIENT)
    private record RowText(
            int y,
            String label,
            String description,
            String meta,
            int boxHeight,
            int x,
            int w,
            int labelColor,
            int descColor,
            Runnable action) {}

    @Environment(EnvType.CLIENT)
    private record SearchEntry(Page page, String section, String label, String description, int ordinal, SearchAction action, String keywords) {
        private SearchEntry(Page page, String section, String label, String description, int ordinal) {
            this(page, section, label, description, ordinal, SearchAction.JUMP, "");
        }

        /**
         * Null action becomes JUMP and null keywords become "", so scoring never sees null in
         * either field.
         */
        private SearchEntry {
            action = action != null ? action : SearchAction.JUMP;
            keywords = keywords != null ? keywords : "";
        }
    }

    @Environment(EnvType.CLIENT)
    private enum SearchAction {
        JUMP,
        OPEN_LABEL_STYLIST,
        OPEN_TOGGLE_SNEAK_OPTIONS,
        OPEN_IMPORT_EXPORT
    }

    @Environment(EnvType.CLIENT)
    private record SearchResult(SearchEntry entry, int score) {}

    @Environment(EnvType.CLIENT)
    private record SearchJumpTarget(Page page, String section, String label, int x, int y, int w, int h) {}

    @Environment(EnvType.CLIENT)
    private record SidebarEntry(Page page, int indentLevel) {}

    @Environment(EnvType.CLIENT)
    private record RowActionTarget(int x, int y, int w, int h, Runnable action) {}

    private Page page = Page.GENERAL;

    private final Map<class_339, List<class_2561>> tooltips = new IdentityHashMap<>();

    private final List<Header> headers = new ArrayList<>();

    private final List<RowText> rowTexts = new ArrayList<>();

    private final List<RowText> stylistRowTexts = new ArrayList<>();

    private final List<class_339> fixedWidgets = new ArrayList<>();

    private final List<SidebarRow> sidebarRows = new ArrayList<>();

    private final List<TabStripRow> tabStripRows = new ArrayList<>();

    private final List<TabStripRow> secondaryTabStripRows = new ArrayList<>();

    private final PillIndicator primaryTabIndicator = new PillIndicator();

    private final PillIndicator secondaryTabIndicator = new PillIndicator();

    private final List<ContentCard> contentCards = new ArrayList<>();

    private final Map<class_304, GlassyButton> keybindButtons = new IdentityHashMap<>();

    private final List<SearchEntry> searchEntries = new ArrayList<>();

    private final List<SearchJumpTarget> searchJumpTargets = new ArrayList<>();

    private final List<RowActionTarget> rowActionTargets = new ArrayList<>();

    private final Set<String> activeSearchResultKeys = new LinkedHashSet<>();

    private List<class_2561> floatingTooltip;

    private int panelLeft;

    private int contentTop;

    private int contentBottom;

    private int contentScroll;

    /**
     * Unscrolled y of each content widget, keyed by widget identity.
     */
    private final Map<class_339, Integer> contentBaseY = new IdentityHashMap<>();

    private final Map<class_339, Boolean> contentBaseActive = new IdentityHashMap<>();

    private long deferredRefreshAtMs;

    private class_304 editingKeyMapping;

    private Page editingKeybindPage;

    private class_342 settingsSearchBox;

    private String settingsSearchQuery = "";

    private List<SearchResult> cachedSearchResults = List.of();

    private boolean searchIndexingMode;

    private Page searchIndexPage;

    private String searchIndexSection;

    private String currentSectionHeader;

    private Page jumpHighlightPage;

    private String jumpHighlightSection;

    private String jumpHighlightLabel;

    private long jumpHighlightUntilMs;

    /**
     * -1 means no highlight target has been placed.
     */
    private int jumpHighlightBaseX = -1;

    private int jumpHighlightBaseY = -1;

    private int jumpHighlightW;

    private int jumpHighlightH;

    private final List<class_339> stylistLeftScrollWidgets = new ArrayList<>();

    private final Map<class_339, Integer> stylistLeftScrollBaseYByWidget = new IdentityHashMap<>();

    private final Map<class_339, Boolean> stylistLeftScrollDesiredVisible = new IdentityHashMap<>();

    private final Map<class_339, Boolean> stylistLeftScrollDesiredActive = new IdentityHashMap<>();

    private boolean forceComposerStylist;

    /**
     * These entries stand for actions that open another screen or page, not for rows that can be
     * jumped to. Several of them share one action.
     */
    private void addSyntheticSearchEntries() {
        recordSyntheticSearchEntry(Page.WAYPOINTS_LABEL_STYLIST,
                "Waypoint Presets",
                "Open Waypoint Presets",
                "Opens preset management for label appearance presets, sharing, creating, editing, visibility, and reordering.",
                "label labels stylist composer composition global default style appearance preset editor menu text icon distance shape background outline shadow scale fade height preview color waypoint",
                SearchAction.OPEN_LABEL_STYLIST);
        recordSyntheticSearchEntry(Page.KEYBINDS,
                "Extras",
                "Toggle Sneak Options",
                "Opens advanced Toggle Sneak settings: Sneak cancel behavior, HUD indicator, and the Toggle Sneak keybind.",
                "toggle sneak options menu configure config improvements advanced keybind overrides cancel release crawling crawl indicator hotbar persistent hud",
                SearchAction.OPEN_TOGGLE_SNEAK_OPTIONS);
        recordSyntheticSearchEntry(Page.KEYBINDS,
                "Toggle Sneak Improvements",
                "Sneak Keybind Overrides",
                "Open Toggle Sneak options to make the normal Sneak key cancel Toggle Sneak when released.",
                "toggle sneak normal key shift cancel release keybind overrides tap disable",
                SearchAction.OPEN_TOGGLE_SNEAK_OPTIONS);
        recordSyntheticSearchEntry(Page.KEYBINDS,
                "Toggle Sneak Improvements",
                "Toggle Sneak Indicator",
                "Open Toggle Sneak options to control the persistent indicator above the hotbar.",
                "toggle sneak indicator hud hotbar crawl crawling always persistent enabled message",
                SearchAction.OPEN_TOGGLE_SNEAK_OPTIONS);
        recordSyntheticSearchEntry(Page.KEYBINDS,
                "Toggle Sneak Improvements",
                "Toggle Sneak Keybind",
                "Open Toggle Sneak options to rebind the key used to toggle sneak on or off.",
                "toggle sneak key keybind bind rebind controls shortcut",
                SearchAction.OPEN_TOGGLE_SNEAK_OPTIONS);
        recordSyntheticSearchEntry(Page.IMPORT,
                "Waypoints",
                "Save or Send Waypoints",
                "Open Import / Export to export waypoint data to a file or clipboard so you can back it up or send it to someone.",
                "save saved saving send share export backup copy copied clipboard file download transfer give upload waypoint waypoints data",
                SearchAction.OPEN_IMPORT_EXPORT);
        recordSyntheticSearchEntry(Page.IMPORT,
                "Waypoints",
                "Receive or Load Waypoints",
                "Open Import / Export to import waypoint data from a file, clipboard, another world, or Xaero's Minimap.",
                "receive received load loaded open import restore bring copy paste clipboard file upload transfer move migrate world xaero waypoint waypoints data",
                SearchAction.OPEN_IMPORT_EXPORT);
        recordSyntheticSearchEntry(Page.IMPORT,
                "Settings",
                "Save or Share Settings",
                "Open Import / Export to save settings, defaults, pinned icons, and Waypoint Presets to a .wsettings file.",
                "save saved saving send share export backup copy file download transfer settings defaults pinned icons presets config configuration",
                SearchAction.OPEN_IMPORT_EXPORT);
        recordSyntheticSearchEntry(Page.IMPORT,
                "Settings",
                "Load or Restore Settings",
                "Open Import / Export to load settings, defaults, pinned icons, and Waypoint Presets from a .wsettings file.",
                "load loaded receive import restore open backup file upload settings defaults pinned icons presets config configuration",
                SearchAction.OPEN_IMPORT_EXPORT);
    }

    /**
     * Matching uses substrings, so "key" also fires on "keybind" and "open" on "opens". Null parts
     * count as empty. The result may be an empty string when no rule applies.
     */
    private String inferredSearchKeywords(Page page, String section, String label, String description) {
        String text = normalizedSearchText((page != null ? page.label : "") + " " + (section != null ? section : "") + " "
                + (label != null ? label : "") + " " + (description != null ? description : ""));
        StringBuilder keywords = new StringBuilder();
        if (text.contains("import") || text.contains("load") || text.contains("open")) {
            keywords.append(" receive restore bring paste upload migrate move transfer from file clipboard ");
        }
        if (text.contains("export") || text.contains("save") || text.contains("saves")) {
            keywords.append(" send share backup copy download transfer to file clipboard ");
        }
        if (text.contains("clipboard")) {
            keywords.append(" copy paste copied send share receive ");
        }
        if (text.contains("file") || text.contains("wwaypoint") || text.contains("wsettings")) {
            keywords.append(" disk folder browse pick save open load backup restore ");
        }
        if (text.contains("preset") || text.contains("template")) {
            keywords.append(" save saved reusable library manage collection ");
        }
        if (text.contains("keybind") || text.contains("key") || text.contains("shortcut")) {
            keywords.append(" bind rebind controls hotkey button keyboard mouse ");
        }
        if (text.contains("color") || text.contains("colour")) {
            keywords.append(" hue rgb hex picker swatch tint shade ");
        }
        if (text.contains("waypoint") || text.contains("world") || text.contains("xaero")) {
            keywords.append(" point marker location coordinate coords migrate transfer share send receive ");
        }
        return keywords.toString().trim();
    }

    /**
     * Indexes every sidebar page by building its rows with indexing mode on, pointing page and the
     * index section at each page in turn. The build fills the same widget, layout and hit-target
     * lists the live screen uses, so every field changed here is restored and every one of those
     * lists cleared before returning. The caller then has to rebuild the visible page.
     */
    private List<SearchEntry> buildSettingsSearchIndexSnapshot(int startY, int btnH, int rowGap) {
        Page previousPage = page;
        boolean previousIndexingMode = searchIndexingMode;
        Page previousIndexPage = searchIndexPage;
        String previousIndexSection = searchIndexSection;
        searchIndexingMode = true;
        for (SidebarEntry entry : sidebarEntries()) {
            page = entry.page;
            searchIndexPage = entry.page;
            searchIndexSection = entry.page.label;
            currentSectionHeader = entry.page.label;
            buildPageRows(startY, btnH, rowGap);
        }
        addSyntheticSearchEntries();
        // Copy before clearing, because searchEntries is emptied on the next line and the snapshot
        // must outlive it.
        List<SearchEntry> snapshot = List.copyOf(searchEntries);
        searchEntries.clear();
        searchIndexingMode = previousIndexingMode;
        searchIndexPage = previousIndexPage;
        searchIndexSection = previousIndexSection;
        page = previousPage;
        method_37067();
        tooltips.clear();
        floatingTooltip = null;
        headers.clear();
        rowTexts.clear();
        stylistRowTexts.clear();
        fixedWidgets.clear();
        keybindButtons.clear();
        contentBaseY.clear();
        contentBaseActive.clear();
        sidebarRows.clear();
        tabStripRows.clear();
        secondaryTabStripRows.clear();
        contentCards.clear();
        searchJumpTargets.clear();
        rowActionTargets.clear();
        stylistLeftScrollWidgets.clear();
        stylistLeftScrollBaseYByWidget.clear();
        stylistLeftScrollDesiredVisible.clear();
        stylistLeftScrollDesiredActive.clear();
        return snapshot;
    }

    /**
     * Integer.MIN_VALUE means "no match" and is filtered out by the caller. Every non-blank token
     * must hit at least one field, so tokens combine as AND. Subtracting ordinal makes earlier
     * entries win ties. Example: a label that starts with the whole query (800) and whose single
     * token also starts it (260) scores 1060 before section, page, description and keyword
     * bonuses.
     */
    private int searchScore(SearchEntry entry, String normalizedQuery, String[] tokens) {
        if (entry == null) return Integer.MIN_VALUE;
        String label = normalizedSearchText(entry.label());
        String description = normalizedSearchText(entry.description());
        String section = normalizedSearchText(entry.section());
        String pageName = entry.page() != null ? normalizedSearchText(entry.page().label) : "";
        String keywords = normalizedSearchText(entry.keywords());
        String whole = (label + " " + section + " " + pageName + " " + description + " " + keywords).trim();
        if (whole.isEmpty()) return Integer.MIN_VALUE;

        // Entries that open another screen get a 140 head start, so they rank above plain jump
        // rows that match equally.
        int score = entry.action() != SearchAction.JUMP ? 140 : 0;
        if (!normalizedQuery.isEmpty()) {
            // The whole-query tiers are exclusive; only the best one applies.
            if (label.equals(normalizedQuery)) score += 1200;
            else if (label.startsWith(normalizedQuery)) score += 800;
            else if (label.contains(normalizedQuery)) score += 600;
            else if (section.equals(normalizedQuery) || pageName.equals(normalizedQuery)) score += 460;
            else if (keywords.contains(normalizedQuery)) score += 340;
            else if (whole.contains(normalizedQuery)) score += 250;
        }
        int matchedTokens = 0;
        for (String token : tokens) {
            // Splitting a query with leading whitespace yields an empty first token, so blank
            // tokens are skipped instead of failing the entry.
            if (token == null || token.isBlank()) continue;
            boolean matched = false;
            if (label.equals(token)) { score += 420; matched = true; }
            else if (label.startsWith(token)) { score += 260; matched = true; }
            else if (label.contains(token)) { score += 180; matched = true; }
            if (section.contains(token)) { score += 90; matched = true; }
            if (pageName.contains(token)) { score += 90; matched = true; }
            if (description.contains(token)) { score += 70; matched = true; }
            if (keywords.contains(token)) { score += 110; matched = true; }
            if (!matched) return Integer.MIN_VALUE;
            matchedTokens++;
        }
        // If every token was blank, nothing actually matched, and the entry is dropped.
        if (matchedTokens == 0 && !normalizedQuery.isEmpty()) return Integer.MIN_VALUE;
        return score - entry.ordinal();
    }

    /**
     * An empty query also empties the cache. Results are stored as an immutable copy.
     */
    private List<SearchResult> currentSearchResults() {
        String normalizedQuery = normalizedSearchText(settingsSearchQuery);
        if (normalizedQuery.isEmpty()) {
            cachedSearchResults = List.of();
            return cachedSearchResults;
        }
        String[] tokens = normalizedQuery.split("\\s+");
        List<SearchResult> results = new ArrayList<>();
        for (SearchEntry entry : searchEntries) {
            int score = searchScore(entry, normalizedQuery, tokens);
            if (score > Integer.MIN_VALUE) results.add(new SearchResult(entry, score));
        }
        // Highest score first. Equal scores are ordered by label ignoring case, then by ordinal,
        // so the order is stable between calls.
        results.sort(Comparator.comparingInt(SearchResult::score).reversed()
                .thenComparing(r -> r.entry().label(), String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(r -> r.entry().ordinal()));
        cachedSearchResults = List.copyOf(results);
        return cachedSearchResults;
    }

    private void openSearchResult(SearchEntry entry) {
        if (entry == null || entry.page() == null) return;
        if (entry.action() == SearchAction.OPEN_LABEL_STYLIST) {
            clearSearchAndOpenPage(Page.WAYPOINTS_LABEL_STYLIST);
            return;
        }
        if (entry.action() == SearchAction.OPEN_TOGGLE_SNEAK_OPTIONS) {
            openToggleSneakOptionsFromSearch();
            return;
        }
        if (entry.action() == SearchAction.OPEN_IMPORT_EXPORT) {
            clearSearchAndOpenPage(Page.IMPORT);
            return;
        }
        // A jump switches page, records which row to outline for 1000 ms, clears the query and
        // rebuilds at the top. Actions other than JUMP return earlier without a highlight.
        page = entry.page();
        jumpHighlightPage = entry.page();
        jumpHighlightSection = entry.section();
        jumpHighlightLabel = entry.label();
        jumpHighlightUntilMs = System.currentTimeMillis() + 1000L;
        settingsSearchQuery = "";
        contentScroll = 0;
        method_25426();
    }

    private void clearSearchState() {
        settingsSearchQuery = "";
        searchJumpTargets.clear();
        activeSearchResultKeys.clear();
        cachedSearchResults = List.of();
    }

    /**
     * The page is set to Extras before the other screen opens, so this screen shows Extras if it
     * is displayed again.
     */
    private void openToggleSneakOptionsFromSearch() {
        clearSearchState();
        contentScroll = 0;
        page = Page.HOPLITE_EXTRAS;
        if (field_22787 != null) {
            field_22787.method_1507(new ToggleSneakConfigScreen(this));
        }
    }

    /**
     * Tab strip signatures are taken before the rebuild and compared after it. The pill indicators
     * are reset only when the strip really changed, so switching within the same strip keeps their
     * position.
     */
    private void clearSearchAndOpenPage(Page targetPage) {
        if (targetPage == null) return;
        clearSearchState();
        contentScroll = 0;
        if (targetPage == Page.WAYPOINTS_LABEL_STYLIST) {
            forceComposerStylist = false;
        }
        page = targetPage;
        // Reset the tab indicators only when the rebuilt tab strips differ from the previous ones.
        String primarySig = stripSignature(tabStripRows);
        String secondarySig = stripSignature(secondaryTabStripRows);
        method_25426();
        if (!primarySig.equals(stripSignature(tabStripRows))) primaryTabIndicator.reset();
        if (!secondarySig.equals(stripSignature(secondaryTabStripRows))) secondaryTabIndicator.reset();
    }

    /**
     * Targets keep unscrolled content coordinates, so contentScroll is subtracted before the test.
     * Anything wholly outside the content area is skipped, and the edges count as hits.
     */
    private SearchJumpTarget findSearchJumpTargetAt(int mouseX, int mouseY) {
        for (SearchJumpTarget target : searchJumpTargets) {
            int yy = target.y() - contentScroll;
            if (yy + target.h() < contentTop || yy > contentBottom) continue;
            if (mouseX >= target.x() && mouseX <= target.x() + target.w()
                    && mouseY >= yy && mouseY <= yy + target.h()) {
                return target;
            }
        }
        return null;
    }

    /**
     * Matches a jump target on the current page with the same x and label whose y falls inside the
     * row box. Math.max keeps a zero-height row matchable at its own y.
     */
    private SearchJumpTarget findSearchJumpTargetForRow(RowText row) {
        if (row == null) return null;
        for (SearchJumpTarget target : searchJumpTargets) {
            if (target.page() != page) continue;
            if (target.x() != row.x) continue;
            if (!target.label().equals(row.label)) continue;
            if (target.y() < row.y) continue;
            if (target.y() > row.y + Math.max(1, row.boxHeight)) continue;
            return target;
        }
        return null;
    }

    private void renderJumpHighlight(class_332 guiGraphics) {
        // Nothing is drawn until a base X and Y of at least 0 have been set. On expiry both go
        // back to -1, so an old target is never outlined again.
        if (jumpHighlightUntilMs <= 0L || jumpHighlightBaseX < 0 || jumpHighlightBaseY < 0) return;
        long remaining = jumpHighlightUntilMs - System.currentTimeMillis();
        if (remaining <= 0L) {
            jumpHighlightUntilMs = 0L;
            jumpHighlightBaseX = -1;
            jumpHighlightBaseY = -1;
            return;
        }
        int y = jumpHighlightBaseY - contentScroll;
        if (y + jumpHighlightH < contentTop || y > contentBottom) return;
        // Outline fades out over the remaining highlight time.
        float t = class_3532.method_15363(remaining / 1000.0f, 0f, 1f);
        int alpha = class_3532.method_15340(Math.round(255 * t), 0, 255);
        int color = (alpha << 24) | 0x00FFFFFF;
        renderThickOutline(guiGraphics, jumpHighlightBaseX, y, jumpHighlightW, jumpHighlightH, color, 2);
    }

    /**
     * Skipped when the box draws its own glassy chrome. The frame is 4 px wider on each side and 2
     * px taller above and below, and it brightens while focused or while a search is active.
     */
    private void renderSearchBoxChrome(class_332 guiGraphics) {
        if (settingsSearchBox == null) return;
        if (settingsSearchBox instanceof OffsetEditBox box && box.glassyChrome) return;
        int x = settingsSearchBox.method_46426() - 4;
        int y = settingsSearchBox.method_46427() - 2;
        int w = settingsSearchBox.method_25368() + 8;
        int h = settingsSearchBox.method_25364() + 4;
        boolean active = settingsSearchBox.method_25370() || isSearchActive();
        guiGraphics.method_25294(x, y, x + w, y + h, active ? 0x70101010 : 0x58101010);
        guiGraphics.method_73198(x, y, w, h, active ? 0xFF4C9AFF : 0x30FFFFFF);
    }

    /**
     * Each call replaces the earlier deadline instead of adding a second one.
     */
    private void scheduleDeferredRefresh() {
        deferredRefreshAtMs = System.currentTimeMillis() + 140L;
    }

    /**
     * Focus is cleared first so the next key press reaches the capture instead of a widget or the
     * search box. Both the old and the new mapping buttons are relabelled, so at most one shows
     * the prompt.
     */
    private void beginKeybindCapture(class_304 mapping) {
        if (mapping == null) return;
        class_304 previous = editingKeyMapping;
        this.method_25395(null); // clear widget focus
        if (settingsSearchBox != null) settingsSearchBox.method_25365(false); // release EditBox keyboard focus
        editingKeyMapping = mapping;
        editingKeybindPage = page;
        updateKeybindButton(previous);
        updateKeybindButton(mapping);
    }

    /**
     * Pass false when the buttons are about to be rebuilt anyway.
     */
    private void cancelKeybindCapture(boolean refreshButton) {
        class_304 previous = editingKeyMapping;
        editingKeyMapping = null;
        editingKeybindPage = null;
        if (refreshButton) updateKeybindButton(previous);
    }

    /**
     * Does nothing unless a capture is in progress.
     */
    private void completeKeybindCapture(class_3675.class_306 key) {
        class_304 mapping = editingKeyMapping;
        if (mapping == null) return;
        rennoTecClient.rebindKeyMapping(mapping, key);
        cancelKeybindCapture(true);
    }

    private void updateKeybindButton(class_304 mapping) {
        if (mapping == null) return;
        GlassyButton button = keybindButtons.get(mapping);
        if (button != null) button.method_25355(keybindButtonLabel(mapping));
    }

    /**
     * Mappings are compared by identity, matching the IdentityHashMap that holds the buttons.
     */
    private class_2561 keybindButtonLabel(class_304 mapping) {
        return mapping != null && mapping == editingKeyMapping
                ? class_2561.method_43470("> Press key <")
                : rennoTecClient.getKeybindDisplayLabel(mapping);
    }

    /**
     * Only headers with a target page are clickable. The hit box is the header text width by 9 px
     * at panelLeft + 14. Only the header's top y is checked against the content area.
     */
    private Header findClickableHeaderAt(int mouseX, int mouseY) {
        for (Header header : headers) {
            if (header.targetPage == null) continue;
            int yy = header.y - contentScroll;
            if (yy < contentTop || yy > contentBottom) continue;
            int x = panelLeft + 14;
            int w = field_22793.method_1727(header.text);
            int h = 9;
            if (mouseX >= x && mouseX <= x + w && mouseY >= yy && mouseY <= yy + h) return header;
        }
        return null;
    }

    private RowActionTarget findRowActionTargetAt(int mouseX, int mouseY) {
        for (RowActionTarget target : rowActionTargets) {
            int yy = target.y() - contentScroll;
            if (yy + target.h() < contentTop || yy > contentBottom) continue;
            if (mouseX >= target.x() && mouseX <= target.x() + target.w()
                    && mouseY >= yy && mouseY <= yy + target.h()) {
                return target;
            }
        }
        return null;
    }

    private void updatePointerCursor(int mouseX, int mouseY) {
        if (field_22787 == null || field_22787.method_22683() == null) return;
        long windowHandle = field_22787.method_22683().method_4490();
        boolean useHand = findClickableHeaderAt(mouseX, mouseY) != null
                || findSearchJumpTargetAt(mouseX, mouseY) != null
                || findRowActionTargetAt(mouseX, mouseY) != null;
        if (useHand) {
            // GLFW hand cursor shape
            if (handCursorHandle == 0L) handCursorHandle = GLFW.glfwCreateStandardCursor(221188);
            if (handCursorHandle != 0L) GLFW.glfwSetCursor(windowHandle, handCursorHandle);
        } else {
            resetPointerCursor();
        }
    }

}
