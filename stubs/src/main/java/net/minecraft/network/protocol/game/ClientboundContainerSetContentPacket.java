// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket: the full contents of a container.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.world.item.ItemStack;
import net.minecraft.network.protocol.Packet;

public record ClientboundContainerSetContentPacket(int containerId, int stateId, List<ItemStack> items, ItemStack carriedItem) implements Packet<ClientGamePacketListener> {
}
