/*
 * Slider that edits a scale exponent through the logarithmic mapping in WaypointScaleExponentMath,
 * reading and writing it through a getter and a setter. The slider position is the only local
 * state. refreshFromConfig sets it from the stored exponent, applyValue converts it back and
 * stores it, and the label is rebuilt from it every frame. A right click opens a
 * NumericInputScreen whose validator and apply callback accept only a positive exponent.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.compat.CompatSliderButton;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class WaypointScaleExponentSlider extends CompatSliderButton {
    private final DoubleSupplier getter;
    private final DoubleConsumer setter;

    private WaypointScaleExponentSlider(int x, int y, int width, int height, DoubleSupplier getter, DoubleConsumer setter) {
        super(x, y, width, height, Component.empty(), 0.0D);
        this.getter = getter;
        this.setter = setter;
        refreshFromConfig();
    }

    void refreshFromConfig() {
        double exp = this.getter.getAsDouble();
        // Zero or negative stored values are shown at the bottom of the range.
        if (exp <= 0.0D) exp = WaypointScaleExponentMath.UI_MIN;
        this.value = WaypointScaleExponentMath.exponentToSlider(exp);
        updateMessage();
    }

    protected void updateMessage() {
        double exp = WaypointScaleExponentMath.sliderToExponent(this.value);
        // Curve is the exponent times 100, rounded; e.g. 0.1 is labelled 0.1 with Curve 10.
        int curve = (int) Math.round(exp * 100.0D);
        String msg = "Waypoint Scale Exponent: " + WaypointScaleExponentMath.formatForUi(exp) + " (Curve: " + curve + ")";
        setMessage(Component.literal(msg));
    }

    protected void applyValue() {
        double exp = WaypointScaleExponentMath.sliderToExponent(this.value);
        // Only stores the value; the label catches up in the next renderWidget.
        this.setter.accept(exp);
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        updateMessage();
        // Draws through the shared slider renderer, passing NaN as the default position.
        UiSliderUtil.renderSlider(guiGraphics, mouseX, mouseY,
            getX(), getY(), getWidth(), getHeight(),
            this.value, Double.NaN,
            getMessage(), this.active, this.isHovered);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event != null && this.active && this.visible && SdlInputCompat.legacyMouseButton(event) == 1 && isMouseOver(event.x(), event.y())) {
            Minecraft mc = Minecraft.getInstance();
            // Without a client instance the right click is still consumed.
            if (mc == null) return true;

            Screen parent = ClientScreenCompat.screen(mc);
            double got = this.getter.getAsDouble();
            // Non-finite or non-positive stored values are prefilled as the range minimum.
            if (!Double.isFinite(got) || got <= 0.0D) got = WaypointScaleExponentMath.UI_MIN;

            String initial = WaypointScaleExponentMath.formatForUi(got);
            // The editor is offered 0.1 as its default text.
            String def = WaypointScaleExponentMath.formatForUi(0.10D);

            mc.setScreenAndShow(new NumericInputScreen(
                parent,
                Component.literal("Set Value"),
                Component.literal("Value"),
                initial,
                def,
                false,
                NumericInputScreen.floatFilter(),
                (String s) -> {
                    try {
                        double v = Double.parseDouble(s);
                        // The validator returns null to accept and a message otherwise; the range
                        // bounds are inclusive.
                        if (!Double.isFinite(v) || v <= 0.0D) return "Enter a positive number.";
                        if (v < WaypointScaleExponentMath.UI_MIN || v > WaypointScaleExponentMath.UI_MAX) return "Value outside allowed range.";
                        return null;
                    } catch (NumberFormatException ignored) {
                        return "Invalid number.";
                    }
                },
                (String s2) -> {
                    try {
                        double v2 = Double.parseDouble(s2);
                        if (!Double.isFinite(v2) || v2 <= 0.0D) return "Enter a positive number.";
                        // The apply callback clamps into the range instead of rejecting, then
                        // re-reads the stored value.
                        this.setter.accept(WaypointScaleExponentMath.clampExponent(v2));
                        refreshFromConfig();
                        return null;
                    } catch (NumberFormatException ignored) {
                        return "Invalid number.";
                    }
                }
            ));
            return true;
        }

        // All other clicks go to the base slider.
        return super.mouseClicked(event, doubleClick);
    }
}
