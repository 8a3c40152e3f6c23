// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundContainerClosePacket: the client closed a container.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundContainerClosePacket(int containerId) implements Packet<ServerGamePacketListener> {
}
