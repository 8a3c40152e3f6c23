/*
 * Text and geometry helpers for waypoint list rows: a label for each waypoint type, a count of
 * group members that still resolve, a group's center point, and truncation of a string to a pixel
 * width. Null waypoint, id, manager or text arguments produce an empty string, zero or null
 * instead of a lookup.
 */
package com.rennotec.client.screen;

import com.rennotec.client.GroupData;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.core.BlockPos;

final class WaypointListFormat {
    private WaypointListFormat() {
    }

    static String waypointLabel(Waypoint waypoint, WaypointManager manager) {
        if (waypoint == null) {
            return "";
        }
        if (waypoint.getType() == Waypoint.Type.GROUP) {
            String name = trimmedName(waypoint);
            return name.isEmpty() ? "Group" : name;
        }
        if (waypoint.getType() == Waypoint.Type.FOLDER) {
            String name = trimmedName(waypoint);
            return name.isEmpty() ? "Folder" : name;
        }
        // A clump with no manager falls through to the coordinate label.
        if (waypoint.getType() == Waypoint.Type.CLUMP && manager != null) {
            return manager.getClumpDisplayName(waypoint);
        }
        // Dynamic-Y waypoints show their label in place of Y. Unnamed waypoints get only the
        // coordinates in parentheses, such as "(10, 64, -4)".
        String coords = waypoint.getX() + ", "
            + (waypoint.isDynamicY() ? waypoint.getDynamicYLabel() : Integer.toString(waypoint.getY()))
            + ", " + waypoint.getZ();
        String name = trimmedName(waypoint);
        return name.isEmpty() ? "(" + coords + ")" : name + " (" + coords + ")";
    }

    static int groupMemberCount(String groupId, WaypointManager manager) {
        if (groupId == null || manager == null) {
            return 0;
        }
        GroupData data = manager.getGroupData(groupId);
        if (data == null) {
            return 0;
        }
        int count = 0;
        for (String memberId : data.getMemberIds()) {
            // Member ids that no longer resolve in the manager are not counted, so stale ids in
            // the group data do not inflate the count.
            if (memberId != null && manager.getById(memberId) != null) {
                count++;
            }
        }
        return count;
    }

    static double[] groupAverage(String groupId, WaypointManager manager) {
        if (groupId == null || groupId.isBlank() || manager == null) {
            return null;
        }
        List<Waypoint> members = manager.getGroupMembers(groupId);
        if (members == null || members.isEmpty()) {
            return null;
        }
        // Finds the center of the bounding box, not the mean: members at X 0, 2 and 10 give 5.0,
        // not 4.0. Nested GROUP entries are skipped, and the method returns null when no member
        // with a position remains.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        boolean any = false;
        for (Waypoint wp : members) {
            if (wp == null || wp.getType() == Waypoint.Type.GROUP) {
                continue;
            }
            BlockPos p = wp.getPosition();
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
            maxZ = Math.max(maxZ, p.getZ());
            any = true;
        }
        if (!any) {
            return null;
        }
        return new double[] {
            (minX + maxX) / 2.0,
            (minY + maxY) / 2.0,
            (minZ + maxZ) / 2.0
        };
    }

    static String ellipsize(Font font, String text, int maxWidthPx) {
        if (text == null || maxWidthPx <= 0) {
            return "";
        }
        if (font == null || font.width(text) <= maxWidthPx) {
            return text;
        }

        final String ellipsis = "...";
        final int ellipsisWidth = font.width(ellipsis);
        // If even the ellipsis does not fit, the text is cut plainly without one.
        if (ellipsisWidth >= maxWidthPx) {
            return font.plainSubstrByWidth(text, maxWidthPx);
        }

        String base = font.plainSubstrByWidth(text, Math.max(0, maxWidthPx - ellipsisWidth));
        // Room for the ellipsis is reserved first; if no text fits beside it, the ellipsis alone
        // is returned.
        return (base == null || base.isEmpty()) ? ellipsis : (base + ellipsis);
    }

    private static String trimmedName(Waypoint waypoint) {
        String name = waypoint.getName();
        return name != null ? name.trim() : "";
    }
}
