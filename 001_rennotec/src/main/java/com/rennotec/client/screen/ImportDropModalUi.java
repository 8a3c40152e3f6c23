/*
 * Draws an import modal with a dashed drop area, a Browse File button, a Cancel button and a close
 * glyph, and maps clicks on it to an Action for the caller to handle. It keeps no state: click and
 * render each rebuild the same geometry from the shared constants and dropHeight, so a layout
 * change in one must be mirrored in the other. render animates the opening from openedAtMs over
 * 170 ms by fading in the backdrop and growing the modal about its center.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class ImportDropModalUi {
    /**
     * NONE means no target was hit; both the close glyph and the Cancel button give CLOSE.
     */
    enum Action {
        NONE,
        BROWSE,
        CLOSE
    }

    /**
     * Anchor of the close glyph, measured back from the modal's right edge; the title is drawn on
     * the same CLOSE_Y line.
     */
    private static final int CLOSE_OFFSET_X = 27;
    private static final int CLOSE_Y = 16;
    private static final int DROP_Y = 46;
    private static final int BROWSE_W = 128;
    private static final int BROWSE_H = 22;
    private static final int CANCEL_W = 82;
    private static final int CANCEL_H = 24;

    private ImportDropModalUi() {
    }

    static Action click(int x, int y, int modalW, int modalH, double mouseX, double mouseY, int button) {
        // Only button 0 is handled; every other button gives NONE.
        if (button != 0) {
            return Action.NONE;
        }

        int closeX = x + modalW - CLOSE_OFFSET_X;
        int closeY = y + CLOSE_Y;
        // The close target extends 8 pixels left and up and 18 right and down from the anchor, the
        // same box drawCloseX uses for hover; targets are tested in the order close, browse,
        // cancel, with inclusive edges.
        if (mouseX >= closeX - 8 && mouseX <= closeX + 18 && mouseY >= closeY - 8 && mouseY <= closeY + 18) {
            return Action.CLOSE;
        }

        // For modalH 260, dropH is max(118, 164) = 164 and openY is y + 46 + 164 - 22 - 22 = y +
        // 166, so the button sits 22 pixels above the drop area's bottom.
        int dropH = dropHeight(modalH);
        int openX = x + modalW / 2 - BROWSE_W / 2;
        int openY = y + DROP_Y + dropH - BROWSE_H - 22;
        if (mouseX >= openX && mouseX <= openX + BROWSE_W && mouseY >= openY && mouseY <= openY + BROWSE_H) {
            return Action.BROWSE;
        }

        // Cancel sits 18 pixels in from the right edge and 34 up from the bottom.
        int cancelX = x + modalW - 18 - CANCEL_W;
        int cancelY = y + modalH - 34;
        if (mouseX >= cancelX && mouseX <= cancelX + CANCEL_W && mouseY >= cancelY && mouseY <= cancelY + CANCEL_H) {
            return Action.CLOSE;
        }
        return Action.NONE;
    }

    static void render(GuiGraphics graphics, Font font, int dimX, int dimY, int dimW, int dimH,
                       int x, int y, int modalW, int modalH, long openedAtMs,
                       int mouseX, int mouseY,
                       String title, String dropText) {
        GuiCompat.beginOverlay(graphics);

        float modalT = PresetLibraryRenderer.smoothAnimationProgress(openedAtMs, 170L);
        // Backdrop alpha is 24 at progress 0 and 128 at progress 1; shifting it into the top byte
        // gives black at that alpha.
        int dimAlpha = (int) (24.0F + 104.0F * modalT);
        graphics.fill(dimX, dimY, dimX + dimW, dimY + dimH, dimAlpha << 24);

        // Translating to the center, scaling and translating back makes the modal grow from 96% to
        // full size about its center rather than its corner.
        float scale = 0.96F + 0.04F * modalT;
        GuiCompat.pose(graphics).pushMatrix();
        GuiCompat.pose(graphics).translate(x + modalW / 2.0F, y + modalH / 2.0F);
        GuiCompat.pose(graphics).scale(scale, scale);
        GuiCompat.pose(graphics).translate(-(x + modalW / 2.0F), -(y + modalH / 2.0F));

        // A 3-pixel translucent halo is filled first so the opaque body covers all but its border.
        graphics.fill(x - 3, y - 3, x + modalW + 3, y + modalH + 3, 0x70353D48);
        graphics.fill(x, y, x + modalW, y + modalH, 0xF011161C);
        GuiCompat.renderOutline(graphics, x, y, modalW, modalH, 0x90606A75);

        graphics.drawCenteredString(font, Component.literal(title), x + modalW / 2, y + CLOSE_Y, 0xFFEAEAEA);
        drawCloseX(graphics, font, x + modalW - CLOSE_OFFSET_X, y + CLOSE_Y, mouseX, mouseY);

        int dropX = x + 18;
        int dropY = y + DROP_Y;
        int dropW = modalW - 36;
        int dropH = dropHeight(modalH);
        // The hover tint on the drop area is only visual; click returns no action for the drop
        // area itself.
        boolean dropHovered = mouseX >= dropX && mouseX <= dropX + dropW
                && mouseY >= dropY && mouseY <= dropY + dropH;
        graphics.fill(dropX, dropY, dropX + dropW, dropY + dropH, dropHovered ? 0x321F4D8D : 0x2A111820);
        drawDashedOutline(graphics, dropX, dropY, dropW, dropH, dropHovered ? 0xFF4C9AFF : 0x907A8490);

        int iconSize = 34;
        int iconX = x + modalW / 2 - iconSize / 2;
        int iconY = dropY + 24;
        // The 16x16 texture is stretched to 34 pixels and centered horizontally.
        GuiCompat.blit(graphics, PresetLibraryScreen.IMPORT_DROP_ICON, iconX, iconY, 0.0F, 0.0F,
                iconSize, iconSize, 16, 16, 16, 16, 0xFFEAEAEA);

        graphics.drawCenteredString(font, Component.literal(dropText), x + modalW / 2, iconY + iconSize + 20, 0xFFEAEAEA);
        graphics.drawCenteredString(font, Component.literal("or click the button below to browse"), x + modalW / 2,
                iconY + iconSize + 38, 0xFFBFC7D0);

        int openX = x + modalW / 2 - BROWSE_W / 2;
        int openY = dropY + dropH - BROWSE_H - 22;
        renderButton(graphics, font, openX, openY, BROWSE_W, BROWSE_H, "Browse File", false, true, true, mouseX, mouseY);

        int cancelX = x + modalW - 18 - CANCEL_W;
        int cancelY = y + modalH - 34;
        renderButton(graphics, font, cancelX, cancelY, CANCEL_W, CANCEL_H, "Cancel", false, false, true, mouseX, mouseY);

        GuiCompat.pose(graphics).popMatrix();
    }

    /**
     * Keeps the drop area at least 118 tall; modalH 200 gives max(118, 104) = 118.
     */
    private static int dropHeight(int modalH) {
        return Math.max(118, modalH - 96);
    }

    private static void renderButton(GuiGraphics graphics, Font font, int x, int y, int w, int h, String label,
                                     boolean danger, boolean primary, boolean active,
                                     int mouseX, int mouseY) {
        boolean hovered = active && mouseX >= x && mouseX <= x + w
                && mouseY >= y && mouseY <= y + h;
        // Inactive wins over primary, which wins over the neutral style; danger only changes the
        // border and text color.
        int bg = !active ? 0x20101010
                : primary ? (hovered ? 0x66396FB3 : 0x402B5F9F)
                : (hovered ? 0x50222222 : 0x40181818);
        int border = danger ? (hovered ? 0xFFFF5555 : 0xB0AA3333)
                : primary ? 0xFF4DA3FF
                : (hovered ? 0x55FFFFFF : 0x30FFFFFF);
        int color = danger ? 0xFFFF6666 : (active ? 0xFFEAEAEA : 0xFF8FA0B3);

        graphics.fill(x, y, x + w, y + h, bg);
        GuiCompat.renderOutline(graphics, x, y, w, h, border);
        graphics.hLine(x + 1, x + w - 2, y + 1, 0x16FFFFFF);
        graphics.drawCenteredString(font, Component.literal(label != null ? label : ""),
                x + w / 2, y + (h - 9) / 2 + 1, color);
    }

    /**
     * Draws 5-pixel dashes with 4-pixel gaps, clipping the last dash at each edge with Math.min.
     */
    private static void drawDashedOutline(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        int dash = 5;
        int gap = 4;
        for (int xx = x; xx < x + w; xx += dash + gap) {
            graphics.fill(xx, y, Math.min(xx + dash, x + w), y + 1, color);
            graphics.fill(xx, y + h - 1, Math.min(xx + dash, x + w), y + h, color);
        }
        for (int yy = y; yy < y + h; yy += dash + gap) {
            graphics.fill(x, yy, x + 1, Math.min(yy + dash, y + h), color);
            graphics.fill(x + w - 1, yy, x + w, Math.min(yy + dash, y + h), color);
        }
    }

    private static void drawCloseX(GuiGraphics graphics, Font font, int x, int y, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x - 8 && mouseX <= x + 18 && mouseY >= y - 8 && mouseY <= y + 18;
        int color = hovered ? 0xFFFFFFFF : 0xFF8FA0B3;
        // The glyph is drawn 3 pixels above the anchor so it sits on the title's line.
        graphics.drawString(font, Component.literal("x"), x, y - 3, color, false);
    }
}
