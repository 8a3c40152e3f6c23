/*
 * Draws effects outside a row's normal content: the faint placeholder where a dragged row was, the
 * shrinking and overlay of a row being deleted, and the empty-list message. The delete animation
 * needs two calls around the row's own drawing. pushDeleteTransform pushes a scaled pose, and
 * renderDeleteOverlayAndPop draws the overlay and pops that pose; it belongs only after a push
 * that returned true.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ColorUtil;
import com.rennotec.client.compat.GuiCompat;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

final class WaypointListRowTransientRenderer {
    private WaypointListRowTransientRenderer() {
    }

    static void renderDraggingPlaceholder(
            GuiGraphics guiGraphics,
            int rowLeft,
            int rowRight,
            int drawY,
            int listRowHeight,
            float entryAnim
    ) {
        // A nearly transparent fill, inset 4 pixels horizontally and 2 vertically, keeps the
        // dragged row's slot visible.
        int placeholderBg = scaleAlpha(0x0C000000, entryAnim);
        guiGraphics.fill(rowLeft + 4, drawY + 2, rowRight - 4, drawY + listRowHeight - 2, placeholderBg);
    }

    /**
     * Translates to the row's centre, scales, and translates back, so the row shrinks in place
     * instead of toward the screen origin. Returns false without pushing when there is no active
     * deletion.
     */
    static boolean pushDeleteTransform(
            GuiGraphics guiGraphics,
            WaypointListDeleteActions.RowAnimationState deleteState,
            int rowLeft,
            int drawY,
            int listWidth,
            int listRowHeight
    ) {
        if (deleteState == null || !deleteState.deleting()) {
            return false;
        }
        float cx = rowLeft + listWidth / 2.0F;
        float cy = drawY + listRowHeight / 2.0F;
        GuiCompat.pose(guiGraphics).pushMatrix();
        GuiCompat.pose(guiGraphics).translate(cx, cy);
        GuiCompat.pose(guiGraphics).scale(deleteState.scale(), deleteState.scale());
        GuiCompat.pose(guiGraphics).translate(-cx, -cy);
        return true;
    }

    /**
     * Pops the pose every time it is called, so it must only follow a pushDeleteTransform that
     * returned true. An overlay colour of zero skips the fill.
     */
    static void renderDeleteOverlayAndPop(
            GuiGraphics guiGraphics,
            WaypointListDeleteActions.RowAnimationState deleteState,
            int rowLeft,
            int rowRight,
            int drawY,
            int listRowHeight
    ) {
        if (deleteState != null && deleteState.overlayArgb() != 0) {
            guiGraphics.fill(rowLeft + 1, drawY, rowRight - 1, drawY + listRowHeight, deleteState.overlayArgb());
        }
        GuiCompat.pose(guiGraphics).popMatrix();
    }

    static void renderEmptyMessage(GuiGraphics guiGraphics, Font font, int listLeft, int listTop) {
        guiGraphics.drawString(font, Component.literal("No waypoints yet"), listLeft + 8, listTop + 6, 0xFFAAAAAA, false);
    }

    private static int scaleAlpha(int argb, float scale) {
        int a = ColorUtil.clampChannel(Math.round(((argb >>> 24) & 0xFF) * Mth.clamp(scale, 0.0F, 1.0F)));
        return (a << 24) | (argb & 0x00FFFFFF);
    }
}
