/*
 * Null-guarded helpers that show a message as a player overlay or add it to HUD chat as a client
 * system line; each does nothing when a needed object or the message is null.
 */
package com.rennotec.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

public final class ClientRuntimeCompat {
    private ClientRuntimeCompat() {}

    public static void showOverlay(Minecraft client, Component message) {
        if (client != null && client.player != null && message != null) {
            client.player.sendOverlayMessage(message);
        }
    }

    public static void addClientMessage(Minecraft client, Component message) {
        ChatComponent chat = chat(client);
        if (chat != null && message != null) {
            chat.addClientSystemMessage(message);
        }
    }

    /**
     * Yields null when client, gui or hud is missing, so callers must check the result.
     */
    public static ChatComponent chat(Minecraft client) {
        return client != null && client.gui != null && client.gui.hud != null
                ? client.gui.hud.getChat()
                : null;
    }
}
