// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPlayerInputPacket: the movement keys the client holds.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.player.Input;
import net.minecraft.network.protocol.Packet;

public record ServerboundPlayerInputPacket(Input input) implements Packet<ServerGamePacketListener> {
}
