// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundPlayerChatPacket: a player's chat message, relayed by the server.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerChatPacket(PlayerChatMessage message, ChatType.Bound chatType) implements Packet<ClientGamePacketListener> {
}
