/*
 * Turns one list entry, plus a snapshot of the list's interaction state, into an immutable State
 * that the row renderers read. create sets each flag by comparing the entry's waypoint id with the
 * selected, dragged, drop-target and recently dropped ids. It also applies the entry animation's
 * vertical slide and the shake after a rejected drop. Nothing is kept between calls, so the
 * time-based effects rely on the caller passing the current nowMs and the time of each last event.
 */
package com.rennotec.client.screen;

import java.util.Set;

final class WaypointListRowRenderState {
    private WaypointListRowRenderState() {
    }

    static State create(
            ListEntry entry,
            double baseY,
            float entryAnim,
            int listRowHeight,
            int listLeft,
            int listWidth,
            int mouseY,
            boolean mouseOverList,
            boolean blockHighlightActive,
            String selectedId,
            String passiveSelectedId,
            Set<String> multiSelectedIds,
            boolean draggingActive,
            ListEntry draggingEntry,
            boolean multiDragging,
            ListEntry dropTargetEntry,
            boolean showInvalid,
            boolean showDropInto,
            boolean marqueeRowIntersects,
            long nowMs,
            long lastDropSuccessAtMs,
            Set<String> lastDropSuccessIds,
            long lastDropRejectedAtMs,
            Set<String> lastDropRejectedIds,
            String lastDimConvertHighlightId,
            long lastDimConvertHighlightAtMs
    ) {
        // At entryAnim 0 the row is drawn 6 pixels above baseY. At 0.5 it is 3 pixels above, and
        // at 1 it settles onto baseY.
        int animOffset = Math.round((1.0F - entryAnim) * 6.0F);
        int drawY = (int) Math.round(baseY - animOffset);
        String entryId = entry != null && entry.waypoint != null ? entry.waypoint.getId() : null;
        // Hover is tested against the drawn position, slide included, with both ends inclusive. It
        // is suppressed while a block highlight is active.
        boolean hovered = !blockHighlightActive && mouseOverList && mouseY >= drawY && mouseY <= drawY + listRowHeight;
        boolean selected = entryId != null
                && ((selectedId != null && selectedId.equals(entryId)) || (passiveSelectedId != null && passiveSelectedId.equals(entryId)));
        boolean multi = entryId != null && multiSelectedIds.contains(entryId);
        // During a multi-drag, every multi-selected row counts as dragging. Otherwise only the row
        // with the dragged entry's id does.
        boolean dragging = draggingActive
                && draggingEntry != null
                && draggingEntry.waypoint != null
                && entryId != null
                && (multiDragging
                ? multiSelectedIds.contains(entryId)
                : draggingEntry.waypoint.getId().equals(entryId));
        boolean dropTarget = dropTargetEntry != null
                && dropTargetEntry.waypoint != null
                && entryId != null
                && dropTargetEntry.waypoint.getId().equals(entryId);
        // The caller decides the invalid and drop-into hints for this row; here they are only
        // switched off by a block highlight.
        boolean invalidRow = showInvalid && !blockHighlightActive;
        boolean dropIntoRow = showDropInto && !blockHighlightActive;
        // The success and rejection feedback last 260 ms and 280 ms after the recorded time, and
        // only for ids in the matching set.
        boolean dropSuccess = entryId != null && (nowMs - lastDropSuccessAtMs) < 260L && lastDropSuccessIds.contains(entryId);
        boolean dropRejected = entryId != null && (nowMs - lastDropRejectedAtMs) < 280L && lastDropRejectedIds.contains(entryId);
        int rowOffsetX = 0;
        if (dropRejected) {
            // The shake is a sine with three full cycles over 280 ms, and its amplitude falls from
            // 4 pixels to 0. For example, at 70 ms t is 0.25, the amplitude is 3 and sin(1.5π) is
            // -1, so the row shifts 3 pixels left.
            double t = (nowMs - lastDropRejectedAtMs) / 280.0;
            double amp = Math.max(0.0, 4.0 * (1.0 - t));
            rowOffsetX = (int) Math.round(Math.sin(t * Math.PI * 6.0) * amp);
        }
        // The dimension-conversion highlight stays on for two seconds after it was recorded.
        boolean dimConvertHighlight = entryId != null
                && lastDimConvertHighlightId != null
                && lastDimConvertHighlightId.equals(entryId)
                && (nowMs - lastDimConvertHighlightAtMs) < 2000L;
        // Both row edges move with the shake, so the whole row is offset, not only its contents.
        int rowLeft = listLeft + rowOffsetX;
        return new State(
                drawY,
                hovered,
                selected,
                multi,
                dragging,
                dropTarget,
                invalidRow,
                dropIntoRow,
                marqueeRowIntersects,
                dropSuccess,
                dropRejected,
                dimConvertHighlight,
                rowLeft,
                rowLeft + listWidth
        );
    }

    record State(
            int drawY,
            boolean hovered,
            boolean selected,
            boolean multi,
            boolean dragging,
            boolean dropTarget,
            boolean invalidRow,
            boolean dropIntoRow,
            boolean inMarquee,
            boolean dropSuccess,
            boolean dropRejected,
            boolean dimConvertHighlight,
            int rowLeft,
            int rowRight
    ) {
    }
}
