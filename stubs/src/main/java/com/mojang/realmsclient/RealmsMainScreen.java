// Stand-in for Minecraft's Realms client com.mojang.realmsclient.RealmsMainScreen: the realms list; play joins a realm.
package com.mojang.realmsclient;

import com.mojang.realmsclient.dto.RealmsServer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class RealmsMainScreen extends Screen {
    private static RealmsServer lastPlayed;

    public RealmsMainScreen(Screen lastScreen) {
        super(Component.translatable("mco.title"));
    }

    /** Joins the realm: the start connects to it as a server. */
    public static void play(RealmsServer server, Screen lastScreen, boolean asCreating) {
        lastPlayed = server;
        Minecraft.getInstance().setScreen(lastScreen);
    }

    /** The realm last joined, or null. */
    public static RealmsServer lastPlayed() {
        return lastPlayed;
    }
}
