/*
 * Clears keyboard focus from text fields when a click lands outside them. The container version
 * checks every direct EditBox child and also drops the container's focused reference when it
 * pointed at a field that was just unfocused.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;

public final class UiTextInputFocus {
    private UiTextInputFocus() {
    }

    public static void blurOutside(ContainerEventHandler screen, double mouseX, double mouseY) {
        if (screen == null) {
            return;
        }
        for (GuiEventListener child : screen.children()) {
            if (child instanceof EditBox field && blurOutside(field, mouseX, mouseY)) {
                if (screen.getFocused() == field) {
                    screen.setFocused(null);
                }
            }
        }
    }

    /**
     * Returns true only when it actually unfocused the field; a null, unfocused or hovered field
     * is left alone.
     */
    static boolean blurOutside(EditBox field, double mouseX, double mouseY) {
        if (field == null || !field.isFocused() || field.isMouseOver(mouseX, mouseY)) {
            return false;
        }
        field.setFocused(false);
        return true;
    }
}
