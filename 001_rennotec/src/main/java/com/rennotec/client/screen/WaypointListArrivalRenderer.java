/*
 * Draws a white double outline around a waypoint row to mark a recently received waypoint. The
 * strength comes from `ReceivedWaypointHighlights` for the waypoint id, multiplied by the row's
 * `reveal` factor.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ReceivedWaypointHighlights;
import com.rennotec.client.compat.GuiCompat;

import net.minecraft.client.gui.GuiGraphics;

final class WaypointListArrivalRenderer {
    private WaypointListArrivalRenderer() {
    }

    /**
     * Draws nothing when the alpha rounds to 0 or below, or when the row is narrower or shorter
     * than 6 pixels, since the inner outline needs a 2-pixel inset on every side.
     */
    static void render(GuiGraphics graphics, String id, int left, int right, int top, int height, float reveal) {
        float strength = ReceivedWaypointHighlights.visibleStrength(WaypointsClient.waypointManager, id) * reveal;
        int alpha = Math.round(255.0f * strength);
        if (alpha <= 0 || right - left < 6 || height < 6) {
            return;
        }

        GuiCompat.renderOutline(graphics, left + 1, top + 1, right - left - 2, height - 2, (alpha << 24) | 0xFFFFFF);
        // The inner outline uses 16% of the outer alpha. For example, a strength of 0.5 gives an
        // outer alpha of 128 and an inner alpha of round(20.48) = 20.
        GuiCompat.renderOutline(graphics, left + 2, top + 2, right - left - 4, height - 4, (Math.round(alpha * 0.16f) << 24) | 0xFFFFFF);
    }
}
