// Stand-in for Minecraft's net.minecraft.client.KeyboardHandler: key presses from the player go to the open
// screen, else to the key mappings; it also holds the clipboard.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        this.clipboard = text == null ? "" : text;
    }

    /** A key went down (pressed) or up (released). */
    public void keyPress(KeyEvent event, boolean down) {
        InputConstants.setHeld(event.key(), down);
        Screen screen = minecraft.screen;
        if (screen != null) {
            if (down) {
                if (!screen.keyPressed(event) && event.key() == 41 && screen.shouldCloseOnEsc()) screen.onClose();
            } else {
                screen.keyReleased(event);
            }
            return;
        }
        InputConstants.Key key = InputConstants.getKey(event);
        if (down) KeyMapping.click(key);
        KeyMapping.set(key, down);
    }

    public void charTyped(CharacterEvent event) {
        if (minecraft.screen != null) minecraft.screen.charTyped(event);
    }
}
