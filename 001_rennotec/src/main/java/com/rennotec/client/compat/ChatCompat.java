/*
 * Builds the chat click and hover events used in chat messages from a command or a text component.
 * It also classifies incoming messages: anything not shown as an overlay counts as a server system
 * message.
 */
package com.rennotec.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

@Environment(EnvType.CLIENT)
public final class ChatCompat {
    private ChatCompat() {}

    /**
     * Overlay messages return false and every other message returns true.
     */
    public static boolean isServerSystemMessage(boolean overlay) {
        return !overlay;
    }

    public static ClickEvent runCommand(String command) {
        return new ClickEvent.RunCommand(command);
    }

    public static HoverEvent showText(Component text) {
        return new HoverEvent.ShowText(text);
    }
}
