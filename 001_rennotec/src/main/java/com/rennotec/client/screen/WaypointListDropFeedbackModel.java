/*
 * Works out, from the waypoint list's drag-and-drop state, which waypoint ids should be flagged as
 * a successful or rejected drop, and which visual cues the list should draw: an invalid tint, a
 * move-into block, or an insertion line. Every method is static and keeps no state. successIds and
 * rejectedIds look for a target entry with an id and fall back to activeDragIds, which reports
 * what is being dragged. renderState folds a ResolvedDropTarget together with sort and scope flags
 * into one RenderState record for the drawing code.
 */
package com.rennotec.client.screen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class WaypointListDropFeedbackModel {
  private WaypointListDropFeedbackModel() {
  }

  /**
   * For a DROP_INTO intent with a target entry, only the target container's id is reported, and an
   * entry without an id yields an empty list rather than falling back to the dragged ids; for any
   * other intent the dragged ids are reported.
   */
  static List<String> successIds(
      DragIntentState dragState,
      boolean multiDragging,
      Collection<String> dragSelectionOrderedIds,
      ListEntry draggingEntry) {
    if (dragState != null && dragState.intent == DragIntent.DROP_INTO
        && dragState.target != null && dragState.target.entry != null) {
      ListEntry targetEntry = dragState.target.entry;
      if (targetEntry.waypoint != null && targetEntry.waypoint.getId() != null) {
        return List.of(targetEntry.waypoint.getId());
      }
      return List.of();
    }
    return activeDragIds(multiDragging, dragSelectionOrderedIds, draggingEntry);
  }

  /**
   * Sources are tried in priority order: the resolved container when the drop is INVALID or
   * green-active, then the drag-state target entry whatever its intent, then the dragged ids. An
   * entry without an id falls through to the next source instead of returning empty.
   */
  static List<String> rejectedIds(
      ResolvedDropTarget resolved,
      DragIntentState dragState,
      boolean multiDragging,
      Collection<String> dragSelectionOrderedIds,
      ListEntry draggingEntry) {
    if (resolved != null && resolved.containerEntry != null
        && (resolved.mode == DropMode.INVALID || resolved.greenActive)) {
      ListEntry containerEntry = resolved.containerEntry;
      if (containerEntry.waypoint != null && containerEntry.waypoint.getId() != null) {
        return List.of(containerEntry.waypoint.getId());
      }
    }
    if (dragState != null && dragState.target != null && dragState.target.entry != null) {
      ListEntry targetEntry = dragState.target.entry;
      if (targetEntry.waypoint != null && targetEntry.waypoint.getId() != null) {
        return List.of(targetEntry.waypoint.getId());
      }
    }
    return activeDragIds(multiDragging, dragSelectionOrderedIds, draggingEntry);
  }

  static RenderState renderState(
      ResolvedDropTarget resolved,
      boolean sortAllowsPrecision,
      boolean dragSelectionHasFolder,
      boolean rootScope) {
    DropTarget dropTarget = resolved != null ? resolved.target : null;
    ListEntry hoveredContainer = resolved != null ? resolved.containerEntry : null;
    // Reordering is allowed when the sort permits precise placement, or when a selection
    // containing a folder is dragged at root scope even under an automatic sort.
    boolean reorderAllowedBySort = sortAllowsPrecision
        || (dragSelectionHasFolder && rootScope);
    boolean sortedMode = !sortAllowsPrecision;
    boolean greenActive = resolved != null && resolved.greenActive;
    // A green-active resolution is always treated as MOVE_INTO whatever its own mode; with no
    // resolution the mode is NONE.
    DropMode dropMode = greenActive ? DropMode.MOVE_INTO
        : (resolved != null ? resolved.mode : DropMode.NONE);
    ListEntry dropTargetEntry = dropTarget != null ? dropTarget.entry : null;
    // The hovered container takes precedence over the drop target's entry as the block to
    // highlight.
    ListEntry blockTargetEntry = hoveredContainer != null ? hoveredContainer : dropTargetEntry;
    boolean targetIsContainer = blockTargetEntry != null
        && (blockTargetEntry.folderHeader || blockTargetEntry.groupHeader);
    boolean showInvalid = dropMode == DropMode.INVALID;
    boolean showDropInto = greenActive;
    boolean showDropIntoIntentOnly = showDropInto && sortedMode;
    boolean blockInvalid = showInvalid && targetIsContainer;
    // Invalid wins over move-into, so at most one of the two block highlights is set.
    boolean blockMoveInto = !blockInvalid && showDropInto && targetIsContainer;
    boolean blockHighlightActive = blockInvalid || blockMoveInto;
    boolean showPreciseInvalid = sortAllowsPrecision && showInvalid
        && targetIsContainer && !blockHighlightActive;
    boolean showPreciseMoveInto = sortAllowsPrecision && showDropInto
        && targetIsContainer && !blockHighlightActive;
    boolean showMoveIntoLine = sortAllowsPrecision && showDropInto
        && dropTargetEntry != null && !blockInvalid;
    // A REORDER line needs a target entry and sort permission (precise sort, or a folder drag at
    // root); the move-into line is OR'd in, so green-active drops under a precise sort also show a
    // line unless the block is invalid.
    boolean showInsertionLine = (dropMode == DropMode.REORDER
        && dropTargetEntry != null
        && reorderAllowedBySort
        && !blockInvalid
        && (!blockHighlightActive || sortAllowsPrecision))
        || showMoveIntoLine;
    return new RenderState(
        dropTarget,
        dropTargetEntry,
        blockTargetEntry,
        showInvalid,
        showDropInto,
        showDropIntoIntentOnly,
        blockInvalid,
        blockHighlightActive,
        showPreciseInvalid,
        showPreciseMoveInto,
        showMoveIntoLine,
        showInsertionLine);
  }

  /**
   * In multi-drag, the ordered selection is copied into a new mutable list with null ids skipped,
   * so [a, null, b] yields [a, b]; otherwise the result is the single dragged entry's id, or an
   * empty list.
   */
  private static List<String> activeDragIds(
      boolean multiDragging,
      Collection<String> dragSelectionOrderedIds,
      ListEntry draggingEntry) {
    if (multiDragging) {
      if (dragSelectionOrderedIds == null || dragSelectionOrderedIds.isEmpty()) {
        return List.of();
      }
      List<String> ids = new ArrayList<>();
      for (String id : dragSelectionOrderedIds) {
        if (id != null) {
          ids.add(id);
        }
      }
      return ids;
    }
    if (draggingEntry != null && draggingEntry.waypoint != null
        && draggingEntry.waypoint.getId() != null) {
      return List.of(draggingEntry.waypoint.getId());
    }
    return List.of();
  }

  /**
   * Snapshot handed to the drawing code; the entry and target fields are null when nothing is
   * hovered.
   */
  record RenderState(
      DropTarget dropTarget,
      ListEntry dropTargetEntry,
      ListEntry blockTargetEntry,
      boolean showInvalid,
      boolean showDropInto,
      boolean showDropIntoIntentOnly,
      boolean blockInvalid,
      boolean blockHighlightActive,
      boolean showPreciseInvalid,
      boolean showPreciseMoveInto,
      boolean showMoveIntoLine,
      boolean showInsertionLine) {
  }
}
