/*
 * A float slider over a min to max range that keeps no value of its own. updateMessage rereads the
 * getter each time to place the knob and build the label. applyValue maps the knob back to a
 * number, snaps it to step, clamps it and passes it to the setter before rereading. A button-1
 * click opens a numeric input screen; with allowTypedOutsideRange set, typed values skip
 * validation, snapping and clamping.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.compat.CompatSliderButton;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

final class StylistRangedFloatSlider extends CompatSliderButton {
    private final Supplier<Float> getter;
    private final Consumer<Float> setter;
    private final float min;
    private final float max;
    private final float step;
    private final Function<Float, net.minecraft.network.chat.Component> label;
    /**
     * When true, the input screen gets no validator and typed numbers reach the setter unchanged.
     */
    private final boolean allowTypedOutsideRange;

    StylistRangedFloatSlider(int x, int y, int w, int h, Supplier<Float> getter, Consumer<Float> setter,
                             float min, float max, float step, Function<Float, net.minecraft.network.chat.Component> label) {
        this(x, y, w, h, getter, setter, min, max, step, label, false);
    }

    StylistRangedFloatSlider(int x, int y, int w, int h, Supplier<Float> getter, Consumer<Float> setter,
                             float min, float max, float step,
                             Function<Float, net.minecraft.network.chat.Component> label,
                             boolean allowTypedOutsideRange) {
        super(x, y, w, h, net.minecraft.network.chat.Component.empty(), 0.0D);
        this.getter = getter;
        this.setter = setter;
        this.min = min;
        this.max = max;
        this.step = step;
        this.label = label;
        this.allowTypedOutsideRange = allowTypedOutsideRange;
        // Needed here because the superclass was given an empty label and a knob of 0.
        updateMessage();
    }

    @Override
    protected void updateMessage() {
        float got = getter != null ? getter.get() : Float.NaN;
        // A missing or non-finite value parks the knob at min, and an out-of-range value pins it
        // to the nearer end, while the label still shows the raw value.
        float knob = Float.isFinite(got) ? Mth.clamp(got, min, max) : min;
        // The 0.0001 floor avoids dividing by zero when min equals max; with min 0 and max 2, a
        // value of 0.5 gives a knob fraction of 0.25.
        this.value = (knob - min) / Math.max(0.0001F, (max - min));
        setMessage(label.apply(got));
    }

    @Override
    protected void applyValue() {
        float raw = (float) (min + (max - min) * value);
        // Snaps to the nearest multiple of step, and a step of 0 or less turns snapping off; with
        // min 0, max 2, step 0.25 and knob 0.3, raw is 0.6, 0.6 / 0.25 = 2.4 rounds to 2, so 0.5
        // is stored.
        float stepped = step <= 0.0F ? raw : Math.round(raw / step) * step;
        float clamped = Mth.clamp(stepped, min, max);
        setter.accept(clamped);
        // Rereading moves the knob onto the snapped value the setter received.
        updateMessage();
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        updateMessage();
        UiSliderUtil.renderSlider(guiGraphics, mouseX, mouseY, getX(), getY(), getWidth(), getHeight(),
                value, Double.NaN, getMessage(), active, isHovered);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event == null || !active || !visible || SdlInputCompat.legacyMouseButton(event) != 1 || !isMouseOver(event.x(), event.y())) {
            return super.mouseClicked(event, doubleClick);
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return true;
        }
        Screen parent = ClientScreenCompat.screen(mc);
        float got = getter != null ? getter.get() : Float.NaN;
        // Locale.ROOT keeps a dot as the decimal separator so Float.parseFloat can read the text
        // back, and a NaN or infinite value leaves the field empty.
        String initial = Float.isFinite(got) ? String.format(Locale.ROOT, "%.3f", got) : "";
        mc.setScreenAndShow(new NumericInputScreen(
                parent,
                Component.literal("Set Value"),
                Component.literal("Value"),
                initial,
                initial,
                false,
                NumericInputScreen.floatFilter(),
                allowTypedOutsideRange ? null : input -> {
                    try {
                        float v = Float.parseFloat(input);
                        // Float.parseFloat accepts NaN and Infinity, so finiteness is checked
                        // apart from the range test.
                        if (!Float.isFinite(v)) {
                            return "Invalid number.";
                        }
                        if (v < min || v > max) {
                            return "Value outside allowed range.";
                        }
                        return null;
                    } catch (NumberFormatException ex) {
                        return "Invalid number.";
                    }
                },
                input -> {
                    try {
                        float raw = Float.parseFloat(input);
                        if (!Float.isFinite(raw)) {
                            return "Invalid number.";
                        }
                        float next;
                        if (allowTypedOutsideRange) {
                            next = raw;
                        } else {
                            // Snapping comes before clamping, so a snapped result past an end is
                            // pulled back: with max 1.9 and step 0.25, a typed 1.9 snaps to 2.0
                            // and is clamped to 1.9.
                            float stepped = step <= 0.0F ? raw : Math.round(raw / step) * step;
                            next = Mth.clamp(stepped, min, max);
                        }
                        setter.accept(next);
                        updateMessage();
                        return null;
                    } catch (NumberFormatException ex) {
                        return "Invalid number.";
                    }
                }));
        return true;
    }
}
