/*
 * Pure geometry helpers for scrolled lists: hit tests with inclusive edges, scroll clamping in
 * pixels or rows, wheel stepping, and the mapping between a scroll position and a scrollbar thumb.
 * Scroll values are kept between 0 and a maximum that is never negative, so content shorter than
 * the view always clamps to 0. The thumb helpers work as inverses: scrollbarThumb places a thumb
 * from a scroll value, while scrollForScrollbarThumb and the click helpers turn a dragged thumb
 * position back into a scroll value.
 */
package com.rennotec.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/*
 * Pure viewport and scrollbar geometry for waypoint list screens.
 * Free of Minecraft widget/render objects.
 */
@Environment(EnvType.CLIENT)
final class UiListViewport {
    private UiListViewport() {
    }

    /**
     * Edges are inclusive, so a point exactly at left+width or top+height counts as inside.
     */
    static boolean contains(double mouseX, double mouseY, int left, int top, int width, int height) {
        return mouseX >= left
                && mouseX <= left + width
                && mouseY >= top
                && mouseY <= top + height;
    }

    static boolean containsWithExtraTop(double mouseX, double mouseY, int left, int top,
                                        int width, int height, int extraTopPx) {
        return mouseX >= left
                && mouseX <= left + width
                && mouseY >= top - extraTopPx
                && mouseY <= top + height;
    }

    static double clampScroll(double value, int contentHeight, int viewportHeight, int scrollPadding) {
        // scrollPadding extends the limit past the content; e.g. content 300, viewport 200 and
        // padding 10 allow scrolling from 0 to 110.
        int max = Math.max(0, contentHeight - viewportHeight + scrollPadding);
        if (value < 0) return 0;
        if (value > max) return max;
        return value;
    }

    static double clampPixelScroll(double value, double maxScroll) {
        double max = Math.max(0.0, maxScroll);
        if (value < 0.0) return 0.0;
        if (value > max) return max;
        return value;
    }

    static double scrollPixelsByWheel(double scroll, double deltaY, double pixelsPerWheel, double maxScroll) {
        return clampPixelScroll(scroll - deltaY * pixelsPerWheel, maxScroll);
    }

    static int clampPixelScroll(int value, int maxScroll) {
        return clampInt(value, 0, Math.max(0, maxScroll));
    }

    static int scrollPixelsByWheel(int scroll, double deltaY, int pixelsPerWheel, int maxScroll) {
        // Each wheel event moves exactly one step whatever the delta size, because only its sign
        // is used; e.g. deltaY 0.3 with 12 px per wheel moves the scroll back by 12.
        int step = (int) Math.round(pixelsPerWheel * Math.signum(deltaY));
        return clampPixelScroll(scroll - step, maxScroll);
    }

    static int maxScrollRow(int totalRows, int visibleRows) {
        return Math.max(0, totalRows - visibleRows);
    }

    static int clampScrollRow(int scrollRow, int totalRows, int visibleRows) {
        return clampInt(scrollRow, 0, maxScrollRow(totalRows, visibleRows));
    }

    static int scrollRowByWheel(int scrollRow, double deltaY, int totalRows, int visibleRows) {
        // Moves one row per wheel event, opposite to the sign of the delta.
        return clampScrollRow(scrollRow - (int) Math.signum(deltaY), totalRows, visibleRows);
    }

    static int rowTopForIndex(int listTop, double listScroll, int listSpacing, int index) {
        return (int) Math.round(listTop - listScroll + index * listSpacing);
    }

    static boolean containsWithNonNegativeWidth(double mouseX, double mouseY, int left, int top,
                                                int width, int bottom) {
        int right = left + Math.max(0, width);
        return mouseX >= left
                && mouseX <= right
                && mouseY >= top
                && mouseY <= bottom;
    }

    static boolean fullyContainsRect(int x, int y, int width, int height,
                                     int viewportLeft, int viewportTop,
                                     int viewportWidth, int viewportHeight) {
        return x >= viewportLeft
                && y >= viewportTop
                && x + width <= viewportLeft + viewportWidth
                && y + height <= viewportTop + viewportHeight;
    }

    private static int clampInt(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    record ScrollbarThumb(int y, int height) {
    }

    static ScrollbarThumb scrollbarThumb(int trackTop, int trackHeight, int viewportHeight,
                                         int contentHeight, double scroll, int minThumbHeight) {
        // Returns null when there is nothing to scroll or no viewport, so callers must check for
        // null before drawing.
        if (viewportHeight <= 0 || contentHeight <= viewportHeight) return null;
        // Thumb size follows the visible fraction of the content but never drops below
        // minThumbHeight; e.g. viewport 100, content 400 and track 100 give a 25-px thumb, which
        // sits 38 px down at scroll 150 of a 300 maximum.
        int thumbHeight = Math.max(minThumbHeight, (int) Math.round((viewportHeight / (double) contentHeight) * trackHeight));
        double maxScroll = Math.max(1, contentHeight - viewportHeight);
        int thumbY = trackTop + (int) Math.round((scroll / maxScroll) * (trackHeight - thumbHeight));
        return new ScrollbarThumb(thumbY, thumbHeight);
    }

    static double scrollForScrollbarThumb(double thumbY, int trackTop, int trackHeight,
                                          int thumbHeight, double maxScroll) {
        // Travel is at least 1, so a thumb as tall as the track does not cause a division by zero.
        int thumbTravel = Math.max(1, trackHeight - thumbHeight);
        double clampedThumbOffset = clampPixelScroll(thumbY - trackTop, thumbTravel);
        return clampPixelScroll((clampedThumbOffset / thumbTravel) * maxScroll, maxScroll);
    }

    static boolean scrollbarTrackContains(double mouseX, double mouseY, int trackX, int trackTop,
                                          int trackHeight, int hitPadX) {
        // The track is treated as 2 px wide and widened by hitPadX on each side.
        return mouseX >= trackX - hitPadX
                && mouseX <= trackX + 2 + hitPadX
                && mouseY >= trackTop
                && mouseY <= trackTop + trackHeight;
    }

    static double scrollbarMaxScroll(int viewportHeight, int contentHeight) {
        return Math.max(0, contentHeight - viewportHeight);
    }

    static double scrollForScrollbarClick(double mouseY, double grabOffset, int trackTop,
                                          int trackHeight, int viewportHeight,
                                          int contentHeight, int minThumbHeight) {
        ScrollbarThumb thumb = scrollbarThumb(trackTop, trackHeight, viewportHeight,
                contentHeight, 0, minThumbHeight);
        if (thumb == null) return 0;
        return scrollForScrollbarThumb(mouseY - grabOffset, trackTop, trackHeight,
                thumb.height(), scrollbarMaxScroll(viewportHeight, contentHeight));
    }

    static int scrollRowForScrollbarClick(double mouseY, double grabOffset, int trackTop,
                                          int trackHeight, int visibleRows, int totalRows,
                                          int minThumbHeight) {
        // Rows are passed in as the viewport and content sizes, so the thumb is sized by
        // visibleRows over totalRows, and the fractional row is rounded before clamping.
        double scroll = scrollForScrollbarClick(mouseY, grabOffset, trackTop,
                trackHeight, visibleRows, totalRows, minThumbHeight);
        return clampScrollRow((int) Math.round(scroll), totalRows, visibleRows);
    }
}
