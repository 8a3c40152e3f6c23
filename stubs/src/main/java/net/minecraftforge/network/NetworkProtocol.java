// Stand-in for Forge's net.minecraftforge.network.NetworkProtocol: the connection phase a channel works in.
package net.minecraftforge.network;

public enum NetworkProtocol {
    PLAY
}
