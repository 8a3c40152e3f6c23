// Stand-in for Minecraft's net.minecraft.client.gui.render.state.GuiItemRenderState: an item icon to draw at a GUI position.
package net.minecraft.client.gui.render.state;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.item.TrackingItemStackRenderState;

import org.joml.Matrix3x2f;

public record GuiItemRenderState(String name, Matrix3x2f pose, TrackingItemStackRenderState itemStackRenderState,
                                 int x, int y, ScreenRectangle scissorArea) {
}
