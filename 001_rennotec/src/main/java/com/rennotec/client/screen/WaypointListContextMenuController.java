/*
 * Builds the waypoint list screen's context menu from a right-clicked entry or the current
 * selection. It writes the actions, the clicked entry, the anchor point and the open flag into
 * fields of the screen. The remaining methods pass those screen fields to WaypointListContextMenu
 * for clicks, hover tests and drawing. Clicking empty space with no selection offers creation
 * actions. Group entries offer a template action, and other selections may offer teleport and
 * dimension conversion. One mutation permission check gates hide, lock, multi-actions, clump
 * combining, removals and ordinary delete, while Send is added for every non-empty selection.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointMenuNavigation;
import com.rennotec.client.sharing.PartySyncService;
import com.rennotec.client.sharing.WaypointSharingService;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

final class WaypointListContextMenuController {

	private WaypointListContextMenuController() {
	}

	/**
	 * The action list is cleared and the entry recorded before anything else, so both change even
	 * when no action results and the menu is not opened.
	 */
	static void open(WaypointListScreen screen, ListEntry entry, int mouseX, int mouseY) {
		List<Waypoint> selection = getContextSelection(screen, entry);
		screen.contextMenuActions.clear();
		screen.contextMenuEntry = entry;

		boolean hasSelection = !selection.isEmpty();
		if (entry == null && !hasSelection) {
			// A missing navigation counts as root scope, so New Folder is still offered there.
			boolean root = screen.nav() == null || screen.nav().activeType() == WaypointMenuNavigation.ScopeType.ROOT;
			boolean folder = screen.nav() != null && screen.nav().activeType() == WaypointMenuNavigation.ScopeType.FOLDER;
			if (WaypointListMutationPolicy.canCreateInActiveScope(screen).allowed()) {
				screen.contextMenuActions.add(new ContextAction("Create Waypoint", false, screen::createQuickWaypointFromContext));
				if (root || folder) {
					screen.contextMenuActions.add(new ContextAction("New Folder", false, screen::createFolderFromContext));
				}
			}
		}
		// A group entry takes this branch instead of the selection branch, so it never gets
		// Teleport or conversion actions even with a selection.
		if (entry != null && entry.waypoint.getType() == Waypoint.Type.GROUP) {
			if (screen.canCreateTemplateFromGroup(entry.waypoint)) {
				screen.contextMenuActions.add(new ContextAction(
						"Create template",
						false,
						() -> screen.createTemplateFromGroup(entry.waypoint)
				));
			}
		} else if (hasSelection) {
			Waypoint teleportTarget = WaypointListRules.getTeleportContextTarget(selection);
			if (teleportTarget != null && screen.canTeleportFromContextMenu()) {
				screen.contextMenuActions.add(new ContextAction("Teleport", false, () -> screen.teleportToWaypoint(teleportTarget)));
			}
			// Conversion is offered only for a single selection that came from a clicked, non-null
			// entry whose waypoint is not locked, counting locks on its containers. The screen
			// must also supply both a label and a target.
			if (selection.size() == 1 && entry != null && entry.waypoint != null && !WaypointsClient.waypointManager.isLockedIncludingContainers(entry.waypoint)) {
				String convertLabel = screen.conversionLabelForWaypoint(entry.waypoint);
				DimensionOption convertTarget = screen.conversionTargetForWaypoint(entry.waypoint);
				if (convertLabel != null && convertTarget != null) {
					screen.contextMenuActions.add(new ContextAction(
							convertLabel,
							false,
							() -> screen.copyWaypointToConvertedDimensionAndNavigate(entry.waypoint, convertTarget)
					));
				}
			}
		}

		if (hasSelection) {
			var mutationPermission = WaypointListMutationPolicy.canMutate(WaypointsClient.waypointManager, selection, true);
			boolean canMutate = mutationPermission.allowed();
			boolean anyHideable = selection.stream().anyMatch(WaypointListRules::isHideableInList);
			if (canMutate && anyHideable) {
				// Only hideable items decide the label, but the whole selection is passed to
				// setHidden. For example, if two items are hideable and one is hidden, the label
				// reads Hide and everything is set hidden.
				boolean allHidden = selection.stream()
						.filter(WaypointListRules::isHideableInList)
						.allMatch(WaypointListRules::isHiddenInList);
				screen.contextMenuActions.add(new ContextAction(allHidden ? "Unhide" : "Hide", false, () -> screen.setHidden(selection, !allHidden)));
			}

			// Only the lockable items are toggled, and the label reads Unlock only when every one
			// of them is already locked.
			List<Waypoint> lockable = selection.stream()
					.filter(WaypointListLockActions::lockable)
					.toList();
			if (canMutate && !lockable.isEmpty()) {
				boolean allLocked = lockable.stream().allMatch(Waypoint::isLocked);
				screen.contextMenuActions.add(new ContextAction(allLocked ? "Unlock" : "Lock", false, () -> screen.toggleLockSelection(lockable)));
			}

			screen.contextMenuActions.add(new ContextAction("Send", false, screen::openSharing));
			// Multi-actions are listed only with mutation permission; otherwise nothing is added
			// here.
			List<MultiAction> actions = canMutate
					? WaypointMultiActionService.availableActions(selection)
					: List.of();
			for (MultiAction action : actions) {
				screen.contextMenuActions.add(new ContextAction(action.label, false, () -> screen.applyMultiAction(action, selection)));
			}
			// Combining requires at least two items, and each must be a non-null clump.
			boolean allClumps = selection.size() >= 2
					&& selection.stream().allMatch(w -> w != null && w.getType() == Waypoint.Type.CLUMP);
			if (canMutate && allClumps) {
				screen.contextMenuActions.add(new ContextAction("Combine clumps", false, () -> screen.combineSelectedClumps(selection)));
			}

			// The removal entries use a fixed color override and appear only when every selected
			// waypoint shares one group or folder. The deaths folder is excluded from folder
			// removal.
			String groupId = WaypointMultiActionService.commonGroupId(selection, WaypointsClient.waypointManager);
			if (canMutate && groupId != null) {
				screen.contextMenuActions.add(new ContextAction("Remove from Group", false, 0xFFFFB14C, () -> screen.removeFromGroup(groupId, selection)));
			}
			String folderId = WaypointMultiActionService.commonFolderId(selection, WaypointsClient.waypointManager);
			if (canMutate && folderId != null && !screen.isDeathsFolderId(folderId)) {
				screen.contextMenuActions.add(new ContextAction("Remove from Folder", false, 0xFFFFB14C, () -> screen.removeFromFolder(folderId, selection)));
			}
			// Later checks override the label in order: count, then group or folder type, then
			// party folder, then shared folder.
			String deleteLabel = selection.size() > 1 ? "Delete Selected" : "Delete Waypoint";
			if (selection.size() == 1 && entry != null && entry.waypoint.getType() == Waypoint.Type.GROUP) {
				deleteLabel = "Delete Group";
			}
			if (selection.size() == 1 && entry != null && entry.waypoint.getType() == Waypoint.Type.FOLDER) {
				deleteLabel = "Delete Folder";
			}
			var party = PartySyncService.get().snapshot();
			// Party and shared folder actions set lifecycleAction, which adds the delete entry
			// even without mutation permission.
			boolean lifecycleAction = selection.size() == 1 && WaypointPartyFolderActions.isPartyFolder(selection.get(0), party);
			if (lifecycleAction) {
				deleteLabel = WaypointPartyFolderActions.actionLabel(selection.get(0), party) + " Party";
			}
			if (selection.size() == 1) {
				// For a shared folder the owner gets the service's action label, and anyone else
				// gets Leave Shared Folder.
				var shared = WaypointSharingService.get().sharedFolderFor(selection.get(0));
				if (shared != null) {
					lifecycleAction = true;
					deleteLabel = shared.owned() ? WaypointPartyFolderActions.sharedActionLabel(shared) : "Leave Shared Folder";
				}
			}
			if (canMutate || lifecycleAction) {
				screen.contextMenuActions.add(new ContextAction(deleteLabel, true, () -> screen.deleteSelection(selection)));
			}
		}

		// With no actions the menu stays in its prior open state and no new anchor is stored.
		if (screen.contextMenuActions.isEmpty()) {
			return;
		}
		// Stores the raw mouse point; the layout helpers clamp it into the window whenever the
		// menu is drawn or hit-tested.
		screen.contextMenuX = mouseX;
		screen.contextMenuY = mouseY;
		screen.contextMenuOpen = true;
	}

	/**
	 * Resets all three fields together so the entry and actions never outlive the menu.
	 */
	static void close(WaypointListScreen screen) {
		screen.contextMenuOpen = false;
		screen.contextMenuEntry = null;
		screen.contextMenuActions.clear();
	}

	/**
	 * Passes close as the callback, so the chosen action runs before the screen's menu state is
	 * cleared.
	 */
	static boolean handleClick(WaypointListScreen screen, double mouseX, double mouseY) {
		return WaypointListContextMenu.handleClick(
				screen.contextMenuOpen,
				screen.contextMenuActions,
				screen.waypointListFont(),
				screen.contextMenuX,
				screen.contextMenuY,
				screen.windowLeft,
				screen.windowTop,
				screen.windowWidth,
				screen.windowHeight,
				screen.contextPad,
				screen.contextRowHeight,
				screen.contextHpad,
				mouseX,
				mouseY,
				() -> close(screen)
		);
	}

	static boolean isMouseOver(WaypointListScreen screen, double mouseX, double mouseY) {
		return WaypointListContextMenu.isMouseOver(
				screen.contextMenuOpen,
				screen.contextMenuActions,
				screen.waypointListFont(),
				screen.contextMenuX,
				screen.contextMenuY,
				screen.windowLeft,
				screen.windowTop,
				screen.windowWidth,
				screen.windowHeight,
				screen.contextPad,
				screen.contextRowHeight,
				screen.contextHpad,
				mouseX,
				mouseY
		);
	}

	static void render(WaypointListScreen screen, GuiGraphics guiGraphics, int mouseX, int mouseY) {
		WaypointListContextMenu.render(
				guiGraphics,
				screen.waypointListFont(),
				screen.contextMenuOpen,
				screen.contextMenuActions,
				screen.contextMenuX,
				screen.contextMenuY,
				screen.windowLeft,
				screen.windowTop,
				screen.windowWidth,
				screen.windowHeight,
				screen.contextPad,
				screen.contextRowHeight,
				screen.contextHpad,
				mouseX,
				mouseY
		);
	}

	/**
	 * Multi-selection takes priority, then the clicked entry, then the screen's single selection;
	 * with none of these the result is empty and only creation actions can appear.
	 */
	private static List<Waypoint> getContextSelection(WaypointListScreen screen, ListEntry entry) {
		if (!screen.multiSelectedIds.isEmpty()) {
			return WaypointMultiActionService.selectedWaypoints(screen.multiSelectedIds, WaypointsClient.waypointManager, screen.listEntries);
		}
		if (entry != null) {
			return List.of(entry.waypoint);
		}
		if (screen.selected != null) {
			return List.of(screen.selected);
		}
		return List.of();
	}
}
