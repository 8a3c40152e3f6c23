/*
 * Shows a scaled-down settings screen for tuning how overlapping labels are drawn. init lays out a
 * debug toggle and five sliders in a scrolling panel and records each widget's unscrolled Y.
 * updateScrollPositions then shifts those widgets by scrollY and decides whether each is shown and
 * editable. Every mouse handler divides coordinates by screenScale so they match the pose scaling
 * applied in render. Each slider writes its config field and saves on change, and clicking a
 * slider opens NumericInputScreen for typed entry. Done or close returns to the parent screen.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ColorUtil;
import com.rennotec.client.UiScale;
import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.compat.CompatSliderButton;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;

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

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class DebugLabelsScreen extends CompatScreen {
    private static final int ACCENT = 0xFF4C9AFF;
    private static final int ACCENT_DIM = 0x804C9AFF;
    private static final int TEXT_MUTED = 0xFFBFC7D0;
    private static final int PANEL_BG = 0x50000000;
    private static final int HEADER_BG = 0x60000000;

    private final Screen parent;
    private Button debugToggleButton;

    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelBottom;
    private int panelRight;

    /**
     * Pixels the scrolling content is shifted up, in the screen's logical units. It changes only
     * in mouseScrolled, where UiListViewport.scrollPixelsByWheel receives the computed maxScroll.
     */
    private double scrollY;
    /**
     * Height of the scrolling rows from the first row's top to just past the last row, plus 30
     * pixels of trailing space. It feeds the maxScroll calculation.
     */
    private int contentHeight;

    private final List<AbstractWidget> scrollWidgets = new ArrayList<>();
    /**
     * Identity-keyed, so widgets are matched by object rather than equals. Holds each widget's Y
     * before scrolling, which updateScrollPositions subtracts scrollY from.
     */
    private final Map<AbstractWidget, Integer> baseYByWidget = new IdentityHashMap<>();
    private final UiTooltips tooltips = new UiTooltips();
    private final List<Header> headers = new ArrayList<>();

    /**
     * Divides the window's GUI-scaled size into this screen's logical width and height. render
     * scales the pose up by it, and input handlers divide by it.
     */
    private float screenScale = 1.0f;

    public DebugLabelsScreen(Screen parent) {
        super(Component.literal("rennoTec Label Tuning"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init can run again, for example on resize, so every widget, map, tooltip and header list
        // is emptied first; otherwise entries would be duplicated.
        clearWidgets();
        scrollWidgets.clear();
        baseYByWidget.clear();
        tooltips.clear();
        headers.clear();
        debugToggleButton = null;

        Minecraft mc = Minecraft.getInstance();
        screenScale = UiScale.menuScaleFactor(mc, WaypointsClient.getConfig());
        int actualW = mc.getWindow().getGuiScaledWidth();
        int actualH = mc.getWindow().getGuiScaledHeight();
        // Logical size is the real GUI size shrunk by the menu scale, for example 960 / 1.5 = 640.
        // The floor of 1 keeps the size positive.
        width = Math.max(1, Math.round(actualW / screenScale));
        height = Math.max(1, Math.round(actualH / screenScale));

        float ui = 1.0f;
        int margin = 16;
        panelTop = 40;
        panelBottom = height - 46;
        // The panel is at most 420 wide and otherwise keeps a 16-pixel margin each side. For
        // example, width 640 gives 420, panelLeft 110 and panelRight 530.
        panelWidth = Math.min(420, width - margin * 2);
        panelLeft = (width - panelWidth) / 2;
        panelRight = panelLeft + panelWidth;

        int headerHeight = 18;
        int headerGap = 6;
        int btnH = 20;
        int rowGap = 6;
        // The first row starts at 40 + 18 + 6 = 64, below the header strip that render draws up to
        // panelTop + 18.
        int y = panelTop + headerHeight + headerGap;

        addHeader(y - 16, "Debug label tuning");
        // Besides flipping and saving the flag, the toggle reruns updateScrollPositions so each
        // slider's active state follows the new debugLabels value at once.
        debugToggleButton = Button.builder(debugLabelsLabel(), b -> {
            WaypointsClient.getConfig().debugLabels = !WaypointsClient.getConfig().debugLabels;
            b.setMessage(debugLabelsLabel());
            WaypointsClient.saveConfig();
            updateScrollPositions();
        }).bounds(panelLeft, y, panelWidth, btnH).build();
        addScrollWidget(debugToggleButton, y);
        putTip(debugToggleButton,
            "When ON, advanced label tuning controls become editable.",
            "When OFF, values remain applied but controls are locked.");
        y += btnH + rowGap;

        // The extra gap leaves room for the second header, which is drawn 12 pixels above the next
        // row.
        y += rowGap;
        addHeader(y - 12, "Overlap tuning");
        // The slider works in whole percents while the config stores a 0–255 alpha; alphaToPercent
        // and percentToAlpha convert between them.
        AbstractSliderButton frontBgOpacity = new PercentSlider(panelLeft, y, panelWidth, btnH,
            () -> alphaToPercent(WaypointsClient.getConfig().debugLabelOverlapFrontBgOpacity),
            v -> {
                WaypointsClient.getConfig().debugLabelOverlapFrontBgOpacity = percentToAlpha(v);
                WaypointsClient.saveConfig();
            },
            v -> Component.literal("Front BG Opacity: " + v + "%"));
        addScrollWidget(frontBgOpacity, y);
        putTip(frontBgOpacity,
            "Background opacity for the closest label when two overlap.",
            "Raising this helps the front label cut through the back label.");
        y += btnH + rowGap;

        // Padding ranges from 0 to 24 pixels in half-pixel steps.
        AbstractSliderButton frontBgPad = new RangedFloatSlider(panelLeft, y, panelWidth, btnH,
            () -> WaypointsClient.getConfig().debugLabelOverlapFrontBgPad,
            v -> {
                WaypointsClient.getConfig().debugLabelOverlapFrontBgPad = v;
                WaypointsClient.saveConfig();
            },
            0.0f, 24.0f, 0.5f,
            v -> Component.literal(String.format(Locale.ROOT, "Front BG Pad: %.1fpx", v)));
        addScrollWidget(frontBgPad, y);
        putTip(frontBgPad, "Extra padding for the front label background when overlapped.");
        y += btnH + rowGap;

        AbstractSliderButton backBgOpacity = new PercentSlider(panelLeft, y, panelWidth, btnH,
            () -> alphaToPercent(WaypointsClient.getConfig().debugLabelOverlapBackBgOpacity),
            v -> {
                WaypointsClient.getConfig().debugLabelOverlapBackBgOpacity = percentToAlpha(v);
                WaypointsClient.saveConfig();
            },
            v -> Component.literal("Back BG Opacity: " + v + "%"));
        addScrollWidget(backBgOpacity, y);
        putTip(backBgOpacity, "Background opacity for the farther label when two overlap.");
        y += btnH + rowGap;

        // Scale ranges from 0.1 to 1.0 in steps of 0.01.
        AbstractSliderButton backScale = new RangedFloatSlider(panelLeft, y, panelWidth, btnH,
            () -> WaypointsClient.getConfig().debugLabelOverlapBackScale,
            v -> {
                WaypointsClient.getConfig().debugLabelOverlapBackScale = v;
                WaypointsClient.saveConfig();
            },
            0.1f, 1.0f, 0.01f,
            v -> Component.literal(String.format(Locale.ROOT, "Back Scale: %.2f", v)));
        addScrollWidget(backScale, y);
        putTip(backScale,
            "Scale multiplier for the farther label when two overlap.",
            "Lowering this makes the back label less distracting.");
        y += btnH + rowGap;

        AbstractSliderButton backDim = new PercentSlider(panelLeft, y, panelWidth, btnH,
            () -> alphaToPercent(WaypointsClient.getConfig().debugLabelOverlapBackDimAlpha),
            v -> {
                WaypointsClient.getConfig().debugLabelOverlapBackDimAlpha = percentToAlpha(v);
                WaypointsClient.saveConfig();
            },
            v -> Component.literal("Back Dim: " + v + "%"));
        addScrollWidget(backDim, y);
        putTip(backDim, "Dark overlay applied to the farther label when overlapped.");
        y += btnH + rowGap;

        // With the values above, rows end at 226, so contentHeight = 226 - 64 + 30 = 192.
        contentHeight = (y - (panelTop + headerHeight + headerGap)) + 30;

        // Added straight to the screen, not through addScrollWidget, so it stays at a fixed spot
        // near the bottom. Scrolling and the debugLabels flag leave it alone.
        Button doneButton = Button.builder(Component.literal("Done"), b -> closeScreen())
            .bounds(width / 2 - 40, height - 30, 80, 20)
            .build();
        addRenderableWidget(doneButton);

        updateScrollPositions();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Wheel coordinates are brought into logical space before testing them against the panel
        // bounds.
        mouseX /= (double) screenScale;
        mouseY /= (double) screenScale;
        if (isMouseOverPanel(mouseX, mouseY)) {
            // Scroll range is contentHeight minus the visible panel height minus 10. For example,
            // height 400 gives panelBottom 354 and a visible height of 304; with content 192 the
            // maximum scroll is 0, so the wheel does nothing.
            double maxScroll = Math.max(0, contentHeight - (panelBottom - panelTop - 10));
            scrollY = UiListViewport.scrollPixelsByWheel(scrollY, deltaY, 12.0, maxScroll);
            updateScrollPositions();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        // Tooltips get the raw mouse position, while super.render and hover checks get mx and my
        // divided by screenScale to match the scaled pose.
        int tooltipMouseX = mouseX;
        int tooltipMouseY = mouseY;
        int mx = Math.round(mouseX / screenScale);
        int my = Math.round(mouseY / screenScale);

        // Everything up to popMatrix is drawn under this scale, so logical coordinates map onto
        // the window's GUI coordinates. The push and pop must stay paired.
        GuiCompat.pose(guiGraphics).pushMatrix();
        GuiCompat.pose(guiGraphics).scale(screenScale, screenScale);

        guiGraphics.fill(0, 0, width, height, 0xA0000000);
        guiGraphics.drawCenteredString(font, title, width / 2, 15, 0xFFFFFFFF);

        // The panel background reaches 6 pixels beyond the panel on three sides, the same area
        // that isMouseOverPanel accepts.
        guiGraphics.fill(panelLeft - 6, panelTop - 6, panelRight + 6, panelBottom, PANEL_BG);
        guiGraphics.hLine(panelLeft - 6, panelRight + 6, panelTop - 6, 0x404C9AFF);
        guiGraphics.fill(panelLeft - 6, panelTop - 6, panelRight + 6, panelTop + 18, HEADER_BG);
        guiGraphics.hLine(panelLeft - 6, panelRight + 6, panelTop + 18, 0x204C9AFF);

        // Widgets are drawn first, so the headers that follow are painted over them.
        super.render(guiGraphics, mx, my, delta);

        for (Header header : headers) {
            // Headers scroll by the same scrollY as the widgets. They are skipped outside panelTop
            // - 30 to panelBottom - 10; for example, the first header at 48 is drawn while scrollY
            // is 0.
            int y = (int) Math.round(header.baseY - scrollY);
            if (y < panelTop - 30 || y > panelBottom - 10) {
                continue;
            }
            guiGraphics.drawString(font, Component.literal(header.text), panelLeft, y, TEXT_MUTED, false);
        }

        renderFocusOutlines(guiGraphics);
        renderTooltips(guiGraphics, tooltipMouseX, tooltipMouseY);
        GuiCompat.pose(guiGraphics).popMatrix();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event != null) {
            // The event is rebuilt with coordinates divided by the scale so widget hit tests line
            // up with their logical positions. The button info is carried over unchanged.
            event = new net.minecraft.client.input.MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (event != null) {
            event = new net.minecraft.client.input.MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        }
        // Drag deltas are scaled as well, so slider drags move the same logical distance as the
        // pointer.
        return super.mouseDragged(event, dragX / screenScale, dragY / screenScale);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event != null) {
            event = new net.minecraft.client.input.MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        }
        return super.mouseReleased(event);
    }

    @Override
    public void onClose() {
        closeScreen();
    }

    /**
     * Returns to the screen given to the constructor, and does nothing while the minecraft field
     * is null.
     */
    private void closeScreen() {
        if (minecraft != null) {
            minecraft.setScreenAndShow(parent);
        }
    }

    private void addHeader(int y, String text) {
        headers.add(new Header(y, text));
    }

    private void addScrollWidget(AbstractWidget widget, int baseY) {
        scrollWidgets.add(widget);
        baseYByWidget.put(widget, baseY);
        addRenderableWidget(widget);
    }

    /**
     * Places each scroll widget at its base Y minus scrollY. A widget is hidden if its bottom edge
     * is above the header strip's bottom at panelTop + 18, or if its top is below panelBottom -
     * 10. The toggle only needs to be visible to be active, but sliders also need debugLabels on.
     * It runs after init, after each wheel scroll and after each toggle.
     */
    private void updateScrollPositions() {
        boolean editable = WaypointsClient.getConfig().debugLabels;
        for (AbstractWidget widget : scrollWidgets) {
            Integer baseY = baseYByWidget.get(widget);
            // Every widget added through addScrollWidget has a base Y, so this guard only skips
            // entries that lack one.
            if (baseY == null) {
                continue;
            }
            int y = (int) Math.round(baseY - scrollY);
            widget.setY(y);
            // With panelTop 40 and a 20-pixel widget, y = 38 reaches 58 and stays visible, while y
            // = 37 ends at 57 and is hidden.
            boolean visible = (y + widget.getHeight()) >= panelTop + 18 && y <= panelBottom - 10;
            widget.visible = visible;
            if (widget == debugToggleButton) {
                widget.active = visible;
            } else {
                widget.active = visible && editable;
            }
        }
    }

    /**
     * Draws a dim accent outline one pixel outside each visible, active child that is hovered or
     * focused. This covers the Done button too.
     */
    private void renderFocusOutlines(GuiGraphics guiGraphics) {
        for (GuiEventListener child : this.children()) {
            if (!(child instanceof AbstractWidget widget)) {
                continue;
            }
            if (!widget.visible || !widget.active) {
                continue;
            }
            if (widget.isHovered() || widget.isFocused()) {
                GuiCompat.renderOutline(guiGraphics,
                    widget.getX() - 1,
                    widget.getY() - 1,
                    widget.getWidth() + 2,
                    widget.getHeight() + 2,
                    ACCENT_DIM);
            }
        }
    }

    private boolean isMouseOverPanel(double mouseX, double mouseY) {
        return mouseX >= panelLeft - 6 && mouseX <= panelRight + 6
            && mouseY >= panelTop - 6 && mouseY <= panelBottom;
    }

    private void putTip(AbstractWidget widget, String... lines) {
        tooltips.put(widget, lines);
    }

    private void renderTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        tooltips.renderRegisteredWithSliderHints(this, guiGraphics, font, mouseX, mouseY);
    }

    private static Component debugLabelsLabel() {
        return onOffLabel("Debug Labels", WaypointsClient.getConfig().debugLabels);
    }

    private static Component onOffLabel(String label, boolean enabled) {
        return Component.literal(label + ": ").append(
            Component.literal(enabled ? "ON" : "OFF")
                .withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.RED)
        );
    }

    /**
     * The alpha is clamped through ColorUtil, then scaled to a percent; for example, 128 becomes
     * round(50.2) = 50.
     */
    private static int alphaToPercent(int alpha) {
        alpha = ColorUtil.clampChannel(alpha);
        return Math.round((alpha / 255.0f) * 100.0f);
    }

    /**
     * The percent is clamped, then scaled to an alpha; for example, 50 gives 127.5, which rounds
     * up to 128. So 128 survives the round trip through 50%.
     */
    private static int percentToAlpha(int percent) {
        percent = UiSliderUtil.clampPercent(percent);
        return Math.round((percent / 100.0f) * 255.0f);
    }

    /**
     * Maps the slider's 0..1 position to integer percents 0..100 and reports changes through
     * setter. A qualifying click opens a numeric entry screen instead of starting a drag.
     */
    private static final class PercentSlider extends CompatSliderButton {
        private final IntConsumer setter;
        private final IntFunction<Component> label;

        private PercentSlider(int x, int y, int width, int height,
                              IntSupplier getter, IntConsumer setter, IntFunction<Component> label) {
            // The getter is read twice, once for the starting label and once for the starting
            // position, each time clamped to 0..100 first.
            super(x, y, width, height, label.apply(UiSliderUtil.clampPercent(getter.getAsInt())), UiSliderUtil.clampPercent(getter.getAsInt()) / 100.0);
            this.setter = setter;
            this.label = label;
        }

        @Override
        protected void updateMessage() {
            // A position of 0.504 becomes round(50.4) = 50.
            int pct = (int) Math.round(this.value * 100.0);
            this.setMessage(label.apply(UiSliderUtil.clampPercent(pct)));
        }

        @Override
        protected void applyValue() {
            int pct = (int) Math.round(this.value * 100.0);
            setter.accept(UiSliderUtil.clampPercent(pct));
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            // The label is recomputed from the current position every frame before UiSliderUtil
            // draws the slider.
            updateMessage();
            UiSliderUtil.renderSlider(guiGraphics, mouseX, mouseY, getX(), getY(), getWidth(), getHeight(),
                this.value, Double.NaN, this.getMessage(), this.active, this.isHovered);
        }

        @Override
        public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
            // Only a click whose SdlInputCompat.legacyMouseButton code is 1, landing on an active,
            // visible slider, opens typed entry. Any other click goes to normal slider handling.
            // The coordinates have already been divided by the screen's scale.
            if (event != null && this.active && this.visible && SdlInputCompat.legacyMouseButton(event) == 1 && this.isMouseOver(event.x(), event.y())) {
                Minecraft mc = Minecraft.getInstance();
                if (mc == null) {
                    return true;
                }
                // The screen showing at click time is passed as the input screen's parent.
                Screen parent = com.rennotec.client.compat.ClientScreenCompat.screen(mc);
                int initial = UiSliderUtil.clampPercent((int) Math.round(this.value * 100.0));
                mc.setScreenAndShow(new NumericInputScreen(
                    parent,
                    Component.literal("Set Value"),
                    Component.literal("Percent"),
                    Integer.toString(initial),
                    Integer.toString(initial),
                    false,
                    NumericInputScreen.intFilter(),
                    s -> {
                        // Validator: returns an error text for anything that is not an integer or
                        // falls outside 0..100, and returns null to accept.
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
                    s -> {
                        // Applies the input: the parsed percent is clamped, becomes the slider
                        // position, is written through applyValue and refreshes the label. For
                        // example, "75" gives position 0.75 and an alpha of round(191.25) = 191.
                        try {
                            int v = Integer.parseInt(s);
                            v = UiSliderUtil.clampPercent(v);
                            this.value = v / 100.0;
                            this.applyValue();
                            this.updateMessage();
                            return null;
                        } catch (NumberFormatException ignored) {
                            return "Invalid number.";
                        }
                    }
                ));
                return true;
            }
            return super.mouseClicked(event, doubleClick);
        }
    }

    /**
     * Maps the slider's 0..1 position linearly onto min..max, snapping to multiples of step. The
     * label and the stored value go through the same snapping and clamping.
     */
    private static final class RangedFloatSlider extends CompatSliderButton {
        private final Supplier<Float> getter;
        private final Consumer<Float> setter;
        private final float min;
        private final float max;
        private final float step;
        private final Function<Float, Component> label;

        private RangedFloatSlider(int x, int y, int width, int height,
                                 Supplier<Float> getter, Consumer<Float> setter,
                                 float min, float max, float step,
                                 Function<Float, Component> label) {
            // The superclass gets an empty label and position 0 because min and max are not
            // assigned until after super returns. The real position and message are set a few
            // lines later.
            super(x, y, width, height, Component.empty(), 0.0);
            this.getter = getter;
            this.setter = setter;
            this.min = min;
            this.max = max;
            this.step = step;
            this.label = label;
            float v = Mth.clamp(getter.get(), min, max);
            // Normalises the clamped config value; the 0.0001 floor avoids dividing by zero when
            // min equals max. For example, back scale 0.55 gives (0.55 - 0.1) / 0.9 = 0.5.
            this.value = (v - min) / Math.max(0.0001f, (max - min));
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            float raw = (float) (min + (max - min) * this.value);
            // Snaps to the nearest step, while a step of zero or less leaves the value unsnapped.
            // For example, raw 0.553 with step 0.01 becomes round(55.3) × 0.01 = 0.55.
            float stepped = step <= 0.0f ? raw : Math.round(raw / step) * step;
            // Clamps again because snapping can land past an end of the range.
            stepped = Mth.clamp(stepped, min, max);
            this.setMessage(label.apply(stepped));
        }

        @Override
        protected void applyValue() {
            // Uses the same arithmetic as updateMessage, so the label always shows exactly the
            // value handed to setter.
            float raw = (float) (min + (max - min) * this.value);
            float stepped = step <= 0.0f ? raw : Math.round(raw / step) * step;
            stepped = Mth.clamp(stepped, min, max);
            setter.accept(stepped);
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            updateMessage();
            UiSliderUtil.renderSlider(guiGraphics, mouseX, mouseY, getX(), getY(), getWidth(), getHeight(),
                this.value, Double.NaN, this.getMessage(), this.active, this.isHovered);
        }

        @Override
        public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
            if (event != null && this.active && this.visible && SdlInputCompat.legacyMouseButton(event) == 1 && this.isMouseOver(event.x(), event.y())) {
                Minecraft mc = Minecraft.getInstance();
                if (mc == null) {
                    return true;
                }
                Screen parent = com.rennotec.client.compat.ClientScreenCompat.screen(mc);
                // A missing getter or a non-finite value leaves the input empty; otherwise three
                // decimals are shown, for example 12.5 becomes "12.500".
                float got = getter != null ? getter.get() : Float.NaN;
                String initial = Float.isFinite(got) ? String.format(Locale.ROOT, "%.3f", got) : "";

                mc.setScreenAndShow(new NumericInputScreen(
                    parent,
                    Component.literal("Set Value"),
                    Component.literal("Value"),
                    initial,
                    initial,
                    false,
                    NumericInputScreen.floatFilter(),
                    s -> {
                        try {
                            float v = Float.parseFloat(s);
                            // Float.parseFloat accepts "NaN" and "Infinity", so those are rejected
                            // explicitly.
                            if (!Float.isFinite(v)) {
                                return "Invalid number.";
                            }
                            // The range check runs on the typed value before snapping.
                            if (v < min || v > max) {
                                return "Value outside allowed range.";
                            }
                            return null;
                        } catch (NumberFormatException ignored) {
                            return "Invalid number.";
                        }
                    },
                    s -> {
                        try {
                            float raw = Float.parseFloat(s);
                            if (!Float.isFinite(raw)) {
                                return "Invalid number.";
                            }
                            // The typed value is snapped, clamped and saved, then the slider
                            // position is recomputed from the saved value so the knob matches. For
                            // example, 0.557 on back scale saves 0.56 and gives a position of
                            // about 0.511.
                            float stepped = step <= 0.0f ? raw : Math.round(raw / step) * step;
                            float clamped = Mth.clamp(stepped, min, max);
                            if (setter != null) {
                                setter.accept(clamped);
                            }
                            this.value = (clamped - min) / Math.max(0.0001f, (max - min));
                            this.updateMessage();
                            return null;
                        } catch (NumberFormatException ignored) {
                            return "Invalid number.";
                        }
                    }
                ));
                return true;
            }
            return super.mouseClicked(event, doubleClick);
        }
    }

    /**
     * Header text with its unscrolled Y; render subtracts scrollY when drawing it.
     */
    private record Header(int baseY, String text) {
    }
}
