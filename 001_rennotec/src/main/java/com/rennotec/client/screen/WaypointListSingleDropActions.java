/*
 * Applies a drag-and-drop of one waypoint list row onto another and turns it into the matching
 * waypoint manager mutation. handleDrop first guards the drop (missing rows, shared-folder
 * permission, self-drop). It then builds a SingleDropContext holding the effective target group,
 * folder and top-level anchor, and checks the Deaths folder rules. applySingleDrop picks one
 * mutation path from the dragged row's type and the target container; each path reads and writes
 * the shared WaypointsClient.waypointManager and reports whether anything changed. Only a change
 * triggers finishSuccessfulDrop, which records undo from the state captured before the mutation,
 * saves and rebuilds the screen.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointMenuNavigation;

/** Single-row drop dispatcher and container-specific mutation mapping. */
final class WaypointListSingleDropActions {
    private WaypointListSingleDropActions() {
    }

    /**
     * Returns true only if the layout changed. The undo snapshot is taken before applySingleDrop
     * mutates anything, so pushing it afterwards restores the pre-drop layout. A drop that changes
     * nothing pushes no undo entry and skips the save and rebuild.
     */
    static boolean handleDrop(WaypointListScreen screen, ListEntry dragged,
            ListEntry target, boolean dropAfter, double mouseX, boolean allowMoveInto) {
        if (dragged == null || target == null) {
            return false;
        }
        // A non-null reason means the target's shared folder forbids the drop; it is shown to the
        // user and the drop is refused before any other check.
        String permissionReason = WaypointListDropController.sharedFolderPermissionReason(screen, target);
        if (permissionReason != null) {
            screen.showStatusToast(permissionReason);
            return false;
        }
        // Dropping a row onto itself changes nothing.
        if (dragged.waypoint.getId().equals(target.waypoint.getId())) {
            return false;
        }

        SingleDropContext context = resolveSingleDropContext(screen, dragged, target, mouseX,
                allowMoveInto);
        if (!validateDeathFolderDrop(screen, context)) {
            return false;
        }

        UndoState before = screen.captureUndoState();
        boolean changed = applySingleDrop(screen, context, dropAfter);
        if (changed) {
            finishSuccessfulDrop(screen, before);
        }
        return changed;
    }

    /**
     * Builds the effective drop target. The dragged row's containers come from the manager, while
     * the target's come from the row itself. moveInto is set only when moving into is allowed and
     * the target is a folder header.
     */
    static SingleDropContext resolveSingleDropContext(WaypointListScreen screen,
            ListEntry dragged, ListEntry target, double mouseX,
            boolean allowMoveInto) {
        Waypoint draggedWaypoint = dragged.waypoint;
        Waypoint targetWaypoint = target.waypoint;
        String draggedGroupId = WaypointsClient.waypointManager.getGroupIdForWaypoint(draggedWaypoint.getId());
        String draggedFolderId = WaypointsClient.waypointManager.getFolderIdForWaypoint(draggedWaypoint.getId());
        String targetGroupId = target.groupId;
        String targetFolderId = target.folderId;

        // Without move-into, a target container is kept only if it is the scope currently open in
        // navigation; otherwise it is cleared and the drop lands one level up. For example, with
        // folder f1 open a target row in f1 keeps targetFolderId f1, but with no folder scope open
        // it becomes null.
        if (!allowMoveInto) {
            WaypointMenuNavigation.State navigation = screen.nav();
            String activeGroupId = navigation != null && navigation.activeType() == WaypointMenuNavigation.ScopeType.GROUP
                    ? navigation.activeId() : null;
            String activeFolderId = navigation != null
                    && navigation.activeType() == WaypointMenuNavigation.ScopeType.FOLDER
                            ? navigation.activeId() : null;
            // For a group header row the candidate is the header's own id, so dropping on the open
            // group's header still targets that group.
            targetGroupId = dropTargetContainerId(target.groupHeader, targetWaypoint.getId(), targetGroupId,
                    activeGroupId);
            // On a folder header the target folder becomes the folder that contains the header's
            // folder, not the header folder itself, so the drop goes beside it.
            targetFolderId = target.folderHeader && targetWaypoint.getType() == Waypoint.Type.FOLDER
                    ? WaypointsClient.waypointManager.getFolderIdForWaypoint(targetWaypoint.getId())
                    : dropTargetContainerId(false, targetWaypoint.getId(), targetFolderId, activeFolderId);
        }
        // forceRoot is true when the screen judges the pointer was dragged out of the row's
        // container; the last argument tells it whether the dragged row is in any group or folder.
        boolean forceRoot = screen.isDragOutOfContainer(mouseX, dragged.indent,
                draggedGroupId != null || draggedFolderId != null);
        // targetTopId is worked out before forceRoot clears the target containers, so it still
        // names the outermost container of the target row: its folder, else its group, else the
        // row itself. For a row in group g inside folder f it is f.
        String targetTopId = targetFolderId != null ? targetFolderId
                : (targetGroupId != null ? targetGroupId : targetWaypoint.getId());
        if (forceRoot) {
            targetGroupId = null;
            targetFolderId = null;
        }
        return new SingleDropContext(dragged, target, draggedWaypoint, targetWaypoint,
                draggedGroupId, draggedFolderId, targetGroupId, targetFolderId, targetTopId, forceRoot,
                allowMoveInto && target.folderHeader);
    }

    /**
     * Returns the candidate id only when it equals the active scope id, otherwise null. Example:
     * header true, targetId g1 and activeId g1 give g1; activeId g2 or null gives null.
     */
    static String dropTargetContainerId(boolean header, String targetId, String containerId, String activeId) {
        String candidate = header ? targetId : containerId;
        return candidate != null && candidate.equals(activeId) ? candidate : null;
    }

    /**
     * Keeps death waypoints inside the Deaths folder and every other waypoint out of it. A death
     * waypoint may move only when it is already in the Deaths folder, the target folder is the
     * Deaths folder and no target group is set. Any other waypoint is refused when the target
     * folder is the Deaths folder. Each refusal shows a toast and returns false.
     */
    static boolean validateDeathFolderDrop(WaypointListScreen screen,
            SingleDropContext context) {
        boolean draggedInDeathsFolder = context.draggedFolderId != null
                && screen.isDeathsFolderId(context.draggedFolderId);
        boolean targetIsDeathsFolder = context.targetFolderId != null
                && screen.isDeathsFolderId(context.targetFolderId);
        if (context.draggedWaypoint.isDeathWaypoint()) {
            if (!draggedInDeathsFolder || !targetIsDeathsFolder || context.targetGroupId != null) {
                screen.showStatusToast("Death waypoints stay in the Deaths folder.");
                return false;
            }
        } else if (targetIsDeathsFolder) {
            screen.showStatusToast("The Deaths folder is separate.");
            return false;
        }
        return true;
    }

    /**
     * Chooses exactly one mutation, so the order of the checks matters. Folders are handled first
     * and never reach the group paths. A dragged group with a target folder goes to
     * dropGroupIntoFolder before any target group is considered. After that, group targets win
     * over folder targets, and with neither the row moves at top level.
     */
    static boolean applySingleDrop(WaypointListScreen screen, SingleDropContext context,
            boolean dropAfter) {
        if (context.draggedWaypoint.getType() == Waypoint.Type.FOLDER) {
            // A folder moves into another folder only on a folder-header drop with move-into
            // allowed; every other folder drop is a reorder.
            if (context.moveInto && context.targetFolderId != null) {
                return dropIntoFolder(screen, context, dropAfter);
            }
            return reorderDroppedFolder(context, dropAfter);
        }
        if (context.targetFolderId != null && context.draggedWaypoint.getType() == Waypoint.Type.GROUP) {
            return dropGroupIntoFolder(screen, context, dropAfter);
        }
        if (context.targetGroupId != null) {
            return dropIntoGroup(context, dropAfter);
        }
        if (context.targetFolderId != null) {
            return dropIntoFolder(screen, context, dropAfter);
        }
        return dropAtRoot(context, dropAfter);
    }

    /**
     * Repositions a dragged folder next to the target row, either inside the target folder or at
     * top level. The results of the steps are ORed, so a change is reported if either the
     * membership or the order changed.
     */
    static boolean reorderDroppedFolder(SingleDropContext context, boolean dropAfter) {
        String anchorId = context.targetWaypoint.getId();
        if (context.draggedWaypoint.getId().equals(anchorId)) {
            return false;
        }

        if (context.targetFolderId != null) {
            boolean changed = false;
            // Joining a different folder happens before the reorder, because the member move calls
            // work within that folder; a missing parent or a failed add aborts with false.
            if (!context.targetFolderId.equals(context.draggedFolderId)) {
                Waypoint parent = WaypointsClient.waypointManager.getById(context.targetFolderId);
                if (parent == null || !WaypointsClient.waypointManager.addMemberToFolder(parent,
                        context.draggedWaypoint)) {
                    return false;
                }
                changed = true;
            }
            return (dropAfter
                    ? WaypointsClient.waypointManager.moveFolderMemberAfter(context.targetFolderId,
                            context.draggedWaypoint.getId(), anchorId)
                    : WaypointsClient.waypointManager.moveFolderMemberBefore(context.targetFolderId,
                            context.draggedWaypoint.getId(), anchorId)) || changed;
        }

        boolean changed = false;
        // Outside any target folder, the folder leaves its current parent first and is then
        // ordered among top-level entries.
        if (context.draggedFolderId != null) {
            WaypointsClient.waypointManager.removeWaypointFromFolder(context.draggedWaypoint.getId());
            changed = true;
        }
        return (dropAfter
                ? WaypointsClient.waypointManager.moveWaypointAfter(context.draggedWaypoint.getId(), anchorId)
                : WaypointsClient.waypointManager.moveWaypointBefore(context.draggedWaypoint.getId(), anchorId))
                || changed;
    }

    /**
     * Places a dragged group inside the target folder. When the target row belongs to a group,
     * that group is the anchor, so the dragged group lands next to it rather than inside it. On
     * the folder's header the anchor is null and the group keeps the position addMemberToFolder
     * gives it; otherwise the target row itself is the anchor.
     */
    static boolean dropGroupIntoFolder(WaypointListScreen screen, SingleDropContext context,
            boolean dropAfter) {
        Waypoint targetFolder = WaypointsClient.waypointManager.getById(context.targetFolderId);
        if (targetFolder == null || targetFolder.getType() != Waypoint.Type.FOLDER) {
            return false;
        }
        String anchorId = context.targetGroupId != null ? context.targetGroupId
                : ((context.target.folderHeader) ? null : context.targetWaypoint.getId());
        // Already in this folder: only a reorder is possible, and without an anchor nothing
        // changes.
        if (context.draggedFolderId != null && context.draggedFolderId.equals(context.targetFolderId)) {
            if (anchorId != null) {
                return dropAfter
                        ? WaypointsClient.waypointManager.moveFolderMemberAfter(context.targetFolderId,
                                context.draggedWaypoint.getId(), anchorId)
                        : WaypointsClient.waypointManager.moveFolderMemberBefore(context.targetFolderId,
                                context.draggedWaypoint.getId(), anchorId);
            }
            return false;
        }

        // The group is detached from its old containers first. The result is true if detaching or
        // adding changed anything; the reorder result is not counted.
        boolean changed = detachDroppedWaypoint(context);
        boolean added = WaypointsClient.waypointManager.addMemberToFolder(targetFolder, context.draggedWaypoint);
        changed |= added;
        if (added && anchorId != null) {
            if (dropAfter) {
                WaypointsClient.waypointManager.moveFolderMemberAfter(context.targetFolderId,
                        context.draggedWaypoint.getId(), anchorId);
            } else {
                WaypointsClient.waypointManager.moveFolderMemberBefore(context.targetFolderId,
                        context.draggedWaypoint.getId(), anchorId);
            }
        }
        return changed;
    }

    /**
     * Handles drops whose effective target is a group. A dragged group is not added as a member;
     * it leaves its folder when the target has none and is then ordered next to the target group.
     * Any other waypoint is either reordered within its own group or added to the target group.
     */
    static boolean dropIntoGroup(SingleDropContext context, boolean dropAfter) {
        Waypoint targetGroup = WaypointsClient.waypointManager.getById(context.targetGroupId);
        if (targetGroup == null || targetGroup.getType() != Waypoint.Type.GROUP) {
            return false;
        }

        if (context.draggedWaypoint.getType() == Waypoint.Type.GROUP) {
            boolean changed = false;
            if (context.targetFolderId == null && context.draggedFolderId != null) {
                WaypointsClient.waypointManager.removeWaypointFromFolder(context.draggedWaypoint.getId());
                changed = true;
            }
            // Anchor for a dragged group: the target folder if set, else the header row's id or
            // the target row's group id, both of which name the target group. A group is never
            // moved relative to itself.
            String anchorId = context.targetFolderId != null
                    ? context.targetFolderId
                    : (context.target.groupHeader ? context.targetWaypoint.getId() : context.targetGroupId);
            if (!context.draggedWaypoint.getId().equals(anchorId)) {
                changed |= dropAfter
                        ? WaypointsClient.waypointManager.moveWaypointAfter(context.draggedWaypoint.getId(), anchorId)
                        : WaypointsClient.waypointManager.moveWaypointBefore(context.draggedWaypoint.getId(), anchorId);
            }
            return changed;
        }

        // Already a member of the target group: a header drop leaves it unchanged, and a row drop
        // reorders it around that row.
        if (context.draggedGroupId != null && context.draggedGroupId.equals(context.targetGroupId)) {
            if (context.target.groupHeader) {
                return false;
            }
            return dropAfter
                    ? WaypointsClient.waypointManager.moveGroupMemberAfter(context.targetGroupId,
                            context.draggedWaypoint.getId(), context.targetWaypoint.getId())
                    : WaypointsClient.waypointManager.moveGroupMemberBefore(context.targetGroupId,
                            context.draggedWaypoint.getId(), context.targetWaypoint.getId());
        }

        // Only the add result decides the return value; the reorder after it is not counted, and a
        // header drop keeps the position the add gave it.
        boolean changed = WaypointsClient.waypointManager.addMemberToGroup(targetGroup, context.draggedWaypoint);
        if (changed && !context.target.groupHeader) {
            if (dropAfter) {
                WaypointsClient.waypointManager.moveGroupMemberAfter(context.targetGroupId,
                        context.draggedWaypoint.getId(), context.targetWaypoint.getId());
            } else {
                WaypointsClient.waypointManager.moveGroupMemberBefore(context.targetGroupId,
                        context.draggedWaypoint.getId(), context.targetWaypoint.getId());
            }
        }
        return changed;
    }

    /**
     * Handles drops whose effective target is a folder, in the same way as dropIntoGroup: a
     * reorder within the same folder, otherwise an add, then placement beside the target row
     * unless the target is the header.
     */
    static boolean dropIntoFolder(WaypointListScreen screen, SingleDropContext context,
            boolean dropAfter) {
        Waypoint targetFolder = WaypointsClient.waypointManager.getById(context.targetFolderId);
        if (targetFolder == null || targetFolder.getType() != Waypoint.Type.FOLDER) {
            return false;
        }

        if (context.draggedFolderId != null && context.draggedFolderId.equals(context.targetFolderId)) {
            if (context.target.folderHeader) {
                return false;
            }
            return dropAfter
                    ? WaypointsClient.waypointManager.moveFolderMemberAfter(context.targetFolderId,
                            context.draggedWaypoint.getId(), context.targetWaypoint.getId())
                    : WaypointsClient.waypointManager.moveFolderMemberBefore(context.targetFolderId,
                            context.draggedWaypoint.getId(), context.targetWaypoint.getId());
        }

        // A dragged folder is not detached first. For other waypoints, changed starts as whether
        // detaching removed them from a group or folder.
        boolean changed = context.draggedWaypoint.getType() == Waypoint.Type.FOLDER ? false
                : detachDroppedWaypoint(context);
        boolean added = WaypointsClient.waypointManager.addMemberToFolder(targetFolder, context.draggedWaypoint);
        changed |= added;
        if (added && !context.target.folderHeader) {
            if (dropAfter) {
                WaypointsClient.waypointManager.moveFolderMemberAfter(context.targetFolderId,
                        context.draggedWaypoint.getId(), context.targetWaypoint.getId());
            } else {
                WaypointsClient.waypointManager.moveFolderMemberBefore(context.targetFolderId,
                        context.draggedWaypoint.getId(), context.targetWaypoint.getId());
            }
        }
        return changed;
    }

    /**
     * Moves the row among top-level entries after detaching it. With forceRoot the anchor is
     * targetTopId, so a row dragged out over a member of group g lands before or after g itself
     * rather than next to that member.
     */
    static boolean dropAtRoot(SingleDropContext context, boolean dropAfter) {
        boolean changed = detachDroppedWaypoint(context);
        String anchorId = context.forceRoot ? context.targetTopId : context.targetWaypoint.getId();
        changed |= dropAfter
                ? WaypointsClient.waypointManager.moveWaypointAfter(context.draggedWaypoint.getId(), anchorId)
                : WaypointsClient.waypointManager.moveWaypointBefore(context.draggedWaypoint.getId(), anchorId);
        return changed;
    }

    /**
     * Removes the waypoint from its recorded group and from its recorded folder, reporting true if
     * it was in either; the results of the remove calls are not checked.
     */
    static boolean detachDroppedWaypoint(SingleDropContext context) {
        boolean changed = false;
        if (context.draggedGroupId != null) {
            WaypointsClient.waypointManager.removeWaypointFromGroup(context.draggedWaypoint.getId());
            changed = true;
        }
        if (context.draggedFolderId != null) {
            WaypointsClient.waypointManager.removeWaypointFromFolder(context.draggedWaypoint.getId());
            changed = true;
        }
        return changed;
    }

    /**
     * Runs only after a drop that changed something, and the undo entry uses the state captured
     * before the mutation. Unless the screen uses a custom sort order, group members are resorted
     * immediately using the player's block position; this is skipped when there is no client or
     * player. Saving comes before the view refresh, and the search filter is reapplied before the
     * list is rebuilt.
     */
    static void finishSuccessfulDrop(WaypointListScreen screen, UndoState before) {
        screen.pushUndoState(before);
        if (!screen.isCustomSortOrder() && screen.minecraftClient() != null
                && screen.minecraftClient().player != null) {
            WaypointsClient.waypointManager.applyWaypointMenuGroupMemberSortNow(
                    screen.minecraftClient().player.blockPosition());
        }
        WaypointsClient.saveWaypoints();
        screen.applySearchFilter();
        screen.rebuildList();
        screen.updateActionButtons();
    }
}
