/*
 * Flattens the waypoint hierarchy of folders, groups and plain items into an ordered list of
 * ListEntry rows with indent levels for the list screen. buildEntries creates a short-lived model
 * that holds the filter set, the fold and closing sets and the clump average. It then emits either
 * one scope (a folder, a group or a single item) or the whole root view, with root folders first
 * and root items after. Folders expand through appendFolder and appendFolderMembers, and groups
 * through appendGroup. Each level keeps stored order or is sorted by proximity or name, and a row
 * stays visible when its own id or a descendant's id is in filteredIds.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.FolderData;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.WaypointMenuNavigation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

final class WaypointListTreeModel {
    private final WaypointManager manager;
    /**
     * Ids that pass the current search. A row is kept when its own id is here or, for folders and
     * groups, when some descendant id is here.
     */
    private final Set<String> filteredIds;
    private final Set<String> foldedGroupIds;
    private final Set<String> foldedFolderIds;
    /**
     * An id in either closing set overrides the matching folded set, so that group or folder still
     * lists its members. The folded sets are only consulted when no filter is active.
     */
    private final Set<String> closingGroupIds;
    private final Set<String> closingFolderIds;
    /**
     * Passed unchanged to the proximity sort model on every sort call.
     */
    private final double[] clumpAverage;
    /**
     * Holds the groups currently being expanded by appendGroup. A group met here again is skipped,
     * so a group that contains itself cannot recurse forever. It starts empty because every build
     * creates a new model.
     */
    private final Set<String> visitingGroups = new HashSet<>();

    private WaypointListTreeModel(
            WaypointManager manager,
            Set<String> filteredIds,
            Set<String> foldedGroupIds,
            Set<String> foldedFolderIds,
            Set<String> closingGroupIds,
            Set<String> closingFolderIds,
            double[] clumpAverage
    ) {
        this.manager = manager;
        this.filteredIds = filteredIds;
        this.foldedGroupIds = foldedGroupIds;
        this.foldedFolderIds = foldedFolderIds;
        this.closingGroupIds = closingGroupIds;
        this.closingFolderIds = closingFolderIds;
        this.clumpAverage = clumpAverage;
    }

    /**
     * Scoped views take precedence. When appendScopedListEntries handles the scope, its rows are
     * the whole result, even when there are none, and the root view is not built.
     */
    static List<ListEntry> buildEntries(
            WaypointManager manager,
            Set<String> filteredIds,
            Set<String> foldedGroupIds,
            Set<String> foldedFolderIds,
            Set<String> closingGroupIds,
            Set<String> closingFolderIds,
            WaypointMenuNavigation.ScopeType scope,
            String scopeId,
            boolean filterActive,
            boolean proximitySort,
            boolean alphabeticalSort,
            BlockPos playerPos,
            double[] clumpAverage
    ) {
        WaypointListTreeModel model = new WaypointListTreeModel(
                manager,
                filteredIds,
                foldedGroupIds,
                foldedFolderIds,
                closingGroupIds,
                closingFolderIds,
                clumpAverage
        );
        List<ListEntry> entries = new ArrayList<>();
        if (model.appendScopedListEntries(
                entries,
                scope,
                scopeId,
                filterActive,
                proximitySort,
                alphabeticalSort,
                playerPos
        )) {
            return entries;
        }

        model.appendRootListEntries(entries, filterActive, proximitySort, alphabeticalSort, playerPos);
        return entries;
    }

    static boolean anyGroupMemberVisible(WaypointManager manager, Set<String> filteredIds, String groupId, boolean filterActive) {
        // Each public call gets a fresh cycle guard, so separate checks never see each other's
        // visited ids.
        return anyGroupMemberVisible(manager, filteredIds, groupId, filterActive, new HashSet<>());
    }

    static boolean anyFolderMemberVisible(WaypointManager manager, Set<String> filteredIds, String folderId, boolean filterActive) {
        return anyFolderMemberVisible(manager, filteredIds, folderId, filterActive, new HashSet<>());
    }

    /**
     * Depth-first search of a folder's stored member ids for any id in filteredIds, descending
     * into child folders and groups. The visiting set is shared across the whole walk, and a
     * folder already in it yields false, so a folder cycle ends instead of recursing. Example:
     * folder A holds folder B, which holds item X, and only X is filtered. A's loop sees B,
     * recurses into B, finds X and returns true.
     */
    private static boolean anyFolderMemberVisible(
            WaypointManager manager,
            Set<String> filteredIds,
            String folderId,
            boolean filterActive,
            Set<String> visiting
    ) {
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
            // A direct id match counts whatever the member's type, so a matching item, group or
            // folder all make this folder count as visible.
            if (filteredIds.contains(memberId)) {
                return true;
            }
            Waypoint member = manager.getById(memberId);
            if (member != null && member.getType() == Waypoint.Type.FOLDER
                    && anyFolderMemberVisible(manager, filteredIds, member.getId(), filterActive, visiting)) {
                return true;
            }
            // Groups are searched with a fresh cycle guard through the public overload, separate
            // from this folder walk.
            if (member != null && member.getType() == Waypoint.Type.GROUP
                    && (filteredIds.contains(member.getId())
                    || anyGroupMemberVisible(manager, filteredIds, member.getId(), filterActive))) {
                return true;
            }
        }
        visiting.remove(folderId);
        return false;
    }

    /**
     * Searches group membership from getGroupMembers in the same way: a member counts when its own
     * id is filtered, and nested groups are searched recursively. Here the id is removed from
     * visiting on every exit after it was added, so the set only holds the groups on the current
     * path. Folder members of a group are not descended into.
     */
    private static boolean anyGroupMemberVisible(
            WaypointManager manager,
            Set<String> filteredIds,
            String groupId,
            boolean filterActive,
            Set<String> visiting
    ) {
        if (groupId == null) {
            return false;
        }
        // A null set from a caller is replaced by a new empty one instead of failing.
        if (visiting == null) {
            visiting = new HashSet<>();
        }
        if (!visiting.add(groupId)) {
            return false;
        }
        List<Waypoint> members = manager.getGroupMembers(groupId);
        for (Waypoint member : members) {
            if (member == null) {
                continue;
            }
            if (filteredIds.contains(member.getId())) {
                visiting.remove(groupId);
                return true;
            }
            if (member.getType() == Waypoint.Type.GROUP
                    && anyGroupMemberVisible(manager, filteredIds, member.getId(), filterActive, visiting)) {
                visiting.remove(groupId);
                return true;
            }
        }
        visiting.remove(groupId);
        return false;
    }

    /**
     * With no filter, any non-null group is listed. With a filter, the group needs its own id or
     * some nested member id in filteredIds.
     */
    private boolean groupVisibleInList(String groupId, boolean filterActive) {
        if (groupId == null) {
            return false;
        }
        if (!filterActive) {
            return true;
        }
        return filteredIds.contains(groupId) || anyGroupMemberVisible(manager, filteredIds, groupId, true);
    }

    /**
     * Delegates to the proximity sort model with this build's manager, filter set and clump
     * average.
     */
    private List<Waypoint> sortProximityItems(List<Waypoint> items, BlockPos playerPos, boolean filterActive) {
        return WaypointListProximitySortModel.sortItems(
                items,
                playerPos,
                filterActive,
                manager,
                filteredIds,
                clumpAverage
        );
    }

    /**
     * Returns true for FOLDER, GROUP or ITEM scope with a non-null id, even if no row was added.
     * An ITEM scope that points at a missing or unsupported waypoint therefore yields an empty
     * list, not the root view. Scoped rows start at indent 0, and no header row is added for the
     * scope folder or group itself.
     */
    private boolean appendScopedListEntries(
            List<ListEntry> entries,
            WaypointMenuNavigation.ScopeType scope,
            String scopeId,
            boolean filterActive,
            boolean proximitySort,
            boolean alphabeticalSort,
            BlockPos playerPos
    ) {
        if (scope == WaypointMenuNavigation.ScopeType.FOLDER && scopeId != null) {
            appendFolderMembers(entries, scopeId, filterActive, 0, proximitySort, alphabeticalSort, playerPos);
            return true;
        }
        if (scope == WaypointMenuNavigation.ScopeType.GROUP && scopeId != null) {
            appendGroupScopeMembers(entries, scopeId, filterActive, proximitySort, alphabeticalSort, playerPos);
            return true;
        }
        if (scope == WaypointMenuNavigation.ScopeType.ITEM && scopeId != null) {
            Waypoint item = manager.getById(scopeId);
            // Only NORMAL and CLUMP items get a row; any other type leaves the list empty.
            if (item != null && (item.getType() == Waypoint.Type.NORMAL || item.getType() == Waypoint.Type.CLUMP)) {
                String groupId = manager.getGroupIdForWaypoint(scopeId);
                // For a grouped item, the folder is looked up for its containing group; otherwise
                // it is looked up for the item itself.
                String folderId = groupId != null ? manager.getFolderIdForWaypoint(groupId) : manager.getFolderIdForWaypoint(scopeId);
                if (!filterActive || filteredIds.contains(scopeId)) {
                    entries.add(new ListEntry(item, groupId, folderId, 0, false, false));
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Lists the scope group's members at indent 0, and every item row carries the scope group's id
     * and that group's folder. With a sort active, members are prefiltered and reordered first.
     * Otherwise stored order is kept and filtering happens in the loop, where nested groups decide
     * their own visibility inside appendGroup.
     */
    private void appendGroupScopeMembers(
            List<ListEntry> entries,
            String scopeId,
            boolean filterActive,
            boolean proximitySort,
            boolean alphabeticalSort,
            BlockPos playerPos
    ) {
        String folderId = manager.getFolderIdForWaypoint(scopeId);
        List<Waypoint> members = manager.getGroupMembers(scopeId);
        if (proximitySort || alphabeticalSort) {
            List<Waypoint> visibleMembers = visibleGroupScopeMembers(members, filterActive);
            members = proximitySort
                    ? sortProximityItems(visibleMembers, playerPos, filterActive)
                    : WaypointListRules.sortAlphabeticalItems(visibleMembers);
        }

        for (Waypoint member : members) {
            if (member == null) {
                continue;
            }
            if (member.getType() == Waypoint.Type.GROUP) {
                appendGroup(
                        entries,
                        member.getId(),
                        folderId,
                        filterActive,
                        0,
                        proximitySort,
                        alphabeticalSort,
                        playerPos
                );
            } else {
                if (filterActive && !filteredIds.contains(member.getId())) {
                    continue;
                }
                entries.add(new ListEntry(member, scopeId, folderId, 0, false, false));
            }
        }
    }

    /**
     * Drops nulls, keeps nested groups that groupVisibleInList accepts, and keeps other members
     * that pass the filter, so the sorter only sees rows that can be shown.
     */
    private List<Waypoint> visibleGroupScopeMembers(List<Waypoint> members, boolean filterActive) {
        List<Waypoint> visibleMembers = new ArrayList<>();
        for (Waypoint member : members) {
            if (member == null) {
                continue;
            }
            if (member.getType() == Waypoint.Type.GROUP) {
                if (groupVisibleInList(member.getId(), filterActive)) {
                    visibleMembers.add(member);
                }
                continue;
            }
            if (filterActive && !filteredIds.contains(member.getId())) {
                continue;
            }
            visibleMembers.add(member);
        }
        return visibleMembers;
    }

    /**
     * Both passes read the manager's full waypoint list. All root folder rows, with their
     * contents, come before any root group or item row.
     */
    private void appendRootListEntries(
            List<ListEntry> entries,
            boolean filterActive,
            boolean proximitySort,
            boolean alphabeticalSort,
            BlockPos playerPos
    ) {
        List<Waypoint> all = manager.getWaypoints();
        appendRootFolders(entries, all, filterActive, proximitySort, alphabeticalSort, playerPos);
        appendRootItems(entries, all, filterActive, proximitySort, alphabeticalSort, playerPos);
    }

    private void appendRootFolders(
            List<ListEntry> entries,
            List<Waypoint> all,
            boolean filterActive,
            boolean proximitySort,
            boolean alphabeticalSort,
            BlockPos playerPos
    ) {
        // Alphabetical order sorts every folder and then skips nested ones, so the deaths folder
        // takes its sorted place here. Proximity sort alone does not reorder root folders; it
        // falls through to stored order below.
        if (alphabeticalSort) {
            List<Waypoint> folders = new ArrayList<>();
            for (Waypoint waypoint : all) {
                if (waypoint == null || waypoint.getType() != Waypoint.Type.FOLDER) {
                    continue;
                }
                folders.add(waypoint);
            }
            folders = WaypointListRules.sortAlphabeticalItems(folders);
            for (Waypoint folder : folders) {
                // A folder with a parent folder is listed by its parent's appendFolderMembers
                // instead.
                if (manager.getFolderIdForWaypoint(folder.getId()) != null) {
                    continue;
                }
                appendFolder(
                        entries,
                        folder,
                        filterActive,
                        proximitySort,
                        alphabeticalSort,
                        playerPos,
                        0,
                        new HashSet<>()
                );
            }
            return;
        }

        // In unsorted order the system deaths folder is always listed after the other root folders.
        Waypoint deathsFolder = findDeathsFolder(all);
        for (int i = 0; i < all.size(); i++) {
            Waypoint waypoint = all.get(i);
            if (waypoint == null || waypoint.getType() != Waypoint.Type.FOLDER) {
                continue;
            }
            if (WaypointsClient.isSystemDeathsFolder(waypoint)) {
                continue;
            }
            if (manager.getFolderIdForWaypoint(waypoint.getId()) != null) {
                continue;
            }
            // Each root folder gets its own empty path set, so cycle tracking never carries over
            // between roots.
            appendFolder(entries, waypoint, filterActive, proximitySort, alphabeticalSort, playerPos, 0, new HashSet<>());
        }
        if (deathsFolder != null) {
            appendFolder(entries, deathsFolder, filterActive, proximitySort, alphabeticalSort, playerPos, 0, new HashSet<>());
        }
    }

    /**
     * Returns the last system deaths folder in list order, or null when there is none.
     */
    private Waypoint findDeathsFolder(List<Waypoint> all) {
        Waypoint deathsFolder = null;
        for (int i = 0; i < all.size(); i++) {
            Waypoint waypoint = all.get(i);
            if (waypoint != null
                    && waypoint.getType() == Waypoint.Type.FOLDER
                    && WaypointsClient.isSystemDeathsFolder(waypoint)) {
                deathsFolder = waypoint;
            }
        }
        return deathsFolder;
    }

    /**
     * Emits root-level groups and items. With a sort active they are collected, filtered and
     * reordered together, so groups and items interleave in sorted order. Each group then expands
     * through appendGroup at indent 0 with no folder id.
     */
    private void appendRootItems(
            List<ListEntry> entries,
            List<Waypoint> all,
            boolean filterActive,
            boolean proximitySort,
            boolean alphabeticalSort,
            BlockPos playerPos
    ) {
        if (proximitySort || alphabeticalSort) {
            List<Waypoint> proximityItems = collectSortableRootItems(all, filterActive);
            List<Waypoint> sorted = proximitySort
                    ? sortProximityItems(proximityItems, playerPos, filterActive)
                    : WaypointListRules.sortAlphabeticalItems(proximityItems);
            for (Waypoint waypoint : sorted) {
                if (waypoint == null) {
                    continue;
                }
                if (waypoint.getType() == Waypoint.Type.GROUP) {
                    appendGroup(entries, waypoint.getId(), null, filterActive, 0, proximitySort, alphabeticalSort, playerPos);
                } else {
                    entries.add(new ListEntry(waypoint, null, null, 0, false, false));
                }
            }
            return;
        }

        appendUnsortedRootItems(entries, all, filterActive, proximitySort, alphabeticalSort, playerPos);
    }

    /**
     * Skips folders and anything inside a folder, and keeps groups that groupVisibleInList
     * accepts. Other items are kept only when they are in no group and pass the filter.
     */
    private List<Waypoint> collectSortableRootItems(List<Waypoint> all, boolean filterActive) {
        List<Waypoint> proximityItems = new ArrayList<>();
        for (Waypoint waypoint : all) {
            if (waypoint == null || waypoint.getType() == Waypoint.Type.FOLDER) {
                continue;
            }
            if (manager.getFolderIdForWaypoint(waypoint.getId()) != null) {
                continue;
            }
            if (waypoint.getType() == Waypoint.Type.GROUP) {
                if (groupVisibleInList(waypoint.getId(), filterActive)) {
                    proximityItems.add(waypoint);
                }
            } else if (manager.getGroupIdForWaypoint(waypoint.getId()) == null
                    && (!filterActive || filteredIds.contains(waypoint.getId()))) {
                proximityItems.add(waypoint);
            }
        }
        return proximityItems;
    }

    /**
     * Stored-order path. Groups go straight to appendGroup, which checks their visibility itself.
     */
    private void appendUnsortedRootItems(
            List<ListEntry> entries,
            List<Waypoint> all,
            boolean filterActive,
            boolean proximitySort,
            boolean alphabeticalSort,
            BlockPos playerPos
    ) {
        for (int i = 0; i < all.size(); i++) {
            Waypoint waypoint = all.get(i);
            if (waypoint == null || waypoint.getType() == Waypoint.Type.FOLDER) {
                continue;
            }
            if (manager.getFolderIdForWaypoint(waypoint.getId()) != null) {
                continue;
            }
            if (waypoint.getType() == Waypoint.Type.GROUP) {
                appendGroup(entries, waypoint.getId(), null, filterActive, 0, proximitySort, alphabeticalSort, playerPos);
            } else {
                // Plain items must be in filteredIds here even when no filter is active. Items
                // inside a group are left to their group's expansion.
                if (!filteredIds.contains(waypoint.getId()) || manager.getGroupIdForWaypoint(waypoint.getId()) != null) {
                    continue;
                }
                entries.add(new ListEntry(waypoint, null, null, 0, false, false));
            }
        }
    }

    /**
     * Adds a folder header row at the given indent and, unless the folder is hidden or folded, its
     * members at indent + 1. visiting holds the folders on the current path, and every return
     * after the add removes the id again. A folder reachable by two paths can appear under both,
     * while a folder nested inside itself is cut off. Example: root folder A holds group G, which
     * holds item X, giving rows A at 0, G at 1 and X at 2.
     */
    private void appendFolder(
            List<ListEntry> out,
            Waypoint folder,
            boolean filterActive,
            boolean proximitySort,
            boolean alphabeticalSort,
            BlockPos playerPos,
            int indent,
            Set<String> visiting
    ) {
        if (out == null || folder == null || folder.getType() != Waypoint.Type.FOLDER) {
            return;
        }
        // Limit nesting depth and skip folders already on the current path to avoid cycles.
        if (indent >= 16 || !visiting.add(folder.getId())) {
            return;
        }

        boolean memberVisible = anyFolderMemberVisible(manager, filteredIds, folder.getId(), filterActive);
        // This check ignores filterActive: the folder's own id or a descendant id must be in
        // filteredIds.
        if (!filteredIds.contains(folder.getId()) && !memberVisible) {
            visiting.remove(folder.getId());
            return;
        }

        // Folder rows carry no group id, the folder's own id as folder id, and true only in the
        // last flag.
        out.add(new ListEntry(folder, null, folder.getId(), indent, false, true));

        boolean hidden = WaypointListRules.isHiddenInList(folder);
        // Folding applies only without a filter, so matches inside a folded folder stay visible
        // during a search. A closing id keeps the members listed even when the folder is folded. A
        // hidden folder still gets its header row but never its members.
        boolean folded = hidden || (!filterActive && foldedFolderIds.contains(folder.getId())
                && !closingFolderIds.contains(folder.getId()));
        if (hidden) {
            visiting.remove(folder.getId());
            return;
        }
        if (folded) {
            visiting.remove(folder.getId());
            return;
        }

        appendFolderMembers(
                out,
                folder.getId(),
                filterActive,
                indent + 1,
                proximitySort,
                alphabeticalSort,
                playerPos,
                visiting
        );
        visiting.remove(folder.getId());
    }

    /**
     * Seeds the path with the scope folder, so a descendant folder that leads back to it is
     * skipped instead of being listed under it.
     */
    private void appendFolderMembers(
            List<ListEntry> out,
            String folderId,
            boolean filterActive,
            int baseIndent,
            boolean proximitySort,
            boolean alphabeticalSort,
            BlockPos playerPos
    ) {
        Set<String> visiting = new HashSet<>();
        visiting.add(folderId);
        appendFolderMembers(
                out,
                folderId,
                filterActive,
                baseIndent,
                proximitySort,
                alphabeticalSort,
                playerPos,
                visiting
        );
    }

    /**
     * Lists a folder's visible members at baseIndent, with child folders first and then groups and
     * items. Null ids and ids the manager cannot resolve are skipped. Proximity sort reorders only
     * the non-folder members and leaves child folders in stored order; alphabetical sort orders
     * both lists. Plain item rows get no group id and this folder's id.
     */
    private void appendFolderMembers(
            List<ListEntry> out,
            String folderId,
            boolean filterActive,
            int baseIndent,
            boolean proximitySort,
            boolean alphabeticalSort,
            BlockPos playerPos,
            Set<String> visiting
    ) {
        if (folderId == null) {
            return;
        }
        FolderData data = manager.getFolderData(folderId);
        if (data == null) {
            return;
        }

        List<Waypoint> members = new ArrayList<>();
        for (String memberId : data.getMemberIds()) {
            if (memberId == null) {
                continue;
            }
            Waypoint member = manager.getById(memberId);
            if (member == null) {
                continue;
            }
            if (member.getType() == Waypoint.Type.FOLDER) {
                // A child folder is kept when its own id or a descendant id matches filteredIds,
                // even without an active filter.
                if (filteredIds.contains(member.getId())
                        || anyFolderMemberVisible(manager, filteredIds, member.getId(), filterActive)) {
                    members.add(member);
                }
            } else if (member.getType() == Waypoint.Type.GROUP) {
                if (groupVisibleInList(member.getId(), filterActive)) {
                    members.add(member);
                }
            } else {
                if (filterActive && !filteredIds.contains(member.getId())) {
                    continue;
                }
                members.add(member);
            }
        }
        List<Waypoint> childFolders = new ArrayList<>();
        List<Waypoint> otherMembers = new ArrayList<>();
        for (Waypoint member : members) {
            if (member.getType() == Waypoint.Type.FOLDER) {
                childFolders.add(member);
            } else {
                otherMembers.add(member);
            }
        }

        if (proximitySort) {
            otherMembers = sortProximityItems(otherMembers, playerPos, filterActive);
        } else if (alphabeticalSort) {
            childFolders = WaypointListRules.sortAlphabeticalItems(childFolders);
            otherMembers = WaypointListRules.sortAlphabeticalItems(otherMembers);
        }

        // Concatenating the two lists keeps every child folder ahead of the other members,
        // whichever sort is active.
        members = new ArrayList<>(childFolders.size() + otherMembers.size());
        members.addAll(childFolders);
        members.addAll(otherMembers);

        for (Waypoint member : members) {
            if (member == null) {
                continue;
            }
            if (member.getType() == Waypoint.Type.FOLDER) {
                // The shared visiting set carries the current path into the child, so folder
                // cycles end.
                appendFolder(
                        out,
                        member,
                        filterActive,
                        proximitySort,
                        alphabeticalSort,
                        playerPos,
                        baseIndent,
                        visiting
                );
            } else if (member.getType() == Waypoint.Type.GROUP) {
                appendGroup(
                        out,
                        member.getId(),
                        folderId,
                        filterActive,
                        baseIndent,
                        proximitySort,
                        alphabeticalSort,
                        playerPos
                );
            } else {
                out.add(new ListEntry(member, null, folderId, baseIndent, false, false));
            }
        }
    }

    /**
     * Adds a group header row and then, unless the group is hidden or folded, its members at
     * baseIndent + 1 tagged with this group's id. Nested groups recurse one level deeper and
     * inherit the same folderId. The group enters visitingGroups only after the fold checks and
     * leaves it at the end, so the guard covers just the groups being expanded. Example: group G
     * at indent 1 holds group H, which holds item Y, giving G at 1, H at 2 and Y at 3.
     */
    private void appendGroup(
            List<ListEntry> out,
            String groupId,
            String folderId,
            boolean filterActive,
            int baseIndent,
            boolean proximitySort,
            boolean alphabeticalSort,
            BlockPos playerPos
    ) {
        if (groupId == null) {
            return;
        }
        Waypoint group = manager.getById(groupId);
        if (group == null || group.getType() != Waypoint.Type.GROUP || visitingGroups.contains(groupId)) {
            return;
        }

        boolean memberVisible = anyGroupMemberVisible(manager, filteredIds, groupId, filterActive);
        // As with folders, the header needs the group's own id or a member id in filteredIds,
        // whether or not a filter is active.
        if (!filteredIds.contains(groupId) && !memberVisible) {
            return;
        }

        out.add(new ListEntry(group, groupId, folderId, baseIndent, true, false));

        boolean hidden = WaypointListRules.isHiddenInList(group);
        // Uses the same folding rule as folders: folding is ignored under a filter and overridden
        // by a closing id, and a hidden group shows only its header.
        boolean folded = hidden || (!filterActive && foldedGroupIds.contains(groupId)
                && !closingGroupIds.contains(groupId));
        if (hidden) {
            return;
        }
        if (folded) {
            return;
        }

        visitingGroups.add(groupId);
        List<Waypoint> members = manager.getGroupMembers(groupId);
        // With a sort, members are prefiltered so the sorter only sees shown rows. In stored
        // order, the loop below does the filtering instead.
        if (proximitySort || alphabeticalSort) {
            List<Waypoint> visibleMembers = new ArrayList<>();
            for (Waypoint member : members) {
                if (member == null) {
                    continue;
                }
                if (member.getType() == Waypoint.Type.GROUP) {
                    if (groupVisibleInList(member.getId(), filterActive)) {
                        visibleMembers.add(member);
                    }
                } else {
                    if (filterActive && !filteredIds.contains(member.getId())) {
                        continue;
                    }
                    visibleMembers.add(member);
                }
            }
            members = proximitySort
                    ? sortProximityItems(visibleMembers, playerPos, filterActive)
                    : WaypointListRules.sortAlphabeticalItems(visibleMembers);
        }
        for (Waypoint member : members) {
            if (member == null) {
                continue;
            }
            if (member.getType() == Waypoint.Type.GROUP) {
                appendGroup(
                        out,
                        member.getId(),
                        folderId,
                        filterActive,
                        baseIndent + 1,
                        proximitySort,
                        alphabeticalSort,
                        playerPos
                );
            } else {
                if (filterActive && !filteredIds.contains(member.getId())) {
                    continue;
                }
                out.add(new ListEntry(member, groupId, folderId, baseIndent + 1, false, false));
            }
        }
        visitingGroups.remove(groupId);
    }
}
