/*
 * Draws a rectangle outline for add-on screens as four one-unit bands passed to method_25294 on a
 * class_332.
 */
package com.rennotec.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/** Minimal HUD helpers shared by add-on screens. */
@Environment(EnvType.CLIENT)
final class WwGuiDraw {
    private WwGuiDraw() {}

    static void outline(class_332 guiGraphics, int x, int y, int w, int h, int color) {
        // A null graphics object or a zero or negative size draws nothing.
        if (guiGraphics == null || w <= 0 || h <= 0) {
            return;
        }
        // Example: x=10, w=5 gives x2=15, so the right band spans 14–15 and stays inside the box.
        int x2 = x + w;
        int y2 = y + h;
        guiGraphics.method_25294(x, y, x2, y + 1, color);
        guiGraphics.method_25294(x, y2 - 1, x2, y2, color);
        guiGraphics.method_25294(x, y, x + 1, y2, color);
        guiGraphics.method_25294(x2 - 1, y, x2, y2, color);
    }
}
