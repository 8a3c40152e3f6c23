// Stand-in for Minecraft's net.minecraft.client.multiplayer.ServerData: a server's name and address, and whether it is a realm.
package net.minecraft.client.multiplayer;

import net.minecraft.network.chat.Component;

public class ServerData {
    public String name;
    public String ip;
    public Component motd;
    private final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public boolean isLan() {
        return type == Type.LAN;
    }

    public boolean isRealm() {
        return type == Type.REALM;
    }

    public enum Type {
        LAN,
        REALM,
        OTHER
    }
}
