/*
 * Static helper that draws the same dimmed, shadowed, outlined panel with header and centred title
 * as the modal base, but with fixed colours. It pushes a scale and leaves it open, so callers draw
 * their content in scaled space and must pop the matrix themselves.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class ScaledPanelFrame {
    private ScaledPanelFrame() {}

    static Mouse render(GuiGraphics g, Font font, Component title,
                        int mouseX, int mouseY, int width, int height, float scale,
                        int panelX, int panelY, int panelW, int panelH) {
        // Computed before scaling so callers get the mouse in the same virtual coordinates as the
        // panel.
        Mouse mouse = scaledMouse(mouseX, mouseY, scale);
        GuiCompat.pose(g).pushMatrix();
        GuiCompat.pose(g).scale(scale, scale);
        g.fill(0, 0, width, height, 0x8C000000);
        g.fill(panelX - 6, panelY - 6, panelX + panelW + 6,
                panelY + panelH + 6, 0x30000000);
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xB0101010);
        GuiCompat.renderOutline(g, panelX, panelY, panelW, panelH, 0x30FFFFFF);
        g.fill(panelX, panelY, panelX + panelW, panelY + 24, 0x80202020);
        g.drawCenteredString(font, title, panelX + panelW / 2, panelY + 8, 0xFFEAEAEA);
        return mouse;
    }

    static Mouse scaledMouse(int mouseX, int mouseY, float scale) {
        // Rounds the divided position; x 301 at scale 2.0 gives 150.5, which rounds to 151.
        return new Mouse(Math.round(mouseX / scale), Math.round(mouseY / scale));
    }

    record Mouse(int x, int y) {}
}
