// Stand-in for Minecraft's net.minecraft.client.gui.components.PlayerTabOverlay.
package net.minecraft.client.gui.components;

public class PlayerTabOverlay {
}
