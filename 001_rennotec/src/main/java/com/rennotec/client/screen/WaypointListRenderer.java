/*
 * Draws the waypoint list for one frame inside a scissor clip that matches the list rectangle. It
 * refreshes the layout cache and clamps the scroll, then asks the feedback renderer for drag and
 * drop state. Next it walks every visible entry: it builds a per-row state and draws either a drag
 * placeholder or the background, content, arrival effect and delete overlay, each under an
 * optional narrower row clip. The insertion line, marquee, drag preview and empty-list message are
 * drawn after the rows. The scrollbar is drawn once the list clip is released. The screen's layout
 * arrays are read by the same index as listEntries.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Top-level orchestration for waypoint list rendering.
 */
@Environment(EnvType.CLIENT)
final class WaypointListRenderer {
    private WaypointListRenderer() {
    }

    static void render(WaypointListScreen screen, GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int clipLeft = screen.listLeft;
        int clipTop = screen.listTop;
        int clipRight = screen.listLeft + screen.listWidth;
        int clipBottom = screen.listTop + screen.listHeight;
        // This call is balanced by the disableScissor call in the finally block. That keeps the two
        // paired even if rendering a row throws.
        guiGraphics.enableScissor(
                screen.sc(clipLeft),
                screen.sc(clipTop),
                screen.scCeil(clipRight),
                screen.scCeil(clipBottom)
        );
        try {
            // Must run before layoutContentHeight is read, because that height comes from the
            // cached layout.
            screen.ensureLayoutCache();
            int contentHeight = (int) Math.round(screen.layoutContentHeight);
            // When the stored scroll is out of range, for example after the list shrinks, it is
            // corrected. The layout is then rebuilt so that the row positions read below come from
            // the corrected scroll.
            double clamped = screen.clampListScroll(screen.listScroll, contentHeight);
            if (clamped != screen.listScroll) {
                screen.listScroll = clamped;
                screen.ensureLayoutCache();
            }

            // Counts as a multi-drag only while a drag is active with a waypoint entry and more
            // than one id in the drag selection. A one-id selection draws as a single drag.
            boolean multiDragging = screen.draggingActive
                    && screen.draggingEntry != null
                    && screen.draggingEntry.waypoint != null
                    && screen.dragSelectionIds.size() > 1;

            // Runs before the row loop because its drop target and highlight flags feed every
            // row's state and background. Anything it draws with guiGraphics lands beneath the
            // rows.
            WaypointListListFeedbackRenderer.State feedback = WaypointListListFeedbackRenderer.render(
                    screen, guiGraphics, mouseX, mouseY, multiDragging);

            ResolvedDropTarget resolved = feedback.resolved();
            WaypointListDropFeedbackModel.RenderState dropFeedback = feedback.dropFeedback();
            DropTarget dropTarget = dropFeedback.dropTarget();
            ListEntry dropTargetEntry = dropFeedback.dropTargetEntry();
            boolean showInvalid = dropFeedback.showInvalid();
            boolean showDropInto = dropFeedback.showDropInto();
            boolean showDropIntoIntentOnly = dropFeedback.showDropIntoIntentOnly();
            boolean blockHighlightActive = dropFeedback.blockHighlightActive();
            boolean showPreciseInvalid = dropFeedback.showPreciseInvalid();
            boolean showPreciseMoveInto = dropFeedback.showPreciseMoveInto();
            boolean showMoveIntoLine = dropFeedback.showMoveIntoLine();
            boolean showInsertionLine = dropFeedback.showInsertionLine();
            long nowMs = feedback.nowMs();

            // Without row tops, the rows, insertion line, marquee and drag preview are all
            // skipped. The empty-list message is still checked below.
            if (screen.layoutRowTops != null) {
                for (int i = 0; i < screen.listEntries.size(); i++) {
                    ListEntry entry = screen.listEntries.get(i);
                    if (entry == null) continue;
                    double baseY = screen.layoutRowTops[i];
                    // Culls rows lying fully outside the viewport. With listTop 40, listHeight 100
                    // and row height 20, baseY 15 is skipped (35 < 40). baseY 140 is kept, because
                    // 140 is not greater than 140, and baseY 141 is skipped.
                    if (baseY + screen.listRowHeight < screen.listTop || baseY > screen.listTop + screen.listHeight) continue;

                    // A missing or too-short reveal array counts as fully revealed.
                    float entryAnim = screen.layoutRowReveal != null && i < screen.layoutRowReveal.length
                            ? screen.layoutRowReveal[i]
                            : 1.0f;
                    // Folder and group headers are still drawn at zero reveal; other rows
                    // disappear once reveal reaches 0.
                    if (!entry.folderHeader && !entry.groupHeader && entryAnim <= 0.0f) continue;

                    // Shifts the row up by up to 6 px as it reveals, so the marquee hit test uses
                    // the row's drawn position. Reveal 0.5 gives round(3.0) = 3, which is baseY -
                    // 3.
                    int drawYForMarquee = (int) Math.round(baseY - Math.round((1.0f - entryAnim) * 6f));
                    // Resolves the row's draw position, horizontal bounds and state flags from the
                    // shared screen state, including hover, selection, drag, drop, marquee and
                    // recent drop or highlight timestamps.
                    WaypointListRowRenderState.State rowState = WaypointListRowRenderState.create(
                            entry,
                            baseY,
                            entryAnim,
                            screen.listRowHeight,
                            screen.listLeft,
                            screen.listWidth,
                            mouseY,
                            screen.isMouseOverList(mouseX, mouseY),
                            blockHighlightActive,
                            screen.selected != null ? screen.selected.getId() : null,
                            screen.passiveSelectedId,
                            screen.multiSelectedIds,
                            screen.draggingActive,
                            screen.draggingEntry,
                            multiDragging,
                            dropTargetEntry,
                            showInvalid,
                            showDropInto,
                            screen.marqueeDragging && WaypointListMarqueeController.rowIntersects(screen, drawYForMarquee),
                            nowMs,
                            screen.lastDropSuccessAtMs,
                            screen.lastDropSuccessIds,
                            screen.lastDropRejectedAtMs,
                            screen.lastDropRejectedIds,
                            screen.lastDimConvertHighlightId,
                            screen.lastDimConvertHighlightAtMs
                    );

                    int drawY = rowState.drawY();
                    boolean hovered = rowState.hovered();
                    boolean isSelected = rowState.selected();
                    boolean isMulti = rowState.multi();
                    boolean isDragging = rowState.dragging();
                    boolean isDropTarget = rowState.dropTarget();
                    boolean showInvalidRow = rowState.invalidRow();
                    boolean showDropIntoRow = rowState.dropIntoRow();
                    boolean inMarquee = rowState.inMarquee();
                    boolean dropSuccess = rowState.dropSuccess();
                    boolean dropRejected = rowState.dropRejected();
                    int rowLeft = rowState.rowLeft();
                    int rowRight = rowState.rowRight();

                    // Per-row clip bounds fall back to the list clip when the arrays are missing
                    // or too short.
                    double clipRowTop = screen.layoutRowClipTops != null && i < screen.layoutRowClipTops.length
                            ? screen.layoutRowClipTops[i]
                            : clipTop;
                    double clipRowBottom = screen.layoutRowClipBottoms != null && i < screen.layoutRowClipBottoms.length
                            ? screen.layoutRowClipBottoms[i]
                            : clipBottom;
                    // Skips rows whose clip band is empty or inverted.
                    if (clipRowBottom <= clipRowTop) continue;

                    // Narrows the row band to the list clip. The int casts truncate, so a row top
                    // of 52.7 clips at 52.
                    int rowClipTop = (int) Math.max(clipRowTop, clipTop);
                    int rowClipBottom = (int) Math.min(clipRowBottom, clipBottom);
                    // A second scissor is pushed only when the row band is narrower than the list
                    // clip. Each push is undone by a disableScissor on whichever path the row
                    // leaves by.
                    boolean clippedRow = rowClipTop > clipTop || rowClipBottom < clipBottom;
                    if (clippedRow) {
                        guiGraphics.enableScissor(
                                screen.sc(clipLeft),
                                screen.sc(rowClipTop),
                                screen.scCeil(clipRight),
                                screen.scCeil(rowClipBottom)
                        );
                    }

                    // A row being dragged shows only a placeholder at its old slot. Its clip is
                    // undone here, before continue, because the disableScissor call at the end of
                    // the loop is never reached on this path.
                    if (isDragging) {
                        WaypointListRowTransientRenderer.renderDraggingPlaceholder(
                                guiGraphics,
                                rowLeft,
                                rowRight,
                                drawY,
                                screen.listRowHeight,
                                entryAnim
                        );
                        if (clippedRow) guiGraphics.disableScissor();
                        continue;
                    }

                    // Works out from the pending-delete timings whether this waypoint is
                    // mid-delete and how far along it is.
                    WaypointListDeleteActions.RowAnimationState deleteState =
                            WaypointListDeleteActions.rowAnimationState(
                                    screen.pendingDeleteCommitAtMs,
                                    screen.deleteAnimStartAtMs,
                                    entry.waypoint,
                                    nowMs
                            );
                    // Returns true only when a delete transform was pushed. In that case the
                    // overlay-and-pop call further down runs for this row, and the arrival effect
                    // is skipped.
                    boolean deleting = WaypointListRowTransientRenderer.pushDeleteTransform(
                            guiGraphics,
                            deleteState,
                            rowLeft,
                            drawY,
                            screen.listWidth,
                            screen.listRowHeight
                    );

                    // The chosen background fill is returned and passed to the content renderer. A
                    // value of 0 means no fill was drawn.
                    int bg = WaypointListRowBackgroundRenderer.render(
                            guiGraphics,
                            rowLeft,
                            rowRight,
                            drawY,
                            screen.listRowHeight,
                            entry.indent,
                            entry.waypoint.getColor(),
                            entryAnim,
                            showPreciseInvalid,
                            showPreciseMoveInto,
                            showInvalidRow,
                            showDropIntoRow,
                            showDropIntoIntentOnly,
                            isDropTarget,
                            isSelected,
                            inMarquee,
                            hovered,
                            isMulti,
                            dropSuccess,
                            dropRejected,
                            rowState.dimConvertHighlight(),
                            nowMs,
                            screen.lastDropSuccessAtMs,
                            screen.lastDimConvertHighlightAtMs
                    );

                    // On the map panel, 24 px at the right are held back from the content for the
                    // edit-state icon, and no lock texture is passed. The text is treated as
                    // filtered whenever the search box holds non-blank text. A hover distance
                    // label is requested only when the row is hovered, the mouse lies inside the
                    // row's clip band, and no drag is active.
                    boolean mapPanel = screen instanceof WaypointMapListPanel;
                    int contentRight = mapPanel ? rowRight - 24 : rowRight;
                    WaypointListRowContentRenderer.render(
                            guiGraphics,
                            screen.waypointListFont(),
                            entry,
                            rowLeft,
                            contentRight,
                            drawY,
                            screen.listRowHeight,
                            screen.listInnerPadding,
                            bg,
                            entryAnim,
                            screen.searchBox != null && !screen.searchBox.getValue().isBlank(),
                            screen.foldedFolderIds,
                            screen.closingFolderIds,
                            screen.foldedGroupIds,
                            screen.closingGroupIds,
                            showDropIntoRow,
                            isDropTarget,
                            showDropIntoIntentOnly,
                            5,
                            screen::folderIconTexture,
                            wp -> WaypointListStyleEditingController.rowIconSource(screen, wp),
                            wp -> WaypointListStyleEditingController.rowBlockIconId(screen, wp),
                            WaypointListStyleEditingController::rowCustomIconFile,
                            WaypointsClient.getConfig(),
                            mapPanel ? null : WaypointListScreen.LOCK_ICON_TEX,
                            WaypointListHoverDistance.label(
                                    screen,
                                    entry.waypoint,
                                    hovered && mouseY >= rowClipTop && mouseY < rowClipBottom && !screen.draggingActive
                            )
                    );

                    if (mapPanel) {
                        ((WaypointMapListPanel) screen).renderEditStateIcon(guiGraphics, entry.waypoint, rowRight, drawY, screen.listRowHeight, entryAnim);
                    }

                    // The arrival effect is drawn only for rows that are not deleting and that
                    // overlap their clip band.
                    if (!deleting
                            && drawY + screen.listRowHeight > rowClipTop
                            && drawY < rowClipBottom) {
                        WaypointListArrivalRenderer.render(
                                guiGraphics,
                                entry.waypoint.getId(),
                                rowLeft,
                                rowRight,
                                drawY,
                                screen.listRowHeight,
                                entryAnim
                        );
                    }

                    // Undoes the delete transform before the row scissor is released, reversing
                    // the order in which they were applied.
                    if (deleting) {
                        WaypointListRowTransientRenderer.renderDeleteOverlayAndPop(
                                guiGraphics,
                                deleteState,
                                rowLeft,
                                rowRight,
                                drawY,
                                screen.listRowHeight
                        );
                    }
                    if (clippedRow) guiGraphics.disableScissor();
                }

                // Drawn after all rows so the line sits above every row background.
                WaypointListInsertionLineRenderer.render(
                        guiGraphics,
                        showInsertionLine,
                        dropTarget,
                        resolved,
                        showMoveIntoLine,
                        screen.listEntries,
                        screen.layoutRowTops,
                        screen.listLeft,
                        screen.listWidth,
                        screen.listRowHeight
                );

                // The marquee rectangle is drawn over the rows, but only while a marquee drag is
                // in progress.
                if (screen.marqueeDragging) {
                    WaypointListMarqueeController.render(screen, guiGraphics);
                }

                // Drawn last so the preview floats above everything else in the list. The count
                // shown is the drag selection size, or the multi-selection size when the drag
                // selection is empty.
                if (screen.draggingActive && screen.draggingEntry != null) {
                    WaypointListDragPreviewRenderer.renderScreenPreview(
                            guiGraphics,
                            screen.waypointListFont(),
                            mouseX,
                            mouseY,
                            screen.draggingEntry,
                            multiDragging,
                            showInvalid,
                            screen.dragSelectionIds.isEmpty() ? screen.multiSelectedIds.size() : screen.dragSelectionIds.size(),
                            screen.dragClickOffsetX,
                            screen.dragClickOffsetY,
                            screen.listWidth,
                            screen.listInnerPadding,
                            screen.listRowHeight,
                            () -> WaypointListStyleEditingController.rowIconSource(screen, screen.draggingEntry.waypoint),
                            () -> WaypointListStyleEditingController.rowBlockIconId(screen, screen.draggingEntry.waypoint),
                            () -> WaypointListStyleEditingController.rowCustomIconFile(screen.draggingEntry.waypoint),
                            WaypointListScreen.FOLDER_OPEN_ICON_TEX,
                            16,
                            5,
                            12,
                            screen::isRectFullyInsideListViewport,
                            (graphics, filename, x, y, w, h) ->
                                    WaypointIconPreviewRenderer.renderCustom(
                                            graphics,
                                            screen.waypointListFont(),
                                            filename,
                                            x,
                                            y,
                                            w,
                                            h
                                    )
                    );
                }
            }

            // Checked even when row tops are missing, so an empty list always gets its message.
            if (screen.listEntries.isEmpty()) {
                WaypointListRowTransientRenderer.renderEmptyMessage(
                        guiGraphics,
                        screen.waypointListFont(),
                        screen.listLeft,
                        screen.listTop
                );
            }
        } finally {
            guiGraphics.disableScissor();
        }

        // Called after the finally block, so the list clip no longer applies to the scrollbar.
        screen.renderListScrollbar(guiGraphics);
    }
}
