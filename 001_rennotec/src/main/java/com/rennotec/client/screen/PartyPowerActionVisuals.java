/*
 * Draws the gold glowing background and bolt icon for party-power action buttons. The glow
 * strength follows a PartyPowerPulse and goes to full while hovered.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.GuiCompat;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.Identifier;

final class PartyPowerActionVisuals {
    static final Identifier BOLT = CompatId.of(
            "rennotec", "textures/gui/icons/membership_power.png");
    static final int ICON_WIDTH = 16;
    static final int ICON_GAP = 6;

    /**
     * RGB only, with zero alpha; callers OR in an alpha byte shifted into bits 24 to 31.
     */
    private static final int GOLD = 0x00EDC878;

    private PartyPowerActionVisuals() {
    }

    static void background(
            GuiGraphics graphics,
            int left,
            int top,
            int width,
            int height,
            boolean hovered,
            PartyPowerPulse pulse) {
        float intensity = pulse.actionIntensity(hovered);
        // Base alpha is 0x1C plus up to 0x32 scaled by intensity, and each outer ring divides it
        // by the square of its distance. Intensity 1 gives 78, then 19 and 8 for rings 2 and 3.
        int glow = 0x1C + Math.round(0x32 * intensity);
        for (int expansion = 1; expansion <= 3; expansion++) {
            int alpha = glow / (expansion * expansion);
            GuiCompat.renderOutline(
                    graphics,
                    left - expansion,
                    top - expansion,
                    width + expansion * 2,
                    height + expansion * 2,
                    (alpha << 24) | GOLD);
        }
        graphics.fill(left, top, left + width, top + height, 0xFF211B12);
        for (int row = 1; row < height - 1; row++) {
            // Each row adds a vertical gradient term, falling from about 22 near the top to near 0
            // at the bottom, on top of the pulse-driven base alpha.
            int alpha = 0x0C + Math.round(0x18 * intensity) + ((height - row) * 22 / height);
            graphics.fill(left + 1, top + row, left + width - 1, top + row + 1, (alpha << 24) | GOLD);
        }
        GuiCompat.renderOutline(graphics, left, top, width, height, hovered ? 0xFFFFE6A4 : 0xFFEDC878);
        graphics.hLine(
                left + 1,
                left + width - 2,
                top + 1,
                ((0x20 + Math.round(0x2D * intensity)) << 24) | 0x00FFF0BC);
    }

    static void bolt(GuiGraphics graphics, int left, int top, int color) {
        // Draws the whole 16 by 16 texture tinted by color, whose alpha byte sets its opacity.
        GuiCompat.blit(graphics, BOLT, left, top, 0, 0, ICON_WIDTH, ICON_WIDTH,
                ICON_WIDTH, ICON_WIDTH, color);
    }
}
