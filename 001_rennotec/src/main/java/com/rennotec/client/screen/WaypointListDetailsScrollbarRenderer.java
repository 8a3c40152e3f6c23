/*
 * Draws a two-pixel scrollbar just right of the details scroll area when the content is taller
 * than the viewport. It draws a faint track and a brighter thumb whose position comes from
 * UiListViewport.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.GuiGraphics;

final class WaypointListDetailsScrollbarRenderer {
    private WaypointListDetailsScrollbarRenderer() {
    }

    static void render(GuiGraphics guiGraphics,
                       DetailsScrollState detailsScrollState,
                       int detailsScrollLeft,
                       int detailsScrollWidth,
                       int detailsScrollTop,
                       int detailsScrollBottom,
                       int detailsScrollContentHeight,
                       double detailsScroll) {
        // Skipped when there are no scroll widgets or the area has no width.
        if (detailsScrollState.isEmpty() || detailsScrollWidth <= 0) return;
        int viewportH = detailsScrollBottom - detailsScrollTop;
        // Nothing is drawn unless the viewport model says the content can scroll within the top
        // and bottom.
        if (!WaypointListViewportModel.detailsCanScroll(detailsScrollContentHeight, detailsScrollTop, detailsScrollBottom)) return;
        // The track starts two pixels right of the area's edge. For example, left 100 and width
        // 200 put the track at x 302 to 304.
        int trackX = detailsScrollLeft + detailsScrollWidth + 2;
        int trackTop = detailsScrollTop;
        int trackBottom = detailsScrollBottom;
        int trackH = trackBottom - trackTop;
        // Track height equals the viewport height here, since both span detailsScrollTop to
        // detailsScrollBottom.
        UiListViewport.ScrollbarThumb thumb = UiListViewport.scrollbarThumb(
                trackTop,
                trackH,
                viewportH,
                detailsScrollContentHeight,
                detailsScroll,
                18);
        // A null thumb means nothing is drawn, not even the track.
        if (thumb == null) return;
        guiGraphics.fill(trackX, trackTop, trackX + 2, trackBottom, 0x3FFFFFFF);
        guiGraphics.fill(trackX, thumb.y(), trackX + 2, thumb.y() + thumb.height(), 0xB0FFFFFF);
    }
}
