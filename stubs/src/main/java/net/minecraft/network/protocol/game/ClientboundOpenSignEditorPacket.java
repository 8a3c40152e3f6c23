// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundOpenSignEditorPacket: the server asks the client to edit a sign.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public record ClientboundOpenSignEditorPacket(BlockPos pos, boolean isFrontText) implements Packet<ClientGamePacketListener> {
}
