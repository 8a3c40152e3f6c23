// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSoundPacket: a sound to play at a position.
package net.minecraft.network.protocol.game;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.network.protocol.Packet;

public record ClientboundSoundPacket(SoundEvent sound, double x, double y, double z, float volume, float pitch) implements Packet<ClientGamePacketListener> {
}
