package com.rennotec.client.screen;
import com.rennotec.api.settings.WwSettingsPage;
import com.rennotec.api.settings.WwSettingsPageContext;
import com.rennotec.api.settings.WwSettingsPageRegistry;
import com.rennotec.client.WwConfig;
import com.rennotec.rennoTecClient;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_357;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

/**
 * Settings screen with a page sidebar and a search box. It also implements the preset library's
 * parent interface, so a preset library can be embedded in the stylist page.
 */
@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {
    /**
     * Each label is the sidebar title and also the section header used when the page's rows are
     * rebuilt inside search results. WAYPOINTS and DEFAULTS share the label "Defaults".
     */
    @Environment(EnvType.CLIENT)
    private enum Page {
        GENERAL("General"),
        KEYBINDS("Keybinds"),
        WAYPOINTS_LABEL_STYLIST("Waypoint Presets"),
        WAYPOINTS("Defaults"),
        DEFAULTS("Defaults"),
        DEFAULTS_SINGLE("Single"),
        DEFAULTS_CLUMP("Clumps"),
        DEFAULTS_GROUP("Groups"),
        QUICK_SETTINGS("Quick Settings"),
        TEMPLATES("Templates"),
        HOPLITE("Hoplite"),
        HOPLITE_EXTRAS("Extras"),
        IMPORT("Import / Export"),
        WORLD_MAP("World Map"),
        ;

        final String label;
        Page(String label) { this.label = label; }
    }

    /**
     * Only JUMP results are built as editable rows. Every other action is shown as a menu result
     * and has its own, smaller cap.
     */
    @Environment(EnvType.CLIENT)
    private enum SearchAction {
        JUMP,
        OPEN_LABEL_STYLIST,
        OPEN_TOGGLE_SNEAK_OPTIONS,
        OPEN_IMPORT_EXPORT
    }

    @Environment(EnvType.CLIENT)
    private record SearchEntry(
        Page page,
        String section,
        String label,
        String description,
        int ordinal,
        SearchAction action,
        String keywords
    ) {
        private SearchEntry(Page page, String section, String label, String description, int ordinal) {
            this(page, section, label, description, ordinal, SearchAction.JUMP, "");
        }

        /**
         * A null action becomes JUMP and null keywords become "", so later matching never sees
         * null in these two fields.
         */
        private SearchEntry {
            action = action != null ? action : SearchAction.JUMP;
            keywords = keywords != null ? keywords : "";
        }
    }

    @Environment(EnvType.CLIENT)
    private record SearchResult(SearchEntry entry, int score) {}

    private Page page = Page.GENERAL;

    private final PillIndicator sidebarIndicator = new PillIndicator();
    private final PillIndicator primaryTabIndicator = new PillIndicator();
    private final PillIndicator secondaryTabIndicator = new PillIndicator();

    private final List<SearchJumpTarget> searchJumpTargets = new ArrayList<>();
    private final Set<String> activeSearchResultKeys = new LinkedHashSet<>();
    private int panelLeft;
    private int panelWidth;
    private int panelRight;
    private int contentTop;
    private int contentBottom;
    private int frameLeft;
    private int frameTop;
    private int frameRight;
    private int frameBottom;
    private String settingsSearchQuery = "";
    private boolean searchFilterMode;
    private boolean searchRowTextAllowed;
    private boolean searchIndexingMode;
    private Page searchBuildPage;
    private boolean searchBuildPageHeaderAdded;
    private String pendingSearchSectionHeader;
    private String currentSectionHeader;
    /**
     * Static and shared by all instances. 0 means the cursor has not been created yet.
     */
    private static long arrowCursorHandle;
    private PresetLibraryScreen embeddedPresetLibrary;
    private boolean forceComposerStylist;
    private long stylistOpenAnimStartMs;

    private void resetPointerCursor() {
        if (field_22787 == null || field_22787.method_22683() == null) return;
        long windowHandle = field_22787.method_22683().method_4490();
        // The standard arrow cursor is created once and reused on later calls.
        if (arrowCursorHandle == 0L) {
            arrowCursorHandle = GLFW.glfwCreateStandardCursor(GLFW.GLFW_ARROW_CURSOR);
        }
        GLFW.glfwSetCursor(windowHandle, arrowCursorHandle);
    }

    private void buildPageContent(int startY, int btnH, int rowGap) {
        // While indexing, the page's own rows are built even if a query is active, so the index
        // records real rows and not the results page.
        if (!searchIndexingMode && isSearchActive()) {
            buildSearchResultsPage(startY, btnH, rowGap);
        } else {
            if (pageUsesCards(page)) startY += 6;
            buildPageRows(startY, btnH, rowGap);
        }
    }

    private boolean showingEmbeddedPresetLibrary() {
        return !searchIndexingMode
            && !isSearchActive()
            && !detachedStylistActive()
            && !specialStylistActive()
            && page == Page.WAYPOINTS_LABEL_STYLIST
            && !forceComposerStylist;
    }

    /**
     * This uses the same 235 ms window as the progress calculation. Unlike the progress method, it
     * also requires animations to be enabled.
     */
    private boolean stylistOpenAnimationActive() {
        return WwAnimations.enabled()
            && stylistOpenAnimStartMs > 0L
            && System.currentTimeMillis() - stylistOpenAnimStartMs < 235L;
    }

    /**
     * Ease-out cubic over 235 ms. At 117.5 ms, t = 0.5 and progress = 1 - 0.5^3 = 0.875. A start
     * time of 0 or less counts as finished.
     */
    private float stylistOpenAnimationProgress() {
        if (stylistOpenAnimStartMs <= 0L) return 1.0F;
        float t = class_3532.method_15363((System.currentTimeMillis() - stylistOpenAnimStartMs) / 235.0F, 0.0F, 1.0F);
        return 1.0F - (float)Math.pow(1.0F - t, 3.0);
    }

    /**
     * Scales about the content centre from 0.935 up to 1.0. A sine bump adds at most 0.018 at the
     * midpoint, for example progress 0.5 gives 0.935 + 0.0325 + 0.018 = 0.9855. This pushes a
     * matrix and never pops it, so the caller must pop it.
     */
    private void pushStylistOpenAnimationPose(class_332 graphics, float progress) {
        float settle = class_3532.method_15363(progress, 0.0F, 1.0F);
        float overshoot = (float)Math.sin(settle * Math.PI) * 0.018F;
        float scale = 0.935F + 0.065F * settle + overshoot;
        float cx = panelLeft + panelWidth / 2.0F;
        float cy = (contentTop + contentBottom) / 2.0F;
        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate(cx, cy);
        graphics.method_51448().scale(scale, scale);
        graphics.method_51448().translate(-cx, -cy);
    }

    private void renderStylistOpenAnimationBackdrop(class_332 graphics, float progress) {
        int x0 = panelLeft;
        int y0 = contentTop;
        int x1 = panelRight;
        int y1 = contentBottom;
        int cx = (x0 + x1) / 2;
        int cy = (y0 + y1) / 2;
        // The frame finishes growing early, at progress 1/1.15 ≈ 0.87. The half-width grows from
        // 30% to 52% of the width and the half-height from 26% to 52% of the height, both clamped
        // 10 px inside the content area.
        float frameT = 1.0F - (float)Math.pow(1.0F - Math.min(1.0F, progress * 1.15F), 3.0);
        int halfW = Math.round((x1 - x0) * (0.30F + 0.22F * frameT));
        int halfH = Math.round((y1 - y0) * (0.26F + 0.26F * frameT));
        int fx0 = Math.max(x0 + 10, cx - halfW);
        int fx1 = Math.min(x1 - 10, cx + halfW);
        int fy0 = Math.max(y0 + 10, cy - halfH);
        int fy1 = Math.min(y1 - 10, cy + halfH);
        int pulse = Math.round((1.0F - progress) * 78.0F);
        // Alpha fades from 78 down to 0, but the border alpha never drops below 24, so the frame
        // stays faintly visible at the end.
        int border = (Math.max(24, pulse) << 24) | 0x4caeff;
        graphics.method_73198(fx0, fy0, Math.max(1, fx1 - fx0), Math.max(1, fy1 - fy0), border);
        // The outer halo is drawn only while pulse > 20, that is until about progress 0.74, and
        // its alpha is capped at 52.
        if (pulse > 20) {
            graphics.method_73198(fx0 - 2, fy0 - 2, Math.max(1, fx1 - fx0 + 4), Math.max(1, fy1 - fy0 + 4), (Math.min(52, pulse) << 24) | 0x4caeff);
        }
    }

    private void renderStylistOpenAnimationForeground(class_332 graphics, float progress) {
        int x0 = panelLeft;
        int y0 = contentTop;
        int x1 = panelRight;
        int y1 = contentBottom;
        // The flash fades from alpha 54 to 0 while its inset grows from 5 to 13 px.
        int flashAlpha = Math.round((1.0F - progress) * 54.0F);
        if (flashAlpha > 0) {
            int inset = Math.round(5.0F + 8.0F * progress);
            int w = Math.max(1, x1 - x0 - inset * 2);
            int h = Math.max(1, y1 - y0 - inset * 2);
            graphics.method_73198(x0 + inset, y0 + inset, w, h, (flashAlpha << 24) | 0x9dccff);
            // The inner layer shows only while the flash alpha is above 28, which is roughly the
            // first half of the animation.
            int innerAlpha = Math.max(0, flashAlpha - 28);
            if (innerAlpha > 0) {
                graphics.method_73198(x0 + inset + 4, y0 + inset + 4, Math.max(1, w - 8), Math.max(1, h - 8), (innerAlpha << 24) | 0x4caeff);
            }
        }
    }

    private boolean embeddedPresetLibraryHit(double x, double y) {
        if (!showingEmbeddedPresetLibrary() || embeddedPresetLibrary == null) return false;
        // With a modal open, the hit area widens to the whole frame, so clicks outside the panel
        // still reach the modal.
        if (embeddedPresetLibrary.hasOpenModal()) {
            return x >= frameLeft && x <= frameRight && y >= frameTop && y <= frameBottom;
        }
        return x >= panelLeft && x <= panelRight && y >= contentTop && y <= contentBottom;
    }

    private void buildEmbeddedPresetLibraryPage(int startY, int btnH, int rowGap) {
        int x = panelLeft + 8;
        int y = startY;
        // Minimum size is 320 × 260 even if the panel is smaller. A new library replaces the
        // previous one on every build.
        int w = Math.max(320, panelWidth - 16);
        int h = Math.max(260, contentBottom - y);
        embeddedPresetLibrary = new PresetLibraryScreen(this, true);
        embeddedPresetLibrary.initEmbedded(x, y, w, h, frameLeft, frameTop, Math.max(1, frameRight - frameLeft), Math.max(1, frameBottom - frameTop));
    }

    private void buildPageRows(int startY, int btnH, int rowGap) {
        currentSectionHeader = page != null ? page.label : null;
        switch (this.page) {
            case GENERAL -> {
                int y = addHeader(startY, "General");

                WwConfig cfg = rennoTecClient.getConfig();
                y += 6;

                String zoomLabel = class_2561.method_43471("rennotec.setting.zoom_with_fov").getString();
                String zoomDesc = class_2561.method_43471("rennotec.setting.zoom_with_fov.tip").getString();
                y = addToggleRow(y, btnH, rowGap, zoomLabel, zoomDesc, () -> cfg.ignoreFov, v -> {
                    cfg.ignoreFov = v;
                    // The baseline is recorded only when the toggle is switched on. Switching it
                    // off keeps the last baseline.
                    if (cfg.ignoreFov) {
                        class_310 mc = class_310.method_1551();
                        if (mc != null && mc.field_1690 != null) {
                            cfg.ignoreFovBaselineDeg = mc.field_1690.method_41808().method_41753();
                        }
                    }
                    rennoTecClient.saveConfig();
                }, true);

                y = addToggleRowWithButton(
                    y, btnH, rowGap,
                    "Death waypoints",
                    "Create a temporary waypoint at your death location.",
                    () -> cfg.deathWaypoints,
                    v -> {
                        boolean prev = cfg.deathWaypoints;
                        cfg.deathWaypoints = v;
                        rennoTecClient.saveConfig();
                        // Save first, then sync hidden state only on a real change, so re-applying
                        // the same value does nothing.
                        if (prev != v) rennoTecClient.syncDeathWaypointsHiddenStateAfterToggle(v);
                    },
                    true,
                    "Configure",
                    () -> {
                        if (field_22787 != null) field_22787.method_1507(specialLabelStylist(WwSettingsScreen.this, HopliteAppearanceScreen.Kind.DEATH));
                    }
                );

                y += 6;

                var sortOrder = new GlassyDropdown<WwConfig.WaypointMenuSortOrder>(
                    0,
                    0,
                    10,
                    btnH,
                    List.of(
                        WwConfig.WaypointMenuSortOrder.PROXIMITY,
                        WwConfig.WaypointMenuSortOrder.ALPHABETICAL,
                        WwConfig.WaypointMenuSortOrder.CUSTOM
                    ),
                    cfg.waypointMenuSortOrder != null ? cfg.waypointMenuSortOrder : WwConfig.WaypointMenuSortOrder.PROXIMITY,
                    o -> switch (o) {
                        case PROXIMITY -> "Proximity";
                        case ALPHABETICAL -> "Alphabetical";
                        case CUSTOM -> "Custom";
                    },
                    o -> {
                        cfg.waypointMenuSortOrder = o;
                        rennoTecClient.saveConfig();
                    }
                );
                y = addSettingRow(y, btnH, rowGap, "Sort order", "Applies on new waypoints and when opening the Waypoints menu.", sortOrder);

                y += 10;
                y = addHeader(y, "UI");
                y = addToggleRow(y, btnH, rowGap, "Ignore Minecraft GUI scale", "When ON, waypoint-related menus use the configured UI scale instead.", () -> cfg.ignoreMinecraftGuiScale, v -> {
                    cfg.ignoreMinecraftGuiScale = v;
                    rennoTecClient.saveConfig();
                    // The Scale slider's enabled state and description are fixed when the row is
                    // built, so the page must be rebuilt after this toggle.
                    scheduleDeferredRefresh();
                }, true);

                class_357 menuScale = new RangedFloatSlider(
                        0, 0, 10, btnH,
                    () -> cfg.waypointMenuGuiScale,
                    v -> {
                        cfg.waypointMenuGuiScale = v;
                        rennoTecClient.saveConfig();
                    },
                        1.0f,
                        5.0f,
                        1.0f,
                        value -> class_2561.method_43470(String.format(java.util.Locale.ROOT, "%d", Math.round(value))),
                        2.0f
                );
                    menuScale.field_22763 = cfg.ignoreMinecraftGuiScale;
                y = addSettingRow(y, btnH, rowGap, "Scale", cfg.ignoreMinecraftGuiScale ? "Only used when Ignore Minecraft GUI scale is ON." : "Disabled: enable Ignore Minecraft GUI scale.", menuScale);
                y += 6;

                class_357 bgShade = new PercentSlider(
                        0, 0, 10, btnH,
                        () -> cfg.menuBackgroundDarknessPercent,
                    value -> {
                        // Stored values are clamped to 0–100.
                        cfg.menuBackgroundDarknessPercent = Math.max(0, Math.min(100, value));
                        rennoTecClient.saveConfig();
                    },
                    value -> class_2561.method_43470(value + "%"),
                    50
                );
                y = addSettingRow(y, btnH, rowGap, "Menu background darkness", "How dark the backdrop around menus is.", bgShade);

                var animations = new GlassyDropdown<>(
                    0,
                    0,
                    10,
                    btnH,
                    List.of(WwConfig.UiAnimationMode.ALL, WwConfig.UiAnimationMode.REDUCED, WwConfig.UiAnimationMode.NONE),
                    cfg.uiAnimationMode != null ? cfg.uiAnimationMode : WwConfig.UiAnimationMode.ALL,
                    mode -> switch (mode) {
                        case ALL -> "All";
                        case REDUCED -> "Reduced";
                        case NONE -> "None";
                    },
                    mode -> {
                        // A null mode falls back to ALL. The indicators are reset so they do not
                        // keep animating under the old mode.
                        cfg.uiAnimationMode = mode != null ? mode : WwConfig.UiAnimationMode.ALL;
                        rennoTecClient.saveConfig();
                        sidebarIndicator.reset();
                        primaryTabIndicator.reset();
                        secondaryTabIndicator.reset();
                    }
                );
                y = addSettingRow(
                    y, btnH, rowGap,
                    "Animations",
                    "All enables full UI motion. Reduced stays non-disruptive and avoids motion that slows you down. None snaps UI changes.",
                    animations
                );

                y += 10;

                // Building this page forces UNIFIED mode and copies the single-waypoint defaults
                // over the clump and group defaults. This also runs while search rebuilds this
                // page. After the first save the check fails, so the copy does not repeat.
                if (cfg.defaultsMode != WwConfig.DefaultsMode.UNIFIED) {
                    cfg.defaultsMode = WwConfig.DefaultsMode.UNIFIED;
                    copyDefaultsInto(cfg.singleWaypointDefaults, cfg.clumpDefaults);
                    copyDefaultsInto(cfg.singleWaypointDefaults, cfg.groupDefaults);
                    rennoTecClient.saveConfig();
                }
                y = buildDefaultsCompactSection(y, btnH, rowGap, "Defaults", cfg.singleWaypointDefaults, false);

                y += 10;
                y = addHeader(y, "Advanced");
                // A null value is treated as ON.
                y = addToggleRow(y, btnH, rowGap, "Target ignores foliage", "When ON, sneak targeting ignores short/tall grass, flowers, etc.", () -> (cfg.targetIgnoresFoliage == null || cfg.targetIgnoresFoliage), v -> {
                    cfg.targetIgnoresFoliage = v;
                    rennoTecClient.saveConfig();
                }, true);
            }

            case KEYBINDS -> buildKeybindsPage(startY, btnH, rowGap);
            case WAYPOINTS_LABEL_STYLIST -> {
                if (showingEmbeddedPresetLibrary()) {
                    buildEmbeddedPresetLibraryPage(startY, btnH, rowGap);
                } else {
                    buildWaypointLabelStylistPage(startY, btnH, rowGap);
                }
            }
            // All defaults-related pages share one unified page.
            case WAYPOINTS, DEFAULTS, DEFAULTS_SINGLE, DEFAULTS_CLUMP, DEFAULTS_GROUP -> buildDefaultsUnifiedPage(startY, btnH, rowGap);
            case QUICK_SETTINGS -> buildQuickControlsPage(startY, btnH, rowGap);
            case TEMPLATES -> buildTemplatesEmbeddedPage(startY, btnH, rowGap);
            case HOPLITE -> buildHoplitePage(startY, btnH, rowGap);
            case HOPLITE_EXTRAS -> buildHopliteExtrasPage(startY, btnH, rowGap);
            case IMPORT -> buildImportPage(startY, btnH, rowGap);
            case WORLD_MAP -> buildWorldMapExtensionPage(startY, btnH, rowGap);
        }
    }

    private void buildWorldMapExtensionPage(int startY, int btnH, int rowGap) {
        List<WwSettingsPage> pages = WwSettingsPageRegistry.pages();
        // With no registered pages, a single placeholder row is shown. The row-text flag is raised
        // only around this call.
        if (pages.isEmpty()) {
            int y = addHeader(startY, "World Map");
            searchRowTextAllowed = true;
            addRowText(y, "No world map settings", "Install a compatible world map mod to populate this shared settings page.", panelLeft + 14, Math.max(1, panelWidth - 28), btnH);
            searchRowTextAllowed = false;
            return;
        }
        // One context is shared by all registered pages, so each page continues below the previous
        // one in registry order.
        ExtensionSettingsContext context = new ExtensionSettingsContext(startY, btnH, rowGap);
        for (WwSettingsPage settingsPage : pages) {
            settingsPage.build(context);
        }
    }

    @Environment(EnvType.CLIENT)
    private final class ExtensionSettingsContext implements WwSettingsPageContext {
        private int y;
        private final int rowH;
        private final int rowGap;

        private ExtensionSettingsContext(int startY, int rowH, int rowGap) {
            this.y = startY;
            this.rowH = rowH;
            this.rowGap = rowGap;
        }

        @Override
        public void header(String title) {
            y = addHeader(y, title);
        }

        @Override
        public void text(String label, String description) {
            // A text row is a setting row with no widget.
            y = addSettingRow(y, rowH, rowGap, label, description, null);
        }

        @Override
        public void toggle(String label, String tooltip, BooleanSupplier getter, Consumer<Boolean> setter, boolean enabled) {
            y = addToggleRow(y, rowH, rowGap, label, tooltip, getter, setter, enabled);
        }

        @Override
        public void intSlider(String label, String tooltip, IntSupplier getter, IntConsumer setter, int min, int max, int step, IntFunction<class_2561> format, int defaultValue) {
            y = addSettingRow(y, rowH, rowGap, label, tooltip, new RangedIntSlider(0, 0, 10, rowH, getter, setter, min, max, step, format, defaultValue));
        }

        @Override
        public void button(String label, String tooltip, class_2561 text, Runnable action, boolean enabled) {
            GlassyButton button = new GlassyButton(0, 0, 10, rowH, text, action);
            button.field_22763 = enabled;
            y = addSettingRow(y, rowH, rowGap, label, tooltip, button);
        }
    }

    // Builds the matched rows of each result page in filter mode, then restores the saved page and search state.
    private void buildSearchResultsPage(int startY, int btnH, int rowGap) {
        // Results are kept in score order. Entries past the per-kind limits are dropped.
        List<SearchResult> results = currentSearchResults();
        int y = startY + 2;
        searchJumpTargets.clear();
        activeSearchResultKeys.clear();
        // addSearchSummary overwrites page and currentSectionHeader, so all state that
        // buildPageRows depends on is saved first and restored after the loop.
        Page previousPage = this.page;
        boolean previousSearchFilterMode = this.searchFilterMode;
        Page previousSearchBuildPage = this.searchBuildPage;
        boolean previousSearchBuildPageHeaderAdded = this.searchBuildPageHeaderAdded;
        String previousPendingSearchSectionHeader = this.pendingSearchSectionHeader;
        String previousCurrentSectionHeader = this.currentSectionHeader;
        LinkedHashSet<Page> searchPages = new LinkedHashSet<>();
        String normalizedQuery = normalizedSearchText(settingsSearchQuery);
        // A one-character query shows fewer results: 5 direct and 2 menu results, instead of 8 and
        // 4.
        int directLimit = normalizedQuery.length() <= 1 ? 5 : 8;
        int actionLimit = normalizedQuery.length() <= 1 ? 2 : 4;
        int actionCount = 0;
        int directCount = 0;
        this.searchFilterMode = true;
        y = addSearchSummary(y, results.size(), normalizedQuery, btnH, rowGap);
        for (SearchResult result : results) {
            SearchEntry entry = result.entry();
            if (entry.action() != SearchAction.JUMP) {
                if (actionCount < actionLimit) {
                    y = addSearchActionResult(y, result, btnH, rowGap);
                    actionCount++;
                }
                continue;
            }
            if (directCount < directLimit) {
                // These keys select which rows buildPageRows keeps while in filter mode. Menu
                // results never add keys.
                activeSearchResultKeys.add(normalizedSettingKey(entry.page(), entry.section(), entry.label()));
                // The LinkedHashSet builds each page once, in the order its first result appeared.
                if (entry.page() != null) searchPages.add(entry.page());
                directCount++;
            }
        }
        for (Page searchPage : searchPages) {
            this.page = searchPage;
            this.searchBuildPage = searchPage;
            this.searchBuildPageHeaderAdded = false;
            this.pendingSearchSectionHeader = searchPage.label;
            this.currentSectionHeader = searchPage.label;
            int before = currentBuiltContentBottom(startY);
            buildPageRows(y, btnH, rowGap);
            y = currentBuiltContentBottom(startY);
            // A gap is added only when the page actually contributed rows.
            if (y > before) y += 4;
        }
        this.searchFilterMode = previousSearchFilterMode;
        this.searchBuildPage = previousSearchBuildPage;
        this.searchBuildPageHeaderAdded = previousSearchBuildPageHeaderAdded;
        this.pendingSearchSectionHeader = previousPendingSearchSectionHeader;
        this.currentSectionHeader = previousCurrentSectionHeader;
        this.page = previousPage;
        // The keys are cleared so a later normal build is not filtered.
        activeSearchResultKeys.clear();

        // "No matches" appears only when there are no results at all. It does not appear when
        // results exist but none of them built a row.
        if (results.isEmpty()) {
            searchRowTextAllowed = true;
            addRowText(y, "No matches", "Try a narrower or different query.", panelLeft + 20, panelWidth - 40, btnH);
            searchRowTextAllowed = false;
        }
    }

    /**
     * Side effect: this sets page to GENERAL and the section header to "Search", and the caller
     * must restore both. The returned y covers the row, any extra text height, the row gap and the
     * extra search gap.
     */
    private int addSearchSummary(int y, int resultCount, String normalizedQuery, int rowH, int rowGap) {
        String label = resultCount == 1 ? "1 search result" : resultCount + " search results";
        String description = normalizedQuery == null || normalizedQuery.isBlank()
            ? "Type to search settings, nested menus, and Waypoint Preset options."
            : "Best matches for \"" + normalizedQuery + "\". Menu results open the right settings screen; direct results can be edited here.";
        page = Page.GENERAL;
        currentSectionHeader = "Search";
        searchRowTextAllowed = true;
        int extra = addRowText(y, label, description, panelLeft + 20, Math.max(1, panelWidth - 40), rowH);
        searchRowTextAllowed = false;
        return y + rowH + extra + rowGap + searchResultExtraGap();
    }

}
