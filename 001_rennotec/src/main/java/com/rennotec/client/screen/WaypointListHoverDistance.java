/*
 * Builds the distance text for a hovered waypoint row, measured from the player's block position.
 * The screen overload returns "" when the row is not hovered or there is no player. Otherwise it
 * reads the manager and dimensions from WaypointsClient and delegates to the pure overload. That
 * overload returns "" for folders, missing inputs, or dimensions that cannot be projected.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointDimensionProjectionService;
import com.rennotec.client.WaypointManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

final class WaypointListHoverDistance {

    private WaypointListHoverDistance() {
    }

    static String label(WaypointListScreen screen, Waypoint waypoint, boolean hovered) {
        if (!hovered || screen.client().player == null) {
            return "";
        }
        return label(
                waypoint,
                WaypointsClient.waypointManager,
                screen.client().player.blockPosition(),
                WaypointsClient.getCurrentDimensionId(),
                WaypointsClient.getActiveDimensionId()
        );
    }

    static String label(
            Waypoint waypoint,
            WaypointManager manager,
            BlockPos player,
            String playerDimension,
            String viewedDimension
    ) {
        if (waypoint == null || waypoint.getType() == Waypoint.Type.FOLDER || player == null
                || playerDimension == null || viewedDimension == null) {
            return "";
        }
        // When another dimension is being viewed, the player position is first mapped into that
        // dimension.
        if (!playerDimension.equals(viewedDimension)) {
            if (!WaypointDimensionProjectionService.canProject(playerDimension, viewedDimension)) {
                return "";
            }
            player = WaypointDimensionProjectionService.projectPosition(player, playerDimension, viewedDimension);
        }

        // Groups and clumps measure to an averaged position; when no average is available, the
        // waypoint's own position is used.
        double[] average = waypoint.getType() == Waypoint.Type.GROUP
                ? WaypointListFormat.groupAverage(waypoint.getId(), manager)
                : waypoint.getType() == Waypoint.Type.CLUMP && manager != null
                ? manager.clumpAverage(waypoint.getId())
                : null;
        Vec3 target = average == null
                ? Vec3.atLowerCornerOf(waypoint.getPosition())
                : new Vec3(average[0], average[1], average[2]);
        // A dynamic-Y normal waypoint takes the player's Y, so only horizontal distance counts.
        if (waypoint.getType() == Waypoint.Type.NORMAL && waypoint.isDynamicY()) {
            target = new Vec3(target.x, player.getY(), target.z);
        }
        // The distance is rounded to a long, capped at the int maximum, and only then narrowed.
        int blocks = (int) Math.min(Integer.MAX_VALUE, Math.round(target.distanceTo(Vec3.atLowerCornerOf(player))));
        return waypoint.getDistanceLabel(blocks);
    }
}
