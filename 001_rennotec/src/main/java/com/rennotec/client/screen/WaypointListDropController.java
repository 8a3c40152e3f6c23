/*
 * Works out where a dragged waypoint selection would land in the waypoint list screen, and applies
 * that drop when the mouse button is released. computeDropTarget merges two readings into one
 * ResolvedDropTarget: a row-based target with its intent, from resolveDropTarget and
 * resolveDragIntent, and an intent for the hovered folder or group header, from
 * resolveContainerHoverIntent. finishListDrag runs completeActiveListDrag, which tries the
 * dimension button first, then the back target, then the list itself, and afterwards clears the
 * screen's drag state. Every method is static and reads or writes fields of the screen passed in.
 * The geometry helpers read the screen's cached row layout, so the release path calls
 * ensureLayoutCache before resolving.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.sharing.PartySyncService;

import java.util.List;

import net.minecraft.client.input.MouseButtonEvent;

/**
 * Stateless holder of static helpers; all drag state lives on the WaypointListScreen argument.
 */
final class WaypointListDropController {
    private WaypointListDropController() {}

    /**
     * Hands the folder rows' indices and row tops to the hit geometry, which picks a
     * folder-to-folder reorder slot; the result can be null, and resolveDropTarget then falls back
     * to ordinary row hit testing.
     */
    static DropTarget resolveFolderReorderTarget(WaypointListScreen screen, double mouseY) {
        return WaypointListHitGeometry.folderReorderTarget(
            mouseY,
            screen.folderIndicesInList(),
            screen.listEntries,
            screen::rowTopForIndex,
            screen.listRowHeight);
    }

    /**
     * Returns null for an empty list or a mouse outside the list. A dragged selection that
     * contains a folder, at root scope, is first tried against folder reorder slots, using a band
     * above the list folderTopDropZonePx tall so a folder can be dropped before the first one.
     * Otherwise it snaps into the folder section or takes the row geometry's target.
     */
    static DropTarget resolveDropTarget(WaypointListScreen screen, double mouseX, double mouseY) {
        if (screen.listEntries.isEmpty()) {
            return null;
        }
        // The extra top band only matters for folder reordering, so other drags go straight to the
        // stricter isMouseOverList check below.
        if (screen.draggingActive && screen.dragSelectionHasFolder && screen.isRootScope()) {
            int topZone = screen.folderTopDropZonePx();
            if (!WaypointListHitGeometry.listContainsWithExtraTop(mouseX, mouseY,
                screen.listLeft, screen.listTop, screen.listWidth, screen.listHeight, topZone)) {
                return null;
            }
            DropTarget folderTarget = resolveFolderReorderTarget(screen, mouseY);
            if (folderTarget != null) {
                return folderTarget;
            }
        }
        if (!screen.isMouseOverList(mouseX, mouseY)) {
            return null;
        }

        // Folder row indices are only needed when a non-folder selection is dragged at root, the
        // one case that can snap onto folders; otherwise an empty list is passed.
        List<Integer> folderIndices = screen.draggingActive && screen.isRootScope() && !screen.dragSelectionHasFolder
            ? screen.folderIndicesInList()
            : List.of();
        ListEntry entry = screen.entryAt(mouseX, mouseY);
        // A mouse in the gap between folder rows hits no entry, so the nearest folder drop target
        // is used instead of losing the target.
        if (entry == null && screen.draggingActive && screen.isRootScope() && !screen.dragSelectionHasFolder
            && screen.isMouseInFolderSection(mouseY, folderIndices)) {
            DropTarget snapTarget = screen.resolveNearestFolderDropTarget(mouseY, folderIndices);
            if (snapTarget != null) {
                return snapTarget;
            }
        }

        if (entry != null) {
            return WaypointListHitGeometry.visibleRowDropTarget(mouseY,
                screen.listEntries,
                screen.layoutRowTops,
                screen.layoutRowClipTops,
                screen.layoutRowClipBottoms,
                screen.layoutRowReveal,
                screen.listTop,
                screen.listHeight,
                screen.listRowHeight);
        }
        // A mouse below the last row gets no row target, for example a last row top of 100 and row
        // height 20 with mouseY 125; untargeted drops are then handled by applyResolvedListDrop.
        int lastIdx = screen.listEntries.size() - 1;
        if (lastIdx >= 0) {
            int lastRowTop = screen.rowTopForIndex(lastIdx);
            int lastRowBottom = lastRowTop + screen.listRowHeight;
            if (mouseY > lastRowBottom) {
                return null;
            }
        }
        // Reached for a mouse inside the list with no entry under it but above the last row's
        // bottom, such as a gap outside the folder section.
        return WaypointListHitGeometry.visibleRowDropTarget(mouseY,
            screen.listEntries,
            screen.layoutRowTops,
            screen.layoutRowClipTops,
            screen.layoutRowClipBottoms,
            screen.layoutRowReveal,
            screen.listTop,
            screen.listHeight,
            screen.listRowHeight);
    }

    /**
     * Gives the reorder slot beside the whole block of the given container, used when custom sort
     * snaps a hover outside the move-into zone onto the container.
     */
    static DropTarget resolveContainerBlockDropTarget(WaypointListScreen screen, ListEntry containerEntry, double mouseY) {
        return WaypointListHitGeometry.containerBlockDropTarget(containerEntry,
            mouseY,
            screen.listEntries,
            screen.layoutRowTops,
            screen.layoutRowClipTops,
            screen.layoutRowClipBottoms,
            screen.layoutRowReveal,
            screen.listTop,
            screen.listHeight,
            screen.listRowHeight);
    }

    /**
     * Finds the row target and the hovered container, works out an intent for each, and in custom
     * sort may swap the row target for the container block slot. It then picks one DropMode, with
     * INVALID taking precedence over MOVE_INTO, then REORDER, then NONE. greenActive records that
     * the container's drop-into state won.
     */
    static ResolvedDropTarget computeDropTarget(WaypointListScreen screen, double mouseX, double mouseY, boolean multiDragging) {
        DropTarget dropTarget = resolveDropTarget(screen, mouseX, mouseY);
        // In a multi-drag, a row that belongs to the selection itself cannot be a target, so its
        // row target is discarded.
        if (multiDragging && dropTarget != null
            && dropTarget.entry != null
            && dropTarget.entry.waypoint != null
            && screen.dragSelectionIds.contains(dropTarget.entry.waypoint.getId())) {
            dropTarget = null;
        }
        ListEntry hoveredContainer = resolveHoveredContainerEntry(screen, mouseY);
        boolean customSort = screen.isCustomSortOrder();
        // Outside custom sort, hovering anywhere over a container counts as the move-into zone; in
        // custom sort only the horizontal zone from containerMoveIntoZone does.
        boolean inMoveIntoZone = hoveredContainer != null
            && (!customSort || isMouseInContainerMoveIntoZone(screen, hoveredContainer, mouseX));
        DragIntentState dragState = dropTarget != null
            ? resolveDragIntent(screen, dropTarget, mouseX, mouseY, multiDragging)
            : new DragIntentState(DragIntent.NONE, null, false, null, 0);
        DragIntentState containerState = hoveredContainer != null
            ? resolveContainerHoverIntent(screen, hoveredContainer, mouseX, mouseY, multiDragging)
            : new DragIntentState(DragIntent.NONE, null, false, null, 0);
        // Either state being INVALID makes the whole drop invalid, even when the other would be
        // allowed.
        boolean invalid = dragState.intent == DragIntent.INVALID || containerState.intent == DragIntent.INVALID;
        boolean greenActive = !invalid && inMoveIntoZone && containerState.intent == DragIntent.DROP_INTO;
        // In custom sort, hovering a container outside its move-into zone snaps to the container block.
        if (customSort && hoveredContainer != null && !greenActive) {
            DropTarget blockTarget = resolveContainerBlockDropTarget(screen, hoveredContainer, mouseY);
            // The swap happens only when the block slot differs by entry or side; the row intent
            // is then recomputed, because invalid and greenActive depend on it.
            if (blockTarget != null && (dropTarget == null
                || blockTarget.entry != dropTarget.entry
                || blockTarget.dropAfter != dropTarget.dropAfter)) {
                dropTarget = blockTarget;
                dragState = resolveDragIntent(screen, dropTarget, mouseX, mouseY, multiDragging);
                invalid = dragState.intent == DragIntent.INVALID || containerState.intent == DragIntent.INVALID;
                greenActive = !invalid && inMoveIntoZone && containerState.intent == DragIntent.DROP_INTO;
            }
        }
        // A container's reason is preferred, because the container check runs the permission rules
        // against the container being hovered.
        String invalidReason = containerState.invalidReason != null ? containerState.invalidReason : dragState.invalidReason;
        DropMode mode;
        if (invalid) {
            mode = DropMode.INVALID;
        } else if (greenActive) {
            mode = DropMode.MOVE_INTO;
        } else if (dragState.intent == DragIntent.REORDER) {
            mode = DropMode.REORDER;
        } else {
            mode = DropMode.NONE;
        }
        DragIntentState effectiveState = effectiveDropState(dragState, containerState, greenActive);
        return new ResolvedDropTarget(mode, effectiveState.target, effectiveState.rowY, hoveredContainer, invalidReason, greenActive);
    }

    /**
     * The container's state, with its target and row Y, is used only when moving into it is
     * active; otherwise the row state supplies them.
     */
    static DragIntentState effectiveDropState(DragIntentState rowState, DragIntentState containerState, boolean greenActive) {
        return greenActive ? containerState : rowState;
    }

    /**
     * Applies checks in a fixed order, and the first one that fails returns INVALID with its
     * message. The order is self-drop, invalid selection, folders only beside folders, no groups
     * in groups, the root folder section, then the permission and reorder rules. rowY is the top
     * of the target row, or a row-height box centred on the mouse when the entry is not in the
     * list; mouseY 150 with height 20 gives 140.
     */
    static DragIntentState resolveDragIntent(WaypointListScreen screen,
                                             DropTarget dropTarget,
                                             double mouseX,
                                             double mouseY,
                                             boolean multiDragging) {
        // Missing target, missing dragged waypoint, or a drop onto itself by id all give NONE
        // rather than INVALID, so no rejection feedback is recorded.
        if (dropTarget == null || dropTarget.entry == null || dropTarget.entry.waypoint == null) {
            return new DragIntentState(DragIntent.NONE, dropTarget, false, null, 0);
        }
        if (screen.draggingEntry == null || screen.draggingEntry.waypoint == null) {
            return new DragIntentState(DragIntent.NONE, dropTarget, false, null, 0);
        }
        if (screen.draggingEntry.waypoint.getId().equals(dropTarget.entry.waypoint.getId())) {
            return new DragIntentState(DragIntent.NONE, dropTarget, false, null, 0);
        }
        int targetIndex = screen.listEntries.indexOf(dropTarget.entry);
        int rowY = targetIndex >= 0 ? screen.rowTopForIndex(targetIndex)
            : (int) Math.round(mouseY - (screen.listRowHeight / 2.0));
        // Folder and group headers invite move-into by default; in custom sort only the header's
        // horizontal zone does, so the rest of the row reorders.
        boolean headerTarget = dropTarget.entry.folderHeader || dropTarget.entry.groupHeader;
        boolean wantsMoveInto = headerTarget;
        if (headerTarget && screen.isCustomSortOrder()) {
            wantsMoveInto = isMouseInContainerMoveIntoZone(screen, dropTarget.entry, mouseX);
        }
        // When a folder is dropped after a folder header, the indicator moves to the last row of
        // that folder's subtree, the run of following rows with greater indent. For example, a
        // header at index 3 with indent 0, rows 4 and 5 with indent 1 and row 6 with indent 0
        // gives endIndex 5.
        if (screen.dragSelectionHasFolder && dropTarget.entry.folderHeader && dropTarget.dropAfter && targetIndex >= 0) {
            int baseIndent = dropTarget.entry.indent;
            int endIndex = targetIndex;
            for (int i = targetIndex + 1; i < screen.listEntries.size(); i++) {
                ListEntry entry = screen.listEntries.get(i);
                if (entry == null || entry.indent <= baseIndent) {
                    break;
                }
                endIndex = i;
            }
            rowY = screen.rowTopForIndex(endIndex);
        }
        if (screen.dragSelectionInvalid) {
            return new DragIntentState(DragIntent.INVALID, dropTarget, false, "Not allowed.", rowY);
        }
        boolean fixedDeathsTarget = screen.dragSelectionHasFolder
            && WaypointListDragRules.isFixedDeathsFolder(dropTarget.entry, screen::isDeathsFolderId);
        // A folder selection may only land on folder rows; in a multi-drag it is limited to
        // reordering beside them.
        if (screen.dragSelectionHasFolder) {
            if (dropTarget.entry.waypoint.getType() != Waypoint.Type.FOLDER) {
                return new DragIntentState(DragIntent.INVALID, dropTarget, false,
                    "Folders can only move beside or into folders.", rowY);
            }
            if (multiDragging) {
                wantsMoveInto = false;
            }
        }
        // Any row inside a group (non-null groupId) rejects selections that contain a group or a
        // folder.
        if (dropTarget.entry.groupId != null && (screen.dragSelectionHasGroup || screen.dragSelectionHasFolder)) {
            return new DragIntentState(DragIntent.INVALID, dropTarget, false, "Groups cannot contain groups.", rowY);
        }
        // At root, a non-folder item dropped on a folder header inside the folder section always
        // moves into it; outside the section it needs the move-into zone, otherwise it is
        // rejected, since items cannot reorder among folders.
        if (!screen.dragSelectionHasFolder && dropTarget.entry.folderHeader && screen.isRootScope()) {
            List<Integer> folderIndices = screen.folderIndicesInList();
            if (screen.isMouseInFolderSection(mouseY, folderIndices)) {
                wantsMoveInto = true;
            } else if (!wantsMoveInto) {
                return new DragIntentState(DragIntent.INVALID, dropTarget, false, "Drop into the folder to move.", rowY);
            }
        }
        // Move-into also needs the shape rules and the mutation policy; when they refuse, the drop
        // is judged as a reorder instead.
        boolean moveIntoAllowed = wantsMoveInto && isMoveIntoAllowed(screen, dropTarget.entry, screen.draggingEntry.waypoint);
        boolean moveInto = wantsMoveInto && moveIntoAllowed;
        // Permission and drop-rule reasons take precedence; the reorder reason, such as sort mode
        // or the fixed Deaths folder, applies only when those pass.
        String invalidReason = dragDropInvalidReason(screen, dropTarget.entry, multiDragging);
        String reorderReason = WaypointListDragRules.reorderInvalidReason(screen.isCustomSortOrder(), moveInto,
            false, fixedDeathsTarget);
        if (invalidReason == null) {
            invalidReason = reorderReason;
        }
        DragIntent intent = invalidReason != null ? DragIntent.INVALID : DragIntent.REORDER;
        if (moveInto && invalidReason == null) {
            intent = DragIntent.DROP_INTO;
        }
        return new DragIntentState(intent, dropTarget, moveInto, invalidReason, rowY);
    }

    /**
     * Checks the selection shape rules first, then asks the mutation policy: canMoveInto for
     * folder headers, canMove with a false flag for other targets such as group headers.
     */
    static boolean isMoveIntoAllowed(WaypointListScreen screen, ListEntry target, Waypoint dragged) {
        boolean shapeAllowed = WaypointListDragRules.moveIntoAllowed(target,
            dragged,
            screen.dragSelectionInvalid,
            screen.dragSelectionIds.size() > 1,
            screen.dragSelectionHasLeaf,
            screen.dragSelectionHasGroup,
            screen.dragSelectionHasFolder);
        if (!shapeAllowed || target == null || target.waypoint == null) {
            return false;
        }
        List<Waypoint> sources = dragSelectionWaypoints(screen);
        WaypointListMutationPolicy.Decision decision = target.folderHeader
            ? WaypointListMutationPolicy.canMoveInto(WaypointsClient.waypointManager, sources, target.waypoint)
            : WaypointListMutationPolicy.canMove(WaypointsClient.waypointManager, sources, target.waypoint, false);
        return decision.allowed();
    }

    /**
     * A shared-folder permission refusal wins over every structural rule reason; a null result
     * means the drop is acceptable.
     */
    static String dragDropInvalidReason(WaypointListScreen screen, ListEntry dropTargetEntry, boolean multiDragging) {
        String permissionReason = sharedFolderPermissionReason(screen, dropTargetEntry);
        if (permissionReason != null) {
            return permissionReason;
        }
        return WaypointListDragRules.invalidDropReason(screen.dragSelectionInvalid,
            screen.dragSelectionHasFolder,
            dropTargetEntry,
            screen.draggingEntry,
            multiDragging,
            multiDragging ? screen.getMultiDragEntriesInListOrder() : List.of(),
            screen::isDeathsFolderId,
            screen::isHopliteFolderId,
            screen::isAllowedHopliteFolderMember,
            screen::isHopliteWaypoint);
    }

    /**
     * Returns the mutation policy's refusal reason for moving the selection beside or into the
     * target, or null. The flag passed to canMove is set only when a folder selection's dragged
     * entry is the party's local folder while a party is present.
     */
    static String sharedFolderPermissionReason(WaypointListScreen screen, ListEntry target) {
        PartySyncService.Info party = PartySyncService.get().snapshot();
        boolean partyRootReorder = screen.dragSelectionHasFolder
            && screen.draggingEntry != null
            && screen.draggingEntry.waypoint != null
            && party.present()
            && party.localFolderId().equals(screen.draggingEntry.waypoint.getId());
        return WaypointListMutationPolicy.canMove(WaypointsClient.waypointManager,
            dragSelectionWaypoints(screen),
            target != null ? target.waypoint : null,
            partyRootReorder
        ).reason();
    }

    /**
     * A multi-selection uses the list order from the screen, a single drag uses draggingEntry, and
     * no drag gives an empty list; entries without a waypoint are dropped.
     */
    private static List<Waypoint> dragSelectionWaypoints(WaypointListScreen screen) {
        List<ListEntry> entries = screen.dragSelectionIds.size() > 1
            ? screen.getMultiDragEntriesInListOrder()
            : screen.draggingEntry != null
                ? List.of(screen.draggingEntry)
                : List.of();
        return entries.stream()
            .filter(entry -> entry != null && entry.waypoint != null)
            .map(entry -> entry.waypoint)
            .toList();
    }

    /**
     * Stamps the time and ids used for success feedback; ids are replaced, not merged, so only the
     * latest drop is shown.
     */
    static void registerDropSuccess(WaypointListScreen screen, DragIntentState dragState, boolean multiDragging) {
        screen.lastDropSuccessAtMs = System.currentTimeMillis();
        screen.lastDropSuccessIds.clear();
        screen.lastDropSuccessIds.addAll(WaypointListDropFeedbackModel.successIds(
            dragState,
            multiDragging,
            screen.dragSelectionOrderedIds,
            screen.draggingEntry));
    }

    static void registerDropRejected(WaypointListScreen screen,
                                     ResolvedDropTarget resolved,
                                     DragIntentState dragState,
                                     boolean multiDragging) {
        // Only this fixed set of reasons shows a toast, matched by exact text, so changing one of
        // these messages where it is produced silently stops its toast. Every rejection is still
        // recorded for feedback.
        if (resolved != null && ("You don't have edit permissions in this folder.".equals(resolved.invalidReason)
                || "A Patreon host or an online Patreon member is required to edit this Party Folder.".equals(resolved.invalidReason)
                || "Only this Party Folder member can change their personal folder.".equals(resolved.invalidReason)
                || "Switch to Custom sort to reorder.".equals(resolved.invalidReason)
                || "The Deaths folder has a fixed position.".equals(resolved.invalidReason))) {
            screen.showStatusToast(resolved.invalidReason);
        }
        screen.lastDropRejectedAtMs = System.currentTimeMillis();
        screen.lastDropRejectedIds.clear();
        screen.lastDropRejectedIds.addAll(WaypointListDropFeedbackModel.rejectedIds(
            resolved,
            dragState,
            multiDragging,
            screen.dragSelectionOrderedIds,
            screen.draggingEntry));
    }

    static boolean isDragOutOfContainer(WaypointListScreen screen, double mouseX, int indent, boolean inContainer) {
        return WaypointListRules.isDragOutOfContainer(mouseX,
            screen.listLeft,
            screen.listInnerPadding,
            indent,
            inContainer);
    }

    /**
     * Tests whether mouseX falls in the header's horizontal move-into zone, measured from the
     * list's left edge and inner padding.
     */
    static boolean isMouseInContainerMoveIntoZone(WaypointListScreen screen, ListEntry entry, double mouseX) {
        return WaypointListHitGeometry.containerMoveIntoZone(entry, mouseX, screen.listLeft, screen.listInnerPadding);
    }

    /**
     * Finds the container header whose visible block lies under mouseY, using the same cached row
     * layout as the row hit testing; it may be null.
     */
    static ListEntry resolveHoveredContainerEntry(WaypointListScreen screen, double mouseY) {
        return WaypointListHitGeometry.hoveredContainerEntry(mouseY,
            screen.listEntries,
            screen.layoutRowTops,
            screen.layoutRowClipTops,
            screen.layoutRowClipBottoms,
            screen.layoutRowReveal,
            screen.listTop,
            screen.listHeight,
            screen.listRowHeight);
    }

    /**
     * Works out whether the hovered folder or group header accepts the selection as a drop-into.
     * It gives NONE for non-headers and for custom-sort hovers outside the zone that have no
     * problem, and INVALID with a reason when a rule or permission refuses.
     */
    static DragIntentState resolveContainerHoverIntent(WaypointListScreen screen,
                                                       ListEntry containerEntry,
                                                       double mouseX,
                                                       double mouseY,
                                                       boolean multiDragging) {
        if (containerEntry == null || containerEntry.waypoint == null) {
            return new DragIntentState(DragIntent.NONE, null, false, null, 0);
        }
        if (!containerEntry.folderHeader && !containerEntry.groupHeader) {
            return new DragIntentState(DragIntent.NONE, null, false, null, 0);
        }
        // The drag selection already sits directly in this container, so only reordering applies.
        boolean alreadyInside = WaypointListDragRules.alreadyDirectlyInContainer(
            containerEntry,
            screen.dragSelectionGroupId,
            screen.dragSelectionFolderId
        );
        // Outside custom sort a selection already in this container has nothing to do here, so the
        // sort reason is reported; in custom sort NONE lets the row target handle reordering.
        if (alreadyInside) {
            if (!screen.isCustomSortOrder()) {
                int index = screen.listEntries.indexOf(containerEntry);
                int rowY = index >= 0 ? screen.rowTopForIndex(index)
                    : (int) Math.round(mouseY - (screen.listRowHeight / 2.0));
                return new DragIntentState(DragIntent.INVALID, new DropTarget(containerEntry, false), false,
                    "Switch to Custom sort to reorder.", rowY);
            }
            return new DragIntentState(DragIntent.NONE, null, false, null, 0);
        }
        String invalidReason = dragDropInvalidReason(screen, containerEntry, multiDragging);
        boolean customSort = screen.isCustomSortOrder();
        // Outside the move-into zone a clean hover yields NONE, but a known problem is still
        // reported as INVALID so the refusal shows wherever the container is hovered.
        if (customSort
            && !isMouseInContainerMoveIntoZone(screen, containerEntry, mouseX)
            && !screen.dragSelectionInvalid
            && invalidReason == null) {
            return new DragIntentState(DragIntent.NONE, null, false, null, 0);
        }
        DropTarget target = new DropTarget(containerEntry, false);
        Waypoint dragged = screen.draggingEntry != null ? screen.draggingEntry.waypoint : null;
        boolean moveIntoAllowed = isMoveIntoAllowed(screen, containerEntry, dragged);
        int index = screen.listEntries.indexOf(containerEntry);
        int rowY = index >= 0 ? screen.rowTopForIndex(index) : (int) Math.round(mouseY - (screen.listRowHeight / 2.0));
        if (invalidReason == null && moveIntoAllowed) {
            return new DragIntentState(DragIntent.DROP_INTO, target, true, null, rowY);
        }
        // "Not allowed." covers a refusal from the shape rules or policy that came with no
        // specific reason.
        String reason = invalidReason != null ? invalidReason : "Not allowed.";
        return new DragIntentState(DragIntent.INVALID, target, false, reason, rowY);
    }

    /**
     * Rebuilds a DragIntentState from the resolved target for the release step: greenActive forces
     * DROP_INTO, and a null resolved gives NONE with rowY 0.
     */
    static DragIntentState dragIntentState(ResolvedDropTarget resolved) {
        DropTarget target = resolved != null ? resolved.target : null;
        boolean moveInto = resolved != null && resolved.greenActive;
        DropMode mode = moveInto ? DropMode.MOVE_INTO : (resolved != null ? resolved.mode : DropMode.NONE);
        DragIntent intent = switch (mode) {
            case MOVE_INTO -> DragIntent.DROP_INTO;
            case REORDER -> DragIntent.REORDER;
            case INVALID -> DragIntent.INVALID;
            default -> DragIntent.NONE;
        };
        return new DragIntentState(
            intent,
            target,
            mode == DropMode.MOVE_INTO,
            resolved != null ? resolved.invalidReason : null,
            resolved != null ? resolved.rowY : 0);
    }

    /**
     * Tries targets in order: a resolved target goes to handleDropMulti when the intent is REORDER
     * or DROP_INTO. Next, empty list space at root with a selection that came from a group or
     * folder moves it to root. Next, the rule-based untargeted case also moves to root. Anything
     * else goes to applyOutsideListDrop. It returns whether anything changed.
     */
    static boolean applyResolvedListDrop(WaypointListScreen screen, MouseButtonEvent event, ResolvedDropTarget resolved, DragIntentState dragState, boolean multiDragging) {
        DropTarget target = resolved != null ? resolved.target : null;
        if (target != null) {
            // The sort-override warning comes before the intent check, so it can appear even when
            // the drop is then refused as NONE.
            warnForReorderIfNeeded(screen, dragState);
            return dragState.intent != DragIntent.INVALID
                && dragState.intent != DragIntent.NONE
                && screen.handleDropMulti(screen.draggingEntry, target.entry, target.dropAfter, event.x(), event.y(), resolved.greenActive);
        }
        if (screen.isRootScope()
            && screen.isEmptyListSpaceDrop(event.x(), event.y())
            && (screen.dragSelectionGroupId != null || screen.dragSelectionFolderId != null)) {
            boolean changed = screen.moveDragSelectionToRootFromContainer();
            // The caller only records rejections for a non-NONE intent, and these paths have none,
            // so a failed move to root is recorded here.
            if (!changed) {
                registerDropRejected(screen, null, null, multiDragging);
            }
            return changed;
        }
        if (WaypointListRules.shouldMoveUntargetedDropToRoot(
            screen.isContainerScope(),
            screen.isEmptyListSpaceDrop(event.x(), event.y()),
            screen.isMouseOverList(event.x(), event.y())
        )) {
            boolean changed = screen.moveDragSelectionToRootFromContainer();
            if (!changed) {
                registerDropRejected(screen, null, null, multiDragging);
            }
            return changed;
        }
        return applyOutsideListDrop(screen, multiDragging);
    }

    /**
     * Uses the screen's fallback target for a drop outside the list and judges it as if the mouse
     * were at x 0 on the list's bottom edge. The same coordinates go to handleDropMulti, so zone
     * and section checks see a fixed position.
     */
    static boolean applyOutsideListDrop(WaypointListScreen screen, boolean multiDragging) {
        DropTarget target = screen.resolveEmptySpaceDropTargetForDrag();
        if (target == null) {
            return false;
        }
        DragIntentState state = resolveDragIntent(screen, target, 0.0, screen.listTop + screen.listHeight, multiDragging);
        warnForReorderIfNeeded(screen, state);
        return state.intent != DragIntent.INVALID
            && state.intent != DragIntent.NONE
            && screen.handleDropMulti(screen.draggingEntry, target.entry, target.dropAfter, 0.0, screen.listTop + screen.listHeight, state.intent == DragIntent.DROP_INTO);
    }

    /**
     * Only non-folder reorders warn, and the screen decides whether to show the warning.
     */
    static void warnForReorderIfNeeded(WaypointListScreen screen, DragIntentState state) {
        if (state.intent == DragIntent.REORDER && !screen.dragSelectionHasFolder) {
            screen.warnSortOverrideIfNeeded();
        }
    }

    /**
     * Resets dragging, selection and the sort warning flag even when no drag was active. Collapsed
     * containers are restored after the drop is applied, so the drop uses the collapsed layout.
     * Returns true only when the release was CONSUMED or ended in a membership prompt; a normal
     * list drop returns false even when it moved something.
     */
    static boolean finishListDrag(WaypointListScreen screen, MouseButtonEvent event) {
        DropCompletion completion = DropCompletion.CONTINUE;
        if (screen.draggingActive) {
            completion = completeActiveListDrag(screen, event);
            screen.restoreDragCollapsedContainers();
        }
        screen.draggingEntry = null;
        screen.draggingActive = false;
        screen.clearDragSelection();
        screen.dragSortWarningShown = false;
        // The prompt opens after the drag state is cleared, so nothing remains half-dragged behind
        // it.
        if (completion == DropCompletion.PARTY_MEMBERSHIP) {
            MembershipOfferScreen.open(screen, MembershipOffer.PARTY,
                "This party is unpowered",
                "Nothing was moved. Your waypoints stay where they are until you try again."
            );
        }
        return completion != DropCompletion.CONTINUE;
    }

    /**
     * Dimension-button and back-target drops are consumed before list resolution, so the list
     * never sees them. The layout cache is refreshed before computing the list target.
     */
    private static DropCompletion completeActiveListDrag(WaypointListScreen screen, MouseButtonEvent event) {
        boolean multiDragging = screen.dragSelectionIds.size() > 1;
        if (screen.isDragEligibleForDimensionDrop() && screen.isDragOverDimensionButton(event.x(), event.y())) {
            // Both special targets first ask the mutation policy with the true flag; a refusal
            // shows its reason as a toast and consumes the release with nothing changed.
            WaypointListMutationPolicy.Decision permission = WaypointListMutationPolicy.canMutate(
                WaypointsClient.waypointManager,
                dragSelectionWaypoints(screen),
                true);
            if (!permission.allowed()) {
                screen.showStatusToast(permission.reason());
                registerDropRejected(screen, null, null, multiDragging);
                return DropCompletion.CONSUMED;
            }
            DimensionOption target = WaypointDimensionCopyService.dragDropConvertTarget(screen.menuDimension);
            // With no conversion target for the current dimension the release is still consumed,
            // though nothing is copied.
            if (target != null) {
                screen.copyWaypointToConvertedDimensionAndNavigate(screen.draggingEntry.waypoint, target);
            }
            return DropCompletion.CONSUMED;
        }
        if (screen.isBackDropTarget(event.x(), event.y())) {
            WaypointListMutationPolicy.Decision permission = WaypointListMutationPolicy.canMutate(
                WaypointsClient.waypointManager,
                dragSelectionWaypoints(screen),
                true);
            if (!permission.allowed()) {
                screen.showStatusToast(permission.reason());
                registerDropRejected(screen, null, null, multiDragging);
                return DropCompletion.CONSUMED;
            }
            // On success it navigates back, after recording success, so the moved items are shown
            // in the parent.
            boolean changed = WaypointListDragMoveOutActions.moveDragSelectionToParent(screen);
            if (changed) {
                registerDropSuccess(screen, null, multiDragging);
                screen.goBackNavigation();
            } else {
                registerDropRejected(screen, null, null, multiDragging);
            }
            return DropCompletion.CONSUMED;
        }
        screen.ensureLayoutCache();
        ResolvedDropTarget resolved = computeDropTarget(screen, event.x(), event.y(), multiDragging);
        DragIntentState dragState = dragIntentState(resolved);
        // Checked before the drop is applied, so when the prompt is offered nothing moves and the
        // rejection is not recorded.
        if (offersPartyMembership(screen, event, resolved)) {
            return DropCompletion.PARTY_MEMBERSHIP;
        }
        boolean changed = applyResolvedListDrop(screen, event, resolved, dragState, multiDragging);
        if (changed) {
            registerDropSuccess(screen, dragState, multiDragging);
        } else if (dragState.intent != DragIntent.NONE) {
            registerDropRejected(screen, resolved, dragState, multiDragging);
        }
        return DropCompletion.CONTINUE;
    }

    /**
     * Offers membership only for an INVALID drop, with the prompt visible, whose target is a
     * folder header. The hovered container is preferred over the row target. The folder counts as
     * the party's when it is the local party folder or among the transient ids. The move must also
     * pass the shape rules and canAddMemberToFolder for each source, so only a refusal that
     * membership could lift triggers the offer.
     */
    private static boolean offersPartyMembership(WaypointListScreen screen, MouseButtonEvent event, ResolvedDropTarget resolved) {
        if (resolved == null || resolved.mode != DropMode.INVALID || !PartyMembershipPrompt.visible()) {
            return false;
        }
        ListEntry target = resolved.containerEntry != null ? resolved.containerEntry : resolved.target != null ? resolved.target.entry : null;
        if (target == null || target.waypoint == null || !target.folderHeader) {
            return false;
        }
        PartySyncService party = PartySyncService.get();
        boolean targetsParty = target.waypoint.getId().equals(party.snapshot().localFolderId())
            || party.transientWaypointIds().contains(target.waypoint.getId());
        // Outside custom sort any hover wants move-into; in custom sort the zone or a root-level
        // non-folder drag qualifies, matching resolveDragIntent's root folder rule.
        boolean wantsMoveInto = !screen.isCustomSortOrder()
            || isMouseInContainerMoveIntoZone(screen, target, event.x())
            || (screen.isRootScope() && !screen.dragSelectionHasFolder);
        List<Waypoint> sources = dragSelectionWaypoints(screen);
        boolean validMove = wantsMoveInto
            && !sources.isEmpty()
            && WaypointListDragRules.moveIntoAllowed(
                target,
                screen.draggingEntry != null ? screen.draggingEntry.waypoint : null,
                screen.dragSelectionInvalid,
                screen.dragSelectionIds.size() > 1,
                screen.dragSelectionHasLeaf,
                screen.dragSelectionHasGroup,
                screen.dragSelectionHasFolder)
            && sources.stream().allMatch(source -> WaypointsClient.waypointManager
            .canAddMemberToFolder(target.waypoint, source));
        return PartyMembershipPrompt.offerForDrop(true, targetsParty, validMove, resolved.invalidReason);
    }

    /**
     * How a release ended: CONTINUE for ordinary list handling, CONSUMED for dimension or back
     * targets, PARTY_MEMBERSHIP when finishListDrag must open the party offer.
     */
    private enum DropCompletion {
        CONTINUE,
        CONSUMED,
        PARTY_MEMBERSHIP
    }
}
