/*
 * Builds and edits the cycle of visibility thresholds that nextIndex and activeThreshold step
 * through. Each entry is SHOW_ALL (-1), HIDE_ALL (0) or a positive block distance, and a cycle
 * holds two to five entries with SHOW_ALL first. Every editing method first runs the raw array
 * through normalize, which clamps, deduplicates and falls back to the legacy single threshold when
 * the array is null or empty. replaceAt and addNextThreshold then sort through canonicalOrder,
 * while deleteAt and move keep normalize's order.
 */
package com.rennotec.client;

import java.util.ArrayList;
import java.util.List;

public final class HideWaypointCycle {
    public static final int SHOW_ALL = -1;
    public static final int HIDE_ALL = 0;
    public static final int DEFAULT_WITHIN_BLOCKS = 100;
    public static final int MAX_BLOCKS = 100_000;
    /**
     * Caps the whole cycle length, SHOW_ALL and HIDE_ALL included.
     */
    public static final int MAX_BLOCKS_IN_CYCLE = 5;

    private HideWaypointCycle() {
    }

    public static int[] fromLegacyThreshold(int threshold) {
        int clamped = clampThreshold(threshold);
        // A positive legacy threshold gives three steps, for example 250 gives [-1, 250, 0]; zero
        // or negative gives [-1, 0].
        if (clamped > 0) {
            return new int[]{SHOW_ALL, clamped, HIDE_ALL};
        }
        return new int[]{SHOW_ALL, HIDE_ALL};
    }

    public static int[] normalize(int[] raw, int legacyThreshold) {
        if (raw == null || raw.length == 0) {
            return fromLegacyThreshold(legacyThreshold);
        }

        ArrayList<Integer> withinValues = new ArrayList<>();
        boolean hasShowAll = false;
        // Values are clamped, SHOW_ALL copies are dropped and the rest are deduplicated in
        // first-seen order, so HIDE_ALL may land anywhere; at most four follow SHOW_ALL. Example:
        // [200, -5, 200, 0] yields [-1, 200, 0].
        for (int value : raw) {
            int clamped = clampThreshold(value);
            if (clamped == SHOW_ALL) {
                hasShowAll = true;
            } else if (!withinValues.contains(clamped)) {
                withinValues.add(clamped);
            }
        }

        ArrayList<Integer> normalized = new ArrayList<>();
        normalized.add(SHOW_ALL);
        if (!hasShowAll && raw.length > 0) {
            hasShowAll = true;
        }
        for (int value : withinValues) {
            if (normalized.size() >= MAX_BLOCKS_IN_CYCLE) break;
            normalized.add(value);
        }

        if (!hasShowAll) {
            normalized.set(0, SHOW_ALL);
        }
        ensureMinimumCycle(normalized);
        return toArray(normalized);
    }

    /**
     * Orders the cycle as SHOW_ALL first, then WithinBlocks values from largest to smallest,
     * then HIDE_ALL last when it is present and still fits.
     */
    public static int[] canonicalOrder(int[] raw, int legacyThreshold) {
        int[] normalized = normalize(raw, legacyThreshold);
        ArrayList<Integer> withinValues = new ArrayList<>();
        boolean hasHideAll = false;

        for (int value : normalized) {
            if (value > HIDE_ALL) {
                withinValues.add(value);
            } else if (value == HIDE_ALL) {
                hasHideAll = true;
            }
        }
        // Example: normalized [-1, 50, 0, 400] becomes [-1, 400, 50, 0]; when four distances fill
        // the cycle, HIDE_ALL is left out.
        withinValues.sort((a, b) -> Integer.compare(b, a));

        ArrayList<Integer> ordered = new ArrayList<>();
        ordered.add(SHOW_ALL);
        for (int value : withinValues) {
            if (ordered.size() >= MAX_BLOCKS_IN_CYCLE) break;
            ordered.add(value);
        }
        if (hasHideAll && ordered.size() < MAX_BLOCKS_IN_CYCLE) {
            ordered.add(HIDE_ALL);
        }

        ensureMinimumCycle(ordered);
        return toArray(ordered);
    }

    public static int[] addNextThreshold(int[] raw, int legacyThreshold) {
        int[] canonical = canonicalOrder(raw, legacyThreshold);
        if (canonical.length >= MAX_BLOCKS_IN_CYCLE) {
            return canonical;
        }

        int largestWithin = highestWithin(canonical);
        // Doubles the largest distance, capped at MAX_BLOCKS, or uses DEFAULT_WITHIN_BLOCKS when
        // none exists; [-1, 300, 0] becomes [-1, 600, 300, 0]. At MAX_BLOCKS the doubled value is
        // already present, so nothing is added.
        int next = largestWithin > HIDE_ALL
            ? Math.min(MAX_BLOCKS, largestWithin * 2)
            : DEFAULT_WITHIN_BLOCKS;

        if (contains(canonical, next)) {
            return canonical;
        }

        int[] expanded = new int[canonical.length + 1];
        System.arraycopy(canonical, 0, expanded, 0, canonical.length);
        expanded[canonical.length] = next;
        return canonicalOrder(expanded, legacyThreshold);
    }

    public static int[] replaceAt(int[] raw, int index, int replacement, int legacyThreshold) {
        int[] normalized = normalize(raw, legacyThreshold);
        // Index 0 is the fixed SHOW_ALL slot. The index refers to normalize's order, which matches
        // canonicalOrder's only when the stored array is already canonical.
        if (index <= 0 || index >= normalized.length) {
            return normalized;
        }
        normalized[index] = clampThreshold(replacement);
        return canonicalOrder(normalized, legacyThreshold);
    }

    public static int[] deleteAt(int[] raw, int index, int legacyThreshold) {
        int[] normalized = normalize(raw, legacyThreshold);
        if (index <= 0 || index >= normalized.length) {
            return normalized;
        }

        ArrayList<Integer> next = new ArrayList<>();
        for (int i = 0; i < normalized.length; i++) {
            if (i != index) {
                next.add(normalized[i]);
            }
        }

        // Normalizing keeps at least SHOW ALL and HIDE ALL in the cycle.
        int[] oldWithout = toArray(next);
        // Example: deleting index 1 from [-1, 0] leaves [-1], which comes back as [-1, 0], so the
        // only entry after SHOW_ALL cannot be removed.
        oldWithout = normalize(oldWithout, legacyThreshold);
        return oldWithout;
    }

    public static int[] move(int[] raw, int fromIndex, int toIndex, int legacyThreshold) {
        int[] normalized = normalize(raw, legacyThreshold);
        if (fromIndex <= 0 || fromIndex >= normalized.length
            || toIndex <= 0 || toIndex >= normalized.length || fromIndex == toIndex) {
            return normalized;
        }

        ArrayList<Integer> values = new ArrayList<>();
        for (int value : normalized) {
            values.add(value);
        }

        int moved = values.remove(fromIndex);
        values.add(toIndex, moved);
        // Only normalized, not re-sorted, so the chosen position holds: moving index 3 to 1 in
        // [-1, 400, 50, 0] gives [-1, 0, 400, 50].
        return normalize(toArray(values), legacyThreshold);
    }

    public static int activeThreshold(ModConfig config, int activeIndex) {
        if (config == null) {
            return SHOW_ALL;
        }

        int[] thresholds = normalize(config.hideWaypointCycleThresholds, config.hideWaypointsDistanceThreshold);
        if (thresholds.length == 0) {
            return SHOW_ALL;
        }

        // floorMod wraps any index into range, negatives included: with three entries, 5 and -1
        // both map to 2.
        int safeIndex = Math.floorMod(activeIndex, thresholds.length);
        return thresholds[safeIndex];
    }

    public static int nextIndex(ModConfig config, int currentIndex) {
        if (config == null) {
            return 0;
        }

        int[] thresholds = normalize(config.hideWaypointCycleThresholds, config.hideWaypointsDistanceThreshold);
        if (thresholds.length <= 0) {
            return 0;
        }

        // Stepping past the last entry wraps back to 0, the SHOW_ALL slot.
        return Math.floorMod(currentIndex + 1, thresholds.length);
    }

    public static String label(int threshold) {
        if (threshold == SHOW_ALL) {
            return "Show All";
        }
        if (threshold == HIDE_ALL) {
            return "Hide All";
        }
        return "Show Within " + threshold;
    }

    public static int clampThreshold(int threshold) {
        // Everything at or below -1 collapses to SHOW_ALL and distances are capped, so -7 gives -1
        // and 250000 gives 100000.
        if (threshold <= SHOW_ALL) {
            return SHOW_ALL;
        }
        if (threshold == HIDE_ALL) {
            return HIDE_ALL;
        }
        return Math.min(MAX_BLOCKS, threshold);
    }

    public static int highestWithin(int[] values) {
        // HIDE_ALL doubles as the no-distance result, so null or an array with no positive value
        // yields 0.
        int highest = HIDE_ALL;
        if (values == null) {
            return highest;
        }
        for (int value : values) {
            if (value > highest) {
                highest = value;
            }
        }
        return highest;
    }

    private static boolean contains(int[] values, int needle) {
        if (values == null) {
            return false;
        }
        for (int value : values) {
            if (value == needle) {
                return true;
            }
        }
        return false;
    }

    private static void ensureMinimumCycle(ArrayList<Integer> values) {
        // Only a lone SHOW_ALL is padded, since every list passed in starts with it.
        if (values.size() == 1) {
            values.add(HIDE_ALL);
        }
    }

    private static int[] toArray(List<Integer> values) {
        int[] result = new int[values.size()];
        for (int i = 0; i < values.size(); i++) {
            result[i] = values.get(i);
        }
        return result;
    }
}
