/*
 * Sorts waypoints in place for the automatic menu orders, either by distance from the player or
 * with folders first and then by natural name order. sortAll first reorders every group's member
 * list, then reorders only the top-level entries of the manager's internal list. Entries inside a
 * group or folder keep their list slots. Both entry points report whether anything moved, and both
 * do nothing for a null or CUSTOM order. A null player position falls back to the world origin.
 */
package com.rennotec.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;

final class WaypointSortService {

    private WaypointSortService() {}

    static boolean sortAll(WaypointManager manager, ModConfig.WaypointMenuSortOrder order,
            BlockPos playerPos) {
        if (!isAutomatic(order)) return false;
        BlockPos origin = playerPos != null ? playerPos : BlockPos.ZERO;
        Comparator<Waypoint> comparator = comparator(manager, order, origin);
        boolean changed = sortGroupMembers(manager, order, origin);

        List<Waypoint> waypoints = manager.getInternal();
        List<Waypoint> topLevelFolders = new ArrayList<>();
        List<Waypoint> sortableTopLevel = new ArrayList<>();
        for (Waypoint waypoint : waypoints) {
            if (waypoint == null || manager.getGroupIdForWaypoint(waypoint.getId()) != null
                    || manager.getFolderIdForWaypoint(waypoint.getId()) != null) continue;
            // In proximity order, top-level folders are not sorted; they go first in their current
            // relative order.
            if (order == ModConfig.WaypointMenuSortOrder.PROXIMITY
                    && waypoint.getType() == Waypoint.Type.FOLDER) topLevelFolders.add(waypoint);
            else sortableTopLevel.add(waypoint);
        }
        sortableTopLevel.sort(comparator);
        List<Waypoint> ordered = new ArrayList<>(topLevelFolders.size() + sortableTopLevel.size());
        ordered.addAll(topLevelFolders); ordered.addAll(sortableTopLevel);
        int topLevelIndex = 0;
        // Writes the sorted entries back only into slots that held top-level waypoints. For
        // example, [A top, B in folder, C top] sorted to [C, A] becomes [C, B, A].
        for (int i = 0; i < waypoints.size() && topLevelIndex < ordered.size(); i++) {
            Waypoint waypoint = waypoints.get(i);
            if (waypoint == null || manager.getGroupIdForWaypoint(waypoint.getId()) != null
                    || manager.getFolderIdForWaypoint(waypoint.getId()) != null) continue;
            Waypoint replacement = ordered.get(topLevelIndex++);
            if (waypoint != replacement) { waypoints.set(i, replacement); changed = true; }
        }
        return changed;
    }

    static boolean sortGroupMembers(WaypointManager manager, ModConfig.WaypointMenuSortOrder order,
            BlockPos playerPos) {
        if (!isAutomatic(order)) return false;
        BlockPos origin = playerPos != null ? playerPos : BlockPos.ZERO;
        Comparator<Waypoint> comparator = comparator(manager, order, origin);
        boolean changed = false;
        for (GroupData group : manager.getGroupsByIdInternal().values()) {
            if (group == null || group.getMemberIds().size() < 2) continue;
            List<String> ordered = new ArrayList<>(group.getMemberIds());
            // Member ids whose waypoint no longer exists sort to the end, after all resolved
            // members.
            ordered.sort((leftId, rightId) -> {
                Waypoint left = manager.getById(leftId), right = manager.getById(rightId);
                if (left == null) return right == null ? 0 : 1;
                if (right == null) return -1;
                return comparator.compare(left, right);
            });
            changed |= group.setMemberOrder(ordered);
        }
        return changed;
    }

    private static boolean isAutomatic(ModConfig.WaypointMenuSortOrder order) {
        return order != null && order != ModConfig.WaypointMenuSortOrder.CUSTOM;
    }

    private static Comparator<Waypoint> comparator(WaypointManager manager,
            ModConfig.WaypointMenuSortOrder order, BlockPos origin) {
        // The id tiebreak gives a total order, so equal distances or equal names still sort the
        // same way each time.
        if (order == ModConfig.WaypointMenuSortOrder.PROXIMITY)
            return Comparator.comparingLong((Waypoint w) -> distanceSq(manager, w, origin))
                    .thenComparing(Waypoint::getId);
        return (left, right) -> {
            int byType = Integer.compare(typeOrder(left), typeOrder(right));
            if (byType != 0) return byType;
            int byName = compareNatural(sortName(manager, left), sortName(manager, right));
            return byName != 0 ? byName : left.getId().compareTo(right.getId());
        };
    }

    private static int typeOrder(Waypoint waypoint) {
        return waypoint != null && waypoint.getType() == Waypoint.Type.FOLDER ? 0 : 1;
    }

    /**
     * A group's distance is the distance of its nearest member. A clump uses its block average
     * when one exists, and otherwise its own position, and a missing position sorts last as
     * Long.MAX_VALUE.
     */
    private static long distanceSq(WaypointManager manager, Waypoint waypoint, BlockPos origin) {
        if (waypoint == null) return Long.MAX_VALUE;
        if (waypoint.getType() == Waypoint.Type.GROUP)
            return groupDistanceSq(manager, waypoint.getId(), origin, new HashSet<>());
        if (waypoint.getType() == Waypoint.Type.CLUMP) {
            double[] average = manager.clumpAverage(waypoint.getId());
            if (average != null) {
                double dx = average[0] - origin.getX(), dy = average[1] - origin.getY();
                double dz = average[2] - origin.getZ();
                double value = dx * dx + dy * dy + dz * dz;
                // NaN, infinite, or too-large squared distances map to Long.MAX_VALUE before
                // rounding to a long.
                return Double.isFinite(value) && value < Long.MAX_VALUE ? Math.round(value) : Long.MAX_VALUE;
            }
        }
        BlockPos position = waypoint.getPosition();
        if (position == null) return Long.MAX_VALUE;
        // Coordinates are widened to long before subtracting, so the difference itself cannot
        // overflow int.
        long dx = (long) position.getX() - origin.getX(), dy = (long) position.getY() - origin.getY();
        long dz = (long) position.getZ() - origin.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    private static long groupDistanceSq(WaypointManager manager, String groupId, BlockPos origin,
            Set<String> active) {
        // The active set holds the groups on the current recursion path, so a group that contains
        // itself, directly or through another group, stops there instead of recursing forever.
        if (groupId == null || !active.add(groupId)) return Long.MAX_VALUE;
        long best = Long.MAX_VALUE;
        GroupData group = manager.getGroupData(groupId);
        if (group != null) for (String memberId : group.getMemberIds()) {
            Waypoint member = manager.getById(memberId);
            if (member == null || member.getType() == Waypoint.Type.FOLDER) continue;
            long distance = member.getType() == Waypoint.Type.GROUP
                    ? groupDistanceSq(manager, member.getId(), origin, active)
                    : distanceSq(manager, member, origin);
            best = Math.min(best, distance);
        }
        // Removing the id after the walk lets a group reached again through a different branch
        // still be measured.
        active.remove(groupId);
        return best;
    }

    private static String sortName(WaypointManager manager, Waypoint waypoint) {
        if (waypoint == null) return "";
        if (waypoint.getType() == Waypoint.Type.CLUMP) return manager.getClumpDisplayName(waypoint).trim();
        return waypoint.getName() != null ? waypoint.getName().trim() : "";
    }

    /**
     * Compares runs of ASCII digits by numeric value and other characters case-insensitively, so
     * "Base 9" sorts before "Base 10" and "alpha" equals "ALPHA".
     */
    static int compareNatural(String left, String right) {
        String a = left != null ? left : "", b = right != null ? right : "";
        int i = 0, j = 0;
        while (i < a.length() || j < b.length()) {
            // When one string runs out first, it is a prefix of the other and sorts first.
            if (i >= a.length()) return -1;
            if (j >= b.length()) return 1;
            char ca = a.charAt(i), cb = b.charAt(j);
            if (isAsciiDigit(ca) && isAsciiDigit(cb)) {
                int startA = i; while (i < a.length() && isAsciiDigit(a.charAt(i))) i++;
                int startB = j; while (j < b.length() && isAsciiDigit(b.charAt(j))) j++;
                String runA = a.substring(startA, i), runB = b.substring(startB, j);
                int numeric = compareNumberText(runA, runB);
                if (numeric != 0) return numeric;
                continue;
            }
            int cmp = Character.compare(Character.toUpperCase(ca), Character.toUpperCase(cb));
            if (cmp != 0) return cmp; i++; j++;
        }
        return 0;
    }
    private static boolean isAsciiDigit(char c) { return c >= '0' && c <= '9'; }
    /**
     * Without leading zeroes, a shorter run is smaller, and equal lengths compare digit by digit.
     * Equal values then fall back to the original length, so "7" sorts before "007".
     */
    private static int compareNumberText(String left, String right) {
        String a = stripLeadingZeroes(left), b = stripLeadingZeroes(right);
        int cmp = Integer.compare(a.length(), b.length());
        if (cmp != 0) return cmp;
        int byValue = a.compareTo(b);
        return byValue != 0 ? byValue : Integer.compare(left.length(), right.length());
    }
    private static String stripLeadingZeroes(String value) {
        int i = 0;
        while (i < value.length() && value.charAt(i) == '0') i++;
        return value.substring(i);
    }
}
