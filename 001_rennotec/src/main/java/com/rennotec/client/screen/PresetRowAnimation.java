package com.rennotec.client.screen;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Animated content Y position for every rendered row, keyed by stable ID.
 * Each value eases toward its target independently.
 */
final class PresetRowAnimation {
    private final Map<String, Double> positions = new HashMap<>();

    /**
     * Each call moves 14% of the remaining distance, e.g. 0→100 gives 14, then 26.04. It snaps
     * within 0.35. Unseen ids start at target, and null is ignored.
     */
    void advance(String id, int target, boolean animated) {
        if (id == null) return;
        double current = positions.getOrDefault(id, (double) target);
        double next = animated ? current + (target - current) * 0.14 : target;
        positions.put(id, Math.abs(next - target) < 0.35 ? (double) target : next);
    }

    double screenY(String id, int target, int viewportTop, double scroll) {
        return viewportTop + positions.getOrDefault(id, (double) target)
                - Math.round(scroll);
    }

    void retainIds(Set<String> ids) {
        // Drops ids that are no longer rendered.
        positions.keySet().retainAll(ids);
    }
}
