/*
 * Draws the fixed frame of the waypoint list window: drop shadow, panel, title band, centred
 * title, the list and details backgrounds, and the list heading with an optional breadcrumb. It
 * keeps no state; every position comes from the caller.
 */
package com.rennotec.client.screen;

import java.util.function.BiFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class WaypointListChromeRenderer {
    private WaypointListChromeRenderer() {
    }

    static void renderWindowChrome(GuiGraphics guiGraphics,
                                   Font font,
                                   Component title,
                                   int windowLeft,
                                   int windowTop,
                                   int windowWidth,
                                   int windowHeight,
                                   int listLeft,
                                   int listTop,
                                   int listWidth,
                                   int listHeight,
                                   int detailsLeft,
                                   int detailsTop,
                                   int detailsWidth,
                                   boolean createMode) {
        int panelRight = windowLeft + windowWidth;
        int panelBottom = windowTop + windowHeight;
        // Later fills paint over earlier ones: first a 4 px translucent border, then the panel,
        // then a 24 px title band.
        guiGraphics.fill(windowLeft - 4, windowTop - 4, panelRight + 4, panelBottom + 4, 0x55000000);
        guiGraphics.fill(windowLeft, windowTop, panelRight, panelBottom, 0xC0101010);
        guiGraphics.fill(windowLeft, windowTop, panelRight, windowTop + 24, 0x80202020);

        guiGraphics.drawCenteredString(font, title, windowLeft + windowWidth / 2, windowTop + 8, 0xFFFFFFFF);

        // The list background is drawn only when the list has width. It starts 10 px above listTop
        // and reaches 6 px past the other edges.
        if (listWidth > 0) {
            guiGraphics.fill(listLeft - 6, listTop - 10, listLeft + listWidth + 6, listTop + listHeight + 6, 0x2B000000);
        }
        // The details background never starts above the title band's bottom edge, and it stops 12
        // px above the panel bottom.
        int detailsBgTop = Math.max(windowTop + 24, detailsTop);
        guiGraphics.fill(detailsLeft - 6, detailsBgTop, detailsLeft + detailsWidth + 6, panelBottom - 12, 0x2B000000);
        // Create mode lays a faint blue tint over the same details rectangle.
        if (createMode) {
            guiGraphics.fill(detailsLeft - 6, detailsBgTop, detailsLeft + detailsWidth + 6, panelBottom - 12, 0x081A6FB3);
        }
    }

    /**
     * The crumb starts 10 px after the title and is ellipsized to the remaining width minus a 4 px
     * margin. It is skipped when that width is 30 or less. For example, listWidth 200 and a title
     * width of 60 give x = listLeft + 70 and maxW = 126.
     */
    static void renderListTitle(GuiGraphics guiGraphics,
                                Font font,
                                String title,
                                String crumb,
                                int listLeft,
                                int listWidth,
                                int sectionTitleY,
                                BiFunction<String, Integer, String> ellipsize) {
        guiGraphics.drawString(font, Component.literal(title), listLeft, sectionTitleY, 0xFFEAEAEA, false);
        if (crumb != null && !crumb.isBlank()) {
            int x = listLeft + font.width(title) + 10;
            int maxW = Math.max(0, listWidth - (x - listLeft) - 4);
            if (maxW > 30) {
                guiGraphics.drawString(font, Component.literal(ellipsize.apply(crumb, maxW)), x, sectionTitleY, 0xFF8FA0B3, false);
            }
        }
    }
}
