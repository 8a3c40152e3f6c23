package com.rennotec.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Clump membership, open state, appearance and centre, kept on the manager's shared clump map.
 */
final class WaypointClumpState {
    private final WaypointManager manager;
    private final Map<String, ClumpData> clumpsById;
    private final Map<String, GroupData> groupsById;
    private final Map<String, String> groupIdByWaypointId;

    WaypointClumpState(
        WaypointManager manager,
        Map<String, ClumpData> clumpsById,
        Map<String, GroupData> groupsById,
        Map<String, String> groupIdByWaypointId
    ) {
        this.manager = manager;
        this.clumpsById = clumpsById;
        this.groupsById = groupsById;
        this.groupIdByWaypointId = groupIdByWaypointId;
    }

    ClumpData.Member removeMember(String clumpId, BlockPos pos) {
        ClumpData data = clumpId != null ? clumpsById.get(clumpId) : null;
        return data != null && pos != null ? data.removeMember(pos) : null;
    }

    boolean isOpen(String clumpId) {
        ClumpData data = clumpId != null ? clumpsById.get(clumpId) : null;
        return data != null && data.isOpen();
    }

    void setOpen(String clumpId, boolean open) {
        ClumpData data = clumpId != null ? clumpsById.get(clumpId) : null;
        if (data != null) data.setOpen(open);
    }

    /**
     * Replaces the clump by one normal waypoint per member, with the member's name, colour, icon
     * and shape. The new waypoints join the clump's group, or else its folder. Positions already
     * taken by another waypoint are skipped.
     */
    boolean unclump(Waypoint clump) {
        if (clump == null || clump.getType() != Waypoint.Type.CLUMP) return false;
        ClumpData data = clumpsById.get(clump.getId());
        if (data == null) return false;
        // Containers and members are read before the clump is removed, which drops its links.
        String groupId = groupIdByWaypointId.get(clump.getId());
        Waypoint group = groupId != null && groupsById.containsKey(groupId) ? manager.getById(groupId) : null;
        String folderId = manager.getFolderIdForWaypoint(clump.getId());
        Waypoint folder = folderId != null ? manager.getById(folderId) : null;
        List<ClumpData.Member> members = new ArrayList<>(data.getMembersByPos().values());
        manager.removeWaypoint(clump);
        for (ClumpData.Member member : members) {
            if (member == null || member.pos() == null || manager.getWaypointAt(member.pos()) != null) continue;
            Waypoint created = manager.createWaypoint(member.pos(), member.name(), member.color(),
                    member.iconId() != null ? member.iconId() : clump.getIconId(), false, Waypoint.Type.NORMAL);
            if (member.blockModelShape() != null) created.setBlockModelShape(member.blockModelShape());
            if (group != null) {
                manager.addMemberToGroup(group, created);
            } else if (folder != null && folder.getType() == Waypoint.Type.FOLDER) {
                manager.addMemberToFolder(folder, created);
            }
        }
        return true;
    }

    void syncAppearance(String clumpId, int color, String iconId) {
        ClumpData data = clumpId != null ? clumpsById.get(clumpId) : null;
        if (data == null) return;
        data.setAllColor(color);
        data.setAllIcon(iconId);
    }

    double[] average(String clumpId) {
        double[] out = new double[3];
        return averageInto(clumpId, out) ? out : null;
    }

    /**
     * Mean of the member block coordinates, e.g. members at x 10 and 11 give 10.5. out is left
     * unchanged when the clump is missing or empty.
     */
    boolean averageInto(String clumpId, double[] out) {
        ClumpData data = clumpId != null ? clumpsById.get(clumpId) : null;
        if (data == null || data.size() == 0 || out == null || out.length < 3) return false;
        double sx = 0, sy = 0, sz = 0;
        int n = 0;
        for (BlockPos pos : data.getMembersByPos().keySet()) {
            sx += pos.getX();
            sy += pos.getY();
            sz += pos.getZ();
            n++;
        }
        out[0] = sx / n;
        out[1] = sy / n;
        out[2] = sz / n;
        return true;
    }
}
