// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSoundEntityPacket: a sound to play at an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.network.protocol.Packet;

public record ClientboundSoundEntityPacket(SoundEvent sound, int entityId, float volume, float pitch) implements Packet<ClientGamePacketListener> {
}
