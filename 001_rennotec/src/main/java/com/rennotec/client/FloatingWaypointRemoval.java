/*
 * Finds and removes single waypoints hit by a line segment. find tests the segment from start to
 * end against the one-block box of each in-scope normal waypoint and each member of an open clump,
 * and returns the hit closest to start. remove then deletes the waypoint at that position, or only
 * the clump member, and removes the clump itself once its last member is gone. Callers pass
 * predicates that decide which waypoints and positions are in scope.
 */
package com.rennotec.client;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Pure geometry and removal rules for full floating actionbar removal. */
final class FloatingWaypointRemoval {
    private FloatingWaypointRemoval() {
    }

    static BlockPos find(WaypointManager manager, Vec3 start, Vec3 end,
                         Predicate<BlockPos> scopedReplaceablePosition,
                         Predicate<Waypoint> scopedWaypoint) {
        BlockPos nearest = null;
        // Starting from the squared segment length means only boxes entered before the end point
        // can win, and each later hit must be strictly closer.
        double nearestDistance = start.distanceToSqr(end);
        for (Waypoint waypoint : manager.getWaypoints()) {
            if (!scopedWaypoint.test(waypoint)) {
                continue;
            }

            Iterable<BlockPos> individualPositions;
            // Only normal waypoints and members of open clumps are hit-tested; closed clumps,
            // other types and open clumps whose data is missing are skipped.
            if (waypoint.getType() == Waypoint.Type.NORMAL) {
                individualPositions = List.of(waypoint.getPosition());
            } else if (waypoint.getType() == Waypoint.Type.CLUMP
                && manager.isClumpOpen(waypoint.getId())) {
                ClumpData clump = manager.getClumpData(waypoint.getId());
                if (clump == null) {
                    continue;
                }
                individualPositions = clump.getMembersByPos().keySet();
            } else {
                continue;
            }

            for (BlockPos position : individualPositions) {
                AABB voxel = new AABB(position);
                // A start point already inside the box counts as an entry at distance zero;
                // otherwise clip gives the first crossing on the segment, or nothing on a miss.
                Vec3 entry = voxel.contains(start) ? start : voxel.clip(start, end).orElse(null);
                if (entry == null) {
                    continue;
                }
                double distance = start.distanceToSqr(entry);
                if (distance < nearestDistance && scopedReplaceablePosition.test(position)) {
                    nearest = position;
                    nearestDistance = distance;
                }
            }
        }
        return nearest;
    }

    /** Returns true only when a normal waypoint or editable clump member was removed. */
    static boolean remove(WaypointManager manager, BlockPos position,
                          Predicate<Waypoint> scopedWaypoint) {
        Waypoint waypoint = manager.getWaypointAt(position);
        if (waypoint == null || waypoint.isLocked() || !scopedWaypoint.test(waypoint)) {
            return false;
        }

        if (waypoint.getType() == Waypoint.Type.NORMAL) {
            manager.removeWaypoint(waypoint);
            return true;
        }
        // Members of a closed clump are not removed one by one, so nothing changes.
        if (waypoint.getType() != Waypoint.Type.CLUMP || !manager.isClumpOpen(waypoint.getId())) {
            return false;
        }

        if (manager.removeMemberFromClump(waypoint.getId(), position) == null) {
            return false;
        }
        ClumpData clump = manager.getClumpData(waypoint.getId());
        if (clump == null || clump.size() == 0) {
            manager.removeWaypoint(waypoint);
        }
        return true;
    }
}
