/*
 * Reads the screen the client currently shows, giving null both when no client is passed and when
 * no screen is open.
 */
package com.rennotec.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

@Environment(EnvType.CLIENT)
public final class ClientScreenCompat {
    private ClientScreenCompat() {}

    public static Screen screen(Minecraft client) {
        return client == null ? null : client.screen;
    }
}
