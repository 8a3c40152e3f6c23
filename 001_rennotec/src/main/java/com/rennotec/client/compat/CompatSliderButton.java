/*
 * Base class for sliders that answers a null mouse or key event with false without touching the
 * vanilla slider, and forwards every non-null event to it. The start value goes to the superclass
 * constructor unchanged.
 */
package com.rennotec.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

@Environment(EnvType.CLIENT)
public abstract class CompatSliderButton extends AbstractSliderButton {
    protected CompatSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message, value);
    }

    /**
     * Returning false for a null event reports it as unhandled, so the caller can try other
     * listeners instead of failing inside the slider.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return event != null && super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return event != null && super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        return event != null && super.mouseDragged(event, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return event != null && super.keyPressed(event);
    }
}
