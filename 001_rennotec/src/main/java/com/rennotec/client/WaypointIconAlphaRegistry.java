package com.rennotec.client;

import com.rennotec.client.mixin.GuiGraphicsAccessor;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.render.state.GuiItemRenderState;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Alpha for waypoint item icons. {@link #renderWithAlpha} records the alpha against the item
 * render states its draw submits to the GUI render state; the GUI item renderer mixin asks
 * {@link #alphaFor} for each item state when it draws the frame's items.
 */
public final class WaypointIconAlphaRegistry {
    /** Weak keys: a frame's item states go with the frame. */
    private static final Map<Object, Integer> ALPHAS = Collections.synchronizedMap(new WeakHashMap<>());

    private WaypointIconAlphaRegistry() {
    }

    /** The alpha is clamped to 0..255. */
    public static void renderWithAlpha(GuiGraphics graphics, int alpha, Runnable draw) {
        if (draw == null) return;
        int before = ((GuiGraphicsAccessor) graphics).rennotec$getGuiRenderState().items().size();
        draw.run();
        List<GuiItemRenderState> items = ((GuiGraphicsAccessor) graphics).rennotec$getGuiRenderState().items();
        for (int i = before; i < items.size(); i++) {
            ALPHAS.put(items.get(i).itemStackRenderState(), Math.max(0, Math.min(255, alpha)));
        }
    }

    /**
     * The alpha for an item render state being drawn now, or -1 when no alpha applies and it
     * draws normally.
     */
    public static int alphaFor(Object item) {
        Integer alpha = item != null ? ALPHAS.get(item) : null;
        return alpha != null ? alpha : -1;
    }
}
