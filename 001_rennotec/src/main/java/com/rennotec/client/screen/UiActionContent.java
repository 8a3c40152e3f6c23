/*
 * Lays out and draws a control's content from an optional 16-pixel icon and a text label. The
 * label is shortened with an ellipsis to fit, then the icon, gap and label are centred as one
 * block, horizontally and vertically, inside the given rectangle.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class UiActionContent {
    private UiActionContent() {
    }

    /** Draws an optional icon, a gap, then the label, centred together as one block. */
    static void render(GuiGraphics g, int x, int y, int w, int h, Component message,
                       Identifier icon, boolean iconOnly, int color, int iconTint) {
        Font f = Minecraft.getInstance().font;
        String label = iconOnly || message == null ? "" : message.getString();
        int icon_w = icon == null ? 0 : 16;
        int gap = icon_w > 0 && !label.isEmpty() ? 6 : 0;
        // Reserves 12 pixels of padding plus the icon and gap: w=100 with an icon and a label
        // leaves 100-12-16-6=66 pixels for text.
        int text_w = Math.max(0, w - 12 - icon_w - gap);
        if (f.width(label) > text_w) {
            // If even the ellipsis does not fit, the label is dropped entirely.
            label = text_w > f.width("...")
                    ? f.plainSubstrByWidth(label, text_w - f.width("...")) + "..." : "";
        }
        // The gap is worked out again because shortening may have emptied the label, so a lone
        // icon is centred without a trailing gap.
        gap = icon_w > 0 && !label.isEmpty() ? 6 : 0;
        int content_w = icon_w + gap + f.width(label);
        int cursor_x = x + (w - content_w) / 2;
        if (icon != null) {
            GuiCompat.blit(g, icon, cursor_x, y + (h - 16) / 2, 0f, 0f,
                    16, 16, 16, 16, iconTint);
        }
        if (!label.isEmpty()) {
            g.drawString(f, Component.literal(label), cursor_x + icon_w + gap,
                    y + (h - f.lineHeight) / 2, color, false);
        }
    }
}
