package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Shared look of the mod's panels, rows and switches: translucent dark fills, faint white
 * outlines and the 0xFF4C9AFF accent, as in the widgets beside it.
 */
final class UiStyle {
    private static final int ACCENT = 0xFF4C9AFF;

    private UiStyle() {
    }

    /**
     * A card behind a group of controls. Sizes of zero or less draw nothing.
     */
    static void drawPanelContainer(GuiGraphics g, int x, int y, int w, int h) {
        if (g == null || w <= 0 || h <= 0) return;
        UiRenderUtil.fillRounded(g, x, y, x + w, y + h, 0x50080808);
        UiRenderUtil.outlineRounded(g, x, y, x + w, y + h, 0x30FFFFFF);
    }

    /**
     * Pressed rows are darker than hovered ones; an inactive row gets the faintest fill and
     * outline.
     */
    static void drawRowBackground(GuiGraphics g, int x, int y, int w, int h, boolean hovered, boolean pressed, boolean active) {
        if (g == null || w <= 0 || h <= 0) return;
        int fill;
        int border;
        if (!active) {
            fill = 0x20101010;
            border = 0x20FFFFFF;
        } else if (pressed) {
            fill = 0x60101010;
            border = 0x55FFFFFF;
        } else if (hovered) {
            fill = 0x48181818;
            border = 0x55FFFFFF;
        } else {
            fill = 0x30101010;
            border = 0x30FFFFFF;
        }
        g.fill(x, y, x + w, y + h, fill);
        GuiCompat.renderOutline(g, x, y, w, h, border);
    }

    /**
     * Rows of width 6, 4 and 2 form a downward caret centred in the box.
     */
    static void drawDropdownCaret(GuiGraphics g, int x, int y, int w, int h, boolean active) {
        if (g == null || w <= 0 || h <= 0) return;
        int color = active ? 0xCCFFFFFF : 0x55FFFFFF;
        int cx = x + w / 2;
        int cy = y + h / 2;
        g.fill(cx - 3, cy - 1, cx + 3, cy, color);
        g.fill(cx - 2, cy, cx + 2, cy + 1, color);
        g.fill(cx - 1, cy + 1, cx + 1, cy + 2, color);
    }

    /** A 1 px line under a row. */
    static void drawRowDivider(GuiGraphics g, int x, int y, int w) {
        if (g == null || w <= 0) return;
        g.fill(x, y, x + w, y + 1, 0x1AFFFFFF);
    }

    /**
     * A header strip with an accent bar on the left. A non-blank title is drawn 10 px in, centred
     * vertically.
     */
    static void drawSectionHeader(GuiGraphics g, int x, int y, int w, int h, String title) {
        if (g == null || w <= 0 || h <= 0) return;
        g.fill(x, y, x + w, y + h, 0x28000000);
        g.fill(x, y + h - 1, x + w, y + h, 0x30FFFFFF);
        g.fill(x, y + 3, x + 2, y + h - 3, ACCENT);
        if (title != null && !title.isBlank()) {
            var font = net.minecraft.client.Minecraft.getInstance().font;
            g.drawString(font, title, x + 10, y + Math.max(0, (h - font.lineHeight) / 2), 0xFFEAEAEA, false);
        }
    }

    /**
     * A switch track whose colour and knob position follow onEase (0 off, 1 on). pressVisual
     * shrinks the knob by up to 2 px while it is held.
     */
    static void drawToggleSegmentAnimated(GuiGraphics g, int x, int y, int w, int h, float onEase, float pressVisual, boolean hovered, boolean active) {
        if (g == null || w <= 0 || h <= 0) return;
        float on = Mth.clamp(onEase, 0.0F, 1.0F);
        float press = Mth.clamp(pressVisual, 0.0F, 1.0F);
        int trackOff = active ? 0x40181818 : 0x20101010;
        int trackOn = active ? 0xCC4C9AFF : 0x805D7188;
        g.fill(x, y, x + w, y + h, UiRenderUtil.argbLerp(trackOff, trackOn, on));
        GuiCompat.renderOutline(g, x, y, w, h, hovered && active ? 0x55FFFFFF : 0x30FFFFFF);

        int knobSize = Math.max(4, h - 4 - Math.round(press * 2.0F));
        int knobX = Math.round(Mth.lerp(on, x + 2, x + w - knobSize - 2));
        int knobY = y + (h - knobSize) / 2;
        int knob = active ? UiRenderUtil.argbLerp(0xFFE6E6E6, 0xFFEAF4FF, on) : 0xFF9AA6B2;
        g.fill(knobX, knobY, knobX + knobSize, knobY + knobSize, knob);
        GuiCompat.renderOutline(g, knobX, knobY, knobSize, knobSize, 0x60FFFFFF);
    }
}
