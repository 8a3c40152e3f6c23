// Stand-in for Minecraft's net.minecraft.client.gui.render.state.BlitRenderState: one textured GUI quad (corners, texture coordinates, colour), waiting to be drawn.
package net.minecraft.client.gui.render.state;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;

import org.joml.Matrix3x2f;

public record BlitRenderState(RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2f pose,
                              int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1, int color,
                              ScreenRectangle scissorArea, ScreenRectangle bounds) {
}
