// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket: a signed command the client sends (text without the slash).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundChatCommandSignedPacket(String command) implements Packet<ServerGamePacketListener> {
}
