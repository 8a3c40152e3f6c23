/*
 * Stateless helpers for template list panels: hit tests for the list rectangle and its rows, plus
 * drawing of the empty-list text and a scrollbar beside the list.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Shared hit testing and scrollbar rendering for template list panels. */
final class TemplateListUi {
    private TemplateListUi() {}

    /**
     * Edges count as inside, so a point exactly at listX + listW still hits.
     */
    static boolean contains(double mouseX, double mouseY, int listX, int listY, int listW, int listH) {
        return mouseX >= listX && mouseX <= listX + listW && mouseY >= listY && mouseY <= listY + listH;
    }

    /**
     * For listY 40, rowH 12 and mouseY 70, the row is 30 / 12 = 2. With scrollRow 5 the index is
     * 7, or -1 when size is 7 or less.
     */
    static int indexAt(double mouseY, int listY, int rowH, int visibleRows, int scrollRow, int size) {
        int row = (int) ((mouseY - listY) / rowH);
        if (row < 0 || row >= visibleRows) return -1;
        int idx = scrollRow + row;
        return idx >= 0 && idx < size ? idx : -1;
    }

    static void renderEmpty(GuiGraphics g, Font font, String text, int centerX, int centerY) {
        g.drawCenteredString(font, Component.literal(text == null ? "No templates yet" : text), centerX, centerY - 4, 0xFF8FA0B3);
    }

    static void renderScrollbar(GuiGraphics g, int size, int visibleRows, int scrollRow,
                                int listX, int listY, int listW, int listH) {
        // Nothing is drawn when every entry fits; the track sits 3 pixels right of the list, is 2
        // pixels wide and spans its full height.
        if (size <= visibleRows) return;
        int trackX = listX + listW + 3;
        int trackY0 = listY;
        int trackY1 = listY + listH;
        int trackH = trackY1 - trackY0;

        var thumb = UiListViewport.scrollbarThumb(trackY0, trackH, visibleRows, size, scrollRow, 18);
        if (thumb == null) return;

        g.fill(trackX, trackY0, trackX + 2, trackY1, 0x3FFFFFFF);
        g.fill(trackX, thumb.y(), trackX + 2, thumb.y() + thumb.height(), 0xB0FFFFFF);
    }
}
