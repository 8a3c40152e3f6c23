/*
 * Static geometry helpers for the waypoint list viewport: scroll clamping for the list and the
 * details pane, row top lookup, and rectangle and marquee hit tests. Most of them delegate to
 * UiListViewport or WaypointMarqueeRenderer, so the list screen code can call one place for its
 * viewport math.
 */
package com.rennotec.client.screen;

final class WaypointListViewportModel {
    /**
     * The details pane scrolls only when its content is more than this many pixels taller than its
     * viewport; content 106 in a 100 px viewport overflows by 6 and stays fixed.
     */
    private static final int DETAILS_SCROLL_EPSILON = 6;

    private WaypointListViewportModel() {
    }

    /**
     * This and scCeil return their argument unchanged, so scaled and unscaled values are equal
     * here.
     */
    static int sc(int value) {
        return value;
    }

    static int scCeil(int value) {
        return value;
    }

    static double clampListScroll(double scrollPx, int contentHeight, int listHeight, int listScrollPadding) {
        return UiListViewport.clampScroll(scrollPx, contentHeight, listHeight, listScrollPadding);
    }

    /**
     * Uses the cached layout top, rounded, when the index falls inside the cache; a null cache or
     * an out-of-range index falls back to uniform spacing from listTop and scroll.
     */
    static int rowTopForIndex(int index, double[] layoutRowTops, int listTop, double scrollPx, int spacing) {
        if (layoutRowTops != null && index >= 0 && index < layoutRowTops.length) {
            return (int)Math.round(layoutRowTops[index]);
        }
        return UiListViewport.rowTopForIndex(listTop, scrollPx, spacing, index);
    }

    static boolean detailsScrollAreaContains(boolean detailsEmpty, double mouseX, double mouseY, int left,
                                             int top, int width, int layoutHeight) {
        return !detailsEmpty && UiListViewport.containsWithNonNegativeWidth(mouseX, mouseY, left, top, width, layoutHeight);
    }

    /**
     * Returns 0 when the pane cannot scroll, so a leftover offset is reset once the content fits;
     * otherwise it clamps against a viewport of layoutHeight minus layoutTop, with no padding.
     */
    static double clampDetailsScroll(double scrollPx, int contentHeight, int layoutTop, int layoutHeight) {
        if (!detailsCanScroll(contentHeight, layoutTop, layoutHeight)) {
            return 0.0;
        }
        return UiListViewport.clampScroll(scrollPx, contentHeight, layoutHeight - layoutTop, 0);
    }

    static boolean detailsCanScroll(int contentHeight, int layoutTop, int layoutHeight) {
        int viewportHeight = layoutHeight - layoutTop;
        return viewportHeight > 0 && contentHeight - viewportHeight > DETAILS_SCROLL_EPSILON;
    }

    static boolean rectFullyInsideListViewport(int itemX, int itemY, int itemWidth, int itemHeight,
                                               int listLeft, int listTop, int listWidth, int listHeight) {
        return UiListViewport.fullyContainsRect(itemX, itemY, itemWidth, itemHeight,
                listLeft, listTop, listWidth, listHeight);
    }

    static boolean rowIntersectsMarquee(int rowTop, int rowHeight, int listLeft, int listWidth,
                                        int minX, int minY, int maxX, int maxY) {
        return WaypointMarqueeRenderer.rowIntersects(rowTop, rowHeight, listLeft, listWidth, minX, minY, maxX, maxY);
    }
}
