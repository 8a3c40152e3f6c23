/*
 * Handles dropping a dragged selection out of its current container, either straight to root level
 * or into the parent scope of the navigation stack. Both paths follow the same order. They collect
 * the dragged entries and ask WaypointListMutationPolicy for permission, then enforce the
 * Deaths-folder rules, showing a status toast on refusal. Next they capture an undo snapshot,
 * detach the items through WaypointsClient.waypointManager, and chain them after an anchor so drag
 * order is kept. When the manager reports a change, they finish through
 * WaypointListSingleDropActions.finishSuccessfulDrop with the snapshot. The boolean result says
 * whether anything changed.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointMenuNavigation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class WaypointListDragMoveOutActions {

	private WaypointListDragMoveOutActions() {
	}

	/**
	 * The parent is the second-to-last stack entry. For example, a stack of [F1, G2] gives F1. A
	 * stack holding only the active scope has no parent, so the method returns null.
	 */
	static WaypointMenuNavigation.Entry parentNavigationEntry(WaypointListScreen screen) {
		WaypointMenuNavigation.State n = screen.nav();
		if (n == null) {
			return null;
		}
		java.util.List<WaypointMenuNavigation.Entry> stack = n.stack();
		if (stack.isEmpty()) {
			return null;
		}
		int parentIdx = stack.size() - 2;
		if (parentIdx < 0) {
			return null;
		}
		return stack.get(parentIdx);
	}

	/**
	 * Only runs when the selection came from inside a group or folder and was not marked invalid
	 * during capture.
	 */
	static boolean moveDragSelectionToRootFromContainer(WaypointListScreen screen) {
		if (screen.dragSelectionInvalid) {
			return false;
		}
		if (screen.dragSelectionGroupId == null && screen.dragSelectionFolderId == null) {
			return false;
		}
		List<ListEntry> draggedEntries = screen.dragSelectionIds.size() > 1
				? screen.getMultiDragEntriesInListOrder()
				: screen.draggingEntry != null ? List.of(screen.draggingEntry) : List.of();
		if (draggedEntries.isEmpty()) {
			return false;
		}
		List<Waypoint> draggedWaypoints = draggedEntries.stream()
				.filter(entry -> entry != null && entry.waypoint != null)
				.map(entry -> entry.waypoint)
				.toList();
		WaypointListMutationPolicy.Decision permission = WaypointListMutationPolicy.canMutate(WaypointsClient.waypointManager, draggedWaypoints, true);
		if (!permission.allowed()) {
			screen.showStatusToast(permission.reason());
			return false;
		}
		Set<String> movingIds = new HashSet<>();
		for (ListEntry entry : draggedEntries) {
			if (entry != null && entry.waypoint != null) {
				String id = entry.waypoint.getId();
				if (id != null) {
					movingIds.add(id);
				}
			}
		}
		boolean anyDeath = false;
		boolean allDeath = true;
		for (ListEntry entry : draggedEntries) {
			if (entry != null && entry.waypoint != null) {
				boolean isDeath = entry.waypoint.isDeathWaypoint();
				anyDeath |= isDeath;
				allDeath &= isDeath;
			}
		}
		// Any death waypoint in the selection cancels a move to root.
		if (anyDeath) {
			screen.showStatusToast("Death waypoints stay in the Deaths folder.");
			return false;
		}
		// The snapshot is taken after every check passes and before the first manager call, so it
		// holds the state from before the move.
		UndoState before = screen.captureUndoState();
		boolean changed = false;
		for (ListEntry entry : draggedEntries) {
			Waypoint waypoint = entry.waypoint;
			if (waypoint == null) {
				continue;
			}
			String id = waypoint.getId();
			String groupId = WaypointsClient.waypointManager.getGroupIdForWaypoint(id);
			if (groupId != null) {
				WaypointsClient.waypointManager.removeWaypointFromGroup(id);
				changed = true;
			}
			String folderId = WaypointsClient.waypointManager.getFolderIdForWaypoint(id);
			if (folderId != null) {
				WaypointsClient.waypointManager.removeWaypointFromFolder(id);
				changed = true;
			}
		}
		// The anchor comes from WaypointListDragRules.lastRootAnchorId, which is given the moving
		// ids. Each moved item becomes the anchor for the next. For example, with anchor R and
		// dragged A, B, the order becomes R, A, B. With no anchor, items keep whatever position
		// detaching gave them.
		String anchorId = WaypointListDragRules.lastRootAnchorId(WaypointsClient.waypointManager, movingIds);
		if (anchorId != null) {
			for (ListEntry entry : draggedEntries) {
				if (entry != null && entry.waypoint != null) {
					String id = entry.waypoint.getId();
					changed |= WaypointsClient.waypointManager.moveWaypointAfter(id, anchorId);
					anchorId = id;
				}
			}
		}
		if (changed) {
			WaypointListSingleDropActions.finishSuccessfulDrop(screen, before);
		}
		return changed;
	}

	/**
	 * Moves the selection one level up the navigation stack, so it only works while the screen is
	 * showing a folder or group scope.
	 */
	static boolean moveDragSelectionToParent(WaypointListScreen screen) {
		if (!screen.isContainerScope()) {
			return false;
		}
		if (screen.dragSelectionInvalid) {
			return false;
		}
		List<ListEntry> draggedEntries = screen.dragSelectionIds.size() > 1
				? screen.getMultiDragEntriesInListOrder()
				: screen.draggingEntry != null ? List.of(screen.draggingEntry) : List.of();
		if (draggedEntries.isEmpty()) {
			return false;
		}
		List<Waypoint> draggedWaypoints = draggedEntries.stream()
				.filter(entry -> entry != null && entry.waypoint != null)
				.map(entry -> entry.waypoint)
				.toList();
		Set<String> movingIds = new HashSet<>();
		for (ListEntry entry : draggedEntries) {
			if (entry != null && entry.waypoint != null) {
				String id = entry.waypoint.getId();
				if (id != null) {
					movingIds.add(id);
				}
			}
		}
		boolean anyDeath = false;
		boolean allDeath = true;
		for (ListEntry entry : draggedEntries) {
			if (entry != null && entry.waypoint != null) {
				boolean isDeath = entry.waypoint.isDeathWaypoint();
				anyDeath |= isDeath;
				allDeath &= isDeath;
			}
		}
		WaypointMenuNavigation.Entry parent = parentNavigationEntry(screen);
		// Only a folder parent gives a target folder. A null parent or a group parent leaves
		// parentFolderId null, and the items go to root level instead.
		String parentFolderId = parent != null && parent.type() == WaypointMenuNavigation.ScopeType.FOLDER
				? parent.id()
				: null;
		Waypoint parentFolder = parentFolderId != null
				? WaypointsClient.waypointManager.getById(parentFolderId)
				: null;
		// Moving into a real folder is checked with canMoveInto against that folder, while moving
		// to root uses canMutate.
		WaypointListMutationPolicy.Decision permission = parentFolder != null
				? WaypointListMutationPolicy.canMoveInto(WaypointsClient.waypointManager, draggedWaypoints, parentFolder)
				: WaypointListMutationPolicy.canMutate(WaypointsClient.waypointManager, draggedWaypoints, true);
		if (!permission.allowed()) {
			screen.showStatusToast(permission.reason());
			return false;
		}
		UndoState before = screen.captureUndoState();
		// The current scope counts as inside Deaths if the active folder is the Deaths folder, or
		// if the active group's containing folder is.
		boolean parentIsDeaths = parentFolderId != null && screen.isDeathsFolderId(parentFolderId);
		boolean inDeaths = false;
		WaypointMenuNavigation.State n = screen.nav();
		if (n != null && n.activeType() == WaypointMenuNavigation.ScopeType.FOLDER) {
			String activeFolderId = n.activeId();
			inDeaths = activeFolderId != null && screen.isDeathsFolderId(activeFolderId);
		} else if (n != null && n.activeType() == WaypointMenuNavigation.ScopeType.GROUP) {
			String groupId = n.activeId();
			String groupFolderId = groupId != null
					? WaypointsClient.waypointManager.getFolderIdForWaypoint(groupId)
					: null;
			inDeaths = groupFolderId != null && screen.isDeathsFolderId(groupFolderId);
		}
		// Death waypoints may move only if every dragged item is one and both the current scope
		// and the parent are in Deaths. Non-death items may not enter the Deaths folder.
		if (anyDeath) {
			if (!allDeath || !inDeaths || !parentIsDeaths) {
				screen.showStatusToast("Death waypoints stay in the Deaths folder.");
				return false;
			}
		} else if (parentIsDeaths) {
			screen.showStatusToast("The Deaths folder is separate.");
			return false;
		}
		boolean changed = false;
		if (parentFolderId != null) {
			// The parent id must still resolve to a folder; otherwise nothing is moved.
			if (parentFolder == null || parentFolder.getType() != Waypoint.Type.FOLDER) {
				return false;
			}
			for (ListEntry entry : draggedEntries) {
				Waypoint waypoint = entry.waypoint;
				if (waypoint == null) {
					continue;
				}
				String id = waypoint.getId();
				String groupId = WaypointsClient.waypointManager.getGroupIdForWaypoint(id);
				if (groupId != null) {
					WaypointsClient.waypointManager.removeWaypointFromGroup(id);
					changed = true;
				}
				String folderId = WaypointsClient.waypointManager.getFolderIdForWaypoint(id);
				// Membership in the target folder is kept, and the folder is re-read after removal
				// so each item is added at most once.
				if (folderId != null && !folderId.equals(parentFolderId)) {
					WaypointsClient.waypointManager.removeWaypointFromFolder(id);
					changed = true;
				}
				folderId = WaypointsClient.waypointManager.getFolderIdForWaypoint(id);
				if (!parentFolderId.equals(folderId)) {
					changed |= WaypointsClient.waypointManager.addMemberToFolder(parentFolder, waypoint);
				}
			}
			// Orders the moved items inside the parent folder after its last member that is not
			// moving, chaining each item after the previous one so drag order holds.
			String anchorId = WaypointListDragRules.lastFolderAnchorId(
					WaypointsClient.waypointManager,
					parentFolderId,
					movingIds);
			if (anchorId != null) {
				for (ListEntry entry : draggedEntries) {
					if (entry != null && entry.waypoint != null) {
						String id = entry.waypoint.getId();
						WaypointsClient.waypointManager.moveFolderMemberAfter(parentFolderId, id, anchorId);
						anchorId = id;
					}
				}
			}
		} else {
			// Root target: both memberships are dropped, then the items are chained after the last
			// root item, as in the move to root.
			for (ListEntry entry : draggedEntries) {
				Waypoint waypoint = entry.waypoint;
				if (waypoint == null) {
					continue;
				}
				String id = waypoint.getId();
				String groupId = WaypointsClient.waypointManager.getGroupIdForWaypoint(id);
				if (groupId != null) {
					WaypointsClient.waypointManager.removeWaypointFromGroup(id);
					changed = true;
				}
				String folderId = WaypointsClient.waypointManager.getFolderIdForWaypoint(id);
				if (folderId != null) {
					WaypointsClient.waypointManager.removeWaypointFromFolder(id);
					changed = true;
				}
			}
			String anchorId = WaypointListDragRules.lastRootAnchorId(WaypointsClient.waypointManager, movingIds);
			if (anchorId != null) {
				for (ListEntry entry : draggedEntries) {
					if (entry != null && entry.waypoint != null) {
						String id = entry.waypoint.getId();
						changed |= WaypointsClient.waypointManager.moveWaypointAfter(id, anchorId);
						anchorId = id;
					}
				}
			}
		}
		if (changed) {
			WaypointListSingleDropActions.finishSuccessfulDrop(screen, before);
		}
		return changed;
	}
}
