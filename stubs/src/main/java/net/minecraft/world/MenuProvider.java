// Stand-in for Minecraft's net.minecraft.world.MenuProvider: something that opens a container menu.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public interface MenuProvider {
    Component getDisplayName();
}
