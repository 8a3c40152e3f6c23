package com.rennotec.client.compat;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4068;
import net.minecraft.class_437;

/**
 * Drawing helpers in which a null graphics context or texture makes the call a no-op.
 */
@Environment(EnvType.CLIENT)
public final class GuiCompat {
    private GuiCompat() {}

    public static void renderOutline(
            class_332 graphics, int x, int y, int width, int height, int color) {
        // Draws a one-pixel border inside the box whose right and bottom edges are exclusive.
        // Example: x=10, width=4 gives a top line covering columns 10 to 13.
        if (graphics == null || width <= 0 || height <= 0) return;
        int right = x + width;
        int bottom = y + height;
        graphics.method_25294(x, y, right, y + 1, color);
        graphics.method_25294(x, bottom - 1, right, bottom, color);
        // The side columns cover only the rows between the top and bottom lines. With height 1 or
        // 2, those lines already fill every row, so the sides are skipped.
        if (height > 2) {
            graphics.method_25294(x, y + 1, x + 1, bottom - 1, color);
            graphics.method_25294(right - 1, y + 1, right, bottom - 1, color);
        }
    }

    /**
     * Never returns null; for a null graphics context the returned object ignores every call.
     */
    public static GuiPoseCompat pose(class_332 graphics) {
        return new GuiPoseCompat(graphics);
    }

    public static void beginOverlay(class_332 graphics) {
        if (graphics == null) return;
    }

    /**
     * Skipped when either the screen or the graphics context is null.
     */
    public static void renderScreen(
            class_437 screen, class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (screen != null && graphics != null) {
            screen.method_25394(graphics, mouseX, mouseY, partialTick);
        }
    }

    public static void render(
            class_4068 renderable, class_332 graphics, int mouseX, int mouseY, float partialTick) {
        if (renderable != null && graphics != null) {
            renderable.method_25394(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * The overloads differ by parameter count. Eleven takes a colour tint, twelve a separate
     * source region, ten defaults the colour, and thirteen takes both source region and colour.
     */
    public static void blit(
            class_332 graphics,
            class_2960 texture,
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
        graphics.method_25291(
                class_10799.field_56883,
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

    public static void blit(
            class_332 graphics,
            class_2960 texture,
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
        graphics.method_25302(
                class_10799.field_56883,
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
            class_332 graphics,
            class_2960 texture,
            int x,
            int y,
            float u,
            float v,
            int width,
            int height,
            int textureWidth,
            int textureHeight) {
        // -1 is 0xFFFFFFFF, opaque white, so the texture is drawn untinted.
        blit(graphics, texture, x, y, u, v, width, height, textureWidth, textureHeight, -1);
    }

    public static void blit(
            class_332 graphics,
            class_2960 texture,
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
        graphics.method_25293(
                class_10799.field_56883,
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

    public static void tooltip(class_332 graphics, class_2561 text, int mouseX, int mouseY) {
        if (graphics == null || text == null) return;
        graphics.method_71276(text, mouseX, mouseY);
    }

    public static void tooltip(class_332 graphics, class_327 font, List<class_2561> lines, int mouseX, int mouseY) {
        // A null or empty list of lines draws no tooltip at all.
        if (graphics == null || font == null || lines == null || lines.isEmpty()) return;
        graphics.method_51434(font, lines, mouseX, mouseY);
    }
}
