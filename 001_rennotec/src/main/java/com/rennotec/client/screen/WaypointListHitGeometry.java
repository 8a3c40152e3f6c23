/*
 * Turns a mouse position into hit-test and drag-and-drop answers for a scrolling list of ListEntry
 * rows. Callers describe the row layout in one of two ways: a rowTopForIndex function, or parallel
 * arrays of row tops, clip tops, clip bottoms and reveal fractions. visibleRowBounds clips one row
 * against the viewport and its own clip range, and entryAt, containerBlockDropTarget,
 * hoveredContainerEntry and visibleRowDropTarget all build on it. Folder reordering works on the
 * top-level folder header indices from folderIndices, which folderReorderTarget and
 * nearestFolderDropTarget turn into a DropTarget. The class holds no fields, so every result
 * depends only on the arguments passed in.
 */
package com.rennotec.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

final class WaypointListHitGeometry {

    private WaypointListHitGeometry() {
    }

    /**
     * Half a row height clamped to 14..22 px: a row height of 20 gives 10, raised to 14; 36 gives
     * 18; 60 gives 30, lowered to 22.
     */
    static int folderTopDropZonePx(int listRowHeight) {
        return Math.min(22, Math.max(14, listRowHeight / 2));
    }

    /**
     * Both containment checks delegate to UiListViewport, so the screen and this class share one
     * rule for what counts as inside the list.
     */
    static boolean listContains(double mouseX, double mouseY, int listLeft, int listTop, int listWidth, int listHeight) {
        return UiListViewport.contains(mouseX, mouseY, listLeft, listTop, listWidth, listHeight);
    }

    static boolean listContainsWithExtraTop(
            double mouseX,
            double mouseY,
            int listLeft,
            int listTop,
            int listWidth,
            int listHeight,
            int extraTopPx
    ) {
        return UiListViewport.containsWithExtraTop(mouseX, mouseY, listLeft, listTop, listWidth, listHeight, extraTopPx);
    }

    /**
     * With a predicate that rejects nothing, every folder header at the shallowest folder indent
     * is returned.
     */
    static List<Integer> folderIndices(List<ListEntry> listEntries) {
        return folderIndices(listEntries, entry -> false);
    }

    /**
     * Returns the ascending list positions of folder headers whose indent equals the smallest
     * indent found among all folder headers; a null predicate excludes nothing. Example: headers
     * at positions 0, 3, 5 and 7 with indents 1, 0, 2 and 0 give [3, 7].
     */
    static List<Integer> folderIndices(List<ListEntry> listEntries, Predicate<ListEntry> excluded) {
        if (listEntries == null || listEntries.isEmpty()) {
            return List.of();
        }
        List<Integer> out = new ArrayList<>();
        // This first pass finds the shallowest folder indent, so nested folders are skipped even
        // when the whole list is indented.
        int minimumIndent = Integer.MAX_VALUE;
        for (ListEntry entry : listEntries) {
            if (entry != null && entry.folderHeader) {
                minimumIndent = Math.min(minimumIndent, entry.indent);
            }
        }
        for (int i = 0; i < listEntries.size(); i++) {
            ListEntry entry = listEntries.get(i);
            if (entry != null && entry.folderHeader && entry.indent == minimumIndent && (excluded == null || !excluded.test(entry))) {
                out.add(i);
            }
        }
        return out;
    }

    /**
     * The section runs from the top of the first listed folder row to the bottom of the last one,
     * with both ends inclusive. This relies on the indices being ascending, as folderIndices
     * returns them.
     */
    static boolean mouseInFolderSection(
            double mouseY,
            List<Integer> folderIndices,
            IntUnaryOperator rowTopForIndex,
            int listRowHeight
    ) {
        if (folderIndices == null || folderIndices.isEmpty()) {
            return false;
        }
        int firstIdx = folderIndices.get(0);
        int lastIdx = folderIndices.get(folderIndices.size() - 1);
        int top = rowTopForIndex.applyAsInt(firstIdx);
        int bottom = rowTopForIndex.applyAsInt(lastIdx) + listRowHeight;
        return mouseY >= top && mouseY <= bottom;
    }

    /**
     * True when the mouse is inside the viewport and either the list is empty or the mouse is
     * strictly below the last row. Example: last row top 100, row height 20 gives 121 true and 120
     * false. listEntries must not be null, since isEmpty is called on it.
     */
    static boolean emptyListSpaceDrop(
            double mouseX,
            double mouseY,
            List<ListEntry> listEntries,
            int listLeft,
            int listTop,
            int listWidth,
            int listHeight,
            IntUnaryOperator rowTopForIndex,
            int listRowHeight
    ) {
        if (!listContains(mouseX, mouseY, listLeft, listTop, listWidth, listHeight)) {
            return false;
        }
        if (listEntries.isEmpty()) {
            return true;
        }
        int lastIdx = listEntries.size() - 1;
        int lastBottom = rowTopForIndex.applyAsInt(lastIdx) + listRowHeight;
        return mouseY > lastBottom;
    }

    /**
     * Scans from the last row to the first, so where shifted rows overlap during reveal, the later
     * row wins. Row tops are inclusive and row bottoms exclusive; null means no visible row spans
     * mouseY.
     */
    static ListEntry entryAt(
            double mouseY,
            List<ListEntry> listEntries,
            double[] rowTops,
            double[] rowClipTops,
            double[] rowClipBottoms,
            float[] rowReveal,
            int listTop,
            int listHeight,
            int listRowHeight
    ) {
        if (listEntries == null || listEntries.isEmpty() || rowTops == null) {
            return null;
        }
        for (int i = listEntries.size() - 1; i >= 0; i--) {
            ListEntry entry = listEntries.get(i);
            if (entry == null) {
                continue;
            }
            RowBounds bounds = visibleRowBounds(
                    i,
                    listEntries,
                    rowTops,
                    rowClipTops,
                    rowClipBottoms,
                    rowReveal,
                    listTop,
                    listHeight,
                    listRowHeight
            );
            if (bounds != null && mouseY >= bounds.top && mouseY < bounds.bottom) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Picks the folder whose row centre is closest to mouseY and always targets the spot before
     * it. Ties keep the earlier folder because the comparison is strict. Example: tops 0 and 40,
     * height 20 give centres 10 and 50; mouseY 30 is 20 away from both, so the first folder wins.
     */
    static DropTarget nearestFolderDropTarget(
            double mouseY,
            List<Integer> folderIndices,
            List<ListEntry> listEntries,
            IntUnaryOperator rowTopForIndex,
            int listRowHeight
    ) {
        if (folderIndices == null || folderIndices.isEmpty() || listEntries == null || listEntries.isEmpty()) {
            return null;
        }
        int bestIdx = folderIndices.get(0);
        double bestDist = Double.POSITIVE_INFINITY;
        for (int idx : folderIndices) {
            int rowY = rowTopForIndex.applyAsInt(idx);
            double center = rowY + listRowHeight / 2.0;
            double dist = Math.abs(mouseY - center);
            if (dist < bestDist) {
                bestDist = dist;
                bestIdx = idx;
            }
        }
        // The bounds check keeps an index that no longer fits the entry list from throwing.
        return bestIdx >= 0 && bestIdx < listEntries.size() ? new DropTarget(listEntries.get(bestIdx), false) : null;
    }

    static DropTarget folderReorderTarget(
            double mouseY,
            List<ListEntry> listEntries,
            IntUnaryOperator rowTopForIndex,
            int listRowHeight
    ) {
        return folderReorderTarget(mouseY, folderIndices(listEntries), listEntries, rowTopForIndex, listRowHeight);
    }

    /**
     * If the mouse is within the top zone of the first folder, the result is before that folder.
     * Otherwise the result is before the first folder whose row midpoint is at or below the mouse,
     * and past every midpoint it is after the last folder. Example: height 20, tops 0 and 40, zone
     * 14: mouseY 10 targets before the first, 30 before the second (30 ≤ 50), and 55 after the
     * second.
     */
    static DropTarget folderReorderTarget(
            double mouseY,
            List<Integer> folderIndices,
            List<ListEntry> listEntries,
            IntUnaryOperator rowTopForIndex,
            int listRowHeight
    ) {
        if (listEntries == null || listEntries.isEmpty()) {
            return null;
        }
        if (folderIndices == null || folderIndices.isEmpty()) {
            return null;
        }
        int firstIdx = folderIndices.get(0);
        int firstTop = rowTopForIndex.applyAsInt(firstIdx);
        int topZone = folderTopDropZonePx(listRowHeight);
        // With short rows this zone reaches past the first row's midpoint, which the loop below
        // would otherwise use. Example: height 20 gives a zone of 14 against a midpoint of 10.
        if (mouseY <= firstTop + topZone) {
            return new DropTarget(listEntries.get(firstIdx), false);
        }
        for (int idx : folderIndices) {
            int rowY = rowTopForIndex.applyAsInt(idx);
            if (mouseY <= rowY + listRowHeight / 2.0) {
                return new DropTarget(listEntries.get(idx), false);
            }
        }
        int lastIdx = folderIndices.get(folderIndices.size() - 1);
        return new DropTarget(listEntries.get(lastIdx), true);
    }

    /**
     * Treats the container and the deeper-indented rows that follow it as one block, and splits
     * the block at its visible vertical middle into before and after. indexOf finds the container
     * by equals. The result is null if the header row itself is not visible.
     */
    static DropTarget containerBlockDropTarget(
            ListEntry containerEntry,
            double mouseY,
            List<ListEntry> listEntries,
            double[] rowTops,
            double[] rowClipTops,
            double[] rowClipBottoms,
            float[] rowReveal,
            int listTop,
            int listHeight,
            int listRowHeight
    ) {
        if (containerEntry == null || listEntries == null || listEntries.isEmpty()) {
            return null;
        }
        int targetIndex = listEntries.indexOf(containerEntry);
        if (targetIndex < 0) {
            return null;
        }

        int baseIndent = containerEntry.indent;
        int endIndex = targetIndex;
        // The block ends at the first null entry or the first row whose indent is not deeper than
        // the container's.
        for (int i = targetIndex + 1; i < listEntries.size(); i++) {
            ListEntry entry = listEntries.get(i);
            if (entry == null || entry.indent <= baseIndent) {
                break;
            }
            endIndex = i;
        }

        RowBounds headerBounds = visibleRowBounds(
                targetIndex,
                listEntries,
                rowTops,
                rowClipTops,
                rowClipBottoms,
                rowReveal,
                listTop,
                listHeight,
                listRowHeight
        );
        if (headerBounds == null) {
            return null;
        }

        RowBounds endBounds = null;
        // Walks back from the block end to the last row that still has visible bounds, because
        // trailing rows may be clipped or not yet revealed. If none is found, the header bottom is
        // used.
        for (int i = endIndex; i >= targetIndex; i--) {
            endBounds = visibleRowBounds(
                    i,
                    listEntries,
                    rowTops,
                    rowClipTops,
                    rowClipBottoms,
                    rowReveal,
                    listTop,
                    listHeight,
                    listRowHeight
            );
            if (endBounds != null) {
                break;
            }
        }

        double top = headerBounds.top;
        double bottom = endBounds != null ? endBounds.bottom : headerBounds.bottom;
        // Example: block top 100 and bottom 180 give a midpoint of 140; mouseY 140 or lower down
        // gives drop-after.
        boolean dropAfter = mouseY >= (top + bottom) / 2.0;
        return new DropTarget(containerEntry, dropAfter);
    }

    /**
     * Returns the deepest folder or group header whose block contains mouseY, counting from the
     * header top to the bottom of its last visible descendant. Among equal indents the first one
     * found is kept, because the comparison is strict. A mouse outside the viewport's vertical
     * span gives null.
     */
    static ListEntry hoveredContainerEntry(
            double mouseY,
            List<ListEntry> listEntries,
            double[] rowTops,
            double[] rowClipTops,
            double[] rowClipBottoms,
            float[] rowReveal,
            int listTop,
            int listHeight,
            int listRowHeight
    ) {
        if (rowTops == null || listEntries == null || listEntries.isEmpty()) {
            return null;
        }
        if (mouseY < listTop || mouseY > listTop + listHeight) {
            return null;
        }

        ListEntry best = null;
        int bestIndent = -1;
        for (int i = 0; i < listEntries.size(); i++) {
            ListEntry entry = listEntries.get(i);
            if (entry == null || (!entry.folderHeader && !entry.groupHeader)) {
                continue;
            }
            RowBounds headerBounds = visibleRowBounds(
                    i,
                    listEntries,
                    rowTops,
                    rowClipTops,
                    rowClipBottoms,
                    rowReveal,
                    listTop,
                    listHeight,
                    listRowHeight
            );
            if (headerBounds == null) {
                continue;
            }

            int endIndex = i;
            for (int j = i + 1; j < listEntries.size(); j++) {
                ListEntry next = listEntries.get(j);
                if (next == null || next.indent <= entry.indent) {
                    break;
                }
                endIndex = j;
            }

            RowBounds endBounds = null;
            for (int j = endIndex; j >= i; j--) {
                endBounds = visibleRowBounds(
                        j,
                        listEntries,
                        rowTops,
                        rowClipTops,
                        rowClipBottoms,
                        rowReveal,
                        listTop,
                        listHeight,
                        listRowHeight
                );
                if (endBounds != null) {
                    break;
                }
            }
            double bottom = endBounds != null ? endBounds.bottom : headerBounds.bottom;
            if (mouseY >= headerBounds.top && mouseY < bottom && entry.indent > bestIndent) {
                bestIndent = entry.indent;
                best = entry;
            }
        }
        return best;
    }

    /**
     * A missing reveal value counts as 1, and a reveal that is non-finite or ≤ 0 hides the row.
     * While revealing, the row is lifted by up to 6 px: reveal 0.5 gives offset round(3.0) = 3, so
     * a top of 100.4 draws from round(97.4) = 97 to 117 with height 20. That span is then
     * intersected with the viewport and the row's clip range; the clip range defaults to the
     * viewport. An empty result gives null. Reveal values above 1 are capped at 1.
     */
    static RowBounds visibleRowBounds(
            int index,
            List<ListEntry> listEntries,
            double[] rowTops,
            double[] rowClipTops,
            double[] rowClipBottoms,
            float[] rowReveal,
            int listTop,
            int listHeight,
            int listRowHeight
    ) {
        if (listEntries == null || rowTops == null || index < 0 || index >= listEntries.size() || index >= rowTops.length) {
            return null;
        }
        ListEntry entry = listEntries.get(index);
        if (entry == null) {
            return null;
        }
        float reveal = rowReveal != null && index < rowReveal.length ? rowReveal[index] : 1.0f;
        if (!Float.isFinite(reveal) || reveal <= 0.0f) {
            return null;
        }
        int animationOffset = Math.round((1.0f - Math.min(1.0f, reveal)) * 6.0f);
        double drawTop = Math.round(rowTops[index] - animationOffset);
        double drawBottom = drawTop + listRowHeight;

        double clipTop = rowClipTops != null && index < rowClipTops.length ? rowClipTops[index] : listTop;
        double clipBottom = rowClipBottoms != null && index < rowClipBottoms.length
                ? rowClipBottoms[index]
                : listTop + listHeight;
        double visibleTop = Math.max(drawTop, Math.max(listTop, clipTop));
        double visibleBottom = Math.min(drawBottom, Math.min(listTop + listHeight, clipBottom));
        return visibleBottom > visibleTop ? new RowBounds(visibleTop, visibleBottom) : null;
    }

    /**
     * True once mouseX reaches the indent of a child row, at 14 px per level minus 2 px slack.
     * Example: listLeft 10, padding 4 and entry indent 1 give child indent 2 and a threshold of 10
     * + 4 + 28 − 2 = 40.
     */
    static boolean containerMoveIntoZone(ListEntry entry, double mouseX, int listLeft, int listInnerPadding) {
        if (entry == null) {
            return false;
        }
        int childIndent = entry.indent + 1;
        int thresholdX = listLeft + listInnerPadding + childIndent * 14 - 2;
        return mouseX >= thresholdX;
    }

    /**
     * Targets the spot after the last indent-0 waypoint row that is not being moved. If there is
     * none, it uses the last such row at any indent. Entries without a waypoint are skipped, and
     * an empty moving set gives null.
     */
    static DropTarget emptySpaceDropTarget(List<ListEntry> listEntries, Set<String> movingIds) {
        if (listEntries == null || listEntries.isEmpty() || movingIds == null || movingIds.isEmpty()) {
            return null;
        }
        for (int i = listEntries.size() - 1; i >= 0; i--) {
            ListEntry entry = listEntries.get(i);
            if (entry != null && entry.waypoint != null && entry.indent == 0 && !movingIds.contains(entry.waypoint.getId())) {
                return new DropTarget(entry, true);
            }
        }
        for (int i = listEntries.size() - 1; i >= 0; i--) {
            ListEntry entry = listEntries.get(i);
            if (entry != null && entry.waypoint != null && !movingIds.contains(entry.waypoint.getId())) {
                return new DropTarget(entry, true);
            }
        }
        return null;
    }

    /**
     * Walks the visible rows from top to bottom. A mouse inside a row targets that row, after it
     * when below its midpoint. A mouse in a gap between visible rows is split at the gap's middle.
     * Above the first visible row gives before it, and below every row gives null. Example:
     * previous bottom 120 and next top 130 give a gap midpoint of 125, so mouseY 124 targets after
     * the previous row.
     */
    static DropTarget visibleRowDropTarget(
            double mouseY,
            List<ListEntry> listEntries,
            double[] rowTops,
            double[] rowClipTops,
            double[] rowClipBottoms,
            float[] rowReveal,
            int listTop,
            int listHeight,
            int listRowHeight
    ) {
        RowBounds previousBounds = null;
        ListEntry previousEntry = null;
        for (int i = 0; listEntries != null && i < listEntries.size(); i++) {
            RowBounds bounds = visibleRowBounds(
                    i,
                    listEntries,
                    rowTops,
                    rowClipTops,
                    rowClipBottoms,
                    rowReveal,
                    listTop,
                    listHeight,
                    listRowHeight
            );
            if (bounds == null) {
                continue;
            }
            ListEntry entry = listEntries.get(i);
            if (mouseY < bounds.top) {
                if (previousBounds == null) {
                    return new DropTarget(entry, false);
                }
                double gapMidpoint = (previousBounds.bottom + bounds.top) / 2.0;
                return mouseY <= gapMidpoint
                        ? new DropTarget(previousEntry, true)
                        : new DropTarget(entry, false);
            }
            if (mouseY < bounds.bottom) {
                return new DropTarget(entry, mouseY > (bounds.top + bounds.bottom) / 2.0);
            }
            previousBounds = bounds;
            previousEntry = entry;
        }
        return null;
    }

    /**
     * Vertical span of a row's visible part; the shown callers treat top as inclusive and bottom
     * as exclusive.
     */
    record RowBounds(double top, double bottom) {
    }

}
