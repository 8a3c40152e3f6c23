/*
 * Edits one set of per-type waypoint defaults (single waypoint, clump or group) stored in the
 * shared config. Each control writes straight into the chosen TypeDefaults object and saves the
 * config at once. init lays the widgets out top to bottom with a running y. Changing the display
 * mode reruns init, so the label type button's enabled state follows the new mode. Two nested
 * slider classes read through a getter and write through a setter, and a right-click opens a typed
 * numeric entry screen. Done and onClose both return to the parent screen.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.compat.CompatSliderButton;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DefaultsTypeScreen extends CompatScreen {
    /**
     * Chooses which TypeDefaults field of ModConfig the screen edits, and supplies the screen
     * title.
     */
    public enum Kind {
        SINGLE_WAYPOINT("Single Waypoint Defaults"),
        CLUMP("Clump Defaults"),
        GROUP("Group Defaults");

        final String label;

        Kind(String label) {
            this.label = label;
        }
    }

    private final Screen parent;
    private final Kind kind;

    private CycleButton<Waypoint.DisplayMode> displayMode;
    private CycleButton<Waypoint.LabelType> labelType;
    private Button showDistance;
    private Button blockThroughWalls;
    private Button clumpEditDefault;
    
    private net.minecraft.client.gui.components.AbstractSliderButton outlineOpacity;
    private net.minecraft.client.gui.components.AbstractSliderButton fillOpacity;
    private net.minecraft.client.gui.components.AbstractSliderButton outlineThickness;
    private net.minecraft.client.gui.components.AbstractSliderButton iconScale;


    public DefaultsTypeScreen(Screen parent, Kind kind) {
        // A null kind gets the title "Defaults" but edits the SINGLE_WAYPOINT set, since the field
        // falls back below.
        super(Component.literal(kind != null ? kind.label : "Defaults"));
        this.parent = parent;
        this.kind = kind != null ? kind : Kind.SINGLE_WAYPOINT;
    }

    /**
     * With no config loaded this returns a fresh TypeDefaults that no config holds, so the screen
     * still builds and edits land only in that object.
     */
    private ModConfig.TypeDefaults defaults() {
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg == null) return new ModConfig.TypeDefaults();
        return switch (kind) {
            case SINGLE_WAYPOINT -> cfg.singleWaypointDefaults;
            case CLUMP -> cfg.clumpDefaults;
            case GROUP -> cfg.groupDefaults;
        };
    }

    @Override
    protected void init() {
        // init runs again from the display mode callback, so old widgets must be cleared first or
        // every control would be added twice.
        clearWidgets();

        ModConfig cfg = WaypointsClient.getConfig();
        ModConfig.TypeDefaults d = defaults();

        // The width is capped at 420 with 8px side margins and centred. For example, a 300-wide
        // screen gives w=284 and x=8, while a 1000-wide screen gives w=420 and x=290.
        int w = Math.min(this.width - 16, 420);
        int x = (this.width - w) / 2;
        int y = 34;
        int btnH = 20;
        int gap = 6;

        // A null displayMode is shown as BOTH, but the field stays null until the button is
        // cycled.
        CycleButton.Builder<Waypoint.DisplayMode> dmBuilder = CycleButton.builder(
            v -> Component.literal(v.name()),
            d.displayMode != null ? d.displayMode : Waypoint.DisplayMode.BOTH
        );
        // Cycling is limited to these three values in this order.
        dmBuilder.withValues(List.of(Waypoint.DisplayMode.BOTH, Waypoint.DisplayMode.LABEL_ONLY, Waypoint.DisplayMode.BLOCK_ONLY));
        displayMode = dmBuilder.create(x, y, w, btnH, Component.literal("Display Mode"), (b, v) -> {
                d.displayMode = v;
                // Moving to BOTH or LABEL_ONLY while labelType is null or NONE sets INITIAL, so
                // the newly shown label has a type.
                if ((v == Waypoint.DisplayMode.BOTH || v == Waypoint.DisplayMode.LABEL_ONLY)
                        && (d.labelType == null || d.labelType == Waypoint.LabelType.NONE)) {
                    d.labelType = Waypoint.LabelType.INITIAL;
                }
                WaypointsClient.saveConfig();
                // Rebuilding re-reads d so the labelType active check below reflects the new mode.
                init();
            });
        this.addRenderableWidget(displayMode);
        y += btnH + gap;

        CycleButton.Builder<Waypoint.LabelType> ltBuilder = CycleButton.builder(
            v -> Component.literal(v.name()),
            d.labelType != null ? d.labelType : Waypoint.LabelType.INITIAL
        );
        ltBuilder.withValues(List.of(Waypoint.LabelType.TEXT, Waypoint.LabelType.ICON, Waypoint.LabelType.INITIAL));
        labelType = ltBuilder.create(x, y, w, btnH, Component.literal("Label Type"), (b, v) -> {
                d.labelType = v;
                WaypointsClient.saveConfig();
            });
        // The button is disabled unless the stored mode is BOTH or LABEL_ONLY, so a null
        // displayMode disables it even though the mode button shows BOTH.
        labelType.active = (d.displayMode == Waypoint.DisplayMode.BOTH || d.displayMode == Waypoint.DisplayMode.LABEL_ONLY);
        this.addRenderableWidget(labelType);
        y += btnH + gap;

        // These toggles flip the field and relabel the button in place, with no rebuild needed.
        showDistance = Button.builder(Component.literal(onOff("Show Distance", d.showDistance)), b -> {
            d.showDistance = !d.showDistance;
            b.setMessage(Component.literal(onOff("Show Distance", d.showDistance)));
            WaypointsClient.saveConfig();
        }).bounds(x, y, w, btnH).build();
        this.addRenderableWidget(showDistance);
        y += btnH + gap;

        blockThroughWalls = Button.builder(Component.literal(onOff("Block Through Walls", d.blockThroughWalls)), b -> {
            d.blockThroughWalls = !d.blockThroughWalls;
            b.setMessage(Component.literal(onOff("Block Through Walls", d.blockThroughWalls)));
            WaypointsClient.saveConfig();
        }).bounds(x, y, w, btnH).build();
        this.addRenderableWidget(blockThroughWalls);
        y += btnH + gap;

        // This row appears only for clumps. It toggles a flag on ModConfig itself rather than on
        // d, re-fetching the config at click time and doing nothing if none is loaded.
        if (kind == Kind.CLUMP) {
            boolean on = cfg != null && cfg.clumpEditDefault;
            clumpEditDefault = Button.builder(Component.literal(onOff("Edit clumps by default", on)), b -> {
                ModConfig c = WaypointsClient.getConfig();
                if (c == null) return;
                c.clumpEditDefault = !c.clumpEditDefault;
                b.setMessage(Component.literal(onOff("Edit clumps by default", c.clumpEditDefault)));
                WaypointsClient.saveConfig();
            }).bounds(x, y, w, btnH).build();
            this.addRenderableWidget(clumpEditDefault);
            y += btnH + gap;
        }

        // These global values are used only when a per-type value is unset. The 100, 25, 2.0 and
        // 1.0 fallbacks apply only with no config.
        int globalOutlineOpacity = cfg != null ? cfg.outlineOpacityPercent : 100;
        int globalFillOpacity = cfg != null ? cfg.fillOpacityPercent : 25;
        float globalOutlineThickness = cfg != null ? cfg.outlineThickness : 2.0f;
        float globalIconScale = cfg != null ? cfg.iconScale : 1.0f;

        // A negative per-type percent means the global value applies, and the label then shows
        // that global value. For example, fillOpacityPercent -1 with a global 25 reads "25%".
        outlineOpacity = new PercentSlider(
                x,
                y,
                w,
                btnH,
                () -> d.outlineOpacityPercent,
                v -> {
                    d.outlineOpacityPercent = v;
                    WaypointsClient.saveConfig();
                },
                v -> Component.literal((v < 0 ? globalOutlineOpacity : v) + "%"));
        this.addRenderableWidget(outlineOpacity);
        y += btnH + gap;

        fillOpacity = new PercentSlider(
                x,
                y,
                w,
                btnH,
                () -> d.fillOpacityPercent,
                v -> {
                    d.fillOpacityPercent = v;
                    WaypointsClient.saveConfig();
                },
                v -> Component.literal((v < 0 ? globalFillOpacity : v) + "%"));
        this.addRenderableWidget(fillOpacity);
        y += btnH + gap;

        float defaultOutlineThicknessValue = globalOutlineThickness;
        // A null thickness follows the global value, which the getter shows in its place. The
        // range is 0 to 10 in 0.5 steps.
        outlineThickness = new RangedFloatSlider(
            x, y, w, btnH,
            () -> (d.outlineThickness != null ? d.outlineThickness : defaultOutlineThicknessValue),
            v -> {
                // A value within 0.001 of the global is stored as null, so this type keeps
                // following the global. With a global of 2.0, dragging to 2.0 stores null and
                // dragging to 2.5 stores 2.5.
                if (Math.abs(v - defaultOutlineThicknessValue) < 0.001f) {
                    d.outlineThickness = null;
                } else {
                    d.outlineThickness = (float) v;
                }
                WaypointsClient.saveConfig();
            },
            0.0f,
            10.0f,
            0.5f,
            v -> Component.literal(String.format(java.util.Locale.ROOT, "Outline Thickness: %.1f", v))
        );
        this.addRenderableWidget(outlineThickness);
        y += btnH + gap;

        float defaultIconScaleValue = globalIconScale;
        // The range is 0.5 to 4 in 0.1 steps, with the same null-means-global rule as thickness.
        iconScale = new RangedFloatSlider(
            x, y, w, btnH,
            () -> (d.iconScale != null ? d.iconScale : defaultIconScaleValue),
            v -> {
                if (Math.abs(v - defaultIconScaleValue) < 0.001f) {
                    d.iconScale = null;
                } else {
                    d.iconScale = (float) v;
                }
                WaypointsClient.saveConfig();
            },
            0.5f,
            4.0f,
            0.1f,
            v -> Component.literal(String.format(java.util.Locale.ROOT, "Label Scale: %.1f", v))
        );
        this.addRenderableWidget(iconScale);
        y += btnH + gap;



        Button done = Button.builder(Component.literal("Done"), b -> {
            // Done is pinned 28px above the bottom edge, independent of the running y, so a short
            // window can overlap it with the controls above.
            if (this.minecraft != null) this.minecraft.setScreenAndShow(parent);
        }).bounds(x, this.height - 28, w, 20).build();
        this.addRenderableWidget(done);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The background is dimmed first, and the title is drawn after super.render so it sits on
        // top of the widgets.
        graphics.fill(0, 0, width, height, 0xA0000000);
        super.render(graphics, mouseX, mouseY, partialTick);

        graphics.drawCenteredString(this.font, title, width / 2, 14, 0xFFFFFFFF);

        // The opacity slider labels show only "N%", so a caption is drawn 10px above whichever one
        // is hovered. Outline is checked first, so at most one caption shows.
        if (outlineOpacity != null && outlineOpacity.visible && outlineOpacity.isMouseOver(mouseX, mouseY)) {
            graphics.drawString(this.font, Component.literal("Outline opacity"), outlineOpacity.getX(), outlineOpacity.getY() - 10, 0xFF8FA0B3, false);
        } else if (fillOpacity != null && fillOpacity.visible && fillOpacity.isMouseOver(mouseX, mouseY)) {
            graphics.drawString(this.font, Component.literal("Fill opacity"), fillOpacity.getX(), fillOpacity.getY() - 10, 0xFF8FA0B3, false);
        }
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        // A left click outside the focused slider drops its focus before the click is routed on.
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0) {
            unfocusInlineSliderIfClickOutside(event.x(), event.y());
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Only a focused, visible, active slider is affected. The bounds test is inclusive of the
     * edges, and focus is cleared on both the widget and the screen.
     */
    private void unfocusInlineSliderIfClickOutside(double mouseX, double mouseY) {
        var focused = this.getFocused();
        if (!(focused instanceof net.minecraft.client.gui.components.AbstractSliderButton widget)) return;
        if (!widget.visible || !widget.active) return;

        boolean inside = mouseX >= widget.getX() && mouseX <= widget.getX() + widget.getWidth()
                && mouseY >= widget.getY() && mouseY <= widget.getY() + widget.getHeight();
        if (!inside) {
            widget.setFocused(false);
            this.setFocused(null);
        }
    }

    @Override
    public void onClose() {
        // Closing returns to the parent screen instead of leaving the menu.
        if (this.minecraft != null) this.minecraft.setScreenAndShow(parent);
    }

    /**
     * For example, ("Show Distance", true) gives "Show Distance: ON".
     */
    private static String onOff(String label, boolean on) {
        return label + ": " + (on ? "ON" : "OFF");
    }

    /**
     * Maps the slider position 0..1 to a whole percent 0..100. A getter value below zero means
     * unset.
     */
    private static final class PercentSlider extends CompatSliderButton {
        private final java.util.function.IntSupplier getter;
        private final java.util.function.IntConsumer setter;
        private final java.util.function.IntFunction<Component> label;

        PercentSlider(int x, int y, int w, int h,
                      java.util.function.IntSupplier getter,
                      java.util.function.IntConsumer setter,
                      java.util.function.IntFunction<Component> label) {
            super(x, y, w, h, Component.empty(), 0.0);
            this.getter = getter;
            this.setter = setter;
            this.label = label;

            int v = getter != null ? getter.getAsInt() : -1;
            // An unset value puts the knob at the centre. For example, 40 gives 0.4, and 150
            // clamps to 1.0.
            this.value = v < 0 ? 0.5 : net.minecraft.util.Mth.clamp(v / 100.0, 0.0, 1.0);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // The text comes from the getter, not from this.value, so an unset value shows through
            // the label function, which displays the global value.
            int v = getter != null ? getter.getAsInt() : -1;
            this.setMessage(label != null ? label.apply(v) : Component.literal("Opacity"));
        }

        @Override
        protected void applyValue() {
            // For example, a position of 0.374 gives 37.4, which rounds to 37. The clamp guards
            // against rounding just outside 0..100.
            int v = (int) Math.round(this.value * 100.0);
            v = net.minecraft.util.Mth.clamp(v, 0, 100);
            if (setter != null) setter.accept(v);
            updateMessage();
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            // The message is refreshed every frame so changes made through typed entry show up at
            // once.
            updateMessage();
            boolean enabled = this.active;
            boolean hovered = this.isHovered;
            UiSliderUtil.renderSlider(guiGraphics, mouseX, mouseY, getX(), getY(), getWidth(), getHeight(),
                this.value, Double.NaN, getMessage(), enabled, hovered);
        }

        @Override
        public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
            // A right-click (legacy button 1) over the slider opens typed entry. Other clicks fall
            // through to normal dragging.
            if (event != null && this.active && this.visible && SdlInputCompat.legacyMouseButton(event) == 1 && this.isMouseOver(event.x(), event.y())) {
                Minecraft mc = Minecraft.getInstance();
                // The click is reported as handled even when no client instance exists.
                if (mc == null) return true;

                // The current screen is passed as the input screen's parent so the entry screen
                // can come back here.
                Screen parent = com.rennotec.client.compat.ClientScreenCompat.screen(mc);
                int got = getter != null ? getter.getAsInt() : -1;
                // An unset value starts with empty text, and an out-of-range stored value is
                // clamped for display.
                String initial = got < 0 ? "" : Integer.toString(net.minecraft.util.Mth.clamp(got, 0, 100));
                mc.setScreenAndShow(new NumericInputScreen(
                        parent,
                        Component.literal("Set Value"),
                        Component.literal("Percent"),
                        initial,
                        "",
                        true,
                        NumericInputScreen.intFilter(),
                        s -> {
                            // The validator returns an error message or null. Blank input is
                            // accepted, and numbers must parse and lie within 0..100.
                            if (s == null) return null;
                            if (s.isBlank()) return null;
                            try {
                                int v = Integer.parseInt(s);
                                if (v < 0 || v > 100) return "Value outside allowed range (0-100).";
                            } catch (NumberFormatException ignored) {
                                return "Invalid number.";
                            }
                            return null;
                        },
                        s -> {
                            // Blank input stores -1, returning this type to the global value, and
                            // puts the knob back at the centre.
                            if (s == null || s.isBlank()) {
                                if (setter != null) setter.accept(-1);
                                this.value = 0.5;
                                updateMessage();
                                return null;
                            }
                            try {
                                int v = Integer.parseInt(s);
                                // Typed text goes through the same path as dragging. For example,
                                // "75" sets the position to 0.75, and applyValue then writes 75
                                // through the setter.
                                v = net.minecraft.util.Mth.clamp(v, 0, 100);
                                this.value = v / 100.0;
                                applyValue();
                                updateMessage();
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
     * Maps the slider position 0..1 onto min..max, snapping to step. The getter, not the position,
     * is the source of truth.
     */
    private static final class RangedFloatSlider extends CompatSliderButton {
        private final java.util.function.Supplier<Float> getter;
        private final java.util.function.Consumer<Float> setter;
        private final float min;
        private final float max;
        private final float step;
        private final java.util.function.Function<Float, Component> label;
        private final boolean allowTypedOutsideRange;

        RangedFloatSlider(int x, int y, int w, int h,
                          java.util.function.Supplier<Float> getter,
                          java.util.function.Consumer<Float> setter,
                          float min, float max, float step,
                          java.util.function.Function<Float, Component> label) {
            // Both sliders in this screen use this form, so typed values are held to min..max.
            this(x, y, w, h, getter, setter, min, max, step, label, false);
        }

        RangedFloatSlider(int x, int y, int w, int h,
                          java.util.function.Supplier<Float> getter,
                          java.util.function.Consumer<Float> setter,
                          float min, float max, float step,
                          java.util.function.Function<Float, Component> label,
                          boolean allowTypedOutsideRange) {
            super(x, y, w, h, Component.empty(), 0.0);
            this.getter = getter;
            this.setter = setter;
            this.min = min;
            this.max = max;
            this.step = step;
            this.label = label;
            this.allowTypedOutsideRange = allowTypedOutsideRange;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            float v = getter != null ? getter.get() : Float.NaN;
            // The knob position is clamped into range, and a non-finite value parks it at min. The
            // 1e-6 floor avoids dividing by zero when min equals max. For example, thickness 2.5
            // in 0..10 gives 0.25.
            float knob = Float.isFinite(v) ? net.minecraft.util.Mth.clamp(v, min, max) : min;
            this.value = (knob - min) / Math.max(1.0e-6f, (max - min));
            // The label receives the raw value, not the clamped knob position.
            if (label != null) this.setMessage(label.apply(v));
        }

        @Override
        protected void applyValue() {
            // For example, a position of 0.26 on 0..10 gives 2.6. Dividing by step 0.5 gives 5.2,
            // which rounds to 5, giving 2.5.
            float v = (float) (min + (this.value * (max - min)));
            if (Float.isFinite(step) && step > 0f) {
                v = Math.round(v / step) * step;
            }
            // A second clamp keeps the snapped value within min..max.
            v = net.minecraft.util.Mth.clamp(v, min, max);
            if (setter != null) setter.accept(v);
            updateMessage();
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            // updateMessage also resets this.value from the getter on every frame, so the knob
            // tracks the stored value.
            updateMessage();
            boolean enabled = this.active;
            boolean hovered = this.isHovered;
            UiSliderUtil.renderSlider(guiGraphics, mouseX, mouseY, getX(), getY(), getWidth(), getHeight(),
                this.value, Double.NaN, getMessage(), enabled, hovered);
        }

        @Override
        public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
            if (event != null && this.active && this.visible && SdlInputCompat.legacyMouseButton(event) == 1 && this.isMouseOver(event.x(), event.y())) {
                Minecraft mc = Minecraft.getInstance();
                if (mc == null) return true;

                Screen parent = com.rennotec.client.compat.ClientScreenCompat.screen(mc);
                float got = getter != null ? getter.get() : Float.NaN;
                // Three decimals with the ROOT locale keep a dot as the decimal separator, which
                // Float.parseFloat expects.
                String initial = Float.isFinite(got) ? String.format(java.util.Locale.ROOT, "%.3f", got) : "";
                mc.setScreenAndShow(new NumericInputScreen(
                        parent,
                        Component.literal("Set Value"),
                        Component.literal("Value"),
                        initial,
                        initial,
                        false,
                        NumericInputScreen.floatFilter(),
                        allowTypedOutsideRange ? null : s -> {
                            try {
                                float v = Float.parseFloat(s);
                                if (!Float.isFinite(v)) return "Invalid number.";
                                if (v < min || v > max) return "Value outside allowed range.";
                            } catch (NumberFormatException ignored) {
                                return "Invalid number.";
                            }
                            return null;
                        },
                        s -> {
                            try {
                                float raw = Float.parseFloat(s);
                                if (!Float.isFinite(raw)) return "Invalid number.";
                                float next;
                                if (allowTypedOutsideRange) {
                                    next = raw;
                                } else {
                                    // Typed values are snapped and clamped the same way as dragged
                                    // ones. For example, 0.37 with step 0.1 becomes about 0.4 for
                                    // the label scale.
                                    float stepped = (Float.isFinite(step) && step > 0f) ? (Math.round(raw / step) * step) : raw;
                                    next = net.minecraft.util.Mth.clamp(stepped, min, max);
                                }
                                // The setter can store null when the value matches the global, as
                                // the screen's callbacks do.
                                if (setter != null) setter.accept(next);
                                updateMessage();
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
}
