/*
 * Draws the icon grid screen. renderFrame pushes a pose scaled by the menu scale and draws the
 * backdrop, panel, header bar and title. render draws the visible cells inside a scissor
 * rectangle, asking CellState for pinned and selected status and CellPainter for each icon.
 * renderFrame pushes a matrix it does not pop, so the caller must pop it after the rest of its
 * drawing.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class IconGridRenderer {
    private IconGridRenderer() {
    }

    /**
     * Converts a window mouse coordinate to layout space, rounding down; e.g. 301 at scale 2 gives
     * 150.
     */
    static int scaledMouse(double coordinate, float screenScale) {
        return (int) Math.floor(coordinate / screenScale);
    }

    static void renderFrame(GuiGraphics g,
                            Font font,
                            Component title,
                            int screenWidth,
                            int screenHeight,
                            float screenScale,
                            int panelX,
                            int panelY,
                            int panelW,
                            int panelH) {
        GuiCompat.pose(g).pushMatrix();
        GuiCompat.pose(g).scale(screenScale, screenScale);

        // When drawn as a hosted popup, the full-screen dimming is skipped and the panel layers
        // use more opaque colors.
        if (!ScreenPopupHost.isRenderingHostedPopup()) {
            g.fill(0, 0, screenWidth, screenHeight, 0xA0000000);
        }
        g.fill(panelX - 4, panelY - 4, panelX + panelW + 4, panelY + panelH + 4,
            ScreenPopupHost.isRenderingHostedPopup() ? 0xD00B0D10 : 0x50000000);
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH,
            ScreenPopupHost.isRenderingHostedPopup() ? 0xF0101010 : 0xC0101010);
        g.fill(panelX, panelY, panelX + panelW, panelY + 24,
            ScreenPopupHost.isRenderingHostedPopup() ? 0xF0202020 : 0x80202020);
        g.drawCenteredString(font, title, panelX + panelW / 2, panelY + 8, 0xFFFFFFFF);
    }

    static <T> void render(GuiGraphics g,
                           Font font,
                           List<T> cells,
                           Grid grid,
                           int hoverIndex,
                           int separatorStartCell,
                           int separatorEndCell,
                           String separatorLabel,
                           CellState<T> state,
                           CellPainter<T> painter) {
        g.enableScissor(grid.scissorX1, grid.scissorY1, grid.scissorX2, grid.scissorY2);
        // Draws from the first visible row through one extra row, so a partly scrolled-in row
        // fills the bottom; the scissor clips the overflow. With scrollRow 2, 5 columns and 4
        // visible rows, cells 10..34 are drawn.
        int start = grid.scrollRow * grid.cols;
        int end = Math.min(cells.size(), start + (grid.visibleRows + 1) * grid.cols);
        for (int i = start; i < end; i++) {
            int local = i - start;
            int row = local / grid.cols;
            int col = local % grid.cols;
            int x = grid.x + col * grid.cell;
            int y = grid.y + row * grid.cell;

            // Indexes in [separatorStartCell, separatorEndCell) form a separator row. Only column
            // 0 draws the line and label, and no cell content is drawn there; a negative start
            // disables this.
            if (separatorStartCell >= 0 && i >= separatorStartCell && i < separatorEndCell) {
                if (col == 0) {
                    int mid = y + grid.cell / 2;
                    g.fill(grid.x, mid, grid.x + grid.w, mid + 1, 0x304C9AFF);
                    g.drawString(font, Component.literal(separatorLabel), grid.x + 2, y + 4, 0xFF8FA0B3, false);
                }
                continue;
            }

            T cell = cells.get(i);
            // A null entry leaves an empty slot with no background.
            if (cell == null) continue;

            // Drawing order is background, outline, pinned inner outline, selected double outline,
            // then hover tint; the painter runs last so the icon sits above all highlights.
            g.fill(x, y, x + grid.cell, y + grid.cell, 0x12000000);
            GuiCompat.renderOutline(g, x, y, grid.cell, grid.cell, 0x20000000);
            if (state.pinned(cell)) GuiCompat.renderOutline(g, x + 1, y + 1, grid.cell - 2, grid.cell - 2, 0xFFE7C14D);
            if (state.selected(cell)) {
                GuiCompat.renderOutline(g, x, y, grid.cell, grid.cell, 0xFFFFFFFF);
                GuiCompat.renderOutline(g, x + 1, y + 1, grid.cell - 2, grid.cell - 2, 0xFF111111);
            }
            if (i == hoverIndex) {
                g.fill(x, y, x + grid.cell, y + grid.cell, 0x204C9AFF);
                GuiCompat.renderOutline(g, x, y, grid.cell, grid.cell, 0xFF4C9AFF);
            }
            painter.paint(g, cell, x, y, grid.cell);
        }
        g.disableScissor();
    }

    /**
     * Per-cell status queried once per drawn cell.
     */
    interface CellState<T> {
        boolean pinned(T cell);

        boolean selected(T cell);
    }

    /**
     * Draws one cell's content at its top-left corner, given the square cell size.
     */
    interface CellPainter<T> {
        void paint(GuiGraphics g, T cell, int x, int y, int cellSize);
    }

    /**
     * Layout of one frame of the grid: origin, width, height, cell size, columns, visible rows and
     * scroll offset, plus scissor corners kept separate from the grid bounds.
     */
    record Grid(int x,
                int y,
                int w,
                int h,
                int cell,
                int cols,
                int visibleRows,
                int scrollRow,
                int scissorX1,
                int scissorY1,
                int scissorX2,
                int scissorY2) {
    }
}
