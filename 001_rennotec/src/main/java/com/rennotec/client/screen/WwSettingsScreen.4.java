package com.rennotec.client.screen;
import com.rennotec.client.WwUiScale;
import com.rennotec.rennoTecClient;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_437;

/**
 * Settings screen with a page sidebar, a search box, tab strips and a content panel. Every build
 * recreates all widgets and recomputes the layout from the current window size.
 */
@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {

    @Environment(EnvType.CLIENT)
    private record SidebarEntry(Page page, int indentLevel) {
    }

    /**
     * Laid-out sidebar row in scaled screen coordinates. The width shrinks by the indent so every
     * row shares the same right edge.
     */
    @Environment(EnvType.CLIENT)
    private record SidebarRow(Page page, int x, int y, int w, int h, int indentLevel) {
    }

    private Page page = Page.GENERAL;
    /**
     * Keyed by widget instance. Each build creates fresh widgets, so these maps are cleared at the
     * start of every build.
     */
    private final Map<class_339, List<class_2561>> tooltips = new IdentityHashMap<>();
    private final List<Header> headers = new ArrayList<>();
    private final List<RowText> rowTexts = new ArrayList<>();
    private final List<RowText> stylistRowTexts = new ArrayList<>();
    private final List<class_339> fixedWidgets = new ArrayList<>();
    private final List<SidebarRow> sidebarRows = new ArrayList<>();
    private final List<TabStripRow> tabStripRows = new ArrayList<>();
    private final List<TabStripRow> secondaryTabStripRows = new ArrayList<>();
    private final PillIndicator sidebarIndicator = new PillIndicator();
    private final PillIndicator primaryTabIndicator = new PillIndicator();
    private final PillIndicator secondaryTabIndicator = new PillIndicator();
    private final List<ContentCard> contentCards = new ArrayList<>();
    private final Map<class_304, GlassyButton> keybindButtons = new IdentityHashMap<>();
    private final List<SearchEntry> searchEntries = new ArrayList<>();
    private final List<SearchJumpTarget> searchJumpTargets = new ArrayList<>();
    private final List<RowActionTarget> rowActionTargets = new ArrayList<>();
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelBottom;
    private int panelRight;
    private int sidebarLeft;
    private int sidebarRight;
    private int sidebarWidth;
    private int contentTop;
    private int contentBottom;
    private float screenScale = 1.0f;

    private static final class_2960 EXPAND_ICON_WINDOWED = class_2960.method_60655("rennotec",
            "textures/gui/icons/expand_windowed.png");
    private static final class_2960 EXPAND_ICON_MAXIMIZED = class_2960.method_60655("rennotec",
            "textures/gui/icons/expand_maximized.png");
    private static final class_2960 RESET_PAGE_ICON = class_2960.method_60655("rennotec",
            "textures/gui/icons/reset.png");
    private static final class_2960 CLOSE_ICON = class_2960.method_60655("rennotec",
            "textures/gui/icons/close.png");
    /**
     * Static, so the windowed or fullscreen choice carries over to later instances of this screen.
     */
    private static boolean windowedMode = true;
    private int frameLeft, frameTop, frameRight, frameBottom;

    /**
     * Starting at -1 makes the first build count as a size change, so the pill indicators reset.
     */
    private int prevScreenW = -1;
    private int prevScreenH = -1;

    private class_339 expandButton;

    private int contentScroll, contentMaxScroll;

    /**
     * Widget Y before scrolling. Scrolling offsets from these values, so they must be captured
     * only after all content exists.
     */
    private final Map<class_339, Integer> contentBaseY = new IdentityHashMap<>();
    private final Map<class_339, Boolean> contentBaseActive = new IdentityHashMap<>();
    private Page lastPage = Page.GENERAL;

    private class_342 settingsSearchBox;
    private String settingsSearchQuery = "";
    private long jumpHighlightUntilMs;
    /**
     * -1 means no jump target. The scroll-to-highlight step requires a base Y of zero or more.
     */
    private int jumpHighlightBaseX = -1, jumpHighlightBaseY = -1;
    private final List<class_339> stylistLeftScrollWidgets = new ArrayList<>();
    private final Map<class_339, Integer> stylistLeftScrollBaseYByWidget = new IdentityHashMap<>();
    private final Map<class_339, Boolean> stylistLeftScrollDesiredVisible = new IdentityHashMap<>();
    private final Map<class_339, Boolean> stylistLeftScrollDesiredActive = new IdentityHashMap<>();
    private final List<class_339> composerPropsScrollWidgets = new ArrayList<>();
    private final Map<class_339, Integer> composerPropsScrollBaseYByWidget = new IdentityHashMap<>();
    private final Map<class_339, Boolean> composerPropsScrollDesiredVisible = new IdentityHashMap<>();
    private final Map<class_339, Boolean> composerPropsScrollDesiredActive = new IdentityHashMap<>();
    private final List<RowText> composerPropRowTexts = new ArrayList<>();
    private final Map<String, ComposerDisclosureClip> composerDisclosureClips = new LinkedHashMap<>();
    private final Map<class_339, String> composerPropsDisclosureKeyByWidget = new IdentityHashMap<>();
    private final Map<RowText, String> composerPropsDisclosureKeyByRow = new IdentityHashMap<>();
    private PresetLibraryScreen embeddedPresetLibrary;
    private boolean embeddedPresetMouseActive;
    private boolean forceComposerStylist;
    private String composerPropsActiveDisclosureKey;

    @Override
    protected void method_25426() {
        GlassyDropdown.closeAnyMenu();
        // This must run before lastPage is updated. Otherwise leaving the stylist page cannot be
        // detected.
        if (lastPage == Page.WAYPOINTS_LABEL_STYLIST && lastPage != page && forceComposerStylist) {
            stylistMaybeSavePreviewColor(true);
        }

        // Scroll resets only on a page change, so rebuilding the same page keeps its scroll
        // position.
        if (lastPage != page) {
            contentScroll = 0;
            lastPage = page;
        }

        method_37067();

        // All per-build state is dropped because nothing here may refer to widgets from the
        // previous build.
        tooltips.clear();
        headers.clear();
        rowTexts.clear();
        stylistRowTexts.clear();
        composerPropRowTexts.clear();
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
        composerPropsScrollWidgets.clear();
        composerPropsScrollBaseYByWidget.clear();
        composerPropsScrollDesiredVisible.clear();
        composerPropsScrollDesiredActive.clear();
        composerDisclosureClips.clear();
        composerPropsDisclosureKeyByWidget.clear();
        composerPropsDisclosureKeyByRow.clear();
        composerPropsActiveDisclosureKey = null;
        embeddedPresetLibrary = null;
        embeddedPresetMouseActive = false;
        searchEntries.clear();
        settingsSearchBox = null;
        jumpHighlightBaseX = -1;
        jumpHighlightBaseY = -1;

        class_310 mc = field_22787 != null ? field_22787 : class_310.method_1551();
        float baseScale = WwUiScale.menuScaleFactor(mc, rennoTecClient.getConfig());
        int actualW = mc.method_22683().method_4486();
        int actualH = mc.method_22683().method_4502();
        // Shrink below the menu scale so a 980x560 layout fits. For example, a 490x560 window
        // gives fitScale 0.5, and larger windows are capped at 1.
        float targetW = 980f, targetH = 560f;
        float fitScale = Math.min(1f, Math.min(actualW / targetW, actualH / targetH));
        screenScale = class_3532.method_15363(Math.min(baseScale, fitScale), 0.25f, baseScale);
        double actualGuiScale = mc.method_22683().method_4495();
        // A non-positive GUI scale skips snapping, which avoids dividing by zero.
        if (actualGuiScale > 0.0) {
            // Snap the scale so widgets land on whole physical pixels
            int effectivePx = Math.max(1, Math.round(screenScale * (float) actualGuiScale));
            // For example, screenScale 0.8 at GUI scale 3 gives 2.4, which rounds to 2 physical
            // pixels, so the scale becomes 2/3.
            float snappedScale = (float) (effectivePx / actualGuiScale);
            screenScale = class_3532.method_15363(snappedScale, 0.25f, baseScale);
        }
        // The screen's own width and height are in scaled units and are never below 1.
        field_22789 = Math.max(1, Math.round(actualW / screenScale));
        field_22790 = Math.max(1, Math.round(actualH / screenScale));

        // Pill indicators are reset only when the scaled size changes. A rebuild at the same size
        // keeps their state.
        if (prevScreenW != field_22789 || prevScreenH != field_22790) {
            sidebarIndicator.reset();
            primaryTabIndicator.reset();
            secondaryTabIndicator.reset();
        }
        prevScreenW = field_22789;
        prevScreenH = field_22790;

        float ui = computeUiScale();
        int margin = 8;

        if (windowedMode) {
            int minDim = Math.min(field_22789, field_22790);
            // For example, a 1280x720 screen gives 720/18 = 40, clamped to a margin of 24. The
            // window is then min(1232, 920) = 920 wide and min(672, 560) = 560 tall, centred at
            // (180, 80).
            int windowMargin = Math.max(8, Math.min(24, minDim / 18));
            int wWin = Math.min(field_22789 - windowMargin * 2, 920);
            int hWin = Math.min(field_22790 - windowMargin * 2, 560);
            frameLeft = (field_22789 - wWin) / 2;
            frameTop = (field_22790 - hWin) / 2;
            frameRight = frameLeft + wWin;
            frameBottom = frameTop + hWin;
        } else {
            frameLeft = 0;
            frameTop = 0;
            frameRight = field_22789;
            frameBottom = field_22790;
        }

        panelTop = frameTop + 6;
        panelBottom = frameBottom - 6;
        int frameW = Math.max(1, frameRight - frameLeft);
        // One sixth of the frame, kept between 130 and 190. A 920-wide frame gives 153.
        sidebarWidth = Math.min(190, Math.max(130, frameW / 6));
        int gap = 8;

        sidebarLeft = frameLeft + margin;
        sidebarRight = sidebarLeft + sidebarWidth;
        panelLeft = sidebarRight + gap;
        // panelRight stays at least one pixel right of panelLeft, so the width is always positive.
        panelRight = Math.max(panelLeft + 1, frameRight - margin);
        panelWidth = Math.max(1, panelRight - panelLeft);

        int headerHeight = Math.max(16, Math.round(18 * ui));
        int headerGap = Math.max(4, Math.round(6 * ui));
        int btnH = Math.max(14, Math.round(20 * ui));
        int rowGap = Math.max(3, Math.round(6 * ui));

        contentBottom = panelBottom - 6;

        contentTop = panelTop + 2 + headerHeight + headerGap;

        // The detached stylist drops the sidebar and lets the panel span the frame. It builds only
        // the composer page and a close button, with no search box, tab strips, cards or other top
        // buttons, and it never scrolls.
        if (detachedStylistActive()) {
            panelLeft = frameLeft + margin;
            panelRight = Math.max(panelLeft + 1, frameRight - margin);
            panelWidth = Math.max(1, panelRight - panelLeft);

            sidebarLeft = frameLeft + margin;
            sidebarRight = sidebarLeft;
            sidebarWidth = 0;
            contentBottom = panelBottom - 6;
            contentTop = panelTop + 2 + headerHeight + headerGap;

            prepareDetachedStylistConfig();
            buildLabelComposerPage(contentTop, btnH, rowGap);

            int closeSize = 14;
            GlassyTextureButton closeBtn = new GlassyTextureButton(
                frameRight - closeSize - 6, frameTop + 5, closeSize, closeSize,
                class_2561.method_43470("Close label editor"),
                () -> CLOSE_ICON,
                10, 0, this::closeScreen);
            method_37063(closeBtn);
            putTip(closeBtn, "Close label editor");
            fixedWidgets.add(closeBtn);

            captureContentBaseY();
            contentScroll = 0;
            contentMaxScroll = 0;
            applyContentScroll();
            return;
        }
        // The search index is built from the layout values before the page's own content is built.
        searchEntries.addAll(buildSettingsSearchIndexSnapshot(contentTop, btnH, rowGap));

        // The active preset is copied into config only when the stylist page is shown normally,
        // not during a search or while the embedded preset library is open.
        if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST && !showingEmbeddedPresetLibrary()) {
            syncActiveLabelPresetIntoConfig();
        }

        // 38% of the panel width, kept between 220 and 360. A 700-wide panel gives 266.
        int searchW = Math.min(360, Math.max(220, Math.round(panelWidth * 0.38f)));
        int searchX = panelLeft + 14;
        int searchY = panelTop - 1;
        settingsSearchBox = new OffsetEditBox(
                field_22793, searchX + 4, panelTop + 2, searchW - 8, 16,
                class_2561.method_43470("Settings search"), 1).withGlassyChrome();
        settingsSearchBox.method_1880(80);
        // The box is recreated on every build, so the stored query is put back into it. A null
        // query becomes empty.
        settingsSearchBox.method_1852(settingsSearchQuery != null ? settingsSearchQuery : "");
        settingsSearchBox.method_47404(class_2561.method_43470("Search settings..."));
        settingsSearchBox.method_1858(false);
        settingsSearchBox.method_1868(0xffeaeaea);
        settingsSearchBox.method_1860(0xff8fa0b3);
        settingsSearchBox.method_1863(this::onSearchQueryChanged);
        method_37063(settingsSearchBox);
        fixedWidgets.add(settingsSearchBox);

        int sidebarTop = panelTop + 2;
        int sidebarRowH = 18;
        int sidebarPad = 8;
        int sidebarY = sidebarTop + sidebarPad + headerHeight + headerGap;
        int sy = sidebarY;
        int indentStep = Math.max(10, Math.round(12 * ui));
        for (SidebarEntry entry : sidebarEntries()) {
            Page captured = entry.page;
            int indent = entry.indentLevel * indentStep;
            int bx = sidebarLeft + indent;
            int bw = Math.max(1, sidebarWidth - indent);
            sidebarRows.add(new SidebarRow(captured, bx, sy, bw, sidebarRowH, entry.indentLevel));
            sy += sidebarRowH + 2;
        }

        layoutTabStrips();
        buildPageContent(contentTop, btnH, rowGap);
        buildCards();

        int topBtnSize = 14;

        int topBtnY = frameTop + 5;
        int topBtnGap = 3;
        int topBtnPad = 0;

        int closeBtnX = frameRight - topBtnSize - 6;
        // The top-right buttons are laid out right to left: close, then expand, then reset, each
        // 17 pixels further left.
        GlassyTextureButton closeBtn = new GlassyTextureButton(
                closeBtnX, topBtnY, topBtnSize, topBtnSize,
                class_2561.method_43470("Close settings"),
                () -> CLOSE_ICON,
                10, topBtnPad, this::closeScreen);
        method_37063(closeBtn);
        putTip(closeBtn, "Close settings");
        fixedWidgets.add(closeBtn);

        int expandBtnX = closeBtnX - topBtnSize - topBtnGap;
        GlassyTextureButton expandBtn = new GlassyTextureButton(
                expandBtnX, topBtnY, topBtnSize, topBtnSize,
                class_2561.method_43470(windowedMode ? "Expand to fullscreen" : "Shrink to window"),
                () -> windowedMode ? EXPAND_ICON_WINDOWED : EXPAND_ICON_MAXIMIZED,
                10, topBtnPad, this::toggleWindowedMode);
        method_37063(expandBtn);
        putTip(expandBtn, windowedMode ? "Expand to fullscreen" : "Shrink to window");
        expandButton = expandBtn;
        fixedWidgets.add(expandBtn);

        int resetPageBtnX = expandBtnX - topBtnSize - topBtnGap;
        GlassyTextureButton resetPageBtn = new GlassyTextureButton(
                resetPageBtnX, topBtnY, topBtnSize, topBtnSize,
                class_2561.method_43470("Reset page to defaults"),
                () -> RESET_PAGE_ICON,
                10, topBtnPad, this::resetCurrentPageToDefaults);
        // The stylist page has no page-wide reset. The tooltip points to the preset page's own
        // reset buttons.
        if (page == Page.WAYPOINTS_LABEL_STYLIST) {
            resetPageBtn.field_22763 = false;
        }
        method_37063(resetPageBtn);
        putTip(resetPageBtn,
                page == Page.WAYPOINTS_LABEL_STYLIST
                ? "Use the local reset buttons in Waypoint Presets."
                : "Reset current page settings to defaults");
        fixedWidgets.add(resetPageBtn);

        // While searching, the new box gets focus again and its position is set from the length of
        // the restored text.
        if (isSearchActive() && settingsSearchBox != null) {
            settingsSearchBox.method_25365(true);
            settingsSearchBox.method_1875(settingsSearchBox.method_1882().length());
            settingsSearchBox.method_1884(settingsSearchBox.method_1881());
        }

        // Base Y values must be captured before the scroll bounds are computed and before the
        // scroll is applied.
        captureContentBaseY();
        recomputeContentScrollBounds();
        if (!isSearchActive() && jumpHighlightUntilMs > System.currentTimeMillis() && jumpHighlightBaseY >= 0) {
            // This scrolls so the jump target sits 12 pixels below contentTop, clamped to the
            // valid range. For example, a base Y of 400 with contentTop 60 gives 328.
            contentScroll = class_3532.method_15340(jumpHighlightBaseY - contentTop - 12, 0, contentMaxScroll);
        }
        // Outside a search, the stylist and templates pages never scroll, and this overrides any
        // jump scroll set above.
        if (!isSearchActive() && (page == Page.WAYPOINTS_LABEL_STYLIST || page == Page.TEMPLATES)) {
            contentScroll = 0;
            contentMaxScroll = 0;
        }
        applyContentScroll();
    }

}
