// Stand-in for Minecraft's net.minecraft.server.Services: the Mojang services the client uses.
package net.minecraft.server;

import com.mojang.authlib.minecraft.MinecraftSessionService;

public record Services(MinecraftSessionService sessionService) {
}
