/*
 * Draws the parts of the icon preview box: the background frame, a centered item, a centered
 * letter, or a custom texture scaled to fit.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.label.CustomIcons;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

final class WaypointIconPreviewRenderer {
    private WaypointIconPreviewRenderer() {
    }

    /**
     * The fill goes first and the outline is drawn over the same rectangle.
     */
    static void renderBox(GuiGraphics guiGraphics, int x, int y, int w, int h) {
        guiGraphics.fill(x, y, x + w, y + h, 0x32101010);
        GuiCompat.renderOutline(guiGraphics, x, y, w, h, 0x45FFFFFF);
    }

    static void renderBlockStack(GuiGraphics guiGraphics, ItemStack stack, int x, int y, int w, int h) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        try {
            // Centers the 16-pixel item; in a box under 16 pixels the offset clamps at 0, so the
            // item sits at the top-left. Any exception from item rendering is swallowed and
            // nothing is drawn.
            guiGraphics.renderItem(stack, x + Math.max(0, (w - 16) / 2), y + Math.max(0, (h - 16) / 2));
        } catch (Exception ignored) {
        }
    }

    static void renderInitial(GuiGraphics guiGraphics, Font font, String initial, int x, int y, int w, int h) {
        int textW = font.width(initial);
        int textX = x + Math.max(0, (w - textW) / 2);
        int textY = y + Math.max(0, (h - font.lineHeight) / 2);
        guiGraphics.drawString(font, Component.literal(initial), textX, textY, 0xFFFFFFFF, false);
    }

    /**
     * An unresolved texture or an empty box draws "?" instead. Otherwise one scale fits the
     * texture in the box and keeps its aspect; missing pixel dimensions fall back to the box size,
     * giving a scale of 1. Example: a 32x16 texture in a 20x20 box scales by 0.625 to 20x10 and is
     * drawn 5 pixels down.
     */
    static void renderCustom(GuiGraphics guiGraphics, Font font, String filename, int x, int y, int boxW, int boxH) {
        Identifier tex = CustomIcons.resolve(filename);
        if (tex == null || boxW <= 0 || boxH <= 0) {
            guiGraphics.drawCenteredString(font, Component.literal("?"), x + boxW / 2, y + Math.max(0, (boxH - font.lineHeight) / 2), 0xFFFF8080);
            return;
        }

        int[] dims = CustomIcons.pixelSize(filename);
        int texW = dims != null ? dims[0] : boxW;
        int texH = dims != null ? dims[1] : boxH;
        float fit = Math.min((float) boxW / Math.max(1, texW), (float) boxH / Math.max(1, texH));
        int drawW = Math.max(1, Math.round(texW * fit));
        int drawH = Math.max(1, Math.round(texH * fit));
        int drawX = x + Math.max(0, (boxW - drawW) / 2);
        int drawY = y + Math.max(0, (boxH - drawH) / 2);
        // The whole texture is sampled, since the region and texture sizes are both texW by texH.
        GuiCompat.blit(guiGraphics, tex, drawX, drawY, 0.0f, 0.0f, drawW, drawH, texW, texH, texW, texH);
    }
}
