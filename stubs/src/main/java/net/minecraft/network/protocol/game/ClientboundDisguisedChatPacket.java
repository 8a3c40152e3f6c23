// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundDisguisedChatPacket: a chat message the server sends as text, with no player's signature.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundDisguisedChatPacket(Component message, ChatType.Bound chatType) implements Packet<ClientGamePacketListener> {
}
