/*
 * A percent slider whose knob holds a 0 to 1 fraction while the label and stored value are whole
 * percents. Dragging relabels through updateMessage and sends the rounded, clamped percent to the
 * setter through applyValue. A button-1 click opens a numeric input screen instead, and the typed
 * number is written back through the same two methods. The label is rebuilt every frame so it
 * follows the knob.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.compat.CompatSliderButton;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class StylistPercentSlider extends CompatSliderButton {
    private final IntConsumer setter;
    private final IntFunction<net.minecraft.network.chat.Component> label;

    StylistPercentSlider(int x, int y, int w, int h, IntSupplier getter, IntConsumer setter, IntFunction<net.minecraft.network.chat.Component> label) {
        // The getter is read once per argument, and the same clamped percent both labels the
        // widget and sets the starting knob, so 75 gives a knob value of 0.75.
        super(x, y, w, h, label.apply(UiSliderUtil.clampPercent(getter.getAsInt())), UiSliderUtil.clampPercent(getter.getAsInt()) / 100.0D);
        this.setter = setter;
        this.label = label;
    }

    @Override
    protected void updateMessage() {
        // Rounds to the nearest whole percent, so a knob at 0.456 is labelled 46.
        int pct = (int) Math.round(value * 100.0D);
        setMessage(label.apply(UiSliderUtil.clampPercent(pct)));
    }

    @Override
    protected void applyValue() {
        int pct = (int) Math.round(value * 100.0D);
        setter.accept(UiSliderUtil.clampPercent(pct));
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        updateMessage();
        UiSliderUtil.renderSlider(guiGraphics, mouseX, mouseY, getX(), getY(), getWidth(), getHeight(),
                value, Double.NaN, getMessage(), active, isHovered);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Null events, inactive or hidden sliders, other buttons and clicks outside the widget
        // keep the normal slider handling.
        if (event == null || !active || !visible || SdlInputCompat.legacyMouseButton(event) != 1 || !isMouseOver(event.x(), event.y())) {
            return super.mouseClicked(event, doubleClick);
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return true;
        }
        Screen parent = ClientScreenCompat.screen(mc);
        // The current knob position, not the getter, seeds the input field.
        int initial = UiSliderUtil.clampPercent((int) Math.round(value * 100.0D));
        mc.setScreenAndShow(new NumericInputScreen(
                parent,
                Component.literal("Set Value"),
                Component.literal("Percent"),
                Integer.toString(initial),
                Integer.toString(initial),
                false,
                NumericInputScreen.intFilter(),
                input -> {
                    // Text that parses but lies outside 0 to 100 gets a range message, unparsable
                    // text gets an invalid-number message, and null is returned otherwise.
                    try {
                        int v = Integer.parseInt(input);
                        if (v < 0 || v > 100) {
                            return "Value outside allowed range (0-100).";
                        }
                        return null;
                    } catch (NumberFormatException ex) {
                        return "Invalid number.";
                    }
                },
                input -> {
                    try {
                        int v = Integer.parseInt(input);
                        v = UiSliderUtil.clampPercent(v);
                        // value must be set first because applyValue derives the percent from it;
                        // updateMessage then relabels the slider.
                        value = v / 100.0D;
                        applyValue();
                        updateMessage();
                        return null;
                    } catch (NumberFormatException ex) {
                        return "Invalid number.";
                    }
                }));
        return true;
    }
}
