package com.rennotec.client.screen;
import com.rennotec.api.settings.WwSettingsPage;
import com.rennotec.api.settings.WwSettingsPageRegistry;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WwConfig;
import com.rennotec.rennoTecClient;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3675;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {

    /**
     * Which strip currently has a press in progress; NONE when no press is active.
     */
    private static enum PillGroup { NONE, SIDEBAR, PRIMARY_TAB, SECONDARY_TAB }

    private final class_437 parent;
    private Page page = Page.GENERAL;
    private final List<Header> headers = new ArrayList<>();
    private final List<RowText> rowTexts = new ArrayList<>();
    private final List<SidebarRow> sidebarRows = new ArrayList<>();
    private final List<TabStripRow> tabStripRows = new ArrayList<>();
    private final List<TabStripRow> secondaryTabStripRows = new ArrayList<>();

    private final PillIndicator sidebarIndicator = new PillIndicator();
    private final PillIndicator primaryTabIndicator = new PillIndicator();
    private final PillIndicator secondaryTabIndicator = new PillIndicator();

    private PillGroup pillPressGroup = PillGroup.NONE;
    /**
     * -1 means no tab is hovered during a press.
     */
    private int pillPressHoverIdx = -1;
    /**
     * 0 marks that the indicators have not been ticked yet.
     */
    private long pillLastTickMs = 0L;

    private record ContentCard(int top, int bottom, String title) {}

    private final List<ContentCard> contentCards = new ArrayList<>();
    /**
     * 0 selects the Waypoints tab of Import and 1 the Settings tab.
     */
    private int importSubTab = 0;
    private int panelLeft;
    private int panelRight;
    private int contentTop;
    private int contentBottom;
    private static final class_2960 NAV_GENERAL_ICON =
        class_2960.method_60655("rennotec", "textures/gui/icons/nav_general.png");
    private static final class_2960 NAV_WAYPOINTS_ICON =
        class_2960.method_60655("rennotec", "textures/gui/icons/nav_waypoints.png");
    private static final class_2960 NAV_CONTROLS_ICON =
        class_2960.method_60655("rennotec", "textures/gui/icons/nav_controls.png");
    private static final class_2960 NAV_INTEGRATIONS_ICON =
        class_2960.method_60655("rennotec", "textures/gui/icons/nav_integrations.png");
    private static final class_2960 NAV_DATA_ICON =
        class_2960.method_60655("rennotec", "textures/gui/icons/nav_data.png");
    private long screenOpenAnimStartMs = 0L;

    private int contentScroll = 0;

    /**
     * Keyed by widget identity; holds each widget's y before scrolling.
     */
    private final Map<class_339, Integer> contentBaseY = new IdentityHashMap<>();

    private Page lastPage = Page.GENERAL;

    private Waypoint detachedStylistWaypoint = null;
    private Runnable detachedStylistOnSave = null;

    private HopliteAppearanceScreen.Kind specialStylistKind = null;

    private boolean forceComposerStylist = false;

    private long stylistOpenAnimStartMs = 0L;
    private int composerSnapLockAnchorX = 0;
    private int composerSnapLockAnchorY = 0;
    private int composerSnapLockTierX = 1;
    private int composerSnapLockTierY = 1;
    /**
     * NaN means no snap target is locked on that axis.
     */
    private float composerSnapLockTargetX = Float.NaN;
    private float composerSnapLockTargetY = Float.NaN;

    private float composerSnapStartL = 0f;
    private float composerSnapStartCX = 0f;
    private float composerSnapStartR = 0f;
    private float composerSnapStartT = 0f;
    private float composerSnapStartCY = 0f;
    private float composerSnapStartB = 0f;

    /**
     * WAYPOINTS and DEFAULTS share the label "Defaults"; sidebarLabelFor overrides most labels for
     * the sidebar.
     */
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

        WORLD_MAP("World Map");

        final String label;
        Page(String label) { this.label = label; }
    }

    private record SidebarEntry(Page page, int indentLevel) {}

    /**
     * The list order is the sidebar order; WORLD_MAP is added only when the registry has pages.
     */
    private static List<SidebarEntry> sidebarEntries() {
        List<SidebarEntry> entries = new ArrayList<>(List.of(

            new SidebarEntry(Page.GENERAL, 0),
            new SidebarEntry(Page.WAYPOINTS_LABEL_STYLIST, 0),

            new SidebarEntry(Page.KEYBINDS, 0),
            new SidebarEntry(Page.HOPLITE, 0),
            new SidebarEntry(Page.IMPORT, 0)
        ));
        if (WwSettingsPageRegistry.hasPages()) {
            entries.add(new SidebarEntry(Page.WORLD_MAP, 0));
        }
        return entries;
    }

    private static String sidebarLabelFor(Page page) {
        return switch (page) {
            case GENERAL -> "General";
            case KEYBINDS -> "Controls";
            case WAYPOINTS_LABEL_STYLIST -> "Waypoint Presets";
            case WAYPOINTS -> "Defaults";
            case HOPLITE -> "Integrations";
            case IMPORT -> "Data";
            // Uses the first registered page's title, and "World Map" when the registry returns
            // null.
            case WORLD_MAP -> {
                WwSettingsPage wp = WwSettingsPageRegistry.firstPage();
                yield wp != null ? wp.title().getString() : "World Map";
            }
            default -> page.label;
        };
    }

    private static class_2960 sidebarIconFor(Page page) {
        return switch (page) {
            case GENERAL -> NAV_GENERAL_ICON;
            case KEYBINDS -> NAV_CONTROLS_ICON;
            case WAYPOINTS_LABEL_STYLIST -> NAV_WAYPOINTS_ICON;
            case WAYPOINTS -> NAV_WAYPOINTS_ICON;
            case HOPLITE -> NAV_INTEGRATIONS_ICON;
            case IMPORT -> NAV_DATA_ICON;
            case WORLD_MAP -> NAV_GENERAL_ICON;
            // Pages that are not sidebar entries get no icon.
            default -> null;
        };
    }

    /**
     * Maps any page to the sidebar entry it sits under; pages not listed are their own entry.
     */
    private static Page sidebarOf(Page p) {
        return switch (p) {
            case WAYPOINTS_LABEL_STYLIST -> Page.WAYPOINTS_LABEL_STYLIST;
            case WAYPOINTS, DEFAULTS, DEFAULTS_SINGLE, DEFAULTS_CLUMP,
                 DEFAULTS_GROUP, QUICK_SETTINGS -> Page.WAYPOINTS;
            case TEMPLATES, HOPLITE, HOPLITE_EXTRAS -> Page.HOPLITE;
            default -> p;
        };
    }

    /**
     * subTab tells apart tabs that share a target page, as the two Import tabs do with 0 and 1.
     */
    private record TabDef(String label, Page target, int subTab) {
        TabDef(String label, Page target) { this(label, target, 0); }
    }

    private record TabStripRow(String label, Page target, int subTab, int x, int y, int w, int h) {}

    private static List<TabDef> tabsFor(Page sidebar) {
        return switch (sidebar) {
            case HOPLITE -> List.of(
                new TabDef("Hoplite",      Page.HOPLITE),
                new TabDef("Templates",    Page.TEMPLATES),
                new TabDef("Extras",       Page.HOPLITE_EXTRAS));
            case IMPORT -> List.of(
                new TabDef("Waypoints",    Page.IMPORT, 0),
                new TabDef("Settings",     Page.IMPORT, 1));
            default -> List.of();
        };
    }

    private static List<TabDef> secondaryTabsFor(Page active) {
        return List.of();
    }

    /**
     * The Defaults tab also counts as active while the page is WAYPOINTS.
     */
    private static boolean isDefaultTabActive(Page active, TabDef t) {
        if (t.target == active) return true;

        if (t.target == Page.DEFAULTS && active == Page.WAYPOINTS) return true;
        return false;
    }

    /**
     * Runs after contentTop is set for the page and moves contentTop down past the strips, so it
     * must run once per layout or the content is pushed down twice. No strips are built while
     * search is active.
     */
    private void layoutTabStrips() {
        tabStripRows.clear();
        secondaryTabStripRows.clear();
        if (isSearchActive()) return;
        Page active = sidebarOf(page);
        List<TabDef> primary = tabsFor(active);
        List<TabDef> secondary = secondaryTabsFor(page);
        int y = contentTop;

        final int stripLeft = panelLeft + 10;
        final int stripRight = panelRight - 10;
        final int stripW = Math.max(40, stripRight - stripLeft);
        if (!primary.isEmpty()) {
            int w = Math.max(40, stripW / primary.size());
            int x = stripLeft;
            for (int i = 0; i < primary.size(); i++) {
                TabDef t = primary.get(i);
                // The last tab absorbs the rounding remainder
                int cw = (i == primary.size() - 1) ? (stripRight - x) : w;
                tabStripRows.add(new TabStripRow(t.label, t.target, t.subTab, x, y, cw, 20));
                x += cw;
            }
            // 20-pixel primary tabs plus a 4-pixel gap; the secondary strip below uses 18 + 4.
            contentTop += 24;
        }
        if (!secondary.isEmpty()) {
            int secY = contentTop;
            int w = Math.max(40, stripW / secondary.size());
            int x = stripLeft;
            for (int i = 0; i < secondary.size(); i++) {
                TabDef t = secondary.get(i);
                int cw = (i == secondary.size() - 1) ? (stripRight - x) : w;
                secondaryTabStripRows.add(new TabStripRow(t.label, t.target, t.subTab, x, secY, cw, 18));
                x += cw;
            }
            contentTop += 22;
        }
        // One extra 4-pixel gap under the strips, only if at least one strip was laid out.
        if (!primary.isEmpty() || !secondary.isEmpty()) contentTop += 4;
    }

    /**
     * Strip bounds come from the first and last rows, so all rows are expected to share one y and
     * height.
     */
    private void renderTabStrip(class_332 g, int mx, int my, List<TabStripRow> rows, boolean primary) {
        if (rows == null || rows.isEmpty()) return;
        final int stripLeft  = rows.get(0).x;
        final int stripRight = rows.get(rows.size() - 1).x + rows.get(rows.size() - 1).w;
        final int stripTop   = rows.get(0).y;
        final int stripBot   = rows.get(0).y + rows.get(0).h;
        final int containerBg     = primary ? 0x50080808 : 0x30080808;
        fillRounded(g, stripLeft, stripTop, stripRight, stripBot, containerBg);
        outlineRounded(g, stripLeft, stripTop, stripRight, stripBot, 0x30FFFFFF);
        final int pillPad = primary ? 3 : 2;

        PillIndicator ind = primary ? primaryTabIndicator : secondaryTabIndicator;
        PillGroup myGroup = primary ? PillGroup.PRIMARY_TAB : PillGroup.SECONDARY_TAB;
        // While a tab in this strip is pressed, the pill follows the hovered tab
        int targetIdx = -1;
        // The range check covers a press index that no longer fits this strip's rows.
        if (pillPressGroup == myGroup && pillPressHoverIdx >= 0 && pillPressHoverIdx < rows.size()) {
            targetIdx = pillPressHoverIdx;
        } else {
            for (int i = 0; i < rows.size(); i++) {
                if (isTabActive(rows.get(i), primary)) { targetIdx = i; break; }
            }
        }
        if (targetIdx >= 0) {
            TabStripRow tr = rows.get(targetIdx);
            ind.setTarget(tr.x + pillPad, tr.y + pillPad, tr.x + tr.w - pillPad, tr.y + tr.h - pillPad);
        } else {
            ind.reset();
        }
        // The pill is drawn only when there is a target and the indicator reports itself
        // initialized.
        final boolean haveIndicator = (targetIdx >= 0) && ind.initialized;
        if (haveIndicator) {
            int ix0 = Math.round(ind.x0), iy0 = Math.round(ind.y0);
            int ix1 = Math.round(ind.x1), iy1 = Math.round(ind.y1);

            fillRounded(g, ix0, iy0, ix1, iy1, 0xFF2A3A55);
            outlineRounded(g, ix0, iy0, ix1, iy1, 0xFF4C9AFF);
        }

        final boolean pressingThisGroup = (pillPressGroup == myGroup);
        for (TabStripRow r : rows) {

            int px0 = r.x + pillPad;
            int py0 = r.y + pillPad;
            int px1 = r.x + r.w - pillPad;
            int py1 = r.y + r.h - pillPad;

            float tOverlap = haveIndicator
                ? pillOverlapT(px0, py0, px1, py1, ind.x0, ind.y0, ind.x1, ind.y1)
                : 0f;

            boolean hovered = mx >= r.x && mx <= r.x + r.w && my >= r.y && my <= r.y + r.h;
            // The hover highlight is skipped while a press is in progress in this strip, and on
            // tabs the pill already covers by 10% or more.
            if (!pressingThisGroup && hovered && tOverlap < 0.10f) {
                fillRounded(g, px0, py0, px1, py1, 0x1fffffff);
            }

            // Label brightens as the moving pill covers it
            int labelColor = argbLerp(0xFFBFC7D0, 0xFFEAEAEA, tOverlap);
            // With no text renderer the width counts as 0 and the label starts at the tab's
            // centre.
            int textW = field_22793 != null ? field_22793.method_1727(r.label) : 0;
            int textX = r.x + (r.w - textW) / 2;
            // For a 20-pixel primary tab this gives a vertical offset of (20 - 8) / 2 = 6.
            int textY = r.y + (r.h - 8) / 2;
            g.method_51439(field_22793, class_2561.method_43470(r.label), textX, textY, labelColor, false);
        }
    }

    /**
     * The three spans leave out the four corner pixels, which gives the one-pixel rounded corners;
     * an empty or inverted box draws nothing.
     */
    private static void fillRounded(class_332 g, int x0, int y0, int x1, int y1, int color) {

        if (x1 <= x0 || y1 <= y0) return;
        g.method_25294(x0 + 1, y0,     x1 - 1, y1,     color);
        g.method_25294(x0,     y0 + 1, x0 + 1, y1 - 1, color);
        g.method_25294(x1 - 1, y0 + 1, x1,     y1 - 1, color);
    }

    private static void outlineRounded(class_332 g, int x0, int y0, int x1, int y1, int color) {
        // Needs at least two pixels each way, otherwise the edges would overlap.
        if (x1 <= x0 + 1 || y1 <= y0 + 1) return;
        g.method_25294(x0 + 1, y0,     x1 - 1, y0 + 1, color);
        g.method_25294(x0 + 1, y1 - 1, x1 - 1, y1,     color);
        g.method_25294(x0,     y0 + 1, x0 + 1, y1 - 1, color);
        g.method_25294(x1 - 1, y0 + 1, x1,     y1 - 1, color);
    }

    /**
     * Interpolates each ARGB channel separately. Example: at t = 0.5 a channel going from 0xBF
     * (191) to 0xEA (234) becomes 191 + round(21.5) = 213.
     */
    private static int argbLerp(int a, int b, float t) {
        if (t <= 0f) return a;
        if (t >= 1f) return b;
        int aa = (a >>> 24) & 0xff, ar = (a >>> 16) & 0xff, ag = (a >>> 8) & 0xff, ab = a & 0xff;
        int ba = (b >>> 24) & 0xff, br = (b >>> 16) & 0xff, bg = (b >>> 8) & 0xff, bb = b & 0xff;
        int oa = aa + Math.round((ba - aa) * t);
        int orr = ar + Math.round((br - ar) * t);
        int og = ag + Math.round((bg - ag) * t);
        int ob = ab + Math.round((bb - ab) * t);
        return (oa << 24) | (orr << 16) | (og << 8) | ob;
    }

    // Fraction of the tab's pill area covered by the indicator, clamped to [0, 1]
    private static float pillOverlapT(int rx0, int ry0, int rx1, int ry1,
                                      float ix0, float iy0, float ix1, float iy1) {
        float ox0 = Math.max(rx0, ix0), ox1 = Math.min(rx1, ix1);
        float oy0 = Math.max(ry0, iy0), oy1 = Math.min(ry1, iy1);
        float ow = Math.max(0f, ox1 - ox0);
        float oh = Math.max(0f, oy1 - oy0);
        // The area floor of 1 keeps a zero-size pill from dividing by zero.
        float pillArea = Math.max(1f, (float) (rx1 - rx0) * (ry1 - ry0));
        float t = (ow * oh) / pillArea;
        return t < 0f ? 0f : (t > 1f ? 1f : t);
    }

    private record SidebarRow(Page page, int x, int y, int w, int h, int indentLevel) {}

    private int sidebarIndexAt(double mx, double my) {
        for (int i = 0; i < sidebarRows.size(); i++) {
            SidebarRow r = sidebarRows.get(i);
            if (mx >= r.x && mx <= r.x + r.w && my >= r.y && my <= r.y + r.h) return i;
        }
        return -1;
    }

    private static int tabStripIndexAt(List<TabStripRow> rows, double mx, double my) {
        for (int i = 0; i < rows.size(); i++) {
            TabStripRow r = rows.get(i);
            if (mx >= r.x && mx <= r.x + r.w && my >= r.y && my <= r.y + r.h) return i;
        }
        return -1;
    }

    /**
     * Only labels go in, so two strips with the same labels but different targets give the same
     * signature, e.g. "Hoplite|Templates|Extras|".
     */
    private static String stripSignature(List<TabStripRow> rows) {
        StringBuilder sb = new StringBuilder();
        for (TabStripRow r : rows) sb.append(r.label).append('|');
        return sb.toString();
    }

    /**
     * The first tick passes a dt of 0 instead of the time since the epoch, so the indicators do
     * not jump when first ticked.
     */
    private void tickPillIndicators() {
        long now = System.currentTimeMillis();
        long dt = pillLastTickMs == 0L ? 0L : (now - pillLastTickMs);
        pillLastTickMs = now;
        sidebarIndicator.tick(dt);
        primaryTabIndicator.tick(dt);
        secondaryTabIndicator.tick(dt);
    }

    /**
     * The preset stylist, Templates and any search view are drawn without cards.
     */
    private boolean pageUsesCards(Page p) {
        return p != Page.WAYPOINTS_LABEL_STYLIST && p != Page.TEMPLATES && !isSearchActive();
    }

    /**
     * Must run after headers, rowTexts and contentBaseY are filled for the current layout, since
     * the last card's bottom comes from the lowest widget or text box.
     */
    private void buildCards() {
        contentCards.clear();
        if (!pageUsesCards(page)) return;
        if (headers.isEmpty()) return;

        int maxY = contentTop;
        // Widget positions come from their base y, not the scrolled one, so cards stay in
        // unscrolled coordinates.
        for (Map.Entry<class_339, Integer> e : contentBaseY.entrySet()) {
            class_339 w = e.getKey();
            int baseY = e.getValue();
            maxY = Math.max(maxY, baseY + w.method_25364());
        }

        for (RowText r : rowTexts) {
            maxY = Math.max(maxY, r.y + r.boxHeight);
        }

        final int cardGap = 10;
        final int padTop = 6;
        final int padBottom = 8;

        // Each header opens a card that runs to the next header, or to the bottom of the content
        for (int i = 0; i < headers.size(); i++) {
            Header h = headers.get(i);
            int top = h.y - padTop;
            // Example: headers at y 40 and 100 give a card from 34 to 90; the last card ends 8
            // pixels below maxY.
            int bottom = (i + 1 < headers.size()) ? (headers.get(i + 1).y - cardGap) : (maxY + padBottom);
            // Cards 8 pixels tall or less are dropped.
            if (bottom > top + 8) contentCards.add(new ContentCard(top, bottom, h.text));
        }
    }

    private void renderCards(class_332 g) {
        if (contentCards.isEmpty()) return;
        int cardLeft = panelLeft + 8;
        int cardRight = panelRight - 8;
        for (ContentCard c : contentCards) {
            // Card bounds are stored unscrolled; the scroll is applied only when drawing.
            int top = c.top - contentScroll;
            int bot = c.bottom - contentScroll;
            // Cards entirely outside the visible content area are skipped.
            if (bot < contentTop || top > contentBottom) continue;
            fillRounded(g, cardLeft, top, cardRight, bot, 0x30141414);
            outlineRounded(g, cardLeft, top, cardRight, bot, 0x30FFFFFF);
        }
    }

    /**
     * Secondary tabs match on page alone. An Import tab is active when its subTab equals
     * importSubTab, and the Single tab stays active on any of the four defaults pages.
     */
    private boolean isTabActive(TabStripRow r, boolean primary) {
        if (!primary) return page == r.target;

        Page active = sidebarOf(page);
        if (active == Page.IMPORT && r.target == Page.IMPORT) return importSubTab == r.subTab;

        if (r.target == Page.DEFAULTS_SINGLE) {
            Page s = sidebarOf(page);
            if (s == Page.WAYPOINTS)
                return page == Page.DEFAULTS
                    || page == Page.DEFAULTS_SINGLE
                    || page == Page.DEFAULTS_CLUMP
                    || page == Page.DEFAULTS_GROUP;
        }
        return page == r.target;
    }

    private static boolean isShiftDown() {
        class_1041 window = class_310.method_1551().method_22683();
        return class_3675.method_15987(window, 340)
            || class_3675.method_15987(window, 344);
    }

    private static boolean isCtrlDown() {
        class_1041 window = class_310.method_1551().method_22683();
        return class_3675.method_15987(window, 341)
            || class_3675.method_15987(window, 345);
    }

    private static boolean isAltDown() {
        class_1041 window = class_310.method_1551().method_22683();
        return class_3675.method_15987(window, 342)
            || class_3675.method_15987(window, 346);
    }

    /**
     * Null becomes the empty string, and so do the two placeholder texts, matched after trimming
     * and ignoring case.
     */
    private static String sanitizeDefaultNameInput(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.equalsIgnoreCase("<default name>") || s.equalsIgnoreCase("<default empty>")) {
            return "";
        }
        return s;
    }

    public WwSettingsScreen(class_437 parent) {
        super(class_2561.method_43470("rennoTec Settings"));
        this.parent = parent;
        // Start time of the screen's opening animation.
        this.screenOpenAnimStartMs = System.currentTimeMillis();
    }

    /**
     * A non-blank preset id is stored as the active label preset and the config is saved before
     * the screen is built; a null or blank id leaves the config as it is.
     */
    public static WwSettingsScreen labelPresetStylist(class_437 parent, String activePresetId) {
        WwConfig cfg = rennoTecClient.getConfig();
        if (cfg != null && activePresetId != null && !activePresetId.isBlank()) {
            cfg.activeLabelPresetId = activePresetId;
            rennoTecClient.saveConfig();
        }
        WwSettingsScreen screen = new WwSettingsScreen(parent);
        screen.page = Page.WAYPOINTS_LABEL_STYLIST;
        screen.lastPage = Page.WAYPOINTS_LABEL_STYLIST;
        // Marks the stylist page to open in composer mode.
        screen.forceComposerStylist = true;
        screen.stylistOpenAnimStartMs = System.currentTimeMillis();
        return screen;
    }

    public static WwSettingsScreen waypointLabelStylist(class_437 parent, Waypoint waypoint, Runnable onSave) {
        WwSettingsScreen screen = new WwSettingsScreen(parent);
        screen.page = Page.WAYPOINTS_LABEL_STYLIST;
        screen.lastPage = Page.WAYPOINTS_LABEL_STYLIST;
        // A non-null waypoint here is what detachedStylistActive checks.
        screen.detachedStylistWaypoint = waypoint;
        screen.detachedStylistOnSave = onSave;
        screen.stylistOpenAnimStartMs = System.currentTimeMillis();
        return screen;
    }

    public static WwSettingsScreen specialLabelStylist(class_437 parent, HopliteAppearanceScreen.Kind kind) {
        WwSettingsScreen screen = new WwSettingsScreen(parent);
        screen.page = Page.WAYPOINTS_LABEL_STYLIST;
        screen.lastPage = Page.WAYPOINTS_LABEL_STYLIST;
        // A null kind falls back to SUPPLY_DROP.
        screen.specialStylistKind = kind != null ? kind : HopliteAppearanceScreen.Kind.SUPPLY_DROP;
        screen.detachedStylistWaypoint = screen.createSpecialStylistWaypoint(screen.specialStylistKind);
        // Saving is routed to persistSpecialStylistWaypoint instead of a caller-supplied callback.
        screen.detachedStylistOnSave = screen::persistSpecialStylistWaypoint;
        screen.stylistOpenAnimStartMs = System.currentTimeMillis();
        return screen;
    }

    private boolean detachedStylistActive() {
        return detachedStylistWaypoint != null;
    }

    private boolean specialStylistActive() {
        return specialStylistKind != null;
    }

    private record Header(int y, String text, Page targetPage, int color) {}

    private record RowText(int y, String label, String description, String meta, int boxHeight,
                           int x, int w, int labelColor, int descColor, Runnable action) {}
}
