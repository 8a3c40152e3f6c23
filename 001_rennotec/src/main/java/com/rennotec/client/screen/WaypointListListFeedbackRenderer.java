/*
 * Per frame, while a drag is active, resolves the drop target under the mouse and stores it on the
 * screen. It then turns the target into a feedback state and draws the container block highlight
 * when that state asks for one. The resolved target, the feedback state and a timestamp go back to
 * the caller.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Computes list-panel drag/drop state and renders drop-target block feedback.
 */
final class WaypointListListFeedbackRenderer {
    private WaypointListListFeedbackRenderer() {}

    static State render(WaypointListScreen screen,
                        GuiGraphics guiGraphics,
                        int mouseX,
                        int mouseY,
                        boolean multiDragging) {
        ResolvedDropTarget resolved = screen.draggingActive
                ? screen.computeDropTarget(mouseX, mouseY, multiDragging)
                : null;
        // Set to null whenever no drag is active, so a finished drag leaves no target behind.
        screen.currentDropTarget = screen.draggingActive ? resolved : null;

        var dropFeedback = WaypointListDropFeedbackModel.renderState(
                resolved,
                screen.isCustomSortOrder(),
                screen.dragSelectionHasFolder,
                screen.isRootScope()
        );

        // The time is read once and returned, so the caller has one value for the rest of this
        // frame's drawing.
        long nowMs = System.currentTimeMillis();
        if (dropFeedback.blockHighlightActive()) {
            WaypointListDropFeedbackRenderer.renderContainerBlockHighlight(
                    guiGraphics,
                    screen.listEntries,
                    screen.layoutRowTops,
                    dropFeedback.blockTargetEntry(),
                    dropFeedback.blockInvalid(),
                    screen.listLeft,
                    screen.listTop,
                    screen.listWidth,
                    screen.listHeight,
                    screen.listRowHeight
            );
        }

        return new State(resolved, dropFeedback, nowMs);
    }

    record State(
            ResolvedDropTarget resolved,
            WaypointListDropFeedbackModel.RenderState dropFeedback,
            long nowMs
    ) {
    }
}
