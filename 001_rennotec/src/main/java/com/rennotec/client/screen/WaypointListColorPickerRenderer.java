/*
 * Draws the parts of the waypoint color picker: a saturation/value square, a vertical hue bar, an
 * expanded overlay with a hex field and an optional reset button, a swatch strip with an
 * eyedropper and a current-color indicator, and opacity slider rows. It also computes the sizes
 * and hit rectangles that callers use to place widgets and route mouse input. Drawing methods take
 * an openProgress or alpha factor, and scaleAlpha multiplies each color's alpha byte by it so the
 * overlay can fade. The isMouseOver methods rebuild the overlay, square, hue bar and reset
 * rectangles from the same expanded position and size that the render methods receive. All members
 * are static, and the class keeps no state beyond the hue color table.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ColorUtil;
import com.rennotec.client.compat.GuiCompat;

import java.util.function.IntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

final class WaypointListColorPickerRenderer {
    /**
     * Seven opaque colors around the hue circle. The first and last are both red, so the six
     * gradients in renderHueSlider, each running from stop i to stop i+1, wrap from red back to
     * red.
     */
    private static final int[] HUE_STOPS = {
        0xFFFF0000,
        0xFFFFFF00,
        0xFF00FF00,
        0xFF00FFFF,
        0xFF0000FF,
        0xFFFF00FF,
        0xFFFF0000
    };

    /**
     * Not instantiable, because every helper is static.
     */
    private WaypointListColorPickerRenderer() {
    }

    /**
     * Saturation maps left to right and value maps bottom to top, each across size-1 pixels. For
     * example, with size 110, sat 0.5 and val 0.25, selX is x+round(54.5)=x+55 and selY is
     * y+round(81.75)=y+82.
     */
    static void renderSvSquare(GuiGraphics g, int x, int y, int size, float hueDeg,
                               float sat, float val, float openProgress) {
        HsvPickerRenderer.renderSaturationValueSurface(g, x, y, size, hueDeg, openProgress);
        GuiCompat.renderOutline(g, x, y, size, size, scaleAlpha(0xC0FFFFFF, openProgress));

        // Clamping keeps the marker on the surface even when sat or val fall outside 0..1.
        int selX = x + Math.round(Mth.clamp(sat, 0f, 1f) * (size - 1));
        int selY = y + Math.round(Mth.clamp(1f - val, 0f, 1f) * (size - 1));
        // A 7x7 white square is drawn first and a 5x5 black square over it, which leaves a
        // one-pixel white ring around a black centre.
        g.fill(selX - 3, selY - 3, selX + 4, selY + 4, scaleAlpha(0xFFFFFFFF, openProgress));
        g.fill(selX - 2, selY - 2, selX + 3, selY + 3, scaleAlpha(0xFF000000, openProgress));
    }

    static void renderHueSlider(GuiGraphics g, int x, int y, int w, int h, float hueDeg, float openProgress,
                                boolean clampSelector) {
        // The height is split into six bands of h/6 pixels, at least 1 each. For h=110, segH is
        // 18, so bands 0 to 4 cover 90 pixels.
        int segH = Math.max(1, h / 6);
        for (int i = 0; i < 6; i++) {
            int y0 = y + i * segH;
            // The last band always runs to y+h so it absorbs the remainder of the division, which
            // is 20 pixels for h=110.
            int y1 = i == 5 ? y + h : Math.min(y + h, y0 + segH);
            g.fillGradient(x, y0, x + w, y1,
                    scaleAlpha(HUE_STOPS[i], openProgress),
                    scaleAlpha(HUE_STOPS[i + 1], openProgress));
        }

        GuiCompat.renderOutline(g, x, y, w, h, scaleAlpha(0xC0FFFFFF, openProgress));

        // Java's % keeps the sign of hueDeg, so a negative result gets 1 added. For example, -90
        // gives -0.25, which becomes 0.75, and 360 gives 0, the top of the bar.
        float norm = (hueDeg % 360f) / 360f;
        if (norm < 0f) norm += 1f;
        int selY = y + Math.round(norm * (h - 1));
        // The marker spans selY-1 to selY+2. Clamping it to y+2..y+h-3 keeps those three rows
        // inside the bar. The marker also extends 2 pixels past each side of the bar.
        if (clampSelector) {
            selY = Mth.clamp(selY, y + 2, y + h - 3);
        }
        g.fill(x - 2, selY - 1, x + w + 2, selY + 2, scaleAlpha(0xFFFFFFFF, openProgress));
    }

    /**
     * Lays out a dark panel padded 6 pixels around the content. The SV square sits at (x, y), the
     * hue bar 8 pixels to its right, the hex field in a 20-pixel footer under the square, and in
     * preset-edit mode a reset button under the hue bar. For example, squareSize 110 and hueW 14
     * give backgroundW = max(132, 148) = 148 and shellH = 110+20+24 = 154.
     */
    static void renderExpandedOverlay(GuiGraphics g, EditBox colorHexField, Identifier refreshButtonTexture, int x, int y,
                                      int squareSize, int hueW, int refreshButtonSize, boolean presetEditMode,
                                      boolean closing, float openProgress, float hueDeg, float sat, float val,
                                      boolean canReset, boolean resetHovered) {
        int padding = 6;
        int overlaySideW = presetEditMode ? refreshButtonSize : hueW;
        int backgroundW = Math.max(squareSize + 8 + Math.max(hueW, overlaySideW), 148);
        int footerH = 20;
        int shellH = squareSize + footerH + padding * 4;

        // The open animation scales the panel about its top-centre edge, growing from 94% height
        // and 99.2% width. The pushMatrix here must be matched by the popMatrix at the end, which
        // checks the same flag.
        boolean hasOpenAnim = UiAnimations.all() && !closing && openProgress < 0.999f;
        float scaleY = 0.94f + (0.06f * openProgress);
        float scaleX = 0.992f + (0.008f * openProgress);
        float pivotX = x + (backgroundW / 2f);
        float pivotY = y - padding;
        if (hasOpenAnim) {
            GuiCompat.pose(g).pushMatrix();
            GuiCompat.pose(g).translate(pivotX, pivotY);
            GuiCompat.pose(g).scale(scaleX, scaleY);
            GuiCompat.pose(g).translate(-pivotX, -pivotY);
        }

        // The fade applies only while closing. While opening, the contents are drawn at full alpha
        // and only the scale animates, so the square and bar receive this alpha rather than
        // openProgress.
        float alpha = closing ? Mth.clamp(openProgress, 0f, 1f) : 1f;
        g.fill(x - padding, y - padding, x + backgroundW + padding, y - padding + shellH, scaleAlpha(0xF0181818, alpha));
        GuiCompat.renderOutline(g, x - padding, y - padding, backgroundW + padding * 2, shellH, scaleAlpha(0x90FFFFFF, alpha));

        int hueX = x + squareSize + 8;
        renderSvSquare(g, x, y, squareSize, hueDeg, sat, val, alpha);
        renderHueSlider(g, hueX, y, hueW, squareSize, hueDeg, alpha, true);

        int footerY = y + squareSize + padding;
        // The hex field is re-placed every frame to span the square's width in the footer. It is
        // rendered with a far off-screen mouse position, so it never draws as hovered. While
        // closing it is made invisible and inactive instead.
        if (colorHexField != null && !closing) {
            colorHexField.setX(x);
            colorHexField.setY(footerY);
            colorHexField.setWidth(squareSize);
            CompatWidget.setHeight(colorHexField, footerH);
            colorHexField.visible = true;
            colorHexField.active = true;
            GuiCompat.render(colorHexField, g, -99999, -99999, 0f);
        } else if (colorHexField != null) {
            colorHexField.visible = false;
            colorHexField.active = false;
        }

        if (presetEditMode) {
            // Centres the button under the hue bar. With hueW 14 and size 20, btnX is hueX-3.
            int btnX = hueX + (hueW - refreshButtonSize) / 2;
            int btnY = footerY;
            renderResetButton(g, refreshButtonTexture, btnX, btnY, refreshButtonSize, canReset, resetHovered);
        }

        if (hasOpenAnim) {
            GuiCompat.pose(g).popMatrix();
        }
    }

    /**
     * The hover shade is used only when reset is possible. The icon size is size-6 clamped to
     * 8..10, so size 20 gives 10 and size 12 gives 8. The icon is centred, at an offset of 5 for
     * size 20.
     */
    static void renderResetButton(GuiGraphics g, Identifier refreshButtonTexture, int x, int y, int size,
                                  boolean canReset, boolean hovered) {
        int bg = canReset ? (hovered ? 0x70402020 : 0x60382020) : 0x20101010;
        int border = canReset ? 0x70FF6B6B : 0x40555555;
        int iconSize = Math.min(10, Math.max(8, size - 6));
        int tint = canReset ? 0xFFFFD8D8 : 0xFF8FA0B3;
        g.fill(x, y, x + size, y + size, bg);
        GuiCompat.renderOutline(g, x, y, size, size, border);
        int iconX = x + ((size - iconSize) / 2);
        int iconY = y + ((size - iconSize) / 2);
        WaypointListRenderUtil.blitTintedScaledIcon(g, refreshButtonTexture,
                iconX, iconY, iconSize, iconSize, 10, tint);
    }

    /**
     * Draws swatches left to right with a pitch of swatchSize+swatchGap. The eyedropper button is
     * placed 2 pixels after the last pitch, and the current-color indicator 3 pixels after the
     * button. For example, with swatchX 0, size 24, gap 2 and 9 swatches, the button sits at 236
     * and the indicator at 263.
     */
    static void renderSwatches(GuiGraphics g, AbstractWidget eyedropperButton, int swatchX, int swatchY, int swatchSize,
                               int swatchGap, int swatchCount, int selectedColor, boolean locked,
                               boolean wideLayout, boolean largeLayout, int availableWidth, IntFunction<Integer> getSwatchColor) {
        for (int i = 0; i < swatchCount; i++) {
            int sx = swatchX + i * (swatchSize + swatchGap);
            int rgb = getSwatchColor.apply(i);
            int fill = swatchFillArgb(rgb, locked);
            g.fill(sx, swatchY, sx + swatchSize, swatchY + swatchSize, fill);
            boolean isCurrentSwatch = swatchMatches(selectedColor, rgb);
            renderSwatchOutline(g, sx, swatchY, swatchSize, rgb, isCurrentSwatch, locked);
        }

        if (eyedropperButton != null) {
            eyedropperButton.setX(swatchX + (swatchCount * (swatchSize + swatchGap)) + 2);
            eyedropperButton.setY(swatchY);
            eyedropperButton.setWidth(swatchSize);
            CompatWidget.setHeight(eyedropperButton, swatchSize);
            eyedropperButton.setMessage(Component.empty());
            int currentX = eyedropperButton.getX() + swatchSize + 3;
            // The offset from swatchX lets the large narrow layout stretch the indicator over the
            // rest of the row.
            int currentW = indicatorWidthForAvailable(wideLayout, swatchSize, largeLayout, availableWidth,
                    currentX - swatchX);
            // Only the compact narrow layout makes the indicator 4 pixels taller and raises it by
            // 2.
            int currentH = largeLayout ? swatchSize : (wideLayout ? swatchSize : swatchSize + 4);
            int currentY = largeLayout ? swatchY : (wideLayout ? swatchY : swatchY - 2);
            // The indicator is always opaque, because any alpha bits of selectedColor are dropped
            // before the fill.
            int displayColor = locked ? WaypointListRenderUtil.desaturatedGray(selectedColor & 0xFFFFFF) : (selectedColor & 0xFFFFFF);
            g.fill(currentX, currentY, currentX + currentW, currentY + currentH, 0xFF000000 | displayColor);
            GuiCompat.renderOutline(g, currentX, currentY, currentW, currentH, 0x77FFFFFF);
        }
    }

    /**
     * The two 24-bit RGB values are compared as whole integers with a difference below 2, and
     * alpha is ignored. So 0x112233 matches 0x112234 (difference 1), but not 0x112333 (difference
     * 256).
     */
    static boolean swatchMatches(int currentColor, int swatchRgb) {
        return Math.abs((currentColor & 0xFFFFFF) - (swatchRgb & 0xFFFFFF)) < 2;
    }

    /**
     * The result is always opaque. A locked swatch is drawn in the gray returned by
     * desaturatedGray.
     */
    static int swatchFillArgb(int swatchRgb, boolean locked) {
        int rgb = locked ? WaypointListRenderUtil.desaturatedGray(swatchRgb) : swatchRgb;
        return 0xFF000000 | (rgb & 0xFFFFFF);
    }

    /**
     * The current swatch gets a 2-pixel outline. It is white, or gray-blue when the swatch itself
     * is white so the outline stays visible. Other swatches get a 1-pixel translucent white
     * outline. A locked swatch replaces the color but keeps the thickness.
     */
    static void renderSwatchOutline(GuiGraphics g, int x, int y, int swatchSize, int swatchRgb,
                                    boolean isCurrentSwatch, boolean locked) {
        int swatchColor = swatchRgb & 0xFFFFFF;
        int borderColor;
        int thickness;
        if (isCurrentSwatch) {
            borderColor = swatchColor == 0xFFFFFF ? 0xFF66717D : 0xFFFFFFFF;
            thickness = 2;
        } else {
            borderColor = 0x55FFFFFF;
            thickness = 1;
        }
        if (locked) {
            borderColor = 0x44555555;
        }
        UiRenderUtil.renderThickOutline(g, x, y, swatchSize, swatchSize, borderColor, thickness);
    }

    /**
     * Returns false when swatchCount is zero or negative.
     */
    static boolean isCurrentSwatch(int currentColor, int swatchCount, IntFunction<Integer> getSwatchColor) {
        int selected = currentColor & 0xFFFFFF;
        for (int i = 0; i < swatchCount; i++) {
            if (swatchMatches(selected, getSwatchColor.apply(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Defaults to the large layout.
     */
    static int swatchSize(boolean wideLayout, int detailsScrollWidth, int labelHeaderWidth) {
        return swatchSize(wideLayout, detailsScrollWidth, labelHeaderWidth, true);
    }

    /**
     * The compact layout subtracts 64 from the width, then clamps (w-48)/11 to 22..30 for wide, or
     * (w-40)/9 to 18..26 for narrow. For example, a wide layout with detailsScrollWidth 400 gives
     * 336, then 288/11 = 26. The large layout subtracts 28 and searches for a size that fits.
     */
    static int swatchSize(boolean wideLayout, int detailsScrollWidth, int labelHeaderWidth, boolean largeLayout) {
        if (!largeLayout) {
            int compactContentWidth = wideLayout ? Math.max(0, detailsScrollWidth - 64) : Math.max(0, labelHeaderWidth - 64);
            if (wideLayout) {
                return Math.max(22, Math.min(30, (compactContentWidth - 48) / 11));
            }
            return Math.max(18, Math.min(26, (compactContentWidth - 40) / 9));
        }
        int narrowContentWidth = wideLayout ? Math.max(0, detailsScrollWidth - 28) : Math.max(0, labelHeaderWidth - 28);
        return swatchSizeForAvailable(wideLayout, narrowContentWidth, true);
    }

    /**
     * The large layout tries sizes from 24 down to the minimum and returns the first whose
     * 9-swatch strip fits. For a narrow layout with availableWidth 200, size 17 needs 170+23+8 =
     * 201 and size 16 needs 191, so it returns 16. If nothing fits, it returns the minimum even
     * though the strip then overflows.
     */
    static int swatchSizeForAvailable(boolean wideLayout, int availableWidth, boolean largeLayout) {
        if (!largeLayout) {
            if (wideLayout) {
                return Math.max(22, Math.min(30, (Math.max(0, availableWidth) - 48) / 11));
            }
            return Math.max(18, Math.min(26, (Math.max(0, availableWidth) - 40) / 9));
        }
        int base = wideLayout ? 24 : 24;
        int min = wideLayout ? 18 : 10;
        for (int size = base; size >= min; size--) {
            if (swatchStripWidth(9, size, wideLayout, true) <= availableWidth) {
                return size;
            }
        }
        return min;
    }

    /**
     * Uses a narrow, large layout.
     */
    static int swatchStripWidth(int swatchCount, int swatchSize) {
        return swatchStripWidth(swatchCount, swatchSize, false);
    }

    static int swatchGap(boolean wideLayout) {
        return swatchGap(wideLayout, true);
    }

    /**
     * The compact layout uses 5 pixels. The large layout uses 6 when wide and 2 when narrow.
     */
    static int swatchGap(boolean wideLayout, boolean largeLayout) {
        if (!largeLayout) {
            return 5;
        }
        return wideLayout ? 6 : 2;
    }

    private static int indicatorWidth(boolean wideLayout, int swatchSize) {
        return indicatorWidth(wideLayout, swatchSize, true);
    }

    /**
     * A wide layout is max(size+12, 2*size), which is 48 for size 24. A narrow layout is a third
     * of the swatch, with a floor of 7 in the compact layout and 8 in the large layout.
     */
    private static int indicatorWidth(boolean wideLayout, int swatchSize, boolean largeLayout) {
        if (!largeLayout && !wideLayout) {
            return Math.max(7, swatchSize / 3);
        }
        return wideLayout ? Math.max(swatchSize + 12, swatchSize * 2) : Math.max(8, swatchSize / 3);
    }

    static int indicatorWidthForAvailable(boolean wideLayout, int swatchSize, boolean largeLayout,
                                          int availableWidth, int indicatorOffset) {
        // For example, availableWidth 300 with offset 263 stretches the width to 37, if that beats
        // the base width. The result is never below 1.
        int width = indicatorWidth(wideLayout, swatchSize, largeLayout);
        if (largeLayout && !wideLayout && availableWidth > 0) {
            // Stretch the current-color indicator to fill the remaining row width.
            width = Math.max(width, availableWidth - Math.max(0, indicatorOffset));
        }
        return Math.max(1, width);
    }

    private static int swatchStripWidth(int swatchCount, int swatchSize, boolean wideLayout) {
        return swatchStripWidth(swatchCount, swatchSize, wideLayout, true);
    }

    /**
     * Mirrors the positions in renderSwatches: each swatch plus a trailing gap, 2 pixels, the
     * eyedropper as wide as a swatch, 3 pixels, then the unstretched indicator. For example, a
     * wide, large layout at size 24 gives 216+54+2+24+3+48 = 347.
     */
    static int swatchStripWidth(int swatchCount, int swatchSize, boolean wideLayout, boolean largeLayout) {
        int gap = swatchGap(wideLayout, largeLayout);
        int eyedropperWidth = swatchSize;
        int indicatorWidth = indicatorWidth(wideLayout, swatchSize, largeLayout);
        return swatchCount * swatchSize + swatchCount * gap + 2 + eyedropperWidth + 3 + indicatorWidth;
    }

    /**
     * Draws the label at y, clipped with an ellipsis to the space from headerX to rowRight. A
     * 2-pixel track is drawn at y+20, with a 9x9 knob at percent (clamped to 0..100) of the track
     * width, so 50% on a 200-pixel track sits at trackX+100. The returned layout lets the caller
     * place its value field.
     */
    static OpacityRowLayout renderOpacityRow(GuiGraphics g, net.minecraft.client.gui.Font textRenderer, int x, int y, int width,
                                             String label, int percent, boolean enabled, boolean visibleValueField) {
        // The hint reserves the width of the "%" text plus 4 pixels.
        OpacityRowLayout layout = opacityRowLayout(x, y, width, textRenderer.width("%") + 4, visibleValueField);
        int labelWidth = Math.max(0, layout.rowRight() - layout.headerX());
        String clippedLabel = ellipsize(textRenderer, label, labelWidth);
        Component labelText = Component.literal(clippedLabel);
        g.drawString(textRenderer, labelText, layout.headerX(), y, enabled ? 0xFFEAEAEA : 0xFF596575, false);
        int trackX = layout.headerX();
        int cardY = layout.headerY() + 4;
        int cardW = layout.headerW();
        int rowRight = layout.rowRight();
        int trackY = cardY;
        int trackW = cardW;
        if (!enabled) {
            // A disabled row gets a dim backdrop from y-3 to y+36 and gray colors throughout.
            g.fill(trackX - 4, y - 3, Math.min(x + width, rowRight + 4), y + 36, 0x22101010);
        }
        g.fill(trackX, trackY, trackX + trackW, trackY + 2, enabled ? 0xFF3EA4E8 : 0xFF2C333C);
        int knobX = trackX + Math.round((Mth.clamp(percent, 0, 100) / 100f) * trackW);
        g.fill(knobX - 4, trackY - 4, knobX + 5, trackY + 5, enabled ? 0xFFE6E6E6 : 0xFF555D67);
        if (visibleValueField) {
            g.drawString(textRenderer, Component.literal("%"), layout.percentX(), y + 19,
                    enabled ? 0xFF8FA0B3 : 0xFF596575, false);
        }
        return layout;
    }

    static OpacityRowLayout opacityRowLayout(int x, int y, int width, int percentWidthHint, boolean visibleValueField) {
        // Padding is 8 below width 220, otherwise (width-180)/2 clamped to 12..22. For example,
        // with width 300 and hint 10: padding is 22, content 256, box 46, gap 16, card 184, boxX
        // x+222, percentX x+272 and rowRight x+282.
        int innerPadding = width >= 220 ? Math.max(12, Math.min(22, (width - 180) / 2)) : 8;
        int x0 = x + Math.max(0, innerPadding);
        int contentWidth = Math.max(0, width - (innerPadding * 2));
        int percentWidth = visibleValueField
                ? Math.max(0, percentWidthHint)
                : 0;
        int boxW = visibleValueField
                ? Math.min(46, Math.max(34, contentWidth / 5))
                : 0;
        int boxGap = visibleValueField
                ? Math.min(16, Math.max(8, contentWidth / 12))
                : 0;
        // When the row is tight, the gap drops to at most 6 and the box shrinks to leave 32 pixels
        // for the card, but not below 28.
        if (visibleValueField && contentWidth < boxW + percentWidth + boxGap + 32) {
            boxGap = Math.min(boxGap, 6);
            boxW = Math.max(28, Math.min(boxW, contentWidth - percentWidth - boxGap - 32));
        }
        int cardW = Math.max(24, contentWidth - boxW - percentWidth - boxGap);
        // If the 24-pixel minimum card would overflow, it takes whatever remains, at least 1
        // pixel.
        if (cardW + boxW + percentWidth + boxGap > contentWidth) {
            cardW = Math.max(1, contentWidth - boxW - percentWidth - boxGap);
        }
        int boxX = x0 + cardW + boxGap;
        int percentX = boxX + boxW + (visibleValueField ? 4 : 0);
        // The right edge is the end of the "%" column, or the card edge when there is no field. It
        // is capped at x+width.
        int slotRight = visibleValueField
                ? percentX + percentWidth
                : x0 + cardW;
        // The card region starts at y+16 with height 12, and the value box region starts at y+13
        // with height 20.
        return new OpacityRowLayout(x0, y + 16, cardW, 12, boxX, y + 13, boxW, 20, percentX, percentWidth,
                Math.min(x + Math.max(0, width), slotRight));
    }

    /**
     * Null becomes empty text. If even "..." does not fit, the result is empty. Otherwise the text
     * is cut to maxWidth minus the suffix width and "..." is appended.
     */
    private static String ellipsize(net.minecraft.client.gui.Font textRenderer, String text, int maxWidth) {
        String value = text != null ? text : "";
        if (textRenderer.width(value) <= maxWidth) {
            return value;
        }
        String suffix = "...";
        if (maxWidth <= textRenderer.width(suffix)) {
            return "";
        }
        return textRenderer.plainSubstrByWidth(value, maxWidth - textRenderer.width(suffix)) + suffix;
    }

    /**
     * Places two rows under throughWallsButton, using its x and width. Below width 260 the rows
     * start 22 pixels under the button and are 44 apart; otherwise they start 34 pixels under and
     * are 54 apart. Each row shows the "%" column only when its EditBox is non-null. The fields
     * themselves are not moved here; their positions are in the returned layouts.
     */
    static OpacityRowsLayout renderBlockOpacityRows(GuiGraphics g, net.minecraft.client.gui.Font textRenderer,
                                                   AbstractWidget throughWallsButton, int fillPercent, int outlinePercent,
                                                   boolean enabled, EditBox fillField, EditBox outlineField) {
        int x = throughWallsButton.getX();
        int width = throughWallsButton.getWidth();
        int height = throughWallsButton.getHeight();
        boolean narrowOpacityRows = width < 260;
        int rowY = throughWallsButton.getY() + height + (narrowOpacityRows ? 22 : 34);
        int rowSpacing = narrowOpacityRows ? 44 : 54;
        OpacityRowLayout fillLayout = renderOpacityRow(g, textRenderer, x, rowY, width, "Fill Opacity", fillPercent, enabled, fillField != null);
        OpacityRowLayout outlineLayout = renderOpacityRow(g, textRenderer, x, rowY + rowSpacing, width, "Outline Opacity", outlinePercent, enabled, outlineField != null);
        return new OpacityRowsLayout(fillLayout, outlineLayout);
    }

    static int expandedY(int squareY, int swatchSize) {
        // The overlay top sits 8 pixels below the swatch row.
        return squareY + swatchSize + 8;
    }

    static int expandedSquareSize(int squareSize) {
        // The expanded square is 28 pixels larger than the compact one, and at least 110.
        return Math.max(110, squareSize + 28);
    }

    static int expandedX(int squareX, int expandedSize, int hueW, boolean presetEditMode, AbstractWidget eyedropperButton) {
        // Right-aligns the overlay with the eyedropper's right edge but never starts left of
        // squareX. For example, expandedSize 110 and hueW 14 give overlayW 132, so an eyedropper
        // ending at 300 yields max(squareX, 168).
        int overlayW = expandedSize + 8 + Math.max(10, presetEditMode ? 20 : hueW);
        if (eyedropperButton != null) {
            return Math.max(squareX, eyedropperButton.getX() + eyedropperButton.getWidth() - overlayW);
        }
        return squareX;
    }

    static boolean isMouseOverOverlay(double mouseX, double mouseY, boolean colorPickerExpanded, int expandedX,
                                      int expandedY, int expandedSize, int expandedHueW, boolean presetEditMode) {
        if (!colorPickerExpanded) return false;
        int pad = 6;
        int overlayMinX = expandedX - pad;
        int overlayMinY = expandedY - pad;
        int overlaySideW = presetEditMode ? 20 : expandedHueW;
        // The rectangle includes 6 pixels of padding on each side. The width is at least 148 plus
        // 12, and the height is the square plus a 20-pixel footer plus 24.
        int overlayW = Math.max(expandedSize + 8 + Math.max(10, overlaySideW), 148) + pad * 2;
        int overlayH = expandedSize + 20 + pad * 4;
        return WaypointListRules.isMouseOverRect(mouseX, mouseY, overlayMinX, overlayMinY, overlayW, overlayH);
    }

    static boolean isMouseOverReset(double mouseX, double mouseY, boolean presetEditMode, int expandedX, int expandedY,
                                    int expandedSize) {
        if (!presetEditMode) return false;
        // Uses a fixed hue width of 14 and button size of 20, so the button's x is
        // expandedX+expandedSize+5. Its y is expandedY+expandedSize+6, the footer row.
        int hueW = 14;
        int size = 20;
        int x = expandedX + expandedSize + 8 + (hueW - size) / 2;
        int y = expandedY + expandedSize + 6;
        return WaypointListRules.isMouseOverRect(mouseX, mouseY, x, y, size, size);
    }

    static boolean isMouseOverSquare(double mouseX, double mouseY, boolean colorPickerExpanded, int expandedX,
                                     int expandedY, int expandedSize) {
        // Both edges are inclusive, so a point on the far edge at expandedX+expandedSize still
        // counts.
        return colorPickerExpanded
                && mouseX >= expandedX && mouseX <= expandedX + expandedSize
                && mouseY >= expandedY && mouseY <= expandedY + expandedSize;
    }

    static boolean isMouseOverHue(double mouseX, double mouseY, boolean colorPickerExpanded, int expandedX,
                                  int expandedY, int expandedSize, int expandedHueW) {
        // The hue bar starts 8 pixels right of the square, and its bounds are inclusive like the
        // square's.
        int hueX = expandedX + expandedSize + 8;
        return colorPickerExpanded
                && mouseX >= hueX && mouseX <= hueX + expandedHueW
                && mouseY >= expandedY && mouseY <= expandedY + expandedSize;
    }

    static boolean isMouseOverRect(double mouseX, double mouseY, int minX, int minY, int width, int height) {
        return WaypointListRules.isMouseOverRect(mouseX, mouseY, minX, minY, width, height);
    }

    /**
     * Multiplies only the alpha byte by factor, clamped to 0..1, and keeps the RGB bits. For
     * example, 0xC0FFFFFF at 0.5 gives 192*0.5 = 96, which is 0x60FFFFFF.
     */
    private static int scaleAlpha(int argb, float factor) {
        int a = (argb >>> 24) & 0xFF;
        int scaled = ColorUtil.clampChannel(Math.round(a * Mth.clamp(factor, 0f, 1f)));
        return (argb & 0x00FFFFFF) | (scaled << 24);
    }

    /**
     * The header fields hold the slider card region, the value fields hold the numeric field box,
     * then come the "%" column and the row's right edge.
     */
    record OpacityRowLayout(int headerX, int headerY, int headerW, int headerH,
                            int valueX, int valueY, int valueW, int valueH,
                            int percentX, int percentW, int rowRight) {
    }

    /**
     * Pairs the fill row layout with the outline row layout.
     */
    record OpacityRowsLayout(OpacityRowLayout fill, OpacityRowLayout outline) {
    }
}
