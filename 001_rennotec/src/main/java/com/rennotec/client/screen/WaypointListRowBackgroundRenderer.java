/*
 * Paints one row's background layers and returns the base fill color. It first picks at most one
 * fill by priority: the four drop-state cases apply only when the row is the drop target, followed
 * by selection, marquee, hover and multi-selection. It then layers on fading glows for a recent
 * drop success and for the dimConvertHighlight flag, one-pixel top and bottom lines for a rejected
 * drop and for drop-target states, and a waypoint-colored stripe at the indent. A full outline is
 * added for multi-selected rows. Every color's alpha is scaled by entryAnim, so layers fade in
 * with the row.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ColorUtil;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Row background, hover/drop highlight and multi-selection outline rendering.
 */
@Environment(EnvType.CLIENT)
final class WaypointListRowBackgroundRenderer {
    private WaypointListRowBackgroundRenderer() {
    }

    static int render(GuiGraphics guiGraphics,
                      int rowLeft,
                      int rowRight,
                      int drawY,
                      int rowHeight,
                      int indent,
                      int waypointColor,
                      float entryAnim,
                      boolean showPreciseInvalid,
                      boolean showPreciseMoveInto,
                      boolean showInvalidRow,
                      boolean showDropIntoRow,
                      boolean showDropIntoIntentOnly,
                      boolean isDropTarget,
                      boolean isSelected,
                      boolean inMarquee,
                      boolean hovered,
                      boolean isMulti,
                      boolean dropSuccess,
                      boolean dropRejected,
                      boolean dimConvertHighlight,
                      long nowMs,
                      long lastDropSuccessAtMs,
                      long lastDimConvertHighlightAtMs) {
        // Stays 0 when no fill case matches. That zero is returned so the content renderer knows
        // no fill was drawn.
        int bg = 0;
        // The first matching case wins: a row that is both selected and hovered gets the selected
        // fill, and a drop-target state outranks selection.
        if (showPreciseInvalid && isDropTarget) {
            bg = 0x1F3B0E0E;
        } else if (showPreciseMoveInto && isDropTarget) {
            bg = 0x1C2A3D33;
        } else if (showInvalidRow && isDropTarget) {
            bg = 0x663B0E0E;
        } else if (showDropIntoRow && isDropTarget) {
            bg = showDropIntoIntentOnly ? 0x1F2C3C31 : 0x263A4C3C;
        } else if (isSelected) {
            bg = 0x50335468;
        } else if (inMarquee) {
            bg = 0x3530627A;
        } else if (hovered) {
            bg = 0x2A2A2A2A;
        } else if (isMulti) {
            bg = 0x3330577A;
        }

        if (bg != 0) {
            guiGraphics.fill(rowLeft + 1, drawY, rowRight - 1, drawY + rowHeight, scaleAlpha(bg, entryAnim));
        }

        // Fades linearly from alpha 70 over 260 ms. At 130 ms, t is 0.5 and alpha is 35; from 260
        // ms on, alpha is 0.
        if (dropSuccess) {
            double t = (nowMs - lastDropSuccessAtMs) / 260.0;
            int alpha = (int) Math.round(70 * Math.max(0.0, 1.0 - t));
            int glow = (alpha << 24) | 0x4C9AFF;
            guiGraphics.fill(rowLeft + 1, drawY, rowRight - 1, drawY + rowHeight, scaleAlpha(glow, entryAnim));
        }

        // Fades from alpha 80 over 2000 ms; at 500 ms, t is 0.25 and alpha is 60.
        if (dimConvertHighlight) {
            double t = (nowMs - lastDimConvertHighlightAtMs) / 2000.0;
            int alpha = (int) Math.round(80 * Math.max(0.0, 1.0 - t));
            int glow = (alpha << 24) | 0xB8FF6A;
            guiGraphics.fill(rowLeft + 1, drawY, rowRight - 1, drawY + rowHeight, scaleAlpha(glow, entryAnim));
        }

        // Two one-pixel lines along the top and bottom edges, inset 1 px from each side like the
        // fill.
        if (dropRejected) {
            int border = scaleAlpha(0xB0333333, entryAnim);
            guiGraphics.fill(rowLeft + 1, drawY, rowRight - 1, drawY + 1, border);
            guiGraphics.fill(rowLeft + 1, drawY + rowHeight - 1, rowRight - 1, drawY + rowHeight, border);
        }

        // Follows the same priority as the fill. The intent-only drop-into state keeps its fill
        // but gets no border lines.
        if (showPreciseInvalid && isDropTarget) {
            int border = scaleAlpha(0x805A2A2A, entryAnim);
            guiGraphics.fill(rowLeft + 1, drawY, rowRight - 1, drawY + 1, border);
            guiGraphics.fill(rowLeft + 1, drawY + rowHeight - 1, rowRight - 1, drawY + rowHeight, border);
        } else if (showPreciseMoveInto && isDropTarget) {
            int border = scaleAlpha(0x706FB0A0, entryAnim);
            guiGraphics.fill(rowLeft + 1, drawY, rowRight - 1, drawY + 1, border);
            guiGraphics.fill(rowLeft + 1, drawY + rowHeight - 1, rowRight - 1, drawY + rowHeight, border);
        } else if (showDropIntoRow && isDropTarget && !showDropIntoIntentOnly) {
            int border = scaleAlpha(0x6A7FB0A0, entryAnim);
            guiGraphics.fill(rowLeft + 1, drawY, rowRight - 1, drawY + 1, border);
            guiGraphics.fill(rowLeft + 1, drawY + rowHeight - 1, rowRight - 1, drawY + rowHeight, border);
        }

        // 14 px per indent level, the same step the content renderer uses, so the stripe lines up
        // with the indented text.
        int indentPixels = indent * 14;
        // Takes only the waypoint color's RGB and forces full alpha. A multi-selected row that is
        // not the primary selection uses a fixed stripe color instead.
        int stripeColor = 0xFF000000 | (waypointColor & 0xFFFFFF);
        if (isMulti && !isSelected) {
            stripeColor = 0xFF4C9AFF;
        }
        int stripeX0 = rowLeft + 2 + indentPixels;
        // The stripe is 2 px wide and inset 4 px top and bottom, so a 20 px row gets a 12 px
        // stripe.
        guiGraphics.fill(stripeX0, drawY + 4, stripeX0 + 2, drawY + rowHeight - 4, scaleAlpha(stripeColor, entryAnim));

        // Outline edges are 1 px on the top and bottom and 2 px on the left and right.
        if (isMulti) {
            int borderColor = scaleAlpha(0xFF4C9AFF, entryAnim);
            guiGraphics.fill(rowLeft + 1, drawY, rowRight - 1, drawY + 1, borderColor);
            guiGraphics.fill(rowLeft + 1, drawY + rowHeight - 1, rowRight - 1, drawY + rowHeight, borderColor);
            guiGraphics.fill(rowLeft + 1, drawY, rowLeft + 3, drawY + rowHeight, borderColor);
            guiGraphics.fill(rowRight - 3, drawY, rowRight - 1, drawY + rowHeight, borderColor);
        }

        return bg;
    }

    /**
     * Multiplies only the alpha byte by the scale clamped to 0..1, keeping RGB. For example, alpha
     * 0x50 (80) at scale 0.5 gives 40, which is 0x28.
     */
    private static int scaleAlpha(int argb, float scale) {
        int a = ColorUtil.clampChannel(
                Math.round(((argb >>> 24) & 0xFF) * Mth.clamp(scale, 0f, 1f))
        );
        return (argb & 0xFFFFFF) | (a << 24);
    }
}
