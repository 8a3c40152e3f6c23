/*
 * Shows a text component to the local player, either as an overlay above the hotbar or as a line
 * added to the chat history. Both methods return without effect when the client, the message, or
 * the player or GUI they write to is null.
 */
package com.rennotec.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

@Environment(EnvType.CLIENT)
public final class ClientMessageCompat {
    private ClientMessageCompat() {}

    public static void overlay(Minecraft client, Component message) {
        if (client == null || client.player == null || message == null) return;
        // Passing true sends the text to the overlay slot instead of the chat log.
        client.player.displayClientMessage(message, true);
    }

    public static void chat(Minecraft client, Component message) {
        if (client == null || client.gui == null || message == null) return;
        client.gui.hud.getChat().addMessage(message);
    }
}
