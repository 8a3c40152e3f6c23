// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: a message between client and server.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
