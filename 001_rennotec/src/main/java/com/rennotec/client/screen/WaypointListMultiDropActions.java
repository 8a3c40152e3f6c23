/*
 * Handles dropping a drag selection of two or more list entries onto a target row, and hands
 * smaller selections to the single-entry drop handler. handleDropMulti applies checks in order:
 * null inputs, shared-folder permission, selection size, invalid selection, and a target inside
 * the selection. Selections that contain a folder can only be reordered among their siblings.
 * Other selections go through resolveMultiDropTarget, the death-waypoint check and applyMultiDrop.
 * applyMultiDrop changes group or folder membership on the global waypoint manager and then chains
 * reorder calls next to an anchor. It reads the screen's dragSelection fields, and an undo
 * snapshot taken before any mutation is committed only when something changed.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointMenuNavigation;

import java.util.List;
import java.util.Objects;

final class WaypointListMultiDropActions {
    private WaypointListMultiDropActions() {}

    /**
     * Returns true only when the model changed. A permission denial shows its reason as a toast
     * and returns false before any selection logic runs.
     */
    static boolean handleDropMulti(WaypointListScreen screen, ListEntry dragged, ListEntry target, boolean dropAfter, double mouseX, double mouseY, boolean allowMoveInto) {
        if (dragged == null || target == null || dragged.waypoint == null || target.waypoint == null) {
            return false;
        }
        String denied = WaypointListDropController.sharedFolderPermissionReason(screen, target);
        if (denied != null) {
            screen.showStatusToast(denied);
            return false;
        }
        // With one selected id or none, the single-entry path owns the drop, so the
        // multi-selection flags below are not consulted.
        if (screen.dragSelectionIds.size() <= 1) {
            return WaypointListSingleDropActions.handleDrop(screen, dragged, target, dropAfter, mouseX, allowMoveInto);
        }
        if (screen.dragSelectionInvalid) {
            return false;
        }
        // Dropping a selection onto one of its own members is refused rather than treated as a
        // reorder.
        if (screen.dragSelectionIds.contains(target.waypoint.getId())) {
            return false;
        }
        List<ListEntry> ordered = screen.getMultiDragEntriesInListOrder();
        // The ids can still resolve to fewer than two list rows, so the size is checked again
        // here.
        if (ordered.size() <= 1) {
            return WaypointListSingleDropActions.handleDrop(screen, dragged, target, dropAfter, mouseX, allowMoveInto);
        }
        boolean targetFolderHeader = target.folderHeader || target.groupHeader;
        // A header target with move-into allowed means "put inside". Folder selections reject that
        // case in handleMultiFolderReorder.
        boolean forceMoveInto = targetFolderHeader && allowMoveInto;
        if (screen.dragSelectionHasFolder) {
            return handleMultiFolderReorder(screen, ordered, target, dropAfter, forceMoveInto);
        }
        // The snapshot must come before resolve and apply, because applyMultiDrop mutates the
        // manager directly.
        UndoState before = screen.captureUndoState();
        MultiDropTarget destination = resolveMultiDropTarget(screen, target, mouseX, allowMoveInto);
        if (!validateMultiDeathFolderDrop(screen, ordered, destination)) {
            return false;
        }
        boolean changed = applyMultiDrop(screen, ordered, target, destination, dropAfter);
        if (changed) {
            WaypointListSingleDropActions.finishSuccessfulDrop(screen, before);
        }
        return changed;
    }

    /**
     * Folder selections only reorder. The target must be a folder, move-into must be off, and
     * every entry must share the target's parent folder, where null means top level; otherwise
     * nothing moves. The folder-level reorder returns nothing, so that branch always counts as a
     * change.
     */
    static boolean handleMultiFolderReorder(WaypointListScreen screen, List<ListEntry> ordered, ListEntry target, boolean dropAfter, boolean forceMoveInto) {
        if (target.waypoint.getType() != Waypoint.Type.FOLDER || forceMoveInto) {
            return false;
        }
        String targetParentId = WaypointsClient.waypointManager.getFolderIdForWaypoint(target.waypoint.getId());
        for (ListEntry entry : ordered) {
            if (entry == null || entry.waypoint == null) {
                return false;
            }
            String parentId = WaypointsClient.waypointManager.getFolderIdForWaypoint(entry.waypoint.getId());
            if (!Objects.equals(targetParentId, parentId)) {
                return false;
            }
        }
        UndoState before = screen.captureUndoState();
        boolean changed;
        if (targetParentId == null) {
            changed = reorderTopLevelEntries(ordered, target.waypoint.getId(), dropAfter);
        } else {
            reorderFolderEntries(ordered, targetParentId, target.waypoint.getId(), dropAfter);
            changed = true;
        }
        if (changed) {
            WaypointListSingleDropActions.finishSuccessfulDrop(screen, before);
        }
        return changed;
    }

    /**
     * Without move-into, header targets are mapped through dropTargetContainerId, using the active
     * navigation scope's id as the stop id. topId prefers the folder id, then the group id, then
     * the target's own id. For a target in folder F with no group, topId is F. Dragging out of the
     * container gives a root destination that still anchors on F.
     */
    static MultiDropTarget resolveMultiDropTarget(WaypointListScreen screen, ListEntry target, double mouseX, boolean allowMoveInto) {
        String targetGroupId = target.groupId;
        String targetFolderId = target.folderId;
        if (!allowMoveInto) {
            WaypointMenuNavigation.State nav = screen.nav();
            String stopGroupId = nav != null && nav.activeType() == WaypointMenuNavigation.ScopeType.GROUP
                ? nav.activeId()
                : null;
            String stopFolderId = nav != null && nav.activeType() == WaypointMenuNavigation.ScopeType.FOLDER
                ? nav.activeId()
                : null;
            targetGroupId = WaypointListSingleDropActions.dropTargetContainerId(target.groupHeader, target.waypoint.getId(), targetGroupId, stopGroupId);
            targetFolderId = WaypointListSingleDropActions.dropTargetContainerId(target.folderHeader, target.waypoint.getId(), targetFolderId, stopFolderId);
        }
        String topId = targetFolderId != null ? targetFolderId : (targetGroupId != null ? targetGroupId : target.waypoint.getId());
        // The selection counts as coming from a container if either its group id or its folder id
        // is set, and that changes how far left counts as "out".
        boolean originalFolder = screen.dragSelectionGroupId != null || screen.dragSelectionFolderId != null;
        boolean forceRoot = screen.isDragOutOfContainer(mouseX, screen.dragSelectionMinIndent, originalFolder);
        if (forceRoot) {
            return new MultiDropTarget(null, null, topId, true);
        }
        return new MultiDropTarget(targetGroupId, targetFolderId, topId, false);
    }

    /**
     * Null entries are skipped and do not clear allDeath. Any death waypoint makes the drop legal
     * only if every entry is a death waypoint, the source and destination are both the Deaths
     * folder, and there is no group destination. So one death waypoint plus one normal waypoint is
     * refused. A selection with no death waypoints may not enter the Deaths folder.
     */
    static boolean validateMultiDeathFolderDrop(WaypointListScreen screen, List<ListEntry> ordered, MultiDropTarget destination) {
        boolean anyDeath = false;
        boolean allDeath = true;
        for (ListEntry entry : ordered) {
            if (entry == null || entry.waypoint == null) continue;
            boolean isDeath = entry.waypoint.isDeathWaypoint();
            anyDeath |= isDeath;
            allDeath &= isDeath;
        }
        if (anyDeath) {
            boolean sourceDeathFolder = screen.dragSelectionFolderId != null && screen.isDeathsFolderId(screen.dragSelectionFolderId);
            boolean targetDeathFolder = destination.folderId != null && screen.isDeathsFolderId(destination.folderId);
            if (allDeath && sourceDeathFolder && targetDeathFolder && destination.groupId == null) {
                return true;
            }
            screen.showStatusToast("Death waypoints stay in the Deaths folder.");
            return false;
        }
        if (destination.folderId != null && screen.isDeathsFolderId(destination.folderId)) {
            screen.showStatusToast("The Deaths folder is separate.");
            return false;
        }
        return true;
    }

    /**
     * A group destination takes precedence over a folder destination, and having neither means a
     * root drop.
     */
    static boolean applyMultiDrop(WaypointListScreen screen, List<ListEntry> ordered, ListEntry target, MultiDropTarget destination, boolean dropAfter) {
        if (destination.groupId != null) {
            return dropMultipleIntoGroup(ordered, target, destination.groupId, dropAfter);
        }
        if (destination.folderId != null) {
            return dropMultipleIntoFolder(ordered, target, destination.folderId, dropAfter);
        }
        return dropMultipleAtRoot(ordered, target, destination, dropAfter);
    }

    /**
     * A single group or folder entry refuses the whole drop before any membership changes. A
     * group-header target only adds members; any other target also reorders next to it, and that
     * always counts as a change.
     */
    static boolean dropMultipleIntoGroup(List<ListEntry> ordered, ListEntry target, String targetGroupId, boolean dropAfter) {
        for (ListEntry entry : ordered) {
            Waypoint entryWaypoint = entry.waypoint;
            if (entryWaypoint != null && (entryWaypoint.getType() == Waypoint.Type.GROUP || entryWaypoint.getType() == Waypoint.Type.FOLDER)) {
                return false;
            }
        }
        Waypoint targetGroup = WaypointsClient.waypointManager.getById(targetGroupId);
        if (targetGroup == null || targetGroup.getType() != Waypoint.Type.GROUP) {
            return false;
        }
        boolean changed = false;
        for (ListEntry entry : ordered) {
            if (entry.waypoint == null || entry.waypoint.getType() == Waypoint.Type.FOLDER) continue;
            changed |= WaypointsClient.waypointManager.addMemberToGroup(targetGroup, entry.waypoint);
        }
        if (!target.groupHeader) {
            reorderGroupEntries(ordered, targetGroupId, target.waypoint.getId(), dropAfter);
            changed = true;
        }
        return changed;
    }

    /**
     * Each non-folder entry leaves its group, leaves any other folder, and is added to the target
     * folder. Entries already in the target folder are not removed first. Reordering happens only
     * when the target is a row, not the folder header.
     */
    static boolean dropMultipleIntoFolder(List<ListEntry> ordered, ListEntry target, String targetFolderId, boolean dropAfter) {
        Waypoint targetFolder = WaypointsClient.waypointManager.getById(targetFolderId);
        if (targetFolder == null || targetFolder.getType() != Waypoint.Type.FOLDER) {
            return false;
        }
        boolean changed = false;
        for (ListEntry entry : ordered) {
            Waypoint entryWaypoint = entry.waypoint;
            if (entryWaypoint == null || entryWaypoint.getType() == Waypoint.Type.FOLDER) continue;
            String currentGroupId = WaypointsClient.waypointManager.getGroupIdForWaypoint(entryWaypoint.getId());
            if (currentGroupId != null) {
                WaypointsClient.waypointManager.removeWaypointFromGroup(entryWaypoint.getId());
                changed = true;
            }
            String currentFolderId = WaypointsClient.waypointManager.getFolderIdForWaypoint(entryWaypoint.getId());
            if (currentFolderId != null && !currentFolderId.equals(targetFolderId)) {
                WaypointsClient.waypointManager.removeWaypointFromFolder(entryWaypoint.getId());
                changed = true;
            }
            changed |= WaypointsClient.waypointManager.addMemberToFolder(targetFolder, entryWaypoint);
        }
        if (!target.folderHeader) {
            reorderFolderEntries(ordered, targetFolderId, target.waypoint.getId(), dropAfter);
            changed = true;
        }
        return changed;
    }

    /**
     * Plain waypoints lose group and folder membership. Group and folder entries keep theirs but
     * are still passed to the top-level reorder. The anchor is topId on a forced root drop,
     * otherwise the target's own id.
     */
    static boolean dropMultipleAtRoot(List<ListEntry> ordered, ListEntry target, MultiDropTarget destination, boolean dropAfter) {
        boolean changed = false;
        for (ListEntry entry : ordered) {
            Waypoint entryWaypoint = entry.waypoint;
            if (entryWaypoint == null) continue;
            if (entryWaypoint.getType() == Waypoint.Type.GROUP || entryWaypoint.getType() == Waypoint.Type.FOLDER) continue;
            if (WaypointsClient.waypointManager.getGroupIdForWaypoint(entryWaypoint.getId()) != null) {
                WaypointsClient.waypointManager.removeWaypointFromGroup(entryWaypoint.getId());
                changed = true;
            }
            if (WaypointsClient.waypointManager.getFolderIdForWaypoint(entryWaypoint.getId()) != null) {
                WaypointsClient.waypointManager.removeWaypointFromFolder(entryWaypoint.getId());
                changed = true;
            }
        }
        String topId = destination.forceRoot ? destination.topId : target.waypoint.getId();
        changed |= reorderTopLevelEntries(ordered, topId, dropAfter);
        return changed;
    }

    /**
     * Moves are chained so the selection keeps its list order. For "after", A, B, C dropped after
     * X give X, A, B, C. For "before", the loop runs backwards: C goes before X, then B before C,
     * then A before B, giving A, B, C, X.
     */
    static boolean reorderTopLevelEntries(List<ListEntry> ordered, String anchorId, boolean dropAfter) {
        String anchor = anchorId;
        boolean changed = false;
        if (dropAfter) {
            for (ListEntry entry : ordered) {
                String id = entry.waypoint.getId();
                changed |= WaypointsClient.waypointManager.moveWaypointAfter(id, anchor);
                anchor = id;
            }
        } else {
            for (int i = ordered.size() - 1; i >= 0; i--) {
                ListEntry entry = ordered.get(i);
                String id = entry.waypoint.getId();
                changed |= WaypointsClient.waypointManager.moveWaypointBefore(id, anchor);
                anchor = id;
            }
        }
        return changed;
    }

    /**
     * Uses the same chained ordering as reorderTopLevelEntries, but inside one group. The
     * manager's results are not collected.
     */
    static void reorderGroupEntries(List<ListEntry> ordered, String groupId, String anchorId, boolean dropAfter) {
        String anchor = anchorId;
        if (dropAfter) {
            for (ListEntry entry : ordered) {
                String id = entry.waypoint.getId();
                WaypointsClient.waypointManager.moveGroupMemberAfter(groupId, id, anchor);
                anchor = id;
            }
        } else {
            for (int i = ordered.size() - 1; i >= 0; i--) {
                ListEntry entry = ordered.get(i);
                String id = entry.waypoint.getId();
                WaypointsClient.waypointManager.moveGroupMemberBefore(groupId, id, anchor);
                anchor = id;
            }
        }
    }

    /**
     * Uses the same chained ordering inside one folder. Callers treat the call as a change because
     * nothing is returned.
     */
    static void reorderFolderEntries(List<ListEntry> ordered, String folderId, String anchorId, boolean dropAfter) {
        String anchor = anchorId;
        if (dropAfter) {
            for (ListEntry entry : ordered) {
                String id = entry.waypoint.getId();
                WaypointsClient.waypointManager.moveFolderMemberAfter(folderId, id, anchor);
                anchor = id;
            }
        } else {
            for (int i = ordered.size() - 1; i >= 0; i--) {
                ListEntry entry = ordered.get(i);
                String id = entry.waypoint.getId();
                WaypointsClient.waypointManager.moveFolderMemberBefore(folderId, id, anchor);
                anchor = id;
            }
        }
    }

}
