// Stand-in for Minecraft's Realms client com.mojang.realmsclient.dto.RealmsServer: a realm's id, name and owner.
package com.mojang.realmsclient.dto;

public class RealmsServer {
    public long id;
    public String name;
    public String owner;

    public RealmsServer(long id, String name, String owner) {
        this.id = id;
        this.name = name;
        this.owner = owner;
    }
}
