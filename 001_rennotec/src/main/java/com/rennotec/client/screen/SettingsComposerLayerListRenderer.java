/*
 * Draws the composer's layer list. It draws one row per layer kind, with the last kind in the list
 * at the top, then an optional "Block properties" button row, then a drop outline while a drag is
 * under way. The row height, gap and 30-pixel top offset repeat the values in
 * SettingsComposerPanelGeometry, so drawn rows line up with its hit tests only while both stay
 * equal. All per-layer data arrives as callbacks and flags, and nothing is stored between frames.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.label.compose.LabelComposition;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class SettingsComposerLayerListRenderer {
    private SettingsComposerLayerListRenderer() {}

    static void renderLayerList(GuiGraphics g, Font font, LabelComposition comp,
                                int panelX, int panelY, int panelW, int composerRowH,
                                int mouseX, int mouseY,
                                List<String> kinds,
                                Function<String, Identifier> layerIcon,
                                Function<String, String> layerLabel,
                                Predicate<String> selected,
                                Predicate<String> visible,
                                boolean layerDragActive,
                                boolean layerDragMoved,
                                String layerDragKind,
                                double layerDragCurY,
                                double layerDragAnchorOffY,
                                boolean blockRenderAvailable,
                                int blockRenderRowY,
                                boolean blockRenderVisible,
                                Identifier blockRenderIcon) {
        // With composerRowH 20, layerRowH is max(26, 26) = 26 and stride is 34. Display row 2 then
        // starts at baseY + 68.
        final int baseY = panelY + 30;
        final int layerRowH = Math.max(26, composerRowH + 6);
        final int layerRowGap = 8;
        final int stride = layerRowH + layerRowGap;

        final int rowLeft = panelX + 2;
        final int rowRight = panelX + panelW - 2;
        final int handleX = panelX + 8;
        final int handleW = 16;
        final int checkSize = 14;
        final int checkX = rowRight - checkSize - 8;
        final int labelX = handleX + handleW + 6;

        int n = kinds.size();
        for (int disp = 0; disp < n; disp++) {
            // Rows are drawn in reverse data order: display row 0 shows the last kind in the list.
            String kind = kinds.get(n - 1 - disp);
            int y = baseY + disp * stride;
            renderLayerRow(g, font,
                    layerIcon.apply(kind),
                    layerLabel.apply(kind),
                    selected.test(kind),
                    mouseX >= rowLeft && mouseX <= rowRight && mouseY >= y - 2 && mouseY <= y + layerRowH + 2,
                    layerDragActive && kind.equals(layerDragKind),
                    visible.test(kind),
                    y, layerRowH, rowLeft, rowRight, handleX, checkX, checkSize, labelX);
        }
        // The block row is placed at a Y that the caller passes in, not in the stride sequence, so
        // it can sit lower than the layer rows.
        if (blockRenderAvailable) {
            renderBlockDisplayLayerRow(g, font,
                    blockRenderIcon,
                    mouseX >= rowLeft && mouseX <= rowRight && mouseY >= blockRenderRowY - 2 && mouseY <= blockRenderRowY + layerRowH + 2,
                    blockRenderVisible,
                    blockRenderRowY, layerRowH, rowLeft, rowRight, handleX, checkX, checkSize, labelX);
        }

        // The outline follows the cursor minus the grab offset, so the row does not jump to the
        // cursor when it is picked up. The outline appears only once the drag has actually moved.
        if (layerDragActive && layerDragMoved && layerDragKind != null && !layerDragKind.isEmpty()) {
            int gy = (int) Math.round(layerDragCurY - layerDragAnchorOffY);
            // The clamp keeps the outline between just above the first row and one stride past the
            // last row. With 3 layers and a stride of 34, that range is baseY-8 to baseY+102.
            gy = net.minecraft.util.Mth.clamp(gy, baseY - 8, baseY + n * stride);
            GuiCompat.renderOutline(g, rowLeft, gy - 1, rowRight - rowLeft, layerRowH + 2, 0xFF4C9AFF);
        }
    }

    static void renderLayerRow(GuiGraphics g, Font font,
                               Identifier layerIcon,
                               String label,
                               boolean selected,
                               boolean hovered,
                               boolean dragging,
                               boolean visible,
                               int y,
                               int layerRowH,
                               int rowLeft,
                               int rowRight,
                               int handleX,
                               int checkX,
                               int checkSize,
                               int labelX) {
        // Only one background is drawn per row: dragging wins over selected, and selected wins
        // over hovered. Selected rows also get a 2-pixel accent bar on the left edge.
        if (dragging) {
            g.fill(rowLeft, y - 2, rowRight, y + layerRowH + 2, 0x30000000);
            GuiCompat.renderOutline(g, rowLeft, y - 2, rowRight - rowLeft, layerRowH + 4, 0x604C9AFF);
        } else if (selected) {
            g.fill(rowLeft, y - 2, rowRight, y + layerRowH + 2, 0x264C9AFF);
            g.fill(rowLeft, y - 2, rowLeft + 2, y + layerRowH + 2, 0xFF4C9AFF);
        } else if (hovered) {
            g.fill(rowLeft, y - 2, rowRight, y + layerRowH + 2, 0x14FFFFFF);
        }

        // The same colour tints both the icon and the text, so hidden layers grey out as a whole.
        int labelColor = layerColor(visible, selected);
        if (layerIcon != null) {
            // Centers the 16-pixel icon vertically in the row. The text is centered the same way
            // using a 9-pixel line, plus 1.
            int iconY = y + (layerRowH - 16) / 2;
            GuiCompat.blit(g, layerIcon, handleX, iconY,
                    0f, 0f, 16, 16, 16, 16, labelColor);
        }
        g.drawString(font, Component.literal(label), labelX, y + (layerRowH - 9) / 2 + 1,
                labelColor, false);

        // The checkbox is centered vertically and right-aligned 8 pixels inside the row.
        renderVisibilityCheckbox(g, checkX, y + (layerRowH - checkSize) / 2, checkSize, visible);
    }

    static void renderBlockDisplayLayerRow(GuiGraphics g, Font font,
                                           Identifier layerIcon,
                                           boolean hovered,
                                           boolean visible,
                                           int y,
                                           int layerRowH,
                                           int rowLeft,
                                           int rowRight,
                                           int handleX,
                                           int checkX,
                                           int checkSize,
                                           int labelX) {
        Component label = Component.literal("Block properties");
        int buttonX = rowLeft + 2;
        int buttonY = y;
        int iconW = layerIcon != null ? 22 : 0;
        // The button spans the rest of the row, but it is widened if the padding, icon and label
        // text need more room, so it can run past rowRight.
        int buttonW = Math.max(Math.max(0, rowRight - buttonX), 8 + iconW + font.width(label) + 8);
        int buttonH = layerRowH;
        // Skips drawing when either dimension ends up zero or negative.
        if (buttonW <= 0 || buttonH <= 0) {
            return;
        }

        int bg = hovered ? 0x8A404040 : 0x70303030;
        int border = hovered ? 0x70FFFFFF : 0x45FFFFFF;
        g.fill(buttonX, buttonY, buttonX + buttonW, buttonY + buttonH, bg);
        GuiCompat.renderOutline(g, buttonX, buttonY, buttonW, buttonH, border);
        // Draws a faint one-pixel line just inside the top edge of the button.
        g.hLine(buttonX + 1, buttonX + buttonW - 2, buttonY + 1, 0x16FFFFFF);

        int textX = buttonX + 8;
        if (layerIcon != null) {
            int iconY = buttonY + (buttonH - 16) / 2;
            WaypointListRenderUtil.blitTintedScaledIcon(g, layerIcon,
                    textX, iconY, 16, 16, 16, 0xFFFFFFFF);
            // The text is shifted past the 16-pixel icon plus a 6-pixel gap.
            textX += 22;
        }

        // The text is centered on the font's real line height. A row shorter than the font is
        // clamped so the text starts at the top.
        int textY = buttonY + Math.max(0, (buttonH - font.lineHeight) / 2) + 1;
        g.drawString(font, label, textX, textY, 0xFFFFFFFF, false);
    }

    static int layerColor(boolean visible, boolean selected) {
        // Hidden layers are grey whatever their selection. Visible layers are white when selected
        // and light grey otherwise.
        return visible ? (selected ? 0xFFFFFFFF : 0xFFE0E0E0) : 0xFF666666;
    }

    /**
     * Draws a dark square with an outline. The outline is accent blue when the layer is visible
     * and grey when hidden; a visible layer also gets a filled inner square inset 2 pixels.
     */
    private static void renderVisibilityCheckbox(GuiGraphics g, int x, int y, int size, boolean visible) {
        g.fill(x, y, x + size, y + size, 0xFF1B1B1B);
        GuiCompat.renderOutline(g, x, y, size, size, visible ? 0xFF4C9AFF : 0xFF777777);
        if (visible) {
            g.fill(x + 2, y + 2, x + size - 2, y + size - 2, 0xFF4C9AFF);
        }
    }
}
