/*
 * Draws the chrome of the settings screen: the sidebar and content panel backgrounds with their
 * header strips, the outer window frame, the frame around the search box, and the rounded cards
 * that group each settings section. buildCards turns header positions and the lowest content edge
 * into card bounds in unscrolled content coordinates, and renderCards later draws them offset by
 * the current scroll.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

final class SettingsShellRenderer {
    private SettingsShellRenderer() {}

    static void renderCards(GuiGraphics guiGraphics,
                            List<ContentCard> contentCards,
                            int panelLeft,
                            int panelRight,
                            int contentTop,
                            int contentBottom,
                            int contentScroll) {
        // Scroll is subtracted from the stored bounds here. A card lying wholly above contentTop
        // or below contentBottom is skipped, while one that only partly overlaps is still drawn.
        // Cards are inset 8 px from each side of the panel.
        if (contentCards == null || contentCards.isEmpty()) return;

        int cardLeft = panelLeft + 8;
        int cardRight = panelRight - 8;
        for (int i = 0; i < contentCards.size(); i++) {
            ContentCard card = contentCards.get(i);
            int top = card.top() - contentScroll;
            int bottom = card.bottom() - contentScroll;
            if (bottom < contentTop || top > contentBottom) continue;
            UiRenderUtil.fillRounded(guiGraphics, cardLeft, top, cardRight, bottom, 0x30141414);
            UiRenderUtil.outlineRounded(guiGraphics, cardLeft, top, cardRight, bottom, 0x30FFFFFF);
        }
    }

    /**
     * Cards are off for the label stylist and templates pages, and on every page while search is
     * active.
     */
    static boolean pageUsesCards(SettingsScreen.Page page, boolean searchActive) {
        return page != SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST
                && page != SettingsScreen.Page.TEMPLATES
                && !searchActive;
    }

    /**
     * The list is cleared first so that an early return leaves no stale cards. Each header opens a
     * card starting 6 px above it and ending 10 px above the next header; the last card ends 8 px
     * below the lowest content. For example, headers at 40 and 120 with content reaching 200 give
     * cards spanning 34–110 and 114–208. Cards 8 px tall or less are dropped.
     */
    static void buildCards(List<ContentCard> contentCards,
                           boolean pageUsesCards,
                           List<SettingsHeader> headers,
                           Map<AbstractWidget, Integer> contentBaseY,
                           List<RowText> rowTexts,
                           int contentTop) {
        contentCards.clear();
        if (!pageUsesCards || headers.isEmpty()) {
            return;
        }

        // Starting at contentTop gives the last card a bottom even when the page has no widgets or
        // text rows; the size check may then drop that card.
        int maxY = contentTop;
        for (var entry : contentBaseY.entrySet()) {
            AbstractWidget widget = entry.getKey();
            int baseY = entry.getValue();
            maxY = Math.max(maxY, baseY + widget.getHeight());
        }
        for (RowText row : rowTexts) {
            maxY = Math.max(maxY, row.y + row.boxHeight);
        }

        int cardGap = 10;
        int padTop = 6;
        int padBottom = 8;
        for (int i = 0; i < headers.size(); i++) {
            SettingsHeader header = headers.get(i);
            int top = header.y - padTop;
            int bottom = i + 1 < headers.size() ? headers.get(i + 1).y - cardGap : maxY + padBottom;
            if (bottom > top + 8) {
                contentCards.add(new ContentCard(top, bottom, header.text));
            }
        }
    }

    static void renderSettingsShell(GuiGraphics guiGraphics,
                                    Font font,
                                    int sidebarX0,
                                    int sidebarX1,
                                    int panelX0,
                                    int panelX1,
                                    int panelTop,
                                    int panelBottom,
                                    int sidebarLeft,
                                    int sidebarWidth,
                                    EditBox settingsSearchBox,
                                    boolean searchActive) {
        renderSettingsShell(guiGraphics, font, sidebarX0, sidebarX1, panelX0, panelX1, panelTop, panelBottom,
                sidebarLeft, sidebarWidth, settingsSearchBox, searchActive, true);
    }

    /**
     * Draws only the title and the search-box frame, the same text pass the full shell draws. With
     * a null font, nothing is drawn, including the search-box frame.
     */
    static void renderSettingsShellText(GuiGraphics guiGraphics,
                                        Font font,
                                        int sidebarLeft,
                                        int sidebarWidth,
                                        int panelTop,
                                        EditBox settingsSearchBox,
                                        boolean searchActive) {
        if (font == null) return;
        guiGraphics.drawCenteredString(font, Component.literal("rennoTec"), sidebarLeft + sidebarWidth / 2, panelTop + 2, 0xFFEAEAEA);
        renderSearchBoxChrome(guiGraphics, settingsSearchBox, searchActive);
    }

    private static void renderSettingsShell(GuiGraphics guiGraphics,
                                            Font font,
                                            int sidebarX0,
                                            int sidebarX1,
                                            int panelX0,
                                            int panelX1,
                                            int panelTop,
                                            int panelBottom,
                                            int sidebarLeft,
                                            int sidebarWidth,
                                            EditBox settingsSearchBox,
                                            boolean searchActive,
                                            boolean drawText) {
        // Sidebar and panel share one vertical span, from 6 px above panelTop down to panelBottom.
        // Each gets a translucent fill, a 1 px outline and a darker 28 px header strip.
        // renderOutline takes width and height, hence the subtractions.
        int sidebarTop = panelTop - 6;
        int sidebarBottom = panelBottom;
        guiGraphics.fill(sidebarX0, sidebarTop, sidebarX1, sidebarBottom, 0xB0101010);
        GuiCompat.renderOutline(guiGraphics, sidebarX0, sidebarTop, sidebarX1 - sidebarX0, sidebarBottom - sidebarTop, 0x30FFFFFF);
        guiGraphics.fill(sidebarX0, sidebarTop, sidebarX1, sidebarTop + 28, 0x80202020);

        guiGraphics.fill(panelX0, sidebarTop, panelX1, sidebarBottom, 0xB0101010);
        GuiCompat.renderOutline(guiGraphics, panelX0, sidebarTop, panelX1 - panelX0, sidebarBottom - sidebarTop, 0x30FFFFFF);
        guiGraphics.fill(panelX0, sidebarTop, panelX1, sidebarTop + 28, 0x80202020);

        if (drawText && font != null) {
            guiGraphics.drawCenteredString(font, Component.literal("rennoTec"), sidebarLeft + sidebarWidth / 2, panelTop + 2, 0xFFEAEAEA);
            renderSearchBoxChrome(guiGraphics, settingsSearchBox, searchActive);
        }
    }

    /**
     * The first fill is a 4 px translucent halo; the second covers the frame itself on top of it.
     */
    static void renderWindowFrame(GuiGraphics guiGraphics, int frameLeft, int frameTop, int frameRight, int frameBottom) {
        guiGraphics.fill(frameLeft - 4, frameTop - 4, frameRight + 4, frameBottom + 4, 0x55000000);
        guiGraphics.fill(frameLeft, frameTop, frameRight, frameBottom, 0xB0101010);
    }

    /**
     * Returns without drawing for a null box or for an OffsetEditBox with glassyChrome set. The
     * frame extends 4 px left and right and 2 px above and below: a 120×16 box at 100,20 gets a
     * 128×20 frame at 96,18. The fill is darker and the outline blue while the box is focused or
     * search is active.
     */
    static void renderSearchBoxChrome(GuiGraphics guiGraphics, EditBox settingsSearchBox, boolean searchActive) {
        if (settingsSearchBox == null) return;
        if (settingsSearchBox instanceof OffsetEditBox box && box.glassyChrome) return;
        int x = settingsSearchBox.getX() - 4;
        int y = settingsSearchBox.getY() - 2;
        int w = settingsSearchBox.getWidth() + 8;
        int h = settingsSearchBox.getHeight() + 4;
        boolean active = settingsSearchBox.isFocused() || searchActive;
        guiGraphics.fill(x, y, x + w, y + h, active ? 0x70101010 : 0x58101010);
        GuiCompat.renderOutline(guiGraphics, x, y, w, h, active ? 0xFF4C9AFF : 0x30FFFFFF);
    }

}
