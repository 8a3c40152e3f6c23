/*
 * Builds a scrollable settings panel with one on/off toggle and five sliders that edit debug label
 * overlap values in the shared client config, saving after every change. Layout happens in a
 * virtual coordinate space: sizes are the real window size divided by a menu scale factor, drawing
 * is scaled back up, and incoming mouse events are divided down before reaching the widgets. Each
 * scrolling widget is registered with its unscrolled y, and updateScrollPositions re-derives its
 * on-screen y, its visibility and whether it accepts input from the scroll offset and the toggle
 * state. Sliders accept an exact value typed into a separate numeric entry screen opened on mouse
 * button 1.
 */
package com.rennotec.client.screen;

import com.rennotec.client.WwUiScale;
import com.rennotec.rennoTecClient;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_357;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class WwDebugLabelsScreen extends class_437 {

    /**
     * Colors are ARGB; ACCENT_DIM keeps ACCENT's RGB at half alpha and is used for the outline
     * around qualifying widgets.
     */
    private static final int ACCENT = 0xFF4C9AFF;
    private static final int ACCENT_DIM = 0x804C9AFF;
    private static final int TEXT_MUTED = 0xFFBFC7D0;
    private static final int PANEL_BG = 0x50000000;
    private static final int HEADER_BG = 0x60000000;

    /**
     * Screen that closeScreen switches back to.
     */
    private final class_437 parent;

    private class_4185 debugToggleButton;

    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelBottom;
    private int panelRight;

    /**
     * Scroll offset in virtual pixels, kept between 0 and the maximum computed in the scroll
     * handler.
     */
    private double scrollY;
    /**
     * Height of the scrolling content measured from the first row, plus 30 pixels of slack; sets
     * how far the panel can scroll.
     */
    private int contentHeight;

    /**
     * Only widgets listed here move with scrolling and get locked when debug labels are off; the
     * Done button is deliberately left out.
     */
    private final List<class_339> scrollWidgets = new ArrayList<>();
    /**
     * Identity-keyed map from each scrolling widget to its y at scroll offset 0.
     */
    private final Map<class_339, Integer> baseYByWidget = new IdentityHashMap<>();

    /**
     * Tooltip lines per widget; putTip stores an entry only when at least one non-blank line
     * remains.
     */
    private final Map<class_339, List<class_2561>> tooltips = new IdentityHashMap<>();

    private static final class_2561 SLIDER_RIGHT_CLICK_HINT = class_2561.method_43470("Right click to set value.");

    private final List<Header> headers = new ArrayList<>();

    /**
     * Ratio of real to virtual pixels; 1.0 until the layout pass reads the configured factor.
     */
    private float screenScale = 1.0f;

    public WwDebugLabelsScreen(class_437 parent) {
        super(class_2561.method_43470("rennoTec Label Tuning"));
        this.parent = parent;
    }

    /**
     * Rebuilds the whole layout and repeats everything from scratch, so each collection and the
     * toggle reference are emptied first to keep a second pass from duplicating entries.
     */
    @Override
    protected void method_25426() {
        this.method_37067();
        this.scrollWidgets.clear();
        this.baseYByWidget.clear();
        this.tooltips.clear();
        this.headers.clear();
        this.debugToggleButton = null;

        // Lay out in a virtual coordinate space scaled by the menu scale factor.
        class_310 mc = class_310.method_1551();
        this.screenScale = WwUiScale.menuScaleFactor(mc, rennoTecClient.getConfig());
        int actualW = mc.method_22683().method_4486();
        int actualH = mc.method_22683().method_4502();
        // Example: a 1920 by 1080 window at scale 2.0 gives a 960 by 540 virtual space; the max
        // with 1 keeps a tiny window or large scale from producing zero.
        this.field_22789 = Math.max(1, Math.round(actualW / this.screenScale));
        this.field_22790 = Math.max(1, Math.round(actualH / this.screenScale));

        float ui = 1.0f;
        int margin = 16;
        this.panelTop = 40;
        this.panelBottom = this.field_22790 - 46;

        // The panel is at most 420 wide and keeps a 16 pixel margin on each side; at a virtual
        // width of 300 it becomes 268 wide, starting at x 16.
        this.panelWidth = Math.min(420, this.field_22789 - margin * 2);
        this.panelLeft = (this.field_22789 - this.panelWidth) / 2;
        this.panelRight = this.panelLeft + this.panelWidth;

        int headerHeight = 18;
        int headerGap = 6;
        int btnH = 20;
        int rowGap = 6;

        // First row y is 40 + 18 + 6 = 64, below the header band drawn at the panel top; each
        // header is placed a fixed amount above the row it titles.
        int y = this.panelTop + headerHeight + headerGap;

        this.addHeader(y - 16, "Debug label tuning");
        // The toggle flips the config flag, relabels itself, saves, and then re-runs
        // updateScrollPositions so the sliders lock or unlock at once instead of on the next
        // scroll.
        this.debugToggleButton = class_4185.method_46430(debugLabelsLabel(), b -> {
                    rennoTecClient.getConfig().debugLabels = !rennoTecClient.getConfig().debugLabels;
                    b.method_25355(debugLabelsLabel());
                    rennoTecClient.saveConfig();
                    this.updateScrollPositions();
                })
                .method_46434(this.panelLeft, y, this.panelWidth, btnH)
                .method_46431();
        this.addScrollWidget(this.debugToggleButton, y);
        this.putTip(this.debugToggleButton,
            "When ON, advanced label tuning controls become editable.",
            "When OFF, values remain applied but controls are locked."
        );
        y += btnH + rowGap;

        // Extra gap before the second section, so its header at y - 12 fits between the rows.
        y += rowGap;

        this.addHeader(y - 12, "Overlap tuning");
        // Opacity is stored as an alpha byte from 0 to 255 but shown and edited as a percent,
        // converted both ways through alphaToPercent and percentToAlpha.
        class_357 frontBgOpacity = new PercentSlider(
                this.panelLeft,
                y,
                this.panelWidth,
                btnH,
                () -> alphaToPercent(rennoTecClient.getConfig().debugLabelOverlapFrontBgOpacity),
                p -> {
                    rennoTecClient.getConfig().debugLabelOverlapFrontBgOpacity = percentToAlpha(p);
                    rennoTecClient.saveConfig();
                },
                p -> class_2561.method_43470("Front BG Opacity: " + p + "%")
        );
        this.addScrollWidget(frontBgOpacity, y);
        this.putTip(frontBgOpacity,
            "Background opacity for the closest label when two overlap.",
            "Raising this helps the front label cut through the back label."
        );
        y += btnH + rowGap;

        // Padding runs from 0 to 24 in steps of 0.5, so a slider position of 0.3 maps to 7.2 and
        // snaps to 7.0.
        class_357 frontBgPad = new RangedFloatSlider(
            this.panelLeft,
            y,
            this.panelWidth,
            btnH,
            () -> rennoTecClient.getConfig().debugLabelOverlapFrontBgPad,
            v -> {
                rennoTecClient.getConfig().debugLabelOverlapFrontBgPad = v;
                rennoTecClient.saveConfig();
            },
            0f, 24f, 0.5f,
            v -> class_2561.method_43470(String.format(Locale.ROOT, "Front BG Pad: %.1fpx", v))
        );
        this.addScrollWidget(frontBgPad, y);
        this.putTip(frontBgPad,
            "Extra padding for the front label background when overlapped."
        );
        y += btnH + rowGap;

        class_357 backBgOpacity = new PercentSlider(
                this.panelLeft,
                y,
                this.panelWidth,
                btnH,
                () -> alphaToPercent(rennoTecClient.getConfig().debugLabelOverlapBackBgOpacity),
                p -> {
                    rennoTecClient.getConfig().debugLabelOverlapBackBgOpacity = percentToAlpha(p);
                    rennoTecClient.saveConfig();
                },
                p -> class_2561.method_43470("Back BG Opacity: " + p + "%")
        );
        this.addScrollWidget(backBgOpacity, y);
        this.putTip(backBgOpacity,
            "Background opacity for the farther label when two overlap."
        );
        y += btnH + rowGap;

        // Scale runs from 0.10 to 1.00 in steps of 0.01.
        class_357 backScale = new RangedFloatSlider(
            this.panelLeft,
            y,
            this.panelWidth,
            btnH,
            () -> rennoTecClient.getConfig().debugLabelOverlapBackScale,
            v -> {
                rennoTecClient.getConfig().debugLabelOverlapBackScale = v;
                rennoTecClient.saveConfig();
            },
            0.10f, 1.00f, 0.01f,
            v -> class_2561.method_43470(String.format(Locale.ROOT, "Back Scale: %.2f", v))
        );
        this.addScrollWidget(backScale, y);
        this.putTip(backScale,
            "Scale multiplier for the farther label when two overlap.",
            "Lowering this makes the back label less distracting."
        );
        y += btnH + rowGap;

        class_357 backDim = new PercentSlider(
                this.panelLeft,
                y,
                this.panelWidth,
                btnH,
                () -> alphaToPercent(rennoTecClient.getConfig().debugLabelOverlapBackDimAlpha),
                p -> {
                    rennoTecClient.getConfig().debugLabelOverlapBackDimAlpha = percentToAlpha(p);
                    rennoTecClient.saveConfig();
                },
                p -> class_2561.method_43470("Back Dim: " + p + "%")
        );
        this.addScrollWidget(backDim, y);
        this.putTip(backDim,
            "Dark overlay applied to the farther label when overlapped."
        );
        y += btnH + rowGap;

        // With the five sliders after the toggle, y ends at 226, so the content height is 226 - 64
        // + 30 = 192.
        this.contentHeight = (y - (this.panelTop + headerHeight + headerGap)) + 30;

        // Done sits centered 30 pixels above the bottom and is added directly, so it neither
        // scrolls nor gets locked.
        class_4185 doneButton = class_4185.method_46430(class_2561.method_43470("Done"), b -> this.closeScreen())
                .method_46434(this.field_22789 / 2 - 40, this.field_22790 - 30, 80, 20)
                .method_46431();
        this.method_37063(doneButton);

        // Applies the initial scroll offset and lock state to the freshly built widgets.
        this.updateScrollPositions();
    }

    /**
     * Scrolls the panel when the pointer, converted to virtual coordinates, is over it; otherwise
     * the converted coordinates go to the default handling.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        mouseX /= this.screenScale;
        mouseY /= this.screenScale;

        if (this.isMouseOverPanel(mouseX, mouseY)) {
            // The visible area is the panel height minus 10; with a virtual height of 270 the
            // panel bottom is 224, the area is 174, and content 192 tall can scroll by 18.
            double maxScroll = Math.max(0, this.contentHeight - (this.panelBottom - this.panelTop - 10));
            // Each unit of wheel movement shifts content by 12 virtual pixels; a positive amount
            // lowers the offset, moving content back toward the top.
            this.scrollY = clamp(this.scrollY - scrollY * 12.0, 0, maxScroll);
            this.updateScrollPositions();
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Draws in virtual space under a scale transform that is pushed here and popped at the end, so
     * every draw call in between uses virtual coordinates.
     */
    @Override
    public void method_25394(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The unconverted pointer position is kept aside for the tooltip call below.
        int tooltipMouseX = mouseX;
        int tooltipMouseY = mouseY;

        mouseX = Math.round(mouseX / this.screenScale);
        mouseY = Math.round(mouseY / this.screenScale);

        guiGraphics.method_51448().pushMatrix();
        guiGraphics.method_51448().scale(this.screenScale, this.screenScale);

        // Full-screen dim first, then the title at virtual y 15, so later layers draw on top.
        guiGraphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xA0000000);
        guiGraphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 15, 0xFFFFFFFF);

        // The panel background reaches 6 pixels past the panel on the left, right and top,
        // matching the area isMouseOverPanel tests; a darker band 24 pixels tall forms the header
        // strip.
        guiGraphics.method_25294(this.panelLeft - 6, this.panelTop - 6, this.panelRight + 6, this.panelBottom, PANEL_BG);
        guiGraphics.method_51738(this.panelLeft - 6, this.panelRight + 6, this.panelTop - 6, 0x404C9AFF);
        guiGraphics.method_25294(this.panelLeft - 6, this.panelTop - 6, this.panelRight + 6, this.panelTop + 18, HEADER_BG);
        guiGraphics.method_51738(this.panelLeft - 6, this.panelRight + 6, this.panelTop + 18, 0x204C9AFF);

        // Widgets draw after the panel background and before headers, outlines and tooltips.
        super.method_25394(guiGraphics, mouseX, mouseY, partialTick);

        for (Header h : this.headers) {
            // Headers scroll like widgets but are only skipped, not clipped: one is drawn while
            // its y stays between 30 above the panel top and 10 above the panel bottom.
            int y = (int) Math.round(h.baseY - this.scrollY);
            if (y < this.panelTop - 30 || y > this.panelBottom - 10) {
                continue;
            }
            guiGraphics.method_51439(this.field_22793, class_2561.method_43470(h.text), this.panelLeft, y, TEXT_MUTED, false);
        }

        // Outlines and tooltips come last so they appear above the widgets.
        this.renderFocusOutlines(guiGraphics);

        this.renderTooltips(guiGraphics, tooltipMouseX, tooltipMouseY);

        guiGraphics.method_51448().popMatrix();
    }

    /**
     * Mouse press, drag and release handlers rebuild the event with both coordinates divided by
     * the scale and the third component kept, so hit tests match the virtual layout; a null event
     * passes through untouched.
     */
    @Override
    public boolean method_25402(class_11909 mouseButtonEvent, boolean doubleClick) {
        class_11909 e = mouseButtonEvent;
        if (e != null) {
            e = new class_11909(e.comp_4798() / this.screenScale, e.comp_4799() / this.screenScale, e.comp_4800());
        }
        return super.method_25402(e, doubleClick);
    }

    @Override
    public boolean method_25403(class_11909 mouseButtonEvent, double dragX, double dragY) {
        class_11909 e = mouseButtonEvent;
        if (e != null) {
            e = new class_11909(e.comp_4798() / this.screenScale, e.comp_4799() / this.screenScale, e.comp_4800());
        }
        // Drag deltas are divided by the same scale as the position.
        return super.method_25403(e, dragX / this.screenScale, dragY / this.screenScale);
    }

    @Override
    public boolean method_25406(class_11909 mouseButtonEvent) {
        class_11909 e = mouseButtonEvent;
        if (e != null) {
            e = new class_11909(e.comp_4798() / this.screenScale, e.comp_4799() / this.screenScale, e.comp_4800());
        }
        return super.method_25406(e);
    }

    /**
     * Routes this close request through closeScreen so it returns to the parent screen.
     */
    @Override
    public void method_25419() {
        this.closeScreen();
    }

    private void closeScreen() {
        // Does nothing when field_22787 is null.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    private void addHeader(int baseY, String text) {
        this.headers.add(new Header(baseY, text));
    }

    /**
     * Registers a widget as scrolling with its unscrolled y and adds it to the screen's children.
     */
    private void addScrollWidget(class_339 widget, int baseY) {
        this.scrollWidgets.add(widget);
        this.baseYByWidget.put(widget, baseY);
        this.method_37063(widget);
    }

    /**
     * Recomputes every scrolling widget from its stored base y and the current offset; must be
     * re-run after scrolling or a change to the debug flag.
     */
    private void updateScrollPositions() {
        boolean editable = rennoTecClient.getConfig().debugLabels;
        for (class_339 w : this.scrollWidgets) {
            Integer baseY = this.baseYByWidget.get(w);
            if (baseY == null) {
                continue;
            }
            int y = (int) Math.round(baseY - this.scrollY);
            w.method_46419(y);

            // The visible band starts below the 18 pixel header strip and ends 10 pixels above the
            // panel bottom; a widget counts as on screen if any part overlaps it.
            int visibleTop = this.panelTop + 18;
            int visibleBottom = this.panelBottom - 10;
            boolean onScreen = (y + w.method_25364() >= visibleTop) && (y <= visibleBottom);
            // field_22764 takes the on-screen result; field_22763 also does, but for widgets other
            // than the toggle it additionally requires debug labels to be ON, which is how sliders
            // get locked while the toggle stays usable.
            w.field_22764 = onScreen;

            if (w == this.debugToggleButton) {
                w.field_22763 = onScreen;
            } else {
                w.field_22763 = onScreen && editable;
            }
        }
    }

    /**
     * Draws a one pixel outline around each widget child with both flags set when either of its
     * two state checks holds.
     */
    private void renderFocusOutlines(class_332 graphics) {
        for (class_364 child : this.method_25396()) {
            if (!(child instanceof class_339)) {
                continue;
            }
            class_339 w = (class_339) child;
            if (!w.field_22764 || !w.field_22763) {
                continue;
            }
            if (w.method_49606() || w.method_25370()) {
                graphics.method_73198(
                        w.method_46426() - 1,
                        w.method_46427() - 1,
                        w.method_25368() + 2,
                        w.method_25364() + 2,
                        ACCENT_DIM
                );
            }
        }
    }

    /**
     * Hit box for scrolling, including the 6 pixel border drawn around the panel on the left,
     * right and top.
     */
    private boolean isMouseOverPanel(double mouseX, double mouseY) {
        return mouseX >= this.panelLeft - 6 && mouseX <= this.panelRight + 6
                && mouseY >= this.panelTop - 6 && mouseY <= this.panelBottom;
    }

    /**
     * Null or blank lines are dropped; a widget whose lines all drop out gets no entry at all.
     */
    private void putTip(class_339 widget, String... lines) {
        if (widget == null || lines == null || lines.length == 0) {
            return;
        }
        List<class_2561> out = new ArrayList<>();
        for (String l : lines) {
            if (l == null || l.isBlank()) {
                continue;
            }
            out.add(class_2561.method_43470(l));
        }
        if (out.isEmpty()) {
            return;
        }
        this.tooltips.put(widget, out);
    }

    /**
     * Takes the first tooltip entry whose widget is shown and passes method_49606, adds the slider
     * hint for sliders, draws it and stops.
     */
    private void renderTooltips(class_332 graphics, int mouseX, int mouseY) {
        for (Map.Entry<class_339, List<class_2561>> e : this.tooltips.entrySet()) {
            class_339 w = e.getKey();
            if (w == null || !w.field_22764 || !w.method_49606()) {
                continue;
            }
            List<class_2561> lines = e.getValue();
            if (lines != null && isSliderWidget(w)) {
                lines = withSliderHint(lines);
            }
            graphics.method_51434(this.field_22793, lines, mouseX, mouseY);
            return;
        }

        // Fallback for widgets without a stored tooltip: a shown slider passing method_49606 gets
        // only the hint line.
        for (class_364 child : this.method_25396()) {
            if (!(child instanceof class_339)) {
                continue;
            }
            class_339 w = (class_339) child;
            if (!w.field_22764 || !w.method_49606()) {
                continue;
            }
            if (isSliderWidget(w)) {
                graphics.method_71276(SLIDER_RIGHT_CLICK_HINT, mouseX, mouseY);
                return;
            }
        }
    }

    /**
     * GlassyRangeSlider also counts as a slider here although it is not a class_357.
     */
    private static boolean isSliderWidget(class_339 w) {
        return w instanceof class_357 || w instanceof GlassyRangeSlider;
    }

    /**
     * Returns the existing list when it already has a line whose text equals the hint, otherwise a
     * new list with the hint at the end, so stored tooltip lists are never changed; an empty or
     * null list yields the hint alone.
     */
    private static List<class_2561> withSliderHint(List<class_2561> existing) {
        if (existing == null || existing.isEmpty()) {
            return List.of(SLIDER_RIGHT_CLICK_HINT);
        }
        for (class_2561 c : existing) {
            if (c == null) {
                continue;
            }
            if (SLIDER_RIGHT_CLICK_HINT.getString().equals(c.getString())) {
                return existing;
            }
        }
        ArrayList<class_2561> out = new ArrayList<>(existing.size() + 1);
        out.addAll(existing);
        out.add(SLIDER_RIGHT_CLICK_HINT);
        return out;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static class_2561 debugLabelsLabel() {
        return onOffLabel("Debug Labels", rennoTecClient.getConfig().debugLabels);
    }

    /**
     * Produces "prefix: " followed by ON or OFF, each word given its own formatting.
     */
    private static class_2561 onOffLabel(String prefix, boolean enabled) {
        class_2561 onOff = class_2561.method_43470(enabled ? "ON" : "OFF")
            .method_27692(enabled ? class_124.field_1060 : class_124.field_1061);
        return class_2561.method_43470(prefix + ": ").method_10852(onOff);
    }

    /**
     * Clamps to 0..255 first; alpha 128 gives 128 / 255 * 100 = 50.2, rounded to 50.
     */
    private static int alphaToPercent(int alpha) {
        alpha = Math.max(0, Math.min(255, alpha));
        return Math.round((alpha / 255.0f) * 100.0f);
    }

    /**
     * Clamps to 0..100 first; 50 percent gives 127.5, rounded to 128, so a round trip through both
     * methods is stable.
     */
    private static int percentToAlpha(int percent) {
        percent = Math.max(0, Math.min(100, percent));
        return Math.round((percent / 100.0f) * 255.0f);
    }

    private static int clampPercent(int pct) {
        return Math.max(0, Math.min(100, pct));
    }

    /**
     * Section title with its unscrolled y.
     */
    @Environment(EnvType.CLIENT)
    private record Header(int baseY, String text) {
    }

    /**
     * Slider over a float range with optional snapping; field_22753 holds the normalized position
     * from 0 to 1 and the real value is derived from it each time.
     */
    @Environment(EnvType.CLIENT)
    private static final class RangedFloatSlider extends class_357 {
        private final Supplier<Float> getter;
        private final Consumer<Float> setter;
        private final float min;
        private final float max;
        private final float step;
        private final Function<Float, class_2561> label;

        /**
         * The getter is read once here and again only when an exact value is requested; later
         * values come from the position.
         */
        private RangedFloatSlider(
                int x,
                int y,
                int width,
                int height,
                Supplier<Float> getter,
                Consumer<Float> setter,
                float min,
                float max,
                float step,
                Function<Float, class_2561> label
        ) {
            super(x, y, width, height, class_2561.method_43473(), 0.0);
            this.getter = getter;
            this.setter = setter;
            this.min = min;
            this.max = max;
            this.step = step;
            this.label = label;
            // Example: back scale 0.55 in 0.10..1.00 gives position 0.45 / 0.90 = 0.5; the 0.0001
            // floor avoids dividing by zero when min equals max.
            float v = clamp(getter.get(), min, max);
            this.field_22753 = (v - min) / Math.max(0.0001f, (max - min));
            // The super call starts with an empty message, so the label is filled in here.
            this.method_25346();
        }

        /**
         * Refreshes the label from the position, using the same snap and clamp as the value pushed
         * to the setter, so the shown and stored numbers agree.
         */
        @Override
        protected void method_25346() {
            float v = (float) (min + (max - min) * this.field_22753);
            if (step > 0.0f) {
                // A step of zero or less disables snapping.
                v = Math.round(v / step) * step;
            }
            // Clamping after snapping keeps a rounded value from landing outside the range.
            v = clamp(v, min, max);
            this.method_25355(label.apply(v));
        }

        /**
         * Pushes the snapped and clamped value to the setter.
         */
        @Override
        protected void method_25344() {
            float v = (float) (min + (max - min) * this.field_22753);
            if (step > 0.0f) {
                v = Math.round(v / step) * step;
            }
            v = clamp(v, min, max);
            setter.accept(v);
        }

        private static float clamp(float v, float min, float max) {
            return Math.max(min, Math.min(max, v));
        }

        /**
         * On button 1 over an enabled, shown slider, opens a numeric entry screen instead of
         * passing the press on; any other press goes to the default handling.
         */
        @Override
        public boolean method_25402(class_11909 mouseButtonEvent, boolean doubleClick) {
            if (mouseButtonEvent != null
                    && this.field_22763
                    && this.field_22764
                    && mouseButtonEvent.method_74245() == 1
                    && this.method_25405(mouseButtonEvent.comp_4798(), mouseButtonEvent.comp_4799())) {
                class_310 mc = class_310.method_1551();
                // The press is still reported as handled when no client instance exists.
                if (mc == null) {
                    return true;
                }
                // The parent given to the entry screen is read from field_22753 of the client
                // instance.
                class_437 parent = mc.field_1755;
                float got = this.getter != null ? this.getter.get() : Float.NaN;
                // Prefills three decimals, or an empty string when the getter is null or returns a
                // non-finite value.
                String initial = Float.isFinite(got) ? String.format(Locale.ROOT, "%.3f", got) : "";
                mc.method_1507(new NumericInputScreen(
                        parent,
                    class_2561.method_43470("Set Value"),
                    class_2561.method_43470("Value"),
                        initial,
                        initial,
                        false,
                        NumericInputScreen.floatFilter(),
                        (String s) -> {
                            // First callback: returns a message for unparsable, non-finite or
                            // out-of-range text and null when the value is acceptable.
                            try {
                                float v = Float.parseFloat(s);
                                if (!Float.isFinite(v)) {
                                    return "Invalid number.";
                                }
                                if (v < this.min || v > this.max) {
                                    return "Value outside allowed range.";
                                }
                                return null;
                            } catch (NumberFormatException ignored) {
                                return "Invalid number.";
                            }
                        },
                        (String s) -> {
                            // Second callback: snaps and clamps the value, e.g. 7.3 with step 0.5
                            // becomes 7.5, calls the setter directly, then moves the position and
                            // relabels so the slider matches.
                            try {
                                float raw = Float.parseFloat(s);
                                if (!Float.isFinite(raw)) {
                                    return "Invalid number.";
                                }
                                float v = this.step > 0.0f ? (Math.round(raw / this.step) * this.step) : raw;
                                v = clamp(v, this.min, this.max);
                                if (this.setter != null) {
                                    this.setter.accept(v);
                                }
                                // Position is recomputed from the stored value with the same
                                // zero-range guard as the constructor.
                                this.field_22753 = (v - this.min) / Math.max(0.0001f, (this.max - this.min));
                                this.method_25346();
                                return null;
                            } catch (NumberFormatException ignored) {
                                return "Invalid number.";
                            }
                        }
                ));
                return true;
            }
            return super.method_25402(mouseButtonEvent, doubleClick);
        }
    }

    /**
     * Slider over whole percents from 0 to 100; the position is the percent divided by 100.
     */
    @Environment(EnvType.CLIENT)
    private static final class PercentSlider extends class_357 {
        private final IntConsumer setter;
        private final IntFunction<class_2561> label;

        private PercentSlider(
                int x,
                int y,
                int width,
                int height,
                IntSupplier getter,
                IntConsumer setter,
                IntFunction<class_2561> label
        ) {
            // The getter is called twice here, once for the label and once for the starting
            // position, and is not kept afterwards.
            super(
                    x,
                    y,
                    width,
                    height,
                    label.apply(clampPercent(getter.getAsInt())),
                    clampPercent(getter.getAsInt()) / 100.0
            );
            this.setter = setter;
            this.label = label;
        }

        /**
         * Rounds the position to a whole percent for the label; 0.504 shows as 50.
         */
        @Override
        protected void method_25346() {
            int pct = (int) Math.round(this.field_22753 * 100.0);
            this.method_25355(label.apply(clampPercent(pct)));
        }

        /**
         * Pushes the same rounded and clamped percent to the setter.
         */
        @Override
        protected void method_25344() {
            int pct = (int) Math.round(this.field_22753 * 100.0);
            setter.accept(clampPercent(pct));
        }

        /**
         * Same button 1 entry flow as the float slider, but with whole numbers from 0 to 100.
         */
        @Override
        public boolean method_25402(class_11909 mouseButtonEvent, boolean doubleClick) {
            if (mouseButtonEvent != null
                    && this.field_22763
                    && this.field_22764
                    && mouseButtonEvent.method_74245() == 1
                    && this.method_25405(mouseButtonEvent.comp_4798(), mouseButtonEvent.comp_4799())) {
                class_310 mc = class_310.method_1551();
                if (mc == null) {
                    return true;
                }
                class_437 parent = mc.field_1755;
                // Prefill comes from the slider position rather than the config.
                int initial = clampPercent((int) Math.round(this.field_22753 * 100.0));
                mc.method_1507(new NumericInputScreen(
                        parent,
                    class_2561.method_43470("Set Value"),
                    class_2561.method_43470("Percent"),
                        Integer.toString(initial),
                        Integer.toString(initial),
                        false,
                        NumericInputScreen.intFilter(),
                        (String s) -> {
                            // Rejects text outside 0..100 with a message and unparsable text with
                            // another.
                            try {
                                int v = Integer.parseInt(s);
                                if (v < 0 || v > 100) {
                                    return "Value outside allowed range (0-100).";
                                }
                                return null;
                            } catch (NumberFormatException ignored) {
                                return "Invalid number.";
                            }
                        },
                        (String s) -> {
                            // Sets the position from the typed percent, then calls the method that
                            // pushes the value to the setter before the one that refreshes the
                            // label, both reading that position.
                            try {
                                int v = Integer.parseInt(s);
                                v = clampPercent(v);
                                this.field_22753 = v / 100.0;
                                this.method_25344();
                                this.method_25346();
                                return null;
                            } catch (NumberFormatException ignored) {
                                return "Invalid number.";
                            }
                        }
                ));
                return true;
            }
            return super.method_25402(mouseButtonEvent, doubleClick);
        }
    }
}
