/*
 * Measures and draws the wrapped text of settings rows: an optional block of meta lines, then a
 * one-line label, then an optional wrapped description. extraHeight tells callers how many pixels
 * a row needs beyond its base height. renderWrapped recomputes each row's on-screen y and height
 * from the scroll, skips rows outside the viewport, and passes the computed offsets to
 * renderWrappedRow, which draws them. In search filter mode, rows with a positive boxHeight become
 * cards sized by the searchCard helpers, with 50 pixels reserved on the left when the meta maps to
 * a sidebar icon. fitLabel and labelOffset give other code the same label fitting and label
 * placement.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;

import java.util.List;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

@Environment(EnvType.CLIENT)
final class SettingsRowTextRenderer {

    private SettingsRowTextRenderer() {}

    /**
     * Treats a null or blank description as absent, wraps any other in a literal Component, and
     * delegates to the Component overload.
     */
    static int extraHeight(Font font, String meta, String description, int w, int rowH) {
        return extraHeight(font, meta, description != null && !description.isBlank() ? Component.literal(description) : null, w, rowH);
    }

    static int searchCardVerticalPadding() {
        return 18;
    }

    /**
     * Half the padding, 9: both renderWrapped and renderWrappedRow start a card this far above the
     * row's y.
     */
    static int searchCardTopInset() {
        return searchCardVerticalPadding() / 2;
    }

    /** With a sidebar icon, a search card's text is 50 narrower, never below 1. */
    static int searchCardTextWidth(String meta, int w) {
        return SettingsNavigationModel.sidebarIconForSearchMeta(meta) != null ? Math.max(1, w - 50) : w;
    }

    /** A search card is at least 64 tall and covers both the boxed height and the text height. */
    static int searchCardHeight(int boxHeight, int textHeight) {
        return Math.max(64, Math.max(boxHeight, textHeight));
    }

    /**
     * Returns how far the text outgrows rowH, never negative. Label part: 2 + 9 + 2 = 13; two meta
     * lines add 18 + 1 + 3 = 22; three description lines add 27 + 2 + 2 = 31; total 66, so rowH 20
     * gives 46. It returns 0 when both meta and description are blank or when there is no font.
     */
    static int extraHeight(Font font, String meta, Component description, int w, int rowH) {
        if ((description == null || description.getString().isBlank()) && (meta == null || meta.isBlank())) return 0;
        if (font == null) return 0;
        // Clamping to 1 keeps the wrap width positive for font.split.
        int base = Math.max(1, rowH);
        int width = Math.max(1, w);
        final int lineH = 9;
        final int lineGap = 1;
        final int padTop = 2;
        int needed = padTop + lineH + 2; // label line
        if (meta != null && !meta.isBlank()) {
            List<FormattedCharSequence> metaLines = font.split(Component.literal(meta), width);
            // An empty split still counts as one line, so a present meta always reserves at least
            // one line.
            int metaCount = Math.max(1, metaLines.size());
            needed += metaCount * lineH + Math.max(0, metaCount - 1) * lineGap + 3;
        }
        if (description != null && !description.getString().isBlank()) {
            List<FormattedCharSequence> lines = font.split(description, width);
            int n = Math.max(1, lines.size());
            needed += n * lineH + Math.max(0, n - 1) * lineGap + 2;
        }
        return Math.max(0, needed - base);
    }

    static void renderWrapped(GuiGraphics guiGraphics,
                              Font font,
                              List<RowText> rows,
                              double scroll,
                              int viewportTop,
                              int viewportBottom,
                              boolean searchFilterMode,
                              int resultCardX,
                              int resultCardW,
                              Function<RowText, SettingsSearchJumpTarget> jumpTargetForRow) {
        if (guiGraphics == null || font == null || rows == null || rows.isEmpty()) return;
        final int lineH = 9;
        for (RowText row : rows) {
            // Scroll is a double; the row position is rounded once here, and every later y in the
            // row derives from this value.
            int yy = (int) Math.round(row.y - scroll);
            // Search cards with an icon wrap at the narrowed width, because renderWrappedRow draws
            // their text shifted right by the same 50.
            int textW = searchFilterMode && row.boxHeight > 0 ? searchCardTextWidth(row.meta, row.w) : row.w;
            int h = 14;
            int cursorY = yy + 2;
            List<FormattedCharSequence> metaLines = List.of();
            if (row.meta != null && !row.meta.isBlank()) {
                metaLines = font.split(Component.literal(row.meta), Math.max(1, textW));
                int metaCount = Math.max(1, metaLines.size());
                // The 1 added between meta lines matches the 10-pixel step that renderWrappedRow
                // uses when drawing them.
                h = Math.max(h, 2 + metaCount * lineH + Math.max(0, metaCount - 1));
            }
            int labelY = cursorY;
            if (!metaLines.isEmpty()) {
                // The label sits below the meta block plus a gap of 3, the same formula as
                // labelOffset. One meta line puts the label at yy + 2 + 9 + 0 + 3 = yy + 14.
                labelY = cursorY + metaLines.size() * lineH + Math.max(0, metaLines.size() - 1) + 3;
                h = Math.max(h, labelY - yy);
            }
            // Offset from yy to the first description line: the label line of 9 plus a gap of 1.
            // With the label at yy + 14, this is 24, and two description lines then make h = 24 +
            // 18 + 1 + 2 = 45.
            int descStartOff = labelY - yy + lineH + 1;
            if (row.description != null && !row.description.isBlank()) {
                List<FormattedCharSequence> lines = font.split(Component.literal(row.description), Math.max(1, textW));
                int n = Math.max(1, lines.size());
                h = Math.max(h, descStartOff + n * lineH + Math.max(0, n - 1) + 2);
            }
            // A card can reach past the text, so culling uses the card's bottom. For h = 45 and
            // boxHeight 30, the card is max(64, 45) = 64 tall from yy - 9, giving bottom yy + 55
            // rather than yy + 45.
            int bottom = searchFilterMode && row.boxHeight > 0
                    ? Math.max(yy + h, yy - searchCardTopInset() + searchCardHeight(row.boxHeight, h))
                    : yy + h;
            // Skips only rows wholly above or wholly below the viewport; partly visible rows are
            // drawn unclipped here.
            if (bottom < viewportTop || yy > viewportBottom) continue;
            renderWrappedRow(
                    guiGraphics,
                    font,
                    row,
                    yy,
                    h,
                    cursorY,
                    labelY,
                    descStartOff,
                    metaLines,
                    searchFilterMode,
                    resultCardX,
                    resultCardW,
                    jumpTargetForRow
            );
        }
    }

    /**
     * Draws in a fixed order: card background and icon first, so text lands on top, then meta
     * lines, the label and the description.
     */
    private static void renderWrappedRow(GuiGraphics guiGraphics,
                                         Font font,
                                         RowText row,
                                         int yy,
                                         int h,
                                         int cursorY,
                                         int labelY,
                                         int descStartOff,
                                         List<FormattedCharSequence> metaLines,
                                         boolean searchFilterMode,
                                         int resultCardX,
                                         int resultCardW,
                                         Function<RowText, SettingsSearchJumpTarget> jumpTargetForRow) {
        int x = row.x;
        int w = row.w;
        // A row also counts as disabled when its label colour equals the value used below for
        // disabled meta lines.
        boolean disabledRow = !row.enabled() || row.labelColor == -7364429;
        if (searchFilterMode && row.boxHeight > 0) {
            // The same card geometry that renderWrapped used for culling.
            int cardY = yy - searchCardTopInset();
            int cardH = searchCardHeight(row.boxHeight, h);
            UiRenderUtil.fillRounded(guiGraphics, resultCardX, cardY, resultCardX + resultCardW, cardY + cardH, 1981883949);
            UiRenderUtil.outlineRounded(guiGraphics, resultCardX, cardY, resultCardX + resultCardW, cardY + cardH, 1437119168);
            guiGraphics.hLine(resultCardX + 3, resultCardX + resultCardW - 4, cardY + 2, 0x1FFFFFFF);
            Identifier icon = SettingsNavigationModel.sidebarIconForSearchMeta(row.meta);
            if (icon != null) {
                int iconSize = 32;
                int iconX = x;
                // Centres the icon vertically in the card, clamped so it never starts above the
                // card's top.
                int iconY = cardY + Math.max(0, (cardH - iconSize) / 2);
                GuiCompat.blit(guiGraphics, icon, iconX, iconY, 0f, 0f, iconSize, iconSize, 16, 16, 16, 16,
                        disabledRow ? -9470838 : -4667688);
                // Shifts the text and narrows its width by the same 50 that searchCardTextWidth
                // used when measuring.
                x += 50;
                w = Math.max(1, w - 50);
            }
        }
        for (int i = 0; i < metaLines.size(); i++) {
            // Meta lines step by 10, the line height of 9 plus the gap of 1 counted in the
            // measured height.
            guiGraphics.drawString(font, metaLines.get(i), x, cursorY + i * 10, disabledRow ? -7364429 : (searchFilterMode ? -11557633 : -4208688), false);
        }

        String label = fit(font, row.label != null ? row.label : "", w, "...");
        // A jump target is looked up only in search filter mode, so the function is never called
        // outside it.
        SettingsSearchJumpTarget jumpTarget = searchFilterMode && jumpTargetForRow != null ? jumpTargetForRow.apply(row) : null;
        // The styled label is kept only when it fits whole; otherwise the plain text cut with
        // "..." is drawn without its styling.
        Component labelComponent = row.labelComponent != null && font.width(row.labelComponent) <= w
                ? row.labelComponent
                : Component.literal(label);
        // Disabled rows keep their own label colour; otherwise search cards use one fixed colour,
        // rows with a jump target another, and all remaining rows their own colour.
        int labelColor = disabledRow
                ? row.labelColor
                : (searchFilterMode && row.boxHeight > 0 ? 0xFFFFFFFF : (jumpTarget != null ? -1381654 : row.labelColor));
        guiGraphics.drawString(font, labelComponent, x, labelY, labelColor, false);

        if (row.description != null && !row.description.isBlank()) {
            Component description = row.descriptionComponent != null ? row.descriptionComponent : Component.literal(row.description);
            // Wraps the styled description when there is one, at the same possibly narrowed width
            // as the label.
            List<FormattedCharSequence> lines = font.split(description, Math.max(1, w));
            int ty = yy + descStartOff;
            for (int i = 0; i < lines.size(); i++) {
                guiGraphics.drawString(font, lines.get(i), x, ty + i * 10, disabledRow ? row.descColor : (searchFilterMode && row.boxHeight > 0 ? -4669236 : row.descColor), false);
            }
        }
    }

    /**
     * The label as renderWrappedRow draws it: the styled label when it fits the width, otherwise
     * the plain text cut to fit with "...".
     */
    static net.minecraft.network.chat.Component fitLabel(net.minecraft.client.gui.Font font,
                                                         net.minecraft.network.chat.Component label, int width) {
        if (font.width(label) <= width) return label;
        return net.minecraft.network.chat.Component.literal(fit(font, label.getString(), width, "..."));
    }

    /**
     * Distance from a row's y to its label's y, as renderWrapped lays it out: 2, plus the meta
     * block and a gap of 3 when there are meta lines. Two meta lines give 2 + 18 + 1 + 3 = 24.
     */
    static int labelOffset(int metaLines) {
        if (metaLines <= 0) return 2;
        return 2 + metaLines * 9 + (metaLines - 1) + 3;
    }

    /**
     * Returns the text unchanged when the width is not positive, when the text already fits, or
     * when the width cannot hold more than the ellipsis. Otherwise it keeps as much text as fits
     * in the width minus the ellipsis and appends the ellipsis; width 60 and an ellipsis 9 wide
     * keep 51 pixels of text.
     */
    private static String fit(Font font, String text, int width, String ellipsis) {
        String value = text != null ? text : "";
        if (width <= 0 || font.width(value) <= width) return value;
        String suffix = ellipsis != null ? ellipsis : "";
        if (width <= font.width(suffix)) return value;
        return font.plainSubstrByWidth(value, width - font.width(suffix)) + suffix;
    }
}
