/*
 * Tests how pickNewWaypointColor chooses colors for new single waypoints and clumps under each
 * RandomColorsMode. Results are converted to HSV so the tests can check hue, saturation and
 * brightness ranges. The random cases run many times, so one lucky pick cannot pass a range check.
 */
package com.rennotec.client;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WaypointColorServiceTest {
    /**
     * The preview color field serves as the user's default color for single waypoints.
     */
    private static ModConfig mode(ModConfig.RandomColorsMode mode, int defaultRgb) {
        ModConfig config = new ModConfig();
        config.randomColorsMode = mode;
        config.labelStylistPreviewColorRgb = defaultRgb;
        return config;
    }

    /**
     * Converts RGB to HSV, with hue in degrees from 0 to 360 and saturation and value from 0 to 1.
     * For 0xFF00FF the red branch gives 60 * (-1 % 6) = -60, which is wrapped to 300.
     */
    private static float[] hsv(int rgb) {
        float r = (rgb >> 16 & 0xFF) / 255f, g = (rgb >> 8 & 0xFF) / 255f, b = (rgb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b)), delta = max - Math.min(r, Math.min(g, b));
        float hue = delta == 0 ? 0 : max == r ? 60 * (((g - b) / delta) % 6) : max == g ? 60 * ((b - r) / delta + 2) : 60 * ((r - g) / delta + 4);
        return new float[] {hue < 0 ? hue + 360 : hue, max == 0 ? 0 : delta / max, max};
    }

    @Test
    void singlesTakeTheUserDefaultUnlessTheModeIsOn() {
        // The alpha byte of 0x7F123456 is dropped, leaving 0x123456. CLUMPS_ONLY still gives
        // singles the default.
        assertEquals(0x123456, WaypointColorService.pickNewWaypointColor(mode(ModConfig.RandomColorsMode.OFF, 0x7F123456), Waypoint.Type.NORMAL));
        assertEquals(0x123456, WaypointColorService.pickNewWaypointColor(mode(ModConfig.RandomColorsMode.CLUMPS_ONLY, 0x123456), Waypoint.Type.NORMAL));
        // A default of -5 falls back to white, 0xFFFFFF.
        assertEquals(0xFFFFFF, WaypointColorService.pickNewWaypointColor(mode(ModConfig.RandomColorsMode.OFF, -5), Waypoint.Type.NORMAL));
    }

    @Test
    void clumpsAreGreyWhenOffAndDarkerInClumpsOnly() {
        for (int i = 0; i < 50; i++) {
            float[] grey = hsv(WaypointColorService.pickNewWaypointColor(mode(ModConfig.RandomColorsMode.OFF, 0), Waypoint.Type.CLUMP));
            // With colors OFF, clumps have zero saturation and a brightness between 0.14 and 0.81.
            assertEquals(0f, grey[1]);
            assertTrue(grey[2] >= 0.14f && grey[2] <= 0.81f, "grey brightness " + grey[2]);
            float[] clump = hsv(WaypointColorService.pickNewWaypointColor(mode(ModConfig.RandomColorsMode.CLUMPS_ONLY, 0), Waypoint.Type.CLUMP));
            // In CLUMPS_ONLY mode, clumps are strongly saturated with a brightness between 0.54
            // and 0.93.
            assertTrue(clump[1] >= 0.78f && clump[2] >= 0.54f && clump[2] <= 0.93f, "clump " + clump[1] + " " + clump[2]);
        }
    }

    @Test
    void eachRandomHueKeepsItsDistanceFromTheLastOne() {
        ModConfig on = mode(ModConfig.RandomColorsMode.ON, 0);
        float last = hsv(WaypointColorService.pickNewWaypointColor(on, Waypoint.Type.NORMAL))[0];
        for (int i = 0; i < 300; i++) {
            float[] next = hsv(WaypointColorService.pickNewWaypointColor(on, Waypoint.Type.NORMAL));
            // The distance is measured around the circle. A hue of 350 followed by 5 gives a gap
            // of 345, which counts as 15 and would fail the 18-degree minimum.
            float gap = Math.abs(next[0] - last);
            assertTrue(Math.min(gap, 360 - gap) >= 18f, "hue " + last + " then " + next[0]);
            // Single waypoints stay moderately saturated and bright.
            assertTrue(next[1] >= 0.43f && next[1] <= 0.67f && next[2] >= 0.89f, "single " + next[1] + " " + next[2]);
            last = next[0];
        }
    }
}
