/*
 * Edits group and folder membership of waypoints on collections owned by WaypointManager, which
 * passes in its own list and maps, so every change here is seen directly by the manager. Each
 * membership is kept in two places: the member list inside GroupData or FolderData, and the
 * reverse map from waypoint id to container id. The mutating methods keep those two in step.
 * Before a waypoint is added anywhere, it is taken out of its previous group and folder. Group and
 * folder waypoints themselves are created through the manager, and this class then fills in their
 * membership data.
 */
package com.rennotec.client;

import com.rennotec.WaypointsClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

final class WaypointContainerOperations {
    /**
     * These references are the manager's live collections, not copies, and are shared with it.
     */
    private final WaypointManager manager;
    private final List<Waypoint> waypoints;
    private final Map<String, Waypoint> waypointsById;
    private final Map<String, GroupData> groupsById;
    private final Map<String, String> groupIdByWaypointId;
    private final Map<String, FolderData> foldersById;
    private final Map<String, String> folderIdByWaypointId;

    WaypointContainerOperations(WaypointManager manager,
                                List<Waypoint> waypoints,
                                Map<String, Waypoint> waypointsById,
                                Map<String, GroupData> groupsById,
                                Map<String, String> groupIdByWaypointId,
                                Map<String, FolderData> foldersById,
                                Map<String, String> folderIdByWaypointId) {
        this.manager = manager;
        this.waypoints = waypoints;
        this.waypointsById = waypointsById;
        this.groupsById = groupsById;
        this.groupIdByWaypointId = groupIdByWaypointId;
        this.foldersById = foldersById;
        this.folderIdByWaypointId = folderIdByWaypointId;
    }

    List<Waypoint> groupMembers(String groupId) {
        GroupData data = groupsById.get(groupId);
        // An unknown group id gives an empty list rather than null.
        return data != null ? resolveMembers(data.getMemberIds()) : List.of();
    }

    List<Waypoint> folderMembers(String folderId) {
        FolderData data = foldersById.get(folderId);
        return data != null ? resolveMembers(data.getMemberIds()) : List.of();
    }

    private List<Waypoint> resolveMembers(List<String> memberIds) {
        List<Waypoint> resolved = new ArrayList<>();
        for (String memberId : memberIds) {
            // Ids that no longer resolve to a waypoint are skipped, so the result can be shorter
            // than the stored member list.
            Waypoint waypoint = manager.getById(memberId);
            if (waypoint != null) {
                resolved.add(waypoint);
            }
        }
        return resolved;
    }

    boolean moveGroupMemberBefore(String groupId, String movingId, String beforeId) {
        GroupData data = groupsById.get(groupId);
        return data != null && data.moveMemberBefore(movingId, beforeId);
    }

    boolean moveGroupMemberAfter(String groupId, String movingId, String afterId) {
        GroupData data = groupsById.get(groupId);
        return data != null && data.moveMemberAfter(movingId, afterId);
    }

    /**
     * Needs at least two members after nulls, groups and death waypoints are dropped; otherwise it
     * returns null.
     * The group sits at the first member's position. If every member shared one folder, the new
     * group goes into that folder.
     */
    Waypoint createGroup(String name, List<Waypoint> members) {
        if (members == null || members.size() < 2) {
            return null;
        }
        List<Waypoint> safeMembers = new ArrayList<>();
        for (Waypoint member : members) {
            // Groups cannot nest, and death waypoints are kept out of groups.
            if (member == null || member.getType() == Waypoint.Type.GROUP || member.isDeathWaypoint()) {
                continue;
            }
            safeMembers.add(member);
        }
        if (safeMembers.size() < 2) {
            return null;
        }
        // Computed before the loop below, because that loop removes each member from its folder.
        String keepFolderId = commonFolderId(safeMembers);
        BlockPos pos = safeMembers.get(0).getPosition();
        String safeName = name != null ? name.trim() : "";
        Waypoint group = manager.createWaypoint(pos, safeName, 0xAAAAAA, "minecraft:grass_block", false, Waypoint.Type.GROUP);
        group.setLabelType(Waypoint.LabelType.INITIAL);
        // GroupData is only present if createWaypoint registered one for the new id. Without it,
        // the group waypoint is returned with no members.
        GroupData data = groupsById.get(group.getId());
        if (data == null) {
            return group;
        }
        for (Waypoint member : safeMembers) {
            // This may delete a member's old group if it becomes empty, and it clears the member's
            // folder link, so the member then belongs only to the new group.
            removeFromGroup(member.getId());
            removeFromFolder(member.getId());
            if (data.addMember(member.getId())) {
                groupIdByWaypointId.put(member.getId(), group.getId());
            }
        }
        // Example: if members A and B both sat in folder F, the group is placed in F. If either
        // had no folder or they differed, the group stays at top level.
        if (keepFolderId != null) {
            Waypoint folder = manager.getById(keepFolderId);
            if (folder != null && folder.getType() == Waypoint.Type.FOLDER) {
                addToFolder(folder, group);
            }
        }
        return group;
    }

    Waypoint createEmptyGroup(String name, BlockPos pos, int rgb) {
        Waypoint group = manager.createWaypoint(
                pos != null ? pos : BlockPos.ZERO,
                name != null ? name.trim() : "",
                rgb & 0x00FFFFFF,
                "minecraft:grass_block",
                false,
                Waypoint.Type.GROUP
        );
        group.setLabelType(Waypoint.LabelType.INITIAL);
        // The data is created only if absent, so it works whether or not createWaypoint already
        // registered it.
        groupsById.computeIfAbsent(group.getId(), GroupData::new);
        return group;
    }

    boolean addToGroup(Waypoint group, Waypoint member) {
        if (group == null || member == null || group.getType() != Waypoint.Type.GROUP || member.getType() == Waypoint.Type.GROUP || member.isDeathWaypoint()) {
            return false;
        }
        // Adding a member to the group it is already in succeeds without changing its order.
        if (group.getId().equals(groupIdByWaypointId.get(member.getId()))) {
            return true;
        }
        GroupData data = groupsById.computeIfAbsent(group.getId(), GroupData::new);
        // Taking the member out of its old group can remove that group if it ends up empty.
        removeFromGroup(member.getId());
        removeFromFolder(member.getId());
        // A false result from addMember leaves the member outside every group and folder, since
        // both links were already cleared above.
        if (!data.addMember(member.getId())) {
            return false;
        }
        groupIdByWaypointId.put(member.getId(), group.getId());
        return true;
    }

    void removeFromGroup(String waypointId) {
        if (waypointId == null) {
            return;
        }
        // The reverse link is cleared first. A waypoint that was in no group returns here with
        // nothing changed.
        String groupId = groupIdByWaypointId.remove(waypointId);
        if (groupId == null) {
            return;
        }
        String folderId = folderIdByWaypointId.get(groupId);
        GroupData data = groupsById.get(groupId);
        if (data == null) {
            return;
        }
        data.removeMember(waypointId);
        // A member leaving a group that sits in a folder lands in that same folder instead of at
        // top level.
        if (folderId != null) {
            Waypoint member = manager.getById(waypointId);
            Waypoint folder = manager.getById(folderId);
            if (member != null && folder != null && folder.getType() == Waypoint.Type.FOLDER) {
                addToFolder(folder, member);
            }
        }
        // An empty group is deleted through the manager when its waypoint still exists. Otherwise
        // only its orphaned data is dropped.
        if (data.size() <= 0) {
            Waypoint group = manager.getById(groupId);
            if (group != null) {
                manager.removeWaypoint(group);
            } else {
                groupsById.remove(groupId);
            }
        }
    }

    void ungroup(Waypoint group) {
        if (group == null || group.getType() != Waypoint.Type.GROUP) {
            return;
        }
        // The folder id must be read before removeFromFolder clears it, because the members are
        // moved into that folder.
        String folderId = folderIdByWaypointId.get(group.getId());
        removeFromFolder(group.getId());
        GroupData data = groupsById.remove(group.getId());
        if (data != null) {
            for (String memberId : data.getMemberIds()) {
                groupIdByWaypointId.remove(memberId);
                if (folderId != null) {
                    Waypoint member = manager.getById(memberId);
                    Waypoint folder = manager.getById(folderId);
                    if (member != null && folder != null && folder.getType() == Waypoint.Type.FOLDER) {
                        addToFolder(folder, member);
                    }
                }
            }
        }
        // The group waypoint is removed from the shared list and map directly. The two-argument
        // remove only drops the map entry if it still maps to this same object.
        waypoints.remove(group);
        waypointsById.remove(group.getId(), group);
    }

    Waypoint createEmptyFolder(String name, int rgb) {
        Waypoint folder = manager.createWaypoint(BlockPos.ZERO, name != null ? name.trim() : "", rgb & 0x00FFFFFF, "minecraft:barrel", false, Waypoint.Type.FOLDER);
        folder.setLabelType(Waypoint.LabelType.TEXT);
        // Registers empty folder data if createWaypoint did not already do so.
        foldersById.computeIfAbsent(folder.getId(), FolderData::new);
        return folder;
    }

    boolean addToFolder(Waypoint folder, Waypoint member) {
        if (!canAddToFolder(folder, member)) {
            return false;
        }
        FolderData data = foldersById.computeIfAbsent(folder.getId(), FolderData::new);
        // Clears any previous folder link, so a waypoint belongs to at most one folder through
        // this path.
        removeFromFolder(member.getId());
        if (!data.addMember(member.getId())) {
            return false;
        }
        folderIdByWaypointId.put(member.getId(), folder.getId());
        return true;
    }

    boolean canAddToFolder(Waypoint folder, Waypoint member) {
        if (folder == null || member == null || folder.getType() != Waypoint.Type.FOLDER) {
            return false;
        }
        // Folder-in-folder placement is decided by FolderNestingPolicy before any system-folder
        // rules apply.
        if (member.getType() == Waypoint.Type.FOLDER && !FolderNestingPolicy.canNest(manager, folder, member)) {
            return false;
        }
        // The system deaths folder only takes death waypoints that are not groups.
        if (WaypointsClient.isSystemDeathsFolder(folder)) {
            return member.isDeathWaypoint() && member.getType() != Waypoint.Type.GROUP;
        }
        if (WaypointsClient.isSystemHopliteFolder(folder)) {
            return SystemFolderService.isHopliteFolderMemberAllowed(
                    member,
                    waypoint -> waypoint.isAutoSupplyDrop()
                            || waypoint.isAutoPickWaypoint()
                            || WaypointsClient.isAutoPickWaypoint(waypoint)
            );
        }
        // Ordinary folders refuse death, auto supply drop and auto pick waypoints.
        return !member.isDeathWaypoint()
                && !member.isAutoSupplyDrop()
                && !member.isAutoPickWaypoint()
                && !WaypointsClient.isAutoPickWaypoint(member);
    }

    void removeFromFolder(String waypointId) {
        if (waypointId == null) {
            return;
        }
        // Safe to call for waypoints in no folder: the map lookup then yields null and nothing
        // else happens.
        String folderId = folderIdByWaypointId.remove(waypointId);
        FolderData data = folderId != null ? foldersById.get(folderId) : null;
        if (data != null) {
            data.removeMember(waypointId);
        }
    }

    boolean moveFolderMemberBefore(String folderId, String movingId, String beforeId) {
        FolderData data = folderId != null ? foldersById.get(folderId) : null;
        return data != null && data.moveMemberBefore(movingId, beforeId);
    }

    boolean moveFolderMemberAfter(String folderId, String movingId, String afterId) {
        FolderData data = folderId != null ? foldersById.get(folderId) : null;
        return data != null && data.moveMemberAfter(movingId, afterId);
    }

    /**
     * Returns null as soon as one waypoint has no folder or the folders differ. For example, A and
     * B both in F give F, while A in F with B loose gives null.
     */
    private String commonFolderId(List<Waypoint> selection) {
        String common = null;
        for (Waypoint waypoint : selection) {
            String folderId = waypoint != null ? folderIdByWaypointId.get(waypoint.getId()) : null;
            if (folderId == null) {
                return null;
            }
            if (common == null) {
                common = folderId;
            } else if (!common.equals(folderId)) {
                return null;
            }
        }
        return common;
    }
}
