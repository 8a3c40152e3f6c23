// Stand-in for Minecraft's net.minecraft.network.Connection: the link to the server; sent packets go to the start's server side.
package net.minecraft.network;

import java.net.SocketAddress;
import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;

public class Connection {
    private final SocketAddress remoteAddress;
    private final Consumer<Packet<?>> outbound;

    /** outbound: receives every packet the client sends (the start plays the server). */
    public Connection(SocketAddress remoteAddress, Consumer<Packet<?>> outbound) {
        this.remoteAddress = remoteAddress;
        this.outbound = outbound;
    }

    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public void send(Packet<?> packet) {
        outbound.accept(packet);
    }
}
