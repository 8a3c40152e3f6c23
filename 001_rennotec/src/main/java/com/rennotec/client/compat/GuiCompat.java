/*
 * Null-guarded drawing helpers for the GUI: a one-pixel outline built from fill calls, a pose
 * wrapper, screen and widget rendering, textured blits and deferred tooltips. Each method returns
 * without drawing when the graphics context, or the texture, text or font it needs, is null. Every
 * blit uses the GUI textured pipeline, and the overload without a color passes -1 (0xFFFFFFFF),
 * opaque white, which leaves texture colors untinted.
 */
package com.rennotec.client.compat;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

@Environment(EnvType.CLIENT)
public final class GuiCompat {
    private GuiCompat() {}

    /**
     * Draws the four edges as filled rectangles with exclusive right and bottom bounds. Example:
     * x=10, y=20, width=5, height=4 fills the top row 10..15 by 20..21, the bottom row 10..15 by
     * 23..24, and the side columns 10..11 and 14..15 over 21..23.
     */
    public static void renderOutline(
            GuiGraphics graphics, int x, int y, int width, int height, int color) {
        if (graphics == null || width <= 0 || height <= 0) return;
        int right = x + width;
        int bottom = y + height;
        graphics.fill(x, y, right, y + 1, color);
        graphics.fill(x, bottom - 1, right, bottom, color);
        // With height 1 or 2, the top and bottom rows already cover every pixel. The side fills
        // would then span y+1 to bottom-1, an empty or inverted range, so they are skipped.
        if (height > 2) {
            graphics.fill(x, y + 1, x + 1, bottom - 1, color);
            graphics.fill(right - 1, y + 1, right, bottom - 1, color);
        }
    }

    /**
     * Returns a new wrapper on each call. A null graphics yields a wrapper whose every method does
     * nothing.
     */
    public static GuiPoseCompat pose(GuiGraphics graphics) {
        return new GuiPoseCompat(graphics);
    }

    public static void beginOverlay(GuiGraphics graphics) {
        if (graphics == null) return;
    }

    public static void renderScreen(
            Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (screen != null && graphics != null) {
            screen.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    public static void render(
            Renderable renderable, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (renderable != null && graphics != null) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draws width by height pixels taken from (u, v) in a texture of textureWidth by
     * textureHeight, tinted by the ARGB color. The sampled region is the same size as the drawn
     * one.
     */
    public static void blit(
            GuiGraphics graphics,
            Identifier texture,
            int x,
            int y,
            float u,
            float v,
            int width,
            int height,
            int textureWidth,
            int textureHeight,
            int color) {
        if (graphics == null || texture == null) return;
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                texture,
                x,
                y,
                u,
                v,
                width,
                height,
                textureWidth,
                textureHeight,
                color);
    }

    /**
     * Samples a sourceWidth by sourceHeight region at (u, v) and stretches it to width by height
     * on screen, without a tint argument.
     */
    public static void blit(
            GuiGraphics graphics,
            Identifier texture,
            int x,
            int y,
            float u,
            float v,
            int width,
            int height,
            int sourceWidth,
            int sourceHeight,
            int textureWidth,
            int textureHeight) {
        if (graphics == null || texture == null) return;
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                texture,
                x,
                y,
                u,
                v,
                width,
                height,
                sourceWidth,
                sourceHeight,
                textureWidth,
                textureHeight);
    }

    public static void blit(
            GuiGraphics graphics,
            Identifier texture,
            int x,
            int y,
            float u,
            float v,
            int width,
            int height,
            int textureWidth,
            int textureHeight) {
        blit(graphics, texture, x, y, u, v, width, height, textureWidth, textureHeight, -1);
    }

    /**
     * Combines the scaled source region of the overload above with an ARGB tint.
     */
    public static void blit(
            GuiGraphics graphics,
            Identifier texture,
            int x,
            int y,
            float u,
            float v,
            int width,
            int height,
            int sourceWidth,
            int sourceHeight,
            int textureWidth,
            int textureHeight,
            int color) {
        if (graphics == null || texture == null) return;
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                texture,
                x,
                y,
                u,
                v,
                width,
                height,
                sourceWidth,
                sourceHeight,
                textureWidth,
                textureHeight,
                color);
    }

    /**
     * Does not draw now: it hands the tooltip to the graphics context for the next frame, anchored
     * at the mouse position.
     */
    public static void tooltip(GuiGraphics graphics, Component text, int mouseX, int mouseY) {
        if (graphics == null || text == null) return;
        graphics.setTooltipForNextFrame(text, mouseX, mouseY);
    }

    public static void tooltip(GuiGraphics graphics, Font font, List<Component> lines, int mouseX, int mouseY) {
        // An empty line list is treated like null and sets no tooltip. The font is needed to lay
        // out the multi-line tooltip.
        if (graphics == null || font == null || lines == null || lines.isEmpty()) return;
        graphics.setComponentTooltipForNextFrame(font, lines, mouseX, mouseY);
    }
}
