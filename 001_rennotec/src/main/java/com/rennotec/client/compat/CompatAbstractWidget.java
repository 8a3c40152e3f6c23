/*
 * Base class for custom widgets that answers a null mouse or key event with false without
 * involving the vanilla widget, and passes every non-null event to it unchanged.
 */
package com.rennotec.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

@Environment(EnvType.CLIENT)
public abstract class CompatAbstractWidget extends AbstractWidget {
    protected CompatAbstractWidget(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    /**
     * The && short-circuits, so the superclass never receives a null event. Returning false
     * reports the event as not consumed, so the caller can offer it to other listeners.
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
