/*
 * Builds a teleport command for a waypoint and sends it through the player's connection. When a
 * dimension id is given, the command is wrapped in "execute in <dimension> run". Both methods
 * return early when there is no player or no connection.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

final class WaypointListTeleportActions {
    private WaypointListTeleportActions() {
    }

    static boolean canTeleport(Minecraft minecraft) {
        if (minecraft == null || minecraft.player == null || minecraft.player.connection == null) return false;
        // Once a player and connection exist, WaypointListRules decides whether this player may
        // teleport.
        return WaypointListRules.canTeleportWithCurrentPlayer(minecraft.player);
    }

    static void teleport(Minecraft minecraft, Waypoint waypoint,
                         DimensionOption targetDimension, WaypointManager manager) {
        if (waypoint == null || minecraft == null || minecraft.player == null || minecraft.player.connection == null) return;
        BlockPos pos = waypoint.getPosition();
        if (pos == null) return;
        String dimensionId = targetDimension != null ? targetDimension.dimensionId : null;

        // A clump teleports to the average position from the manager, falling back to the
        // waypoint's own position. X and z get 0.5 to reach the block centre and y gets 1.0. For
        // example, an average of (10, 64, -3) gives "tp 10.500 65.000 -2.500". Locale.US keeps the
        // decimal separator a dot.
        if (waypoint.getType() == Waypoint.Type.CLUMP) {
            double[] avg = manager != null ? manager.clumpAverage(waypoint.getId()) : null;
            double x = avg != null ? avg[0] + 0.5 : pos.getX() + 0.5;
            double y = avg != null ? avg[1] : pos.getY();
            double z = avg != null ? avg[2] + 0.5 : pos.getZ() + 0.5;
            String command = String.format(Locale.US, "tp %.3f %.3f %.3f", x, y + 1.0, z);
            if (dimensionId != null && !dimensionId.isBlank()) {
                command = "execute in " + dimensionId + " run " + command;
            }
            minecraft.player.connection.sendCommand(command);
            return;
        }

        // Other types use whole block coordinates one block up; for example, a position of (5, 70,
        // 8) gives "tp 5 71 8". A blank dimension id leaves the command unwrapped.
        int x = pos.getX();
        int y = pos.getY() + 1;
        int z = pos.getZ();
        String command = "tp " + x + " " + y + " " + z;
        if (dimensionId != null && !dimensionId.isBlank()) {
            command = "execute in " + dimensionId + " run " + command;
        }
        minecraft.player.connection.sendCommand(command);
    }
}
