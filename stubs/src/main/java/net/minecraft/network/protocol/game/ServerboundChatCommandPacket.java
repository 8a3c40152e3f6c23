// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundChatCommandPacket: an unsigned command the client sends (text without the slash).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundChatCommandPacket(String command) implements Packet<ServerGamePacketListener> {
}
