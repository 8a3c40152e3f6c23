/*
 * Draws a small animated diagram of power flowing from the local player to a party folder. It
 * shows two glowing tiles joined by a line, a trail of dots moving along it, a bolt at the
 * midpoint, and YOU and PARTY labels under the tiles. All motion comes from the PartyPowerPulse
 * passed in. The class keeps no state and lays everything out in a fixed 98-pixel row.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.GuiCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.Identifier;

final class PartyPowerPreview {
    private static final Identifier FOLDER = CompatId.of(
            "rennotec", "textures/gui/icons/folder_closed.png");
    private static final int GOLD = 0x00EDC878;
    private static final int TILE = 24;

    private PartyPowerPreview() {
    }

    static void render(
            GuiGraphics graphics, Font font, int left, int top, PartyPowerPulse pulse) {
        int rowWidth = 98;
        int identityLeft = left + 4;
        // The identity tile sits 4 px in from the left and the folder tile 4 px in from the right
        // of the row. The line fills the gap with 3 px clearance on each side: lineLeft = left+31,
        // lineRight = left+67.
        int folderLeft = left + rowWidth - TILE - 4;
        int lineLeft = identityLeft + TILE + 3;
        int lineRight = folderLeft - 3;
        int centerY = top + 12;
        graphics.fill(lineLeft, centerY, lineRight, centerY + 1, 0x35EDC878);
        // The trail head moves from lineLeft to lineRight as pulse.position goes from 0 to 1.
        int travelX = lineLeft + Math.round(pulse.position() * (lineRight - lineLeft));
        for (int trail = 0; trail < 7; trail++) {
            int x = travelX - trail * 2;
            // Trail dots step back 2 px each from the head. Dots that would fall outside the line
            // are skipped rather than clamped, so the trail shortens near the ends.
            if (x < lineLeft || x + 2 > lineRight) {
                continue;
            }
            // Alpha falls by 20 per dot from 170 and is scaled by strength, so the trail
            // disappears when strength is 0.
            int alpha = Math.round(pulse.strength() * (170 - trail * 20));
            graphics.fill(x, centerY - 1, x + 2, centerY + 2, (alpha << 24) | GOLD);
        }
        int boltLeft = (lineLeft + lineRight - PartyPowerActionVisuals.ICON_WIDTH) / 2;
        // Bolt alpha runs from 180 at strength 0 to 255 at strength 1.
        int boltAlpha = 0xB4 + Math.round(pulse.strength() * 75);
        PartyPowerActionVisuals.bolt(
                graphics, boltLeft, centerY - PartyPowerActionVisuals.ICON_WIDTH / 2,
                (boltAlpha << 24) | GOLD);

        tile(graphics, identityLeft, top, TILE);
        // The folder tile's glow alpha grows with arrival, from 24 up to 62 at arrival 1. The
        // identity tile keeps a constant 24.
        tile(graphics, folderLeft, top, TILE + Math.round(pulse.arrival() * 38));
        User user = Minecraft.getInstance().getUser();
        SharePlayerFace.render(
                graphics, user.getName(), user.getProfileId().toString(), identityLeft + 4, top + 4, 16);
        GuiCompat.blit(graphics, FOLDER, folderLeft + 4, top + 4, 0, 0, 16, 16, 16, 16, 0xFFEDC878);
        // A pale tinted copy of the folder is layered over the gold one only while arrival is
        // positive, brightening it as power arrives.
        if (pulse.arrival() > 0.0f) {
            int folderAlpha = Math.round(pulse.arrival() * 100.0f);
            GuiCompat.blit(graphics, FOLDER, folderLeft + 4, top + 4, 0, 0, 16, 16, 16, 16,
                    (folderAlpha << 24) | 0x00FFF0BC);
        }
        graphics.drawString(font, "YOU", identityLeft, top + TILE + 3, 0xFFBFC7D0, false);
        String partyLabel = "PARTY";
        graphics.drawString(
                font, partyLabel, left + rowWidth - font.width(partyLabel), top + TILE + 3, 0xFFEDC878, false);
    }

    private static void tile(GuiGraphics graphics, int left, int top, int glowAlpha) {
        graphics.fill(left, top, left + TILE, top + TILE, 0xFF211E17);
        GuiCompat.renderOutline(graphics, left, top, TILE, TILE, 0x907E693D);
        for (int expansion = 1; expansion <= 3; expansion++) {
            // Each outer outline ring gets glowAlpha divided by its distance, so 24 gives 24, 12
            // and 8.
            int alpha = glowAlpha / expansion;
            GuiCompat.renderOutline(
                    graphics,
                    left - expansion,
                    top - expansion,
                    TILE + expansion * 2,
                    TILE + expansion * 2,
                    (alpha << 24) | GOLD);
        }
    }
}
