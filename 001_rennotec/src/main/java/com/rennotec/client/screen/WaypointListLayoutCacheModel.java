/*
 * Lays out the waypoint list rows for one frame. compute walks the entries in order and gives each
 * row a top, a vertical clip range and a reveal fraction, then works out the total content height.
 * It first runs childCounts to learn how many non-null rows sit under each folder or group header.
 * The main loop uses those counts to collapse a header's subtree by its open progress: it narrows
 * the clip over the children and shifts every later row up by the hidden height. revealFor
 * staggers each row's fade-in by its position within its group or folder, using maps that start
 * empty on every call.
 */
package com.rennotec.client.screen;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.util.Mth;

final class WaypointListLayoutCacheModel {
    /**
     * Smallest reveal span allowed. It caps the stagger start below 1 and keeps the divisor in
     * revealFor above zero.
     */
    private static final float MIN_REVEAL_SPAN = 0.001f;

    private WaypointListLayoutCacheModel() {}

    static Result compute(List<ListEntry> entries,
                         double[] rowTops,
                         double[] rowClipTops,
                         double[] rowClipBottoms,
                         float[] rowReveal,
                         int listTop,
                         int listHeight,
                         double listScroll,
                         int listSpacing,
                         int listRowGap,
                         Function<ListEntry, Float> entryAnimProgress,
                         Function<String, Float> folderProgress,
                         Function<String, Float> groupProgress) {
        int n = entries != null ? entries.size() : 0;
        // A null or empty list gives null arrays and a content height of zero.
        if (n == 0) return new Result(null, null, null, null, 0.0);

        double[] outTops = rowTops;
        double[] outClipTops = rowClipTops;
        double[] outClipBottoms = rowClipBottoms;
        float[] outReveal = rowReveal;
        // If rowTops already has length n, the other three arrays are used as given. Otherwise all
        // four are reallocated together.
        if (outTops == null || outTops.length != n) {
            outTops = new double[n];
            outClipTops = new double[n];
            outClipBottoms = new double[n];
            outReveal = new float[n];
        }

        int[] headerChildCounts = childCounts(entries, n);

        Map<String, Integer> folderIndex = new HashMap<>();
        Map<String, Integer> groupIndex = new HashMap<>();

        // Frame stack for a header whose subtree is animating: its indent, the height its children
        // lose, the clip range they share, and the rows still to come. A frame is pushed only
        // while the stack is empty, so at most one frame is ever live.
        int[] stackIndent = new int[n];
        double[] stackCollapseOffset = new double[n];
        double[] stackEffectiveTop = new double[n];
        double[] stackEffectiveBottom = new double[n];
        int[] stackRemainingChildren = new int[n];
        int stackSize = 0;

        // y is the uncollapsed screen top of the current row. offset is the height already removed
        // by closed frames and is subtracted from every later row.
        double y = listTop - listScroll;
        double offset = 0.0;
        double listClipTop = listTop;
        double listClipBottom = listTop + listHeight;
        final float staggerStep = 0.07f;

        for (int i = 0; i < n; i++) {
            ListEntry entry = entries.get(i);
            // A null row still takes a slot and the current clip, but no frame count changes for
            // it. This matches childCounts, which skips nulls.
            if (entry == null) {
                double clipTop = (stackSize == 0) ? listClipTop : Math.max(listClipTop, stackEffectiveTop[stackSize - 1]);
                double clipBottom = (stackSize == 0) ? listClipBottom : Math.min(listClipBottom, stackEffectiveBottom[stackSize - 1]);
                outTops[i] = y - offset;
                outClipTops[i] = clipTop;
                outClipBottoms[i] = clipBottom;
                outReveal[i] = 1.0f;
                y += listSpacing;
                continue;
            }

            // When a row's indent leaves the header's subtree, its frame closes. Only then is the
            // hidden height added to offset, so the children keep their full positions and the
            // clip hides them instead.
            while (stackSize > 0 && entry.indent <= stackIndent[stackSize - 1]) {
                stackSize--;
                offset += stackCollapseOffset[stackSize];
            }

            double clipTop = (stackSize == 0) ? listClipTop : Math.max(listClipTop, stackEffectiveTop[stackSize - 1]);
            double clipBottom = (stackSize == 0) ? listClipBottom : Math.min(listClipBottom, stackEffectiveBottom[stackSize - 1]);
            outTops[i] = y - offset;
            outClipTops[i] = clipTop;
            outClipBottoms[i] = clipBottom;
            outReveal[i] = revealFor(entry, entryAnimProgress, folderIndex, groupIndex, staggerStep);

            // This decrement runs before the current header pushes its own frame, so the header's
            // count covers only the rows after it.
            for (int j = 0; j < stackSize; j++) {
                stackRemainingChildren[j]--;
            }

            if (entry.waypoint != null && (entry.folderHeader || entry.groupHeader)) {
                int childCount = headerChildCounts[i];
                if (childCount > 0) {
                    String id = entry.waypoint.getId();
                    float progress = entry.folderHeader ? value(folderProgress, id) : value(groupProgress, id);
                    progress = net.minecraft.util.Mth.clamp(progress, 0f, 1f);
                    // Worked case: 3 children, spacing 20 and progress 0.5 give fullHeight 60. The
                    // children stay visible from childTop to childTop+30, and later rows move up
                    // 30. A header at progress 1 pushes nothing.
                    if (progress < 1.0f && stackSize == 0) {
                        double fullHeight = childCount * listSpacing;
                        double childTop = outTops[i] + listSpacing;
                        double childBottom = childTop + progress * fullHeight;
                        double effectiveTop = Math.max(clipTop, childTop);
                        double effectiveBottom = Math.min(clipBottom, childBottom);
                        double collapseOffset = (1.0 - progress) * fullHeight;
                        stackIndent[stackSize] = entry.indent;
                        stackCollapseOffset[stackSize] = collapseOffset;
                        stackEffectiveTop[stackSize] = effectiveTop;
                        stackEffectiveBottom[stackSize] = effectiveBottom;
                        stackRemainingChildren[stackSize] = childCount;
                        stackSize++;
                    }
                }
            }

            // Closes the frame right after its last counted descendant, so the next row is already
            // placed with the offset applied.
            while (stackSize > 0 && stackRemainingChildren[stackSize - 1] <= 0) {
                stackSize--;
                offset += stackCollapseOffset[stackSize];
            }

            y += listSpacing;
        }

        // Example: 10 rows at spacing 20, with gap 2 and offset 30, give 200 - 2 - 30 = 168. The
        // result is floored at zero.
        return new Result(outTops, outClipTops, outClipBottoms, outReveal, Math.max(0.0, n * listSpacing - listRowGap - offset));
    }

    /**
     * Counts all descendants, not only direct children: every header still on the stack when a
     * deeper row arrives gains one. For indents A0 (header), B1 (header), C2, D1, A gets 3 and B
     * gets 1, because D is not deeper than B and pops it.
     */
    private static int[] childCounts(List<ListEntry> entries, int n) {
        int[] headerChildCounts = new int[n];
        ArrayDeque<Integer> countStack = new ArrayDeque<>();
        for (int i = 0; i < n; i++) {
            ListEntry entry = entries.get(i);
            if (entry == null) continue;
            while (!countStack.isEmpty()) {
                int topIdx = countStack.peek();
                ListEntry topEntry = entries.get(topIdx);
                if (topEntry != null && entry.indent > topEntry.indent) break;
                countStack.pop();
            }
            for (int idx : countStack) headerChildCounts[idx]++;
            if (entry.folderHeader || entry.groupHeader) countStack.push(i);
        }
        return headerChildCounts;
    }

    /**
     * Headers always reveal fully. For other rows, the fade starts later the more earlier rows
     * share their group, or their folder when there is no group. The index caps at 14 with step
     * 0.07. Index 2 starts at 0.14, so a base of 0.5 gives (0.5 - 0.14) / 0.86 ≈ 0.42.
     */
    private static float revealFor(ListEntry entry,
                                   Function<ListEntry, Float> entryAnimProgress,
                                   Map<String, Integer> folderIndex,
                                   Map<String, Integer> groupIndex,
                                   float staggerStep) {
        float baseProgress = value(entryAnimProgress, entry);
        if (entry.folderHeader || entry.groupHeader) return 1.0f;
        int idx = 0;
        if (entry.groupId != null) {
            idx = groupIndex.getOrDefault(entry.groupId, 0);
            groupIndex.put(entry.groupId, idx + 1);
        } else if (entry.folderId != null) {
            idx = folderIndex.getOrDefault(entry.folderId, 0);
            folderIndex.put(entry.folderId, idx + 1);
        }
        float safeStaggerStep = Math.max(0f, staggerStep);
        int maxStaggerIndex = safeStaggerStep > 0f
                ? Math.max(0, (int) Math.floor((1f - MIN_REVEAL_SPAN) / safeStaggerStep))
                : 0;
        float start = Math.min(idx, maxStaggerIndex) * safeStaggerStep;
        float denom = Math.max(MIN_REVEAL_SPAN, 1f - start);
        return net.minecraft.util.Mth.clamp((baseProgress - start) / denom, 0f, 1f);
    }

    /**
     * A missing function or a null result counts as 1.0, so rows without animation state show
     * fully.
     */
    private static float value(Function<ListEntry, Float> function, ListEntry entry) {
        Float value = function != null ? function.apply(entry) : null;
        return value != null ? value : 1.0f;
    }

    private static float value(Function<String, Float> function, String id) {
        Float value = function != null ? function.apply(id) : null;
        return value != null ? value : 1.0f;
    }

    record Result(double[] rowTops, double[] rowClipTops, double[] rowClipBottoms, float[] rowReveal, double contentHeight) {}
}
