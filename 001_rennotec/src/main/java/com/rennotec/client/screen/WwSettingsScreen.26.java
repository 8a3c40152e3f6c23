package com.rennotec.client.screen;
import com.rennotec.client.ColorUtil;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WwConfig;
import com.rennotec.client.WwConfigStorage;
import com.rennotec.render.WaypointOverlayLabelRenderer;
import com.rennotec.rennoTecClient;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_357;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {
    // Layout state
    private Page page = Page.GENERAL;
    private final List<Header> headers = new ArrayList<>();
    private final List<class_339> fixedWidgets = new ArrayList<>();
    private int panelLeft;
    private int panelWidth;
    private int panelRight;
    private int contentTop, contentBottom;
    private int contentScroll;
    private int contentMaxScroll;
    /**
     * Keyed by instance, this holds each scrolling widget's unscrolled y and its active state when
     * captured.
     */
    private final Map<class_339, Integer> contentBaseY = new IdentityHashMap<>();
    private final Map<class_339, Boolean> contentBaseActive = new IdentityHashMap<>();

    // Row data structures
    @Environment(EnvType.CLIENT)
    private record Header(int y, String text, Page targetPage, int color) {}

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
        WORLD_MAP("World Map");

        final String label;

        Page(String label) {
            this.label = label;
        }
    }

    @Environment(EnvType.CLIENT)
    private record RowText(int y, String label, String description, String meta,
                           int boxHeight, int x, int w, int labelColor, int descColor,
                           Runnable action) {}
    @Environment(EnvType.CLIENT)
    private record RowActionTarget(int x, int y, int w, int h, Runnable action) {}
    @Environment(EnvType.CLIENT)
    private record SearchJumpTarget(Page page, String section, String label, int x, int y, int w, int h) {}
    private final List<RowText> rowTexts = new ArrayList<>();

    // Search state
    private final List<SearchJumpTarget> searchJumpTargets = new ArrayList<>();
    private final List<RowActionTarget> rowActionTargets = new ArrayList<>();
    private boolean searchFilterMode;
    private boolean searchRowTextAllowed;
    private boolean searchIndexingMode;
    private String searchIndexSection;
    private String pendingSearchSectionHeader;
    private String currentSectionHeader;

    private List<class_2561> floatingTooltip;

    /**
     * These start at -1. addSettingRow sets them when a row matches the jump highlight.
     */
    private int jumpHighlightBaseX = -1;
    private int jumpHighlightBaseY = -1;
    private int jumpHighlightW = 0;
    private int jumpHighlightH = 0;

    // Waypoint appearance page state
    private float stylistPreviewHueDeg = 209.0f;
    private float stylistPreviewS = 0.70f;
    private float stylistPreviewV = 1.0f;
    private long stylistLastPreviewColorChangeAtMs = 0L;
    private boolean stylistPreviewColorDirty = false;
    private int stylistLeftX;
    private int stylistHsvSquareX;
    private int stylistHsvSquareY;
    private int stylistHsvSquareSize;
    private int stylistHsvHueX;
    private int stylistHsvHueY;
    private int stylistHsvHueW;
    private final Map<class_339, Integer> stylistLeftScrollBaseYByWidget = new IdentityHashMap<>();
    private Waypoint detachedStylistWaypoint = null;
    private Runnable detachedStylistOnSave = null;

    // HSV Color Picker

    private void renderStylistHsvPicker(class_332 graphics, WwConfig cfg, int mouseX, int mouseY) {
        // A size of 0 or less means the picker has not been laid out, so nothing is drawn.
        if (stylistHsvSquareSize <= 0) return;

        int x = stylistHsvSquareX;
        int y = stylistHsvSquareY;
        int s = stylistHsvSquareSize;
        int hueX = stylistHsvHueX;
        int hueY = stylistHsvHueY;
        int hueW = Math.max(10, stylistHsvHueW);

        boolean enabled = cfg != null && cfg.defaultLabelComposition != null && composerHasPreviewColorUsers(cfg.defaultLabelComposition);

        int headerColor = enabled ? 0xFF8FA0B3 : 0xFFBFC7D0;
        graphics.method_51439(field_22793, class_2561.method_43470("Preview color"), stylistLeftX + 6, y - 14, headerColor, false);

        int hueRgb = ColorUtil.hsvToRgb(stylistPreviewHueDeg, 1.0f, 1.0f) & 0xffffff;
        graphics.method_25294(x, y, x + s, y + s, 0xFF000000 | hueRgb);

        // White-to-transparent strips for saturation, then a black gradient for value
        int steps = Math.min(64, s);
        int w = Math.max(1, s / steps);
        for (int i = 0; i < steps; i++) {
            int x0 = x + i * w;
            int x1 = i == steps - 1 ? x + s : Math.min(x + s, x0 + w);
            float t = steps <= 1 ? 1.0f : (i / (float) (steps - 1));
            int alpha = class_3532.method_15340((int) Math.round(255.0f * (1.0f - t)), 0, 255);
            int color = (alpha << 24) | 0xffffff;
            graphics.method_25294(x0, y, x1, y + s, color);
        }
        graphics.method_25296(x, y, x + s, y + s, 0x00000000, 0xFF000000);
        graphics.method_73198(x, y, s, s, 0x80FFFFFF);

        int[] hueStops = new int[]{0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000};
        // There are six equal segments, and the last one takes the remainder. For example, s=100
        // gives five 16px segments and a final 20px segment from 80 to 100.
        int hueH = Math.max(1, s / 6);
        for (int i = 0; i < 6; i++) {
            int y0 = hueY + i * hueH;
            int y1 = i == 5 ? hueY + s : Math.min(hueY + s, y0 + hueH);
            graphics.method_25296(hueX, y0, hueX + hueW, y1, hueStops[i], hueStops[i + 1]);
        }
        graphics.method_73198(hueX, hueY, hueW, s, 0x80FFFFFF);

        // Scaling by s-1 keeps the marker inside the square. S=1 lands on the last pixel column,
        // x+s-1, not x+s.
        int selX = x + Math.round(class_3532.method_15363(stylistPreviewS, 0.0f, 1.0f) * (s - 1));
        int selY = y + Math.round(class_3532.method_15363(1.0f - stylistPreviewV, 0.0f, 1.0f) * (s - 1));
        graphics.method_25294(selX - 3, selY - 3, selX + 4, selY + 4, 0xFFFFFFFF);
        graphics.method_25294(selX - 2, selY - 2, selX + 3, selY + 3, 0xFF000000);

        // Hue runs top to bottom, 0 at hueY and 360 at the bottom. Both ends are red, matching the
        // first and last hue stops.
        int hueSelY = hueY + Math.round(class_3532.method_15363(stylistPreviewHueDeg / 360.0f, 0.0f, 1.0f) * (s - 1));
        graphics.method_25294(hueX - 2, hueSelY - 2, hueX + hueW + 2, hueSelY + 3, 0xFFFFFFFF);
        graphics.method_25294(hueX - 1, hueSelY - 1, hueX + hueW + 1, hueSelY + 2, 0xFF000000);

        boolean hoverSv = mouseX >= x && mouseX < x + s && mouseY >= y && mouseY < y + s;
        boolean hoverHue = mouseX >= hueX && mouseX < hueX + hueW && mouseY >= hueY && mouseY < hueY + s;
        // When no fill or outline uses the preview color, the picker is still drawn, but shaded.
        // The tooltip then explains why.
        if (!enabled) {
            int shade = 0xA0000000;
            graphics.method_25294(x, y, x + s, y + s, shade);
            graphics.method_25294(hueX, hueY, hueX + hueW, hueY + s, shade);
        }
        if (hoverSv || hoverHue) {
            String msg = enabled
                    ? (hoverHue ? "Drag to change Hue" : "Drag to change Saturation/Value")
                    : "Enable a colored fill or outline to edit preview color";
            floatingTooltip = List.of(class_2561.method_43470(msg));
        }
    }

    private boolean stylistHitSv(double mx, double my) {
        int x = stylistHsvSquareX;
        int y = stylistHsvSquareY;
        int s = stylistHsvSquareSize;
        return mx >= x && mx < x + s && my >= y && my < y + s;
    }

    /**
     * The width uses the same minimum of 10 as the render path, so the hit area matches the drawn
     * hue strip.
     */
    private boolean stylistHitHue(double mx, double my) {
        int x = stylistHsvHueX;
        int y = stylistHsvHueY;
        int s = stylistHsvSquareSize;
        int w = Math.max(10, stylistHsvHueW);
        return mx >= x && mx < x + w && my >= y && my < y + s;
    }

    private void stylistUpdateSv(double mx, double my) {
        int x = stylistHsvSquareX;
        int y = stylistHsvSquareY;
        int s = stylistHsvSquareSize;
        // The divisor is s-1, as in the marker placement, so clicking a pixel maps back to the
        // same marker position. The 1.0 floor prevents division by zero when s is 1.
        double sx = (mx - x) / Math.max(1.0, s - 1.0);
        double sy = (my - y) / Math.max(1.0, s - 1.0);
        stylistPreviewS = (float) class_3532.method_15350(sx, 0.0, 1.0);
        stylistPreviewV = (float) class_3532.method_15350(1.0 - sy, 0.0, 1.0);
        stylistOnPreviewColorChanged();
    }

    private void stylistUpdateHue(double my) {
        int y = stylistHsvHueY;
        int s = stylistHsvSquareSize;
        double hv = (my - y) / Math.max(1.0, s - 1.0);
        stylistPreviewHueDeg = (float) (class_3532.method_15350(hv, 0.0, 1.0) * 360.0);
        stylistOnPreviewColorChanged();
    }

    private void saveAfterStylistChange() {
        if (!detachedStylistActive()) {
            rennoTecClient.saveConfig();
        }
        WaypointOverlayLabelRenderer.clearSpriteCache();
    }

    // Preview color handling

    private void restoreStylistPreviewColorFromConfig(WwConfig cfg) {
        if (detachedStylistActive() && detachedStylistWaypoint != null) {
        float[] hsv = ColorUtil.rgbToHsv(detachedStylistWaypoint.getColor() & 0xffffff);
        if (hsv != null && hsv.length >= 3) {
        stylistPreviewHueDeg = hsv[0];
        stylistPreviewS = hsv[1];
        stylistPreviewV = hsv[2];
        } return;
    }
        if (cfg == null) return;
        int rgb = cfg.labelStylistPreviewColorRgb;
        if (rgb < 0) return;
        float[] hsv = ColorUtil.rgbToHsv(rgb & 0xffffff);
        if (hsv == null || hsv.length < 3) return;
        stylistPreviewHueDeg = hsv[0];
        stylistPreviewS = hsv[1];
        stylistPreviewV = hsv[2];
    }

    /**
     * An unchanged color returns early, so nothing is marked dirty and no save is made. In
     * detached mode the waypoint itself is recolored and saved on every change, and the callback
     * runs. Otherwise only the config field changes, and saving is left to the debounced path.
     */
    private void stylistOnPreviewColorChanged() {
        WwConfig cfg = rennoTecClient.getConfig();

        int rgb = ColorUtil.hsvToRgb(stylistPreviewHueDeg, stylistPreviewS, stylistPreviewV) & 0xffffff;

        if (detachedStylistActive() && detachedStylistWaypoint != null) {
            if (detachedStylistWaypoint.getColor() != rgb) {
                detachedStylistWaypoint.setColor(rgb);
                stylistPreviewColorDirty = true;
                stylistLastPreviewColorChangeAtMs = System.currentTimeMillis();
                rennoTecClient.saveWaypoints();
                if (detachedStylistOnSave != null) detachedStylistOnSave.run();
            }
            return;
        }

        if (cfg == null) return;
        if (cfg.labelStylistPreviewColorRgb == rgb) return;

        cfg.labelStylistPreviewColorRgb = rgb;
        stylistPreviewColorDirty = true;
        stylistLastPreviewColorChangeAtMs = System.currentTimeMillis();

    }

    private void composerSetPreviewRgb(int rgb) {
        int clean = rgb & 0xffffff;
        float[] hsv = ColorUtil.rgbToHsv(clean);
        if (hsv == null || hsv.length < 3) return;
        stylistPreviewHueDeg = hsv[0];
        stylistPreviewS = hsv[1];
        stylistPreviewV = hsv[2];
        stylistOnPreviewColorChanged();
    }

    /**
     * The box is skipped while it has focus, so the user's typing is not overwritten.
     */
    private void composerSetPreviewHexValue(class_342 hexBox) {
        if (hexBox == null || hexBox.method_25370()) return;
        int rgb = ColorUtil.hsvToRgb(stylistPreviewHueDeg, stylistPreviewS, stylistPreviewV) & 0xffffff;
        hexBox.method_1852(HexColorText.format(rgb));
    }

    /**
     * Accepts an optional leading '#' and then exactly six hex characters, so "#1A2B3C" gives
     * 0x1A2B3C. Any other length, or any parse failure, gives null.
     */
    private static Integer parsePreviewRgb(String hex) {
        if (hex == null) return null;
        String s = hex.trim();
        if (s.startsWith("#")) s = s.substring(1);
        if (s.length() != 6) return null;
        try {
            return Integer.parseInt(s, 16) & 0xffffff;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Color edits only mark the state dirty. This writes once no change has come for 250 ms, or at
     * once when force is set. The flag is cleared before saving, so a later change marks it dirty
     * again and is not lost.
     */
    private void stylistMaybeSavePreviewColor(boolean force) {
        if (!stylistPreviewColorDirty) return;
        long now = System.currentTimeMillis();
        if (!force && (now - stylistLastPreviewColorChangeAtMs) < 250L) return;

        stylistPreviewColorDirty = false;
        if (detachedStylistActive()) {
            rennoTecClient.saveWaypoints();
        } else {
            rennoTecClient.saveConfig();
        }

    }

    // Reset methods

    private void resetStylistDefaults(WwConfig cfg, WwConfig defaults) {
        if (cfg == null) return;
        if (defaults == null) defaults = WwConfigStorage.createDefaultConfig();
        cfg.defaultLabelType = defaults.defaultLabelType;
        cfg.initialAlwaysCapitalize = defaults.initialAlwaysCapitalize;
        cfg.initialSquareBackground = defaults.initialSquareBackground;
        cfg.labelIconFallbackId = defaults.labelIconFallbackId;
        cfg.labelTextDefaultName = defaults.labelTextDefaultName;
        cfg.showDistance = defaults.showDistance;
        cfg.alwaysShowDistance = defaults.alwaysShowDistance;
        cfg.labelOpacityPercent = defaults.labelOpacityPercent;
        cfg.labelBgPad = defaults.labelBgPad;
        cfg.labelContentScale = defaults.labelContentScale;
        cfg.distanceContentScale = defaults.distanceContentScale;
        cfg.iconScale = defaults.iconScale;
        cfg.labelTextShadow = defaults.labelTextShadow;
        cfg.labelTextShadowOpacityPercent = defaults.labelTextShadowOpacityPercent;
        cfg.labelTextShadowDarkenMul = defaults.labelTextShadowDarkenMul;
        cfg.waypointScaleExponent = defaults.waypointScaleExponent;
        cfg.labelStylistPreviewColorRgb = defaults.labelStylistPreviewColorRgb;
        restoreStylistPreviewColorFromConfig(cfg);
        WaypointOverlayLabelRenderer.clearSpriteCache();
    }

    /**
     * Negative input shows as "0m". Below 10000 it rounds to one decimal: 1234 gives "1.2K", and
     * 9960 rounds up to "10K". Larger values give whole K, so 10000 gives "10K". Millions use one
     * decimal: 1250000 gives "1.3M".
     */
    private static String formatDistanceForUi(int distance) {
        int d = Math.max(0, distance);
        if (d < 1000) return d + "m";
        if (d < 10000) {
            int dec = (d + 50) / 100;
            int whole = dec / 10;
            int frac = dec % 10;
            if (whole >= 10) return "10K";
            return whole + "." + frac + "K";
        }
        if (d < 1000000) {
            int k = (d + 500) / 1000;
            return k + "K";
        }
        int dec = (d + 50000) / 100000;
        int whole = dec / 10;
        int frac = dec % 10;
        if (whole >= 10) return whole + "M";
        return whole + "." + frac + "M";
    }

    // Content scrolling

    private void captureContentBaseY() {
        contentBaseY.clear();
        contentBaseActive.clear();
        for (class_364 child : method_25396()) {
            if (!(child instanceof class_339 widget)) continue;
            int y = widget.method_46427();
            if (y < contentTop || fixedWidgets.contains(widget)) continue;
            contentBaseY.put(widget, y);
            contentBaseActive.put(widget, widget.field_22763);
        }
    }

    /**
     * The bottom is the furthest point among widgets, row texts and headers (9+2 tall). Example:
     * content from 40 to 540 in a 300-high view gives 500-300+8 = 208 max scroll. The current
     * scroll is re-clamped, so shrinking content never leaves it past the end.
     */
    private void recomputeContentScrollBounds() {
        int viewH = Math.max(1, contentBottom - contentTop);
        int maxY = contentTop;
        for (Map.Entry<class_339, Integer> e : contentBaseY.entrySet()) {
            class_339 widget = e.getKey();
            int baseY = e.getValue();
            maxY = Math.max(maxY, baseY + widget.method_25364());
        }
        for (RowText row : rowTexts) {
            int rowBottom = row.y + rowTextRenderHeight(row);
            maxY = Math.max(maxY, rowBottom);
        }
        for (Header header : headers) {
            maxY = Math.max(maxY, header.y + 9 + 2);
        }
        int contentH = Math.max(0, maxY - contentTop);
        contentMaxScroll = Math.max(0, contentH - viewH + 8);
        contentScroll = class_3532.method_15340(contentScroll, 0, contentMaxScroll);
    }

    /**
     * The row is at least 14 high. Example: with no meta and a one-line description, the cursor
     * reaches 2+9+1=12 and the height is 12+9+2=23. A one-line meta adds 9+3, giving 35. Without a
     * font it falls back to 14.
     */
    private int rowTextRenderHeight(RowText row) {
        if (row == null || field_22793 == null) return 14;
        int lineH = 9;
        int lineGap = 1;
        int padTop = 2;
        int h = 14;
        int cursorY = padTop;
        if (row.meta != null && !row.meta.isBlank()) {
            List<class_5481> metaLines = field_22793.method_1728(class_2561.method_43470(row.meta), Math.max(1, row.w));
            int metaCount = Math.max(1, metaLines.size());
            cursorY += metaCount * lineH + Math.max(0, metaCount - 1) * lineGap + 3;
            h = Math.max(h, cursorY);
        }
        cursorY += lineH + lineGap;
        h = Math.max(h, cursorY);
        if (row.description != null && !row.description.isBlank()) {
            List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(row.description), Math.max(1, row.w));
            int n = Math.max(1, lines.size());
            h = Math.max(h, cursorY + n * lineH + Math.max(0, n - 1) * lineGap + 2);
        }
        return h;
    }

    /**
     * A widget counts as visible if any part overlaps the content area. It is active only when it
     * is both visible and was active at capture.
     */
    private void applyContentScroll() {
        for (Map.Entry<class_339, Integer> e : contentBaseY.entrySet()) {
            class_339 widget = e.getKey();
            // Stylist left-column widgets are scrolled separately
            if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST
                    && stylistLeftScrollBaseYByWidget.containsKey(widget)) {
                continue;
            }
            int baseY = e.getValue();
            int newY = baseY - contentScroll;
            widget.method_46419(newY);
            boolean visible = newY + widget.method_25364() >= contentTop && newY <= contentBottom;
            widget.field_22764 = visible;
            boolean baseActive = contentBaseActive.getOrDefault(widget, Boolean.TRUE);
            widget.field_22763 = visible && baseActive;
        }
    }

    // UI helper methods

    private int controlWidthForRows() {
        int innerW = Math.max(1, panelWidth - 28);
        return Math.min(260, Math.max(160, (int) Math.round(innerW * 0.34)));
    }

    /**
     * This only applies in search filter mode. Sliders and classes whose simple name contains
     * "dropdown" get 240–320. GlassyButton is sized to its text plus 34, within 132–220. Anything
     * else gets 164–220.
     */
    private int preferredSearchControlWidth(class_339 control, int baseWidth) {
        if (!searchFilterMode || control == null) return baseWidth;
        String className = control.getClass().getSimpleName();
        if (control instanceof class_357) {
            return Math.min(320, Math.max(240, baseWidth));
        }
        if (className != null && className.toLowerCase(Locale.ROOT).contains("dropdown")) {
            return Math.min(320, Math.max(240, baseWidth));
        }
        if (control instanceof GlassyButton button) {
            int textW = field_22793 != null ? field_22793.method_27525(button.method_25369()) : 80;
            return Math.min(220, Math.max(132, textW + 34));
        }
        return Math.min(220, Math.max(164, baseWidth));
    }

    private int addHeader(int y, String text) {
        return addHeaderLink(y, text, null);
    }

    /**
     * In search filter mode the header is only kept as pending and uses no vertical space.
     * Otherwise it takes 16px.
     */
    private int addHeaderLink(int y, String text, Page targetPage) {
        currentSectionHeader = text;
        if (searchIndexingMode) searchIndexSection = text;
        if (searchFilterMode) {
            pendingSearchSectionHeader = text;
            return y;
        }
        headers.add(new Header(y, text, targetPage, 0xFF4C9AFF));
        return y + 16;
    }

    // Row builder methods

    private int addSettingRow(int y, int rowH, int rowGap, String label, String description, class_339 rightWidget) {
        return addSettingRow(y, rowH, rowGap, label, description, rightWidget, null);
    }

    private int addSettingRow(int y, int rowH, int rowGap, String label, String description, class_339 rightWidget, Runnable textAction) {
        if (!matchesSearchRow(label, description)) return y;
        y = flushSearchHeaders(y);

        int side = searchFilterMode ? 20 : 14;
        int left = panelLeft + side;
        int innerW = Math.max(1, panelWidth - side * 2);

        int controlW = searchFilterMode ? preferredSearchControlWidth(rightWidget, controlWidthForRows()) : controlWidthForRows();
        int rightMargin = searchFilterMode ? 18 : 12;
        // Stacking happens only outside search mode. It applies when fewer than 160px remain for
        // text beside the control, and then the control moves below the text.
        boolean stackRight = !searchFilterMode && innerW < controlW + rightMargin + 160;

        // The text column is held between 200 and 380. If the control would then cross the right
        // inner edge, the control is pinned to that edge and the text column shrinks instead.
        int textW = Math.min(380, Math.max(200, innerW - controlW - rightMargin));
        int rightX = left + textW + rightMargin;
        if (rightX + controlW > panelRight - side) {
            rightX = panelRight - side - controlW;
            textW = Math.max(0, rightX - left - rightMargin);
        }
        if (stackRight) {
            textW = innerW;
            controlW = Math.min(controlW, innerW);
            rightX = left;
        }

        if (rightWidget != null) {
            rightWidget.method_46421(rightX);
            rightWidget.method_46419(y);
            rightWidget.method_25358(controlW);
            rightWidget.method_53533(rowH);

            method_37063(rightWidget);
        }

        // Row text may only be added while this flag is set, and it is cleared straight after.
        searchRowTextAllowed = true;
        int textH = addRowText(y, label, description, left, textW, rowH, textAction);
        searchRowTextAllowed = false;
        int occupiedH = rowH + textH;

        if (stackRight) {
            // The control sits 4px below the text, and the row's height extends to the control's
            // bottom.
            int stackedY = y + rowH + textH + 4;
            if (rightWidget != null) rightWidget.method_46419(stackedY);
            occupiedH = (stackedY + rowH) - y;
        }

        if (searchFilterMode) {
            // In search results the control is centered vertically in the row's occupied height.
            if (rightWidget != null) rightWidget.method_46419(y + Math.max(0, (occupiedH - rowH) / 2));
            String meta = currentSearchMetaLine();
            int textY = y + searchTitleOffset(meta, textW);
            searchJumpTargets.add(new SearchJumpTarget(page, currentSectionHeader, label, left, textY, Math.max(18, textW), field_22793 != null ? 13 : rowH));
        } else if (matchesJumpHighlight(label)) {
            // The highlight box pads the row by 6px left and right and 3px top and bottom. It
            // spans from the label to the control's right edge.
            jumpHighlightBaseX = left - 6;
            jumpHighlightBaseY = y - 3;
            jumpHighlightW = Math.max(1, (rightX + controlW) - left + 12);
            jumpHighlightH = occupiedH + 6;
        }
        if (!searchFilterMode && textAction != null && field_22793 != null) {
            // The clickable title area is the label's drawn width, capped at the text column and
            // at least 18 wide.
            int titleHitW = Math.max(18, Math.min(textW, field_22793.method_1727(label != null ? label : "")));
            rowActionTargets.add(new RowActionTarget(left, y + 2, titleHitW, 13, textAction));
        }

        return y + occupiedH + rowGap + searchResultExtraGap();
    }

    private int addKeybindRow(int y, int rowH, int rowGap, String label, String description, class_304 keyBinding) {
        return addKeybindRow(y, rowH, rowGap, label, description, keyBinding, null);
    }
}
