/*
 * Tests the order of hide-distance steps produced by HideWaypointCycle. walk starts at index 0
 * and, on each press, calls nextIndex and then records activeThreshold. The first recorded value
 * is therefore the step after index 0.
 */
package com.rennotec.client;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class HideWaypointCycleTest {
    private static int[] walk(ModConfig config, int presses) {
        int[] seen = new int[presses];
        int index = 0;
        for (int i = 0; i < presses; i++) {
            index = HideWaypointCycle.nextIndex(config, index);
            seen[i] = HideWaypointCycle.activeThreshold(config, index);
        }
        return seen;
    }

    @Test
    void thePressesFollowTheSetOrderFromShowAllAndWrap() {
        ModConfig config = new ModConfig();
        config.hideWaypointCycleThresholds = new int[] {0, 250, -1, 250, 40};
        // The duplicate 250 appears once. -1 comes after 40, and the fifth press wraps back to 0.
        assertArrayEquals(new int[] {0, 250, 40, -1, 0}, walk(config, 5));
    }

    @Test
    void withoutAListTheLegacyThresholdMakesTheCycle() {
        ModConfig config = new ModConfig();
        config.hideWaypointCycleThresholds = null;
        config.hideWaypointsDistanceThreshold = 250_000;
        // A legacy threshold of 250,000 shows up as 100,000. A legacy 0 leaves only 0 and -1.
        assertArrayEquals(new int[] {100_000, 0, -1}, walk(config, 3));
        config.hideWaypointsDistanceThreshold = 0;
        assertArrayEquals(new int[] {0, -1}, walk(config, 2));
    }

    @Test
    void aCycleHoldsAtMostFiveSteps() {
        ModConfig config = new ModConfig();
        config.hideWaypointCycleThresholds = new int[] {10, 20, 30, 40, 50, 60};
        // Only four of the six thresholds fit beside -1, so the fifth press already lands on -1.
        assertEquals(-1, walk(config, 5)[4]);
    }
}
