/*
 * Shows a modal panel for choosing the waypoint distance-scaling exponent from three presets,
 * charting the resulting icon size over distance and previewing a label at three sample distances.
 * init lays out the panel and preset buttons in a virtual coordinate space shrunk by the menu
 * scale factor, and records each button's bounds in presetRects. render draws everything inside a
 * matrix scaled back up by the same factor, reads presetRects to underline the preset nearest the
 * current exponent, and calls previewIconPxAt for both the curve and its markers. The mouse
 * overrides divide incoming positions by that factor so input lines up with the virtual layout,
 * and closing returns to the parent screen.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.UiScale;
import com.rennotec.client.Waypoint;
import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.render.LabelCompositionRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Scale-curve screen. Lets the user pick a quick preset
 * (Flat / Balanced / Strong) for the waypoint scale exponent. A chart
 * plots the resulting icon size over distance, and a live preview row
 * shows a representative waypoint label at 10 blocks, 100 blocks and
 * 1 km.
 */
@Environment(EnvType.CLIENT)
public final class LabelScaleCurveScreen extends CompatScreen {
    /**
     * Preferred panel size in virtual pixels; init shrinks it when the window is too small to hold
     * it.
     */
    private static final int PANEL_W = 680;
    private static final int PANEL_H = 520;
    private static final int PAD = 18;
    /**
     * Distances in blocks for the chart markers and the preview cells; both loops index cells by
     * position in this array, so each chart guide leads to the preview column of the same index.
     */
    private static final int[] SAMPLE_DISTANCES = {10, 100, 1000};
    /**
     * Icon size at the reference distance with iconScale 1, and the bounds every computed size is
     * clamped into; the chart's vertical axis spans exactly MIN_ICON_PX to MAX_ICON_PX.
     */
    private static final int BASE_ICON_PX = 16;
    private static final int MIN_ICON_PX = 6;
    private static final int MAX_ICON_PX = 26;
    /**
     * Distance at which the distance factor is 1, so the size there is BASE_ICON_PX times
     * iconScale whatever the exponent.
     */
    private static final float REF_DISTANCE = 50f;

    @Environment(EnvType.CLIENT)
    private static final record Preset(String label, double exponent) {}
    // Log-x chart spanning 5 m to 2 km (a 400x range); each order of
    // magnitude gets equal horizontal space.
    private static final double CHART_DIST_MIN = 5.0;
    private static final double CHART_DIST_MAX = 2000.0;
    /**
     * Each exponent is the power applied to REF_DISTANCE / distance; a larger value makes near
     * icons bigger and far icons smaller.
     */
    private static final Preset[] PRESETS = {
        new Preset("Flat", 0.01),
        new Preset("Balanced", 0.10),
        new Preset("Strong", 0.25),
    };

    private final Screen parent;
    private final ModConfig cfg;
    /**
     * Fixed sample waypoint at the origin, used only to draw the preview cells.
     */
    private final Waypoint previewWaypoint = new Waypoint(
        "scale_curve_preview", BlockPos.ZERO, "wWaypoint", 0xFFFFFF,
        "minecraft:grass_block", false, Waypoint.Type.NORMAL);
    private float screenScale = 1.0f;
    private int panelX, panelY, panelW, panelH;
    /**
     * Flat x, y, width, height quadruples, one per preset in PRESETS order; it stays empty until
     * init runs, which render's length check allows for.
     */
    private int[] presetRects = new int[0];

    public LabelScaleCurveScreen(Screen parent, ModConfig cfg) {
        super(Component.literal("Scale curve"));
        this.parent = parent;
        this.cfg = cfg;
    }

    @Override
    protected void init() {
        this.clearWidgets();
        Minecraft mc = Minecraft.getInstance();
        this.screenScale = UiScale.menuScaleFactor(mc, WaypointsClient.getConfig());
        int actualW = mc.getWindow().getGuiScaledWidth();
        int actualH = mc.getWindow().getGuiScaledHeight();
        // Layout space is the GUI-scaled window divided by the menu scale factor, e.g. 960 wide at
        // factor 1.5 gives width 640; render and the mouse overrides use the same factor to map
        // back.
        this.width = Math.max(1, Math.round((float) actualW / this.screenScale));
        this.height = Math.max(1, Math.round((float) actualH / this.screenScale));
        // The panel keeps its preferred size where it fits with a 20-pixel margin on each side and
        // is never laid out smaller than 360 by 300; with width 640, maxW is 600, so panelW
        // becomes 600.
        int maxW = Math.max(360, this.width - 40);
        int maxH = Math.max(300, this.height - 40);
        this.panelW = Math.min(PANEL_W, maxW);
        this.panelH = Math.min(PANEL_H, maxH);
        this.panelX = (this.width - panelW) / 2;
        this.panelY = (this.height - panelH) / 2;

        int rowH = 24;
        int btnAreaX = panelX + PAD;
        int btnAreaW = panelW - PAD * 2;
        int gap = 10;
        // The buttons share the inner width equally with 10-pixel gaps: at panelW 680 the inner
        // width is 644, so each of the three is (644 - 20) / 3 = 208 wide.
        int btnW = (btnAreaW - gap * (PRESETS.length - 1)) / PRESETS.length;
        int btnY = panelY + 48;
        this.presetRects = new int[PRESETS.length * 4];
        for (int i = 0; i < PRESETS.length; i++) {
            // Copied into an effectively final local so each button's lambda applies its own
            // preset.
            final int idx = i;
            int bx = btnAreaX + i * (btnW + gap);
            presetRects[i * 4] = bx;
            presetRects[i * 4 + 1] = btnY;
            presetRects[i * 4 + 2] = btnW;
            presetRects[i * 4 + 3] = rowH;
            UiButton b = new UiButton(bx, btnY, btnW, rowH,
                Component.literal(PRESETS[i].label()),
                () -> {
                    // A click writes the exponent straight into the config and saves it; the
                    // underline and the chart follow on the next frame because render rereads the
                    // config.
                    if (cfg != null) {
                        cfg.waypointScaleExponent = PRESETS[idx].exponent();
                        WaypointsClient.saveConfig();
                    }
                });
            this.addRenderableWidget(b);
        }

        // Done button bottom-right
        int doneW = 80;
        int doneY = panelY + panelH - PAD - rowH;
        UiButton done = new UiButton(panelX + panelW - PAD - doneW, doneY, doneW, rowH,
            Component.literal("Done"), this::closeScreen,
            true, UiButton.Style.PRIMARY);
        this.addRenderableWidget(done);
    }

    /**
     * Reproduces the distance scaling for the chart and labels: size = 16 x iconScale x (50 /
     * distance)^exponent, clamped to 6..26 and rounded. With iconScale 1 and exponent 0.10, 10 m
     * gives 16 x 5^0.1 ≈ 18.8, so 19; 100 m gives about 14.9, so 15; 1000 m gives about 11.9, so
     * 12. Without a config it returns 16 at every distance.
     */
    private int previewIconPxAt(int distance) {
        if (cfg == null) return BASE_ICON_PX;
        // The exponent is held to 0..2, the distance is floored at 0.01 so the ratio never divides
        // by zero, and iconScale is floored at 0.05.
        double exp = Mth.clamp(cfg.waypointScaleExponent, 0.0, 2.0);
        double distScale = Math.pow(REF_DISTANCE / Math.max(0.01, distance), exp);
        double desired = BASE_ICON_PX * Math.max(0.05f, cfg.iconScale) * distScale;
        return (int) Math.round(Mth.clamp(desired, MIN_ICON_PX, MAX_ICON_PX));
    }

    /**
     * Finds the preset with the exponent nearest the configured one and accepts it only within
     * 0.03: 0.12 matches Balanced with a delta of 0.02, while 0.17 is 0.07 from Balanced, so -1
     * comes back and nothing is underlined. Only a strictly smaller delta replaces the current
     * best, so a tie keeps the earlier preset.
     */
    private int activePresetIndex() {
        if (cfg == null) return -1;
        double cur = cfg.waypointScaleExponent;
        int best = -1;
        double bestDelta = Double.POSITIVE_INFINITY;
        for (int i = 0; i < PRESETS.length; i++) {
            double d = Math.abs(PRESETS[i].exponent() - cur);
            if (d < bestDelta) {
                bestDelta = d;
                best = i;
            }
        }
        return bestDelta <= 0.03 ? best : -1;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        // Converts the mouse into virtual space and scales all drawing, including the widgets
        // drawn by super.render, by the same factor, so the coordinates from init are used
        // unchanged.
        mouseX = Math.round(mouseX / screenScale);
        mouseY = Math.round(mouseY / screenScale);
        GuiCompat.pose(g).pushMatrix();
        GuiCompat.pose(g).scale(screenScale, screenScale);
        g.fill(0, 0, this.width, this.height, 0x8C000000);
        g.fill(panelX - 6, panelY - 6, panelX + panelW + 6, panelY + panelH + 6, 0x30000000);
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xB0101010);
        GuiCompat.renderOutline(g, panelX, panelY, panelW, panelH, 0x30FFFFFF);
        g.fill(panelX, panelY, panelX + panelW, panelY + 24, 0x80202020);
        g.drawCenteredString(this.font, this.title, panelX + panelW / 2, panelY + 8, 0xFFEAEAEA);

        // Highlight the active preset
        int active = activePresetIndex();
        // The length check skips the underline if render runs before init has filled presetRects.
        if (active >= 0 && presetRects.length >= (active + 1) * 4) {
            int bx = presetRects[active * 4];
            int by = presetRects[active * 4 + 1];
            int bw = presetRects[active * 4 + 2];
            int bh = presetRects[active * 4 + 3];
            g.fill(bx + 2, by + bh - 2, bx + bw - 2, by + bh, 0xFF4C9AFF);
        }

        // Curve chart: x = distance (log scale), y = resulting icon size in px
        // between the min and max clamp.
        int chartX = panelX + PAD;
        int chartY = panelY + 98;
        int chartW = panelW - PAD * 2;
        int chartH = 110;
        g.fill(chartX, chartY, chartX + chartW, chartY + chartH, 0xFF0E0E0E);
        GuiCompat.renderOutline(g, chartX, chartY, chartW, chartH, 0x30FFFFFF);
        int oneY = chartY + chartH;
        // Faint lines along the top (max size) and bottom (min size) of the chart.
        g.fill(chartX + 1, chartY + 1, chartX + chartW - 1, chartY + 2, 0x20FFFFFF);
        g.fill(chartX + 1, oneY - 2, chartX + chartW - 1, oneY - 1, 0x20FFFFFF);
        // Natural log of the 400x span; a horizontal fraction t in 0..1 maps to 5 x e^(t x
        // logSpan), so t = 0.5 gives 5 x 20 = 100 m and the middle marker lands at the chart's
        // centre.
        double logSpan = Math.log(CHART_DIST_MAX / CHART_DIST_MIN);
        // Curve color uses the accent blue so the curve stands out
        // against the chart background and the white sample-distance
        // markers.
        int curveColor = 0xFF4C9AFF;
        // One sample per inner column; the size is normalised so 6 px sits at the bottom and 26 px
        // at the top, e.g. 16 px gives yn 0.5 and a point halfway up the 106 usable pixels.
        for (int xi = 0; xi < chartW - 2; xi++) {
            double t = (double) xi / (chartW - 2);
            double dist = CHART_DIST_MIN * Math.exp(t * logSpan);
            int px = previewIconPxAt((int) Math.round(dist));
            float yn = (float) (px - MIN_ICON_PX) / Math.max(1, MAX_ICON_PX - MIN_ICON_PX);
            int py = chartY + chartH - 2 - Math.round(yn * (chartH - 4));
            g.fill(chartX + 1 + xi, py, chartX + 2 + xi, py + 2, curveColor);
        }
        // Sample-distance markers mapped through the same log-x function,
        // each with a guide down to its preview cell below.
        int cellW2 = (panelW - PAD * 2) / SAMPLE_DISTANCES.length;
        for (int i = 0; i < SAMPLE_DISTANCES.length; i++) {
            int d = SAMPLE_DISTANCES[i];
            // Inverse of the curve mapping, with the distance clamped to the chart range: 10 m
            // gives t = ln 2 / ln 400 ≈ 0.12, and 1000 m gives ln 200 / ln 400 ≈ 0.88.
            double t = Math.log(Math.max(CHART_DIST_MIN, Math.min(CHART_DIST_MAX, d)) / CHART_DIST_MIN) / logSpan;
            int dotX = chartX + 1 + (int) Math.round(t * (chartW - 2));
            int px = previewIconPxAt(d);
            float yn = (float) (px - MIN_ICON_PX) / Math.max(1, MAX_ICON_PX - MIN_ICON_PX);
            int dotY = chartY + chartH - 2 - Math.round(yn * (chartH - 4));
            // Horizontal center of the matching preview cell.
            int cellCx = panelX + PAD + i * cellW2 + cellW2 / 2;
            int guideTop = dotY + 4;
            int guideBottom = chartY + chartH + 6;
            // Vertical dashed guide from the dot down below the chart,
            // then a diagonal guide over to the matching preview cell.
            int dash = 3;
            // Dashes are 3 pixels long with 3-pixel gaps, and the last one is cut off at
            // guideBottom.
            for (int yy = guideTop; yy < guideBottom; yy += dash * 2) {
                g.fill(dotX, yy, dotX + 1, Math.min(guideBottom, yy + dash), 0x604C9AFF);
            }
            // The diagonal moves one pixel sideways per step and drops one pixel every two steps,
            // ending above the preview cell's centre; it is skipped when the dot already sits over
            // that centre.
            int dxSign = Integer.signum(cellCx - dotX);
            if (dxSign != 0) {
                int steps = Math.abs(cellCx - dotX);
                for (int s = 0; s < steps; s++) {
                    int y = guideBottom + s / 2;
                    int x = dotX + dxSign * s;
                    g.fill(x, y, x + 1, y + 1, 0x604C9AFF);
                }
            }
            // Marker dot at the exact (distance, px) point on the curve.
            g.fill(dotX - 2, dotY - 2, dotX + 3, dotY + 3, 0xFFFFFFFF);
            // Distance label above the dot
            String distChip = d >= 1000 ? (d / 1000) + "km" : d + "m";
            int cw = this.font.width(distChip);
            g.fill(dotX - cw / 2 - 3, dotY - 18, dotX + cw / 2 + 3, dotY - 6, 0xC0000000);
            g.drawString(this.font, Component.literal(distChip), dotX - cw / 2, dotY - 16, 0xFFFFFFFF, false);
        }

        // Sample preview row - label with real composition/icon/name settings.
        int previewRowY = chartY + chartH + 22;
        int previewRowH = 176;
        // Computed the same way as cellW2, so the preview columns match the guide targets above.
        int cellW = (panelW - PAD * 2) / SAMPLE_DISTANCES.length;
        g.fill(chartX, previewRowY, chartX + chartW, previewRowY + previewRowH, 0xFF0E0E0E);
        GuiCompat.renderOutline(g, chartX, previewRowY, chartW, previewRowH, 0x30FFFFFF);
        // Cell dividers
        for (int i = 1; i < SAMPLE_DISTANCES.length; i++) {
            int dx = chartX + i * cellW;
            g.fill(dx, previewRowY + 1, dx + 1, previewRowY + previewRowH - 1, 0x30FFFFFF);
        }
        // Preview labels are drawn only when a config with a default composition exists and the
        // screen has a client; otherwise the row stays an empty framed box.
        if (cfg != null && cfg.defaultLabelComposition != null && this.minecraft != null) {
            Minecraft mc = this.minecraft;
            for (int i = 0; i < SAMPLE_DISTANCES.length; i++) {
                int d = SAMPLE_DISTANCES[i];
                int cx = panelX + PAD + i * cellW + cellW / 2;
                int labelStripH = 34; // fixed label strip below preview icon
                // Centres the preview in the area above the 34-pixel strip kept for the distance
                // and size text.
                int cy = previewRowY + (previewRowH - labelStripH) / 2;
                // A little preview zoom keeps the icon/label treatment easy to
                // inspect without changing the on-screen cell layout.
                float previewMag = 1.4f;
                // Clips the magnified preview to its own column above the text strip so it cannot
                // spill into the cells beside it.
                g.enableScissor(chartX + i * cellW + 1, previewRowY + 1, chartX + (i + 1) * cellW, previewRowY + previewRowH - labelStripH);
                GuiCompat.pose(g).pushMatrix();
                // Translating, scaling and translating back magnifies about the cell centre, so
                // the preview grows in place instead of shifting toward the origin.
                GuiCompat.pose(g).translate(cx, cy);
                GuiCompat.pose(g).scale(previewMag, previewMag);
                GuiCompat.pose(g).translate(-cx, -cy);
                LabelCompositionRenderer.renderCompositionPreview(g, this.font, mc, cfg,
                    cfg.defaultLabelComposition, previewWaypoint, cx, cy, d, cfg.iconScale);
                GuiCompat.pose(g).popMatrix();
                g.disableScissor();
                // Distance label below
                String distStr = d >= 1000 ? (d / 1000) + " km" : d + " m";
                int px = previewIconPxAt(d);
                // Marked as clamped whenever the rounded size equals either bound.
                String sizeStr = px + (px == MIN_ICON_PX || px == MAX_ICON_PX ? " (clamp)" : " px");
                g.drawString(this.font, Component.literal(distStr),
                    cx - this.font.width(distStr) / 2,
                    previewRowY + previewRowH - 26, 0xFFBFC7D0, false);
                g.drawString(this.font, Component.literal(sizeStr),
                    cx - this.font.width(sizeStr) / 2,
                    previewRowY + previewRowH - 14, 0xFFBBBBBB, false);
            }
        }
        // Widgets are drawn inside the scaled matrix, which is popped afterwards so later drawing
        // is not scaled.
        super.render(g, mouseX, mouseY, delta);
        GuiCompat.pose(g).popMatrix();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Key code 41 closes to the parent screen; every other key goes to the default handling.
        if (event != null && event.key() == 41) {
            closeScreen();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Positions are divided by the scale factor to match the virtual layout the widgets were
        // placed in, as render does for hover.
        if (event != null) event = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (event != null) event = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        // Drag deltas are scaled as well, so dragging moves at the virtual scale.
        return super.mouseDragged(event, dragX / screenScale, dragY / screenScale);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event != null) event = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Only the position is converted; scroll amounts pass through unchanged.
        return super.mouseScrolled(mouseX / screenScale, mouseY / screenScale, deltaX, deltaY);
    }

    @Override
    public void onClose() {
        // Routed through closeScreen so this close path also returns to the parent screen.
        closeScreen();
    }

    private void closeScreen() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) mc.setScreenAndShow(parent);
    }
}
