// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundContainerClosePacket: the server closed a container.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

/**
 * No codec or handle method, unlike Minecraft's packet.
 */
public final class ClientboundContainerClosePacket implements Packet<ClientGamePacketListener> {
    private final int containerId;

    public ClientboundContainerClosePacket(int containerId) {
        this.containerId = containerId;
    }

    public int getContainerId() {
        return containerId;
    }
}
