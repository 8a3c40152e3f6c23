// Stand-in for Minecraft's net.minecraft.network.chat.PlayerChatMessage: a player's chat message as sent.
package net.minecraft.network.chat;

import java.util.UUID;

public record PlayerChatMessage(UUID sender, String signedContent) {
}
