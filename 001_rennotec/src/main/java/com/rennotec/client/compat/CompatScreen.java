/*
 * Base class for screens that rejects null input events with false and forwards every non-null
 * event to the normal screen handling. A left click first asks UiTextInputFocus to blur text
 * inputs outside the clicked point, and only then lets the screen dispatch the click.
 */
package com.rennotec.client.compat;

import com.rennotec.client.screen.UiTextInputFocus;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

@Environment(EnvType.CLIENT)
public abstract class CompatScreen extends Screen {
    protected CompatScreen(Component title) {
        super(title);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Checked before reading the button, since event.button() would otherwise throw on null.
        if (event == null) return false;
        // Only button 0, the left mouse button, triggers the blur; right and middle clicks leave
        // the current focus as it is. The blur runs before super.mouseClicked, so the screen's own
        // dispatch sees the updated focus.
        if (event.button() == 0) {
            UiTextInputFocus.blurOutside(this, event.x(), event.y());
        }
        return super.mouseClicked(event, doubleClick);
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

    @Override
    public boolean keyReleased(KeyEvent event) {
        return event != null && super.keyReleased(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return event != null && super.charTyped(event);
    }
}
