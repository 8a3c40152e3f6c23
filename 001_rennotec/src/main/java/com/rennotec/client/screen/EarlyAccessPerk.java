/*
 * Draws a perk label and shows a fixed tooltip while the mouse is over its trailing asterisk. Each
 * frame, beginFrame stores the logical mouse position and clears the hover flag. Each render call
 * then draws the wrapped text and, for labels ending in "*", sets the flag if the mouse is inside
 * a box around that asterisk. renderTooltip must come after the render calls, since it reads the
 * flag they set.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

@Environment(EnvType.CLIENT)
final class EarlyAccessPerk {
    static final String TITLE = "Early access*";
    static final String PARTY_TITLE = "Early access to mods and releases*";
    static final String TOOLTIP = "Early access is not included in the $3/month wWaypoint Sharing tier. Choose Early Access or Early Access + wWaypoint Sharing on Patreon. Early Access alone does not include waypoint sharing.";

    private int hoverMouseX;
    private int hoverMouseY;
    private boolean hovered;

    void beginFrame(int logicalMouseX, int logicalMouseY) {
        hoverMouseX = logicalMouseX;
        hoverMouseY = logicalMouseY;
        hovered = false;
    }

    void render(GuiGraphics graphics, Font font, String text, int x, int y, int width, int color) {
        MembershipOfferRenderer.wrapped(graphics, font, text, x, y, width, color, Integer.MAX_VALUE);
        // Labels without a trailing asterisk get no hit box and leave the flag unchanged.
        if (!text.endsWith("*")) return;
        List<FormattedCharSequence> lines = font.split(Component.literal(text), width);
        if (lines.isEmpty()) return;
        int last = lines.size() - 1;
        int lastLineWidth = font.width(lines.get(last));
        MarkerBounds marker = markerBounds(x, y, lastLineWidth, last, font.lineHeight + 2, font.width("*"), font.lineHeight);
        // OR-ing lets any of several labels rendered in one frame keep the flag set.
        hovered |= marker.contains(hoverMouseX, hoverMouseY);
    }

    void renderTooltip(GuiGraphics graphics, int screenMouseX, int screenMouseY) {
        if (!hovered) return;
        GuiCompat.tooltip(graphics, Component.literal(TOOLTIP), screenMouseX, screenMouseY);
    }

    static MarkerBounds markerBounds(int x, int y, int lastLineWidth, int lastLineIndex, int lineStep, int markerWidth, int lineHeight) {
        // The box pads the asterisk by 2 on each side; x=10, y=20, width 60, index 1, step 11,
        // marker 5, height 9 gives (63, 29, 9, 13).
        return new MarkerBounds(x + lastLineWidth - markerWidth - 2, y + lastLineIndex * lineStep - 2, markerWidth + 4, lineHeight + 4);
    }

    @Environment(EnvType.CLIENT)
    record MarkerBounds(int x, int y, int width, int height) {
        boolean contains(int mouseX, int mouseY) {
            // Right and bottom edges are exclusive.
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }
}
