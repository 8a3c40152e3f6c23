/*
 * Wraps the 2D pose of one graphics context so callers can push, pop, translate, scale and rotate
 * without null checks. Every operation is skipped when the wrapped graphics is null. Pushes and
 * pops still have to be paired, as on the underlying stack.
 */
package com.rennotec.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;

@Environment(EnvType.CLIENT)
public final class GuiPoseCompat {
    private final GuiGraphics graphics;

    GuiPoseCompat(GuiGraphics graphics) {
        this.graphics = graphics;
    }

    public void pushMatrix() {
        if (graphics == null) return;
        graphics.pose().pushMatrix();
    }

    public void popMatrix() {
        if (graphics == null) return;
        graphics.pose().popMatrix();
    }

    public void translate(float x, float y) {
        if (graphics == null) return;
        graphics.pose().translate(x, y);
    }

    /**
     * Double coordinates are cast to float before reaching the pose, so values beyond float
     * precision are rounded.
     */
    public void translate(double x, double y) {
        translate((float) x, (float) y);
    }

    public void scale(float x, float y) {
        if (graphics == null) return;
        graphics.pose().scale(x, y);
    }

    public void rotate(float radians) {
        if (graphics == null) return;
        graphics.pose().rotate(radians);
    }
}
