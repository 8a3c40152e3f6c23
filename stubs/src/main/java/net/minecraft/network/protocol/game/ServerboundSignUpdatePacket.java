// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundSignUpdatePacket: the lines the player left on a sign.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;

public record ServerboundSignUpdatePacket(BlockPos pos, boolean isFrontText, String[] lines) implements Packet<ServerGamePacketListener> {
}
