/*
 * Answers read-only questions about the current navigation scope and the folder/group tree shown
 * in the waypoint list. These include whether the scope is root, a folder or a container, whether
 * a folder holds subcontainers, and whether any folder or group counts as open given the screen's
 * folded and closing id sets. The fold-toggle checks combine these: at root they scan every
 * waypoint the manager returns, and inside a folder they walk that folder's subtree. Recursive
 * walks carry a visiting set so cyclic memberships end instead of recursing forever, and most
 * checks skip waypoints that WaypointListRules hides from the list.
 */
package com.rennotec.client.screen;

import com.rennotec.client.FolderData;
import com.rennotec.client.GroupData;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.WaypointMenuNavigation;

import java.util.HashSet;
import java.util.Set;

final class WaypointListNavigationModel {
    private WaypointListNavigationModel() {
    }

    /**
     * A null nav counts as root.
     */
    static boolean isRootScope(WaypointMenuNavigation.State nav) {
        return nav == null || nav.activeType() == WaypointMenuNavigation.ScopeType.ROOT;
    }

    /**
     * Returns null for any scope other than FOLDER, including a null nav.
     */
    static String activeFolderId(WaypointMenuNavigation.State nav) {
        if (nav != null && nav.activeType() == WaypointMenuNavigation.ScopeType.FOLDER) {
            return nav.activeId();
        }
        return null;
    }

    static boolean isContainerScope(WaypointMenuNavigation.State nav) {
        if (nav == null) {
            return false;
        }
        WaypointMenuNavigation.ScopeType type = nav.activeType();
        return type == WaypointMenuNavigation.ScopeType.FOLDER || type == WaypointMenuNavigation.ScopeType.GROUP;
    }

    /**
     * Public entry point that starts the recursive search with a fresh visiting set.
     */
    static boolean folderHasGroups(WaypointManager manager, String folderId) {
        return folderHasGroups(manager, folderId, new HashSet<>());
    }

    /**
     * Looks only at direct members, unlike folderHasGroups, which recurses. A single visible
     * subfolder or group is enough.
     */
    static boolean folderHasContainers(WaypointManager manager, String folderId) {
        FolderData data = manager.getFolderData(folderId);
        if (data == null) {
            return false;
        }
        for (String memberId : data.getMemberIds()) {
            Waypoint member = manager.getById(memberId);
            if (member == null || WaypointListRules.isHiddenInList(member)) {
                continue;
            }
            if (member.getType() == Waypoint.Type.FOLDER || member.getType() == Waypoint.Type.GROUP) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search for a visible group anywhere under folderId. A failed visiting.add means
     * the folder is already on the current path (a cycle), so that branch contributes false. The
     * id is removed on the false exit, so a folder reached through another parent is searched
     * again. Hidden subfolders are still recursed into, but only visible groups count.
     */
    private static boolean folderHasGroups(WaypointManager manager, String folderId, Set<String> visiting) {
        if (folderId == null) {
            return false;
        }
        if (!visiting.add(folderId)) {
            return false;
        }

        FolderData data = manager.getFolderData(folderId);
        if (data == null) {
            return false;
        }

        for (String memberId : data.getMemberIds()) {
            if (memberId == null) {
                continue;
            }
            Waypoint member = manager.getById(memberId);
            if (member != null && member.getType() == Waypoint.Type.FOLDER && folderHasGroups(manager, member.getId(), visiting)) {
                return true;
            }
            if (member != null && member.getType() == Waypoint.Type.GROUP && !WaypointListRules.isHiddenInList(member)) {
                return true;
            }
        }
        visiting.remove(folderId);
        return false;
    }

    /**
     * Despite the method name, this is true for a folder scope whose folder has a visible direct
     * subfolder or a visible direct group.
     */
    static boolean isFolderScopeWithGroups(WaypointManager manager, WaypointMenuNavigation.State nav) {
        String folderId = activeFolderId(nav);
        return folderId != null && folderHasContainers(manager, folderId);
    }

    /**
     * At root, any visible folder or group among all waypoints counts. Otherwise only the active
     * folder's direct containers are considered.
     */
    static boolean hasFolderToggleTargets(WaypointManager manager, WaypointMenuNavigation.State nav) {
        if (isRootScope(nav)) {
            return hasVisibleRootFolderOrGroup(manager);
        }
        String folderId = activeFolderId(nav);
        return folderHasContainers(manager, folderId);
    }

    private static boolean hasVisibleRootFolderOrGroup(WaypointManager manager) {
        for (Waypoint waypoint : manager.getWaypoints()) {
            if (waypoint == null || WaypointListRules.isHiddenInList(waypoint)) {
                continue;
            }
            if (waypoint.getType() == Waypoint.Type.FOLDER || waypoint.getType() == Waypoint.Type.GROUP) {
                return true;
            }
        }
        return false;
    }

    /**
     * A folder counts as open when it is missing from the folded set, or when it is folded but
     * still listed in closingFolderIds. For example, folded={a} and closing={a} still report a as
     * open.
     */
    static boolean anyFolderOpen(WaypointManager manager, Set<String> foldedFolderIds, Set<String> closingFolderIds) {
        for (Waypoint waypoint : manager.getWaypoints()) {
            if (waypoint == null || waypoint.getType() != Waypoint.Type.FOLDER || WaypointListRules.isHiddenInList(waypoint)) {
                continue;
            }
            if (!foldedFolderIds.contains(waypoint.getId()) || closingFolderIds.contains(waypoint.getId())) {
                return true;
            }
        }
        return false;
    }

    static Set<String> collectVisibleFolderIds(WaypointManager manager) {
        Set<String> out = new HashSet<>();
        for (Waypoint waypoint : manager.getWaypoints()) {
            if (waypoint != null && waypoint.getType() == Waypoint.Type.FOLDER && !WaypointListRules.isHiddenInList(waypoint)) {
                out.add(waypoint.getId());
            }
        }
        return out;
    }

    /**
     * One visiting set is shared across all starting groups, so a subgroup reachable from several
     * parents is walked once. Hidden groups and everything below them are left out by
     * collectGroupAndSubgroups.
     */
    static Set<String> collectAllGroupIds(WaypointManager manager) {
        Set<String> out = new HashSet<>();
        Set<String> visiting = new HashSet<>();
        for (Waypoint waypoint : manager.getWaypoints()) {
            if (waypoint != null && waypoint.getType() == Waypoint.Type.GROUP) {
                collectGroupAndSubgroups(manager, waypoint.getId(), out, visiting);
            }
        }
        return out;
    }

    /**
     * Passing null for one output set makes collectContainerIdsInFolder gather only the other kind
     * of container.
     */
    static Set<String> collectGroupIdsInFolder(WaypointManager manager, String folderId) {
        Set<String> out = new HashSet<>();
        collectContainerIdsInFolder(manager, folderId, null, out, new HashSet<>());
        return out;
    }

    static Set<String> collectFolderIdsInFolder(WaypointManager manager, String folderId) {
        Set<String> out = new HashSet<>();
        collectContainerIdsInFolder(manager, folderId, out, null, new HashSet<>());
        return out;
    }

    /**
     * Visible subfolders are always recursed into, even when folder ids are not being collected,
     * so groups nested in sub-subfolders are still found. The folder visiting set is never
     * cleared, so each folder is walked at most once per call. Each group subtree gets its own
     * fresh visiting set.
     */
    private static void collectContainerIdsInFolder(WaypointManager manager, String folderId,
                                                    Set<String> folderIds, Set<String> groupIds,
                                                    Set<String> visiting) {
        if (folderId == null || !visiting.add(folderId)) {
            return;
        }

        FolderData data = manager.getFolderData(folderId);
        if (data == null) {
            return;
        }

        for (String memberId : data.getMemberIds()) {
            Waypoint member = manager.getById(memberId);
            if (member == null || WaypointListRules.isHiddenInList(member)) {
                continue;
            }
            if (member.getType() == Waypoint.Type.FOLDER) {
                if (folderIds != null) {
                    folderIds.add(memberId);
                }
                collectContainerIdsInFolder(manager, memberId, folderIds, groupIds, visiting);
            } else if (member.getType() == Waypoint.Type.GROUP && groupIds != null) {
                collectGroupAndSubgroups(manager, memberId, groupIds, new HashSet<>());
            }
        }
    }

    /**
     * Uses the same open rule as anyFolderOpen: not folded, or folded but still closing.
     */
    static boolean anyGroupOpenInFolder(WaypointManager manager, String folderId, Set<String> foldedGroupIds, Set<String> closingGroupIds) {
        for (String groupId : collectGroupIdsInFolder(manager, folderId)) {
            if (!foldedGroupIds.contains(groupId) || closingGroupIds.contains(groupId)) {
                return true;
            }
        }
        return false;
    }

    static boolean anyFolderOpenInFolder(WaypointManager manager, String folderId, Set<String> foldedFolderIds, Set<String> closingFolderIds) {
        for (String childId : collectFolderIdsInFolder(manager, folderId)) {
            if (!foldedFolderIds.contains(childId) || closingFolderIds.contains(childId)) {
                return true;
            }
        }
        return false;
    }

    static boolean anyGroupOpen(WaypointManager manager, Set<String> foldedGroupIds, Set<String> closingGroupIds) {
        for (String id : collectAllGroupIds(manager)) {
            if (!foldedGroupIds.contains(id) || closingGroupIds.contains(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * At root the whole manager is checked; otherwise the active folder's subtree is. Folders are
     * checked first, and the group walk runs only when no folder is open.
     */
    static boolean isFolderToggleOpen(WaypointManager manager, WaypointMenuNavigation.State nav,
                                      Set<String> foldedFolderIds, Set<String> closingFolderIds,
                                      Set<String> foldedGroupIds, Set<String> closingGroupIds) {
        if (isRootScope(nav)) {
            return anyFolderOpen(manager, foldedFolderIds, closingFolderIds)
                    || anyGroupOpen(manager, foldedGroupIds, closingGroupIds);
        }
        String folderId = activeFolderId(nav);
        return anyFolderOpenInFolder(manager, folderId, foldedFolderIds, closingFolderIds)
                || anyGroupOpenInFolder(manager, folderId, foldedGroupIds, closingGroupIds);
    }

    /**
     * Adds groupId and, recursively, its member groups; members that are not groups are ignored. A
     * hidden group stops the walk, so its subgroups are left out even if they are visible. Ids are
     * never removed from visiting, so with one shared set each group is added at most once.
     */
    private static void collectGroupAndSubgroups(WaypointManager manager, String groupId, Set<String> out, Set<String> visiting) {
        if (groupId == null || out == null || visiting == null) {
            return;
        }

        if (!visiting.add(groupId)) {
            return;
        }

        Waypoint group = manager.getById(groupId);
        if (group == null || group.getType() != Waypoint.Type.GROUP) {
            return;
        }

        if (WaypointListRules.isHiddenInList(group)) {
            return;
        }
        out.add(groupId);

        GroupData data = manager.getGroupData(groupId);
        if (data == null) {
            return;
        }

        for (String memberId : data.getMemberIds()) {
            if (memberId == null) {
                continue;
            }
            Waypoint member = manager.getById(memberId);
            if (member != null && member.getType() == Waypoint.Type.GROUP) {
                collectGroupAndSubgroups(manager, member.getId(), out, visiting);
            }
        }
    }
}
