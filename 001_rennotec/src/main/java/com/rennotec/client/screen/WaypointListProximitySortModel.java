/*
 * Orders waypoint list items by squared distance from the player, nearest first, with the waypoint
 * id breaking ties. Groups are placed by their nearest visible leaf, found through nested
 * subgroups, and clumps by their members' average position. Anything that cannot be measured gets
 * Long.MAX_VALUE and sorts last. The caller's clumpAverage array is passed to
 * manager.clumpAverageInto and read back as x, y, z on every clump measurement, so it serves as
 * shared scratch space for one sort at a time.
 */
package com.rennotec.client.screen;

import com.rennotec.client.GroupData;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

final class WaypointListProximitySortModel {
    private WaypointListProximitySortModel() {
    }

    /**
     * A leaf is a normal or clump waypoint that is not hidden in the list. While a filter is
     * active, it must also be in filteredIds.
     */
    static boolean leafVisibleForSort(Waypoint leaf, boolean filterActive, Set<String> filteredIds) {
        if (leaf == null) {
            return false;
        }
        if (leaf.getType() != Waypoint.Type.NORMAL && leaf.getType() != Waypoint.Type.CLUMP) {
            return false;
        }
        if (WaypointListRules.isHiddenInList(leaf)) {
            return false;
        }
        return !filterActive || filteredIds.contains(leaf.getId());
    }

    /**
     * For clumps, the squared distance from the average position is rounded and capped at
     * Long.MAX_VALUE when it is non-finite or too large. If clumpAverageInto returns false, the
     * clump is measured from its own position instead. Plain coordinates are widened to long
     * before subtracting; for example, 30000000 - (-30000000) = 60000000, whose square 3.6e15
     * still fits in a long.
     */
    static long leafDistanceSq(Waypoint leaf, BlockPos playerPos, WaypointManager manager, double[] clumpAverage) {
        if (leaf == null || playerPos == null) {
            return Long.MAX_VALUE;
        }
        // Clumps are measured from the average position of their members.
        if (leaf.getType() == Waypoint.Type.CLUMP && manager != null && manager.clumpAverageInto(leaf.getId(), clumpAverage)) {
            double dx = clumpAverage[0] - playerPos.getX();
            double dy = clumpAverage[1] - playerPos.getY();
            double dz = clumpAverage[2] - playerPos.getZ();
            double distSq = dx * dx + dy * dy + dz * dz;
            if (!Double.isFinite(distSq) || distSq >= Long.MAX_VALUE) {
                return Long.MAX_VALUE;
            }
            return Math.round(distSq);
        }
        BlockPos pos = leaf.getPosition();
        if (pos == null) {
            return Long.MAX_VALUE;
        }
        long dx = (long) pos.getX() - playerPos.getX();
        long dy = (long) pos.getY() - playerPos.getY();
        long dz = (long) pos.getZ() - playerPos.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Takes the minimum over the members: subgroups recurse with the same visiting set, and leaves
     * must pass leafVisibleForSort. The group id is removed from visiting on exit, so a group
     * reached through two parents is measured each time, while a cycle back to a group on the
     * current path yields MAX_VALUE. A group with no visible leaves gives MAX_VALUE and sorts
     * last.
     */
    static long groupMinLeafDistanceSq(String groupId, BlockPos playerPos, boolean filterActive, Set<String> visiting, WaypointManager manager, Set<String> filteredIds, double[] clumpAverage) {
        if (groupId == null || playerPos == null || manager == null) {
            return Long.MAX_VALUE;
        }

        if (visiting == null) {
            visiting = new HashSet<>();
        }
        if (!visiting.add(groupId)) {
            return Long.MAX_VALUE;
        }

        GroupData data = manager.getGroupData(groupId);
        long best = Long.MAX_VALUE;
        if (data == null) {
            visiting.remove(groupId);
            return best;
        }

        for (String memberId : data.getMemberIds()) {
            if (memberId == null) {
                continue;
            }
            Waypoint member = manager.getById(memberId);
            if (member == null) {
                continue;
            }

            if (member.getType() == Waypoint.Type.GROUP) {
                long sub = groupMinLeafDistanceSq(member.getId(), playerPos, filterActive, visiting, manager, filteredIds, clumpAverage);
                if (sub < best) {
                    best = sub;
                }
                continue;
            }

            if (!leafVisibleForSort(member, filterActive, filteredIds)) {
                continue;
            }

            long dist = leafDistanceSq(member, playerPos, manager, clumpAverage);
            if (dist < best) {
                best = dist;
            }
        }
        visiting.remove(groupId);
        return best != Long.MAX_VALUE ? best : Long.MAX_VALUE;
    }

    /**
     * Groups are measured by their nearest leaf. Every other type, including folders, goes
     * straight to leafDistanceSq.
     */
    static long distanceSqForList(Waypoint waypoint, BlockPos playerPos, boolean filterActive, WaypointManager manager, Set<String> filteredIds, double[] clumpAverage) {
        if (waypoint == null) {
            return Long.MAX_VALUE;
        }

        if (waypoint.getType() == Waypoint.Type.GROUP) {
            return groupMinLeafDistanceSq(waypoint.getId(), playerPos, filterActive, new HashSet<>(), manager, filteredIds, clumpAverage);
        }

        return leafDistanceSq(waypoint, playerPos, manager, clumpAverage);
    }

    /**
     * A null player position falls back to BlockPos.ZERO, so distances are then measured from the
     * origin. comparingLong recomputes both keys on every comparison; nothing is cached, so group
     * subtrees are walked repeatedly.
     */
    static Comparator<Waypoint> comparator(BlockPos playerPos, boolean filterActive, WaypointManager manager, Set<String> filteredIds, double[] clumpAverage) {
        BlockPos safe = playerPos != null ? playerPos : BlockPos.ZERO;
        return Comparator
                .comparingLong((Waypoint wp) -> distanceSqForList(wp, safe, filterActive, manager, filteredIds, clumpAverage))
                .thenComparing(Waypoint::getId);
    }

    /**
     * Null or single-element lists are returned as they are. Otherwise a sorted copy is returned
     * and the input list is left unchanged.
     */
    static List<Waypoint> sortItems(List<Waypoint> items, BlockPos playerPos, boolean filterActive, WaypointManager manager, Set<String> filteredIds, double[] clumpAverage) {
        if (items == null || items.size() < 2) {
            return items;
        }
        List<Waypoint> sorted = new ArrayList<>(items);
        sorted.sort(comparator(playerPos, filterActive, manager, filteredIds, clumpAverage));
        return sorted;
    }
}
