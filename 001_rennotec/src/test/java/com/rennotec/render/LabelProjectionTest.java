package com.rennotec.render;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LabelProjectionTest {
    /** Yaw 0 looks along +z; a point ahead lands on the centre, one to the camera's right (-x) right of it, one above higher up. */
    @Test
    void worldPointsProjectAroundTheScreenCentreAndNotFromBehind() {
        float[] xy = new float[2];
        assertTrue(LabelProjection.worldToScreen(0, 0, 0, 0f, 0f, 0, 0, 10, 100, 200, 120, xy));
        assertEquals(200f, xy[0], 1e-3f);
        assertEquals(120f, xy[1], 1e-3f);

        assertTrue(LabelProjection.worldToScreen(0, 0, 0, 0f, 0f, -2, 1, 10, 100, 200, 120, xy));
        assertEquals(220f, xy[0], 1e-3f);
        assertEquals(110f, xy[1], 1e-3f);

        assertFalse(LabelProjection.worldToScreen(0, 0, 0, 0f, 0f, 0, 0, -10, 100, 200, 120, xy));
    }

    /** A narrower field of view than the reference enlarges labels by the ratio of the half-angle tangents, and widens the margin. */
    @Test
    void zoomScalesByTheTangentRatio() {
        float mul = LabelProjection.fovScaleMultiplier(35f, 70f);
        assertEquals(Math.tan(Math.toRadians(35)) / Math.tan(Math.toRadians(17.5)), mul, 1e-4);
        assertEquals(1f, LabelProjection.fovScaleMultiplier(70f, 70f), 1e-6f);
        assertEquals(64f * mul, LabelProjection.viewportMargin(427, 240, mul), 1e-3f);
        assertEquals(64f, LabelProjection.viewportMargin(427, 240, 0.5f), 1e-6f);
    }
}
