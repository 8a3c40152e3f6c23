/*
 * Keeps the drag-and-drop state that lives on WaypointListScreen. It copies the dragged selection
 * into the screen's dragSelection fields and folds dragged folders and groups for the length of a
 * drag. It then restores their prior open state and finds drop targets in empty space.
 * beginDragCollapseForSelection records prior state in the dragPrior maps and dragCollapsed sets,
 * and restoreDragCollapsedContainers consumes and clears them, so begin must run before restore
 * within one drag. Because begin reads dragSelectionIds to choose between multi-drag and
 * single-drag entries, capture has to run before begin. The controller holds no state of its own.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class WaypointListDragCollapseController {

	private WaypointListDragCollapseController() {
	}

	/**
	 * Resets every selection field to empty or false, so flags from an earlier drag cannot carry
	 * into a new capture.
	 */
	static void clearDragSelection(WaypointListScreen screen) {
		screen.dragSelectionOrderedIds.clear();
		screen.dragSelectionIds.clear();
		screen.dragSelectionHasFolder = false;
		screen.dragSelectionHasGroup = false;
		screen.dragSelectionHasLeaf = false;
		screen.dragSelectionMixedContainers = false;
		screen.dragSelectionGroupId = null;
		screen.dragSelectionFolderId = null;
		screen.dragSelectionMinIndent = 0;
		screen.dragSelectionInvalid = false;
	}

	/**
	 * A folder counts as open only if it is neither folded nor in the middle of its closing
	 * animation. A null id counts as closed.
	 */
	static boolean wasFolderOpenForDrag(WaypointListScreen screen, String folderId) {
		if (folderId == null) {
			return false;
		}
		return !screen.foldedFolderIds.contains(folderId) && !screen.closingFolderIds.contains(folderId);
	}

	static boolean wasGroupOpenForDrag(WaypointListScreen screen, String groupId) {
		if (groupId == null) {
			return false;
		}
		return !screen.foldedGroupIds.contains(groupId) && !screen.closingGroupIds.contains(groupId);
	}

	/**
	 * Clears the previous drag's bookkeeping first. When more than one id is selected, it uses the
	 * multi-drag entries in list order; otherwise it uses only the dragging entry.
	 */
	static void beginDragCollapseForSelection(WaypointListScreen screen) {
		screen.dragPriorFolderOpen.clear();
		screen.dragPriorGroupOpen.clear();
		screen.dragCollapsedFolderIds.clear();
		screen.dragCollapsedGroupIds.clear();
		if (screen.draggingEntry == null || screen.draggingEntry.waypoint == null) {
			return;
		}
		List<ListEntry> dragEntries = screen.dragSelectionIds.size() > 1
				? screen.getMultiDragEntriesInListOrder()
				: List.of(screen.draggingEntry);
		boolean needsRebuild = false;
		for (ListEntry entry : dragEntries) {
			if (entry == null || entry.waypoint == null) {
				continue;
			}
			String id = entry.waypoint.getId();
			if (entry.waypoint.getType() == Waypoint.Type.FOLDER) {
				boolean wasOpen = wasFolderOpenForDrag(screen, id);
				screen.dragPriorFolderOpen.put(id, wasOpen);
				screen.dragCollapsedFolderIds.add(id);
				// Folds the folder at once: dropping it from the closing set and animation targets
				// and setting progress to 0 skips the closing animation.
				screen.foldedFolderIds.add(id);
				screen.closingFolderIds.remove(id);
				screen.folderAnimTargets.remove(id);
				screen.folderAnimProgress.put(id, 0.0f);
				// A refresh is needed only if some container was actually open, because folding an
				// already-folded one changes no visible rows.
				needsRebuild |= wasOpen;
			} else if (entry.waypoint.getType() == Waypoint.Type.GROUP) {
				boolean wasOpen = wasGroupOpenForDrag(screen, id);
				screen.dragPriorGroupOpen.put(id, wasOpen);
				screen.dragCollapsedGroupIds.add(id);
				screen.foldedGroupIds.add(id);
				screen.closingGroupIds.remove(id);
				screen.groupAnimTargets.remove(id);
				screen.groupAnimProgress.put(id, 0.0f);
				needsRebuild |= wasOpen;
			}
		}
		if (needsRebuild) {
			screen.applySearchFilter();
			screen.rebuildList();
			screen.updateActionButtons();
		}
	}

	static void restoreDragCollapsedContainers(WaypointListScreen screen) {
		if (screen.dragCollapsedFolderIds.isEmpty() && screen.dragCollapsedGroupIds.isEmpty()) {
			return;
		}
		boolean needsRebuild = false;
		for (String id : new ArrayList<>(screen.dragCollapsedFolderIds)) {
			// An id with no recorded prior state defaults to closed and stays folded. Containers
			// that were open are unfolded and given an opening animation target, so they animate
			// back open.
			boolean shouldOpen = screen.dragPriorFolderOpen.getOrDefault(id, false);
			screen.closingFolderIds.remove(id);
			if (shouldOpen) {
				screen.foldedFolderIds.remove(id);
				screen.setFolderAnimTarget(id, true);
				needsRebuild = true;
			} else {
				screen.foldedFolderIds.add(id);
			}
		}
		for (String id : new ArrayList<>(screen.dragCollapsedGroupIds)) {
			boolean shouldOpen = screen.dragPriorGroupOpen.getOrDefault(id, false);
			screen.closingGroupIds.remove(id);
			if (shouldOpen) {
				screen.foldedGroupIds.remove(id);
				screen.setGroupAnimTarget(id, true);
				needsRebuild = true;
			} else {
				screen.foldedGroupIds.add(id);
			}
		}
		// Clearing the bookkeeping makes a second restore without a new begin return early at the
		// emptiness check.
		screen.dragPriorFolderOpen.clear();
		screen.dragPriorGroupOpen.clear();
		screen.dragCollapsedFolderIds.clear();
		screen.dragCollapsedGroupIds.clear();
		if (needsRebuild) {
			screen.applySearchFilter();
			screen.rebuildList();
			screen.updateActionButtons();
		}
	}

	/**
	 * Rebuilds the selection from the dragging entry, the multi-selected ids and the current list.
	 * The selection is also marked invalid when any selected row is the fixed Deaths folder, which
	 * keeps that folder from being dragged.
	 */
	static void captureDragSelection(WaypointListScreen screen) {
		clearDragSelection(screen);
		WaypointDragSelectionModel.Selection selection = WaypointDragSelectionModel.capture(
				screen.draggingEntry,
				screen.multiSelectedIds,
				screen.listEntries);
		screen.dragSelectionOrderedIds.addAll(selection.orderedIds());
		screen.dragSelectionIds.addAll(selection.ids());
		screen.dragSelectionHasFolder = selection.hasFolder();
		screen.dragSelectionHasGroup = selection.hasGroup();
		screen.dragSelectionHasLeaf = selection.hasLeaf();
		screen.dragSelectionMixedContainers = selection.mixedContainers();
		screen.dragSelectionGroupId = selection.groupId();
		screen.dragSelectionFolderId = selection.folderId();
		screen.dragSelectionMinIndent = selection.minIndent();
		screen.dragSelectionInvalid = selection.invalid()
				|| screen.listEntries.stream().anyMatch(entry -> entry != null
						&& entry.waypoint != null
						&& selection.ids().contains(entry.waypoint.getId())
						&& WaypointListDragRules.isFixedDeathsFolder(entry, screen::isDeathsFolderId));
	}

	/**
	 * Returns null when nothing is being dragged or the list is empty. A drag counts as multi only
	 * while dragging is active and more than one id is selected.
	 */
	static DropTarget resolveEmptySpaceDropTargetForDrag(WaypointListScreen screen) {
		if (screen.draggingEntry == null || screen.draggingEntry.waypoint == null || screen.listEntries.isEmpty()) {
			return null;
		}
		boolean multiDragging = screen.draggingActive && screen.dragSelectionIds.size() > 1;
		Set<String> movingIds = WaypointDragSelectionModel.movingIdsForEmptySpaceDrop(
				multiDragging,
				screen.dragSelectionIds,
				screen.draggingEntry);
		return WaypointListHitGeometry.emptySpaceDropTarget(screen.listEntries, movingIds);
	}
}
