// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundContainerClickPacket: a click on a container slot.
package net.minecraft.network.protocol.game;

import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.network.protocol.Packet;

public record ServerboundContainerClickPacket(int containerId, int slotNum, int buttonNum, ContainerInput containerInput) implements Packet<ServerGamePacketListener> {
}
