package com.rennotec.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns waypoint-menu scope transitions needed around quick-create.
 *
 * <p>The controller decides which waypoint/folder/group action should happen;
 * this service translates that intent into predictable navigation-stack mutations.
 */
public final class QuickCreateNavigationService {
	private QuickCreateNavigationService() {
	}

	/**
	 * If the menu is opened from the {@code Deaths} folder, reset scope to root.
	 */
	public static boolean resetIfDeathsFolderActive(WaypointMenuNavigation.State nav, WaypointManager manager) {
		// Acts only when the active scope is a folder; every other scope leaves navigation
		// untouched.
		if (nav == null || nav.activeType() != WaypointMenuNavigation.ScopeType.FOLDER) {
			return false;
		}
		String folderId = nav.activeId();
		if (folderId == null || folderId.isBlank()) {
			return false;
		}
		Waypoint folder = manager.getById(folderId);
		if (!SystemFolderService.isDeathsFolder(folder)) {
			return false;
		}
		nav.resetToRoot();
		return true;
	}

	/**
	 * Moves navigation from item drill-in mode to the most relevant container scope.
	 *
	 * @return {@code true} when the navigation stack changed
	 */
	public static boolean navigateToContainerAfterQuickCreate(
		WaypointMenuNavigation.State nav,
		QuickCreateContainer container,
		WaypointManager manager
	) {
		if (nav == null || nav.activeType() != WaypointMenuNavigation.ScopeType.ITEM || container == null) {
			return false;
		}
		// Copies the stack before mutating it, so the result reflects a real change even when
		// stack() returns a live view.
		List<WaypointMenuNavigation.Entry> before = new ArrayList<>(nav.stack());
		String groupId = container.groupId();
		// A group takes priority over a folder. With neither, navigation goes back one level, or
		// to root when nothing is left to go back to.
		if (groupId != null && !groupId.isBlank()) {
			nav.enterGroup(groupId, manager);
		} else {
			String folderId = container.folderId();
			if (folderId != null && !folderId.isBlank()) {
				nav.enterFolder(folderId, manager);
			} else if (nav.canGoBack()) {
				nav.goBack();
			} else {
				nav.resetToRoot();
			}
		}
		return !before.equals(nav.stack());
	}

	/**
	 * Resolves quick-create container intent from the current menu navigation location.
	 *
	 * <p>Searches backward: the deepest group on the stack wins, otherwise the deepest folder.
	 */
	public static QuickCreateContainer resolveContainer(WaypointMenuNavigation.State nav, WaypointManager manager) {
		if (nav == null) {
			return new QuickCreateContainer(null, null);
		}
		List<WaypointMenuNavigation.Entry> stack = nav.stack();
		if (stack.isEmpty()) {
			return new QuickCreateContainer(null, null);
		}
		// A trailing ITEM entry is the drilled-in waypoint itself, so it is never treated as its
		// container.
		int start = stack.size() - 1;
		var last = stack.get(start);
		if (last != null && last.type() == WaypointMenuNavigation.ScopeType.ITEM) {
			start--;
		}
		String folderCandidate = null;
		// Walks from deepest to shallowest. The first valid group returns at once, even above a
		// deeper folder. Example: [FOLDER a, GROUP g, FOLDER b, ITEM] yields group g; [FOLDER a,
		// FOLDER b] yields folder b.
		for (int i = start; i >= 0; i--) {
			var entry = stack.get(i);
			if (entry == null || entry.id() == null || entry.id().isBlank() || entry.type() == null) {
				continue;
			}
			if (entry.type() == WaypointMenuNavigation.ScopeType.GROUP) {
				// Ids that no longer resolve, or whose type changed, are skipped rather than used
				// as containers.
				Waypoint waypoint = manager.getById(entry.id());
				if (waypoint != null && waypoint.getType() == Waypoint.Type.GROUP) {
					return new QuickCreateContainer(null, entry.id());
				}
				continue;
			}
			if (entry.type() == WaypointMenuNavigation.ScopeType.FOLDER) {
				Waypoint waypoint = manager.getById(entry.id());
				if (waypoint == null || waypoint.getType() != Waypoint.Type.FOLDER) {
					continue;
				}
				// The Deaths folder is never a target, and a shallower folder never replaces the
				// deeper one already chosen.
				if (SystemFolderService.isDeathsFolder(waypoint) || folderCandidate != null) {
					continue;
				}
				folderCandidate = entry.id();
			}
		}
		return new QuickCreateContainer(folderCandidate, null);
	}

	/**
	 * Applies resolved folder/group membership to a newly created waypoint.
	 */
	public static void applyContainerToWaypoint(Waypoint created, QuickCreateContainer container, WaypointManager manager) {
		// The group is checked first. A group id that no longer resolves to a group falls through
		// to the folder.
		if (created == null || container == null) {
			return;
		}
		String groupId = container.groupId();
		if (groupId != null && !groupId.isBlank()) {
			Waypoint group = manager.getById(groupId);
			if (group != null && group.getType() == Waypoint.Type.GROUP) {
				manager.addMemberToGroup(group, created);
				return;
			}
		}
		String folderId = container.folderId();
		if (folderId != null && !folderId.isBlank()) {
			Waypoint folder = manager.getById(folderId);
			if (folder != null && folder.getType() == Waypoint.Type.FOLDER) {
				manager.addMemberToFolder(folder, created);
			}
		}
	}

	/**
	 * When produced by resolveContainer, at most one of the two ids is non-null.
	 */
	public record QuickCreateContainer(String folderId, String groupId) {
	}
}
