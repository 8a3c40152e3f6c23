/*
 * Works out the block icon id for a waypoint or for the waypoint being drafted. Lookups against
 * the world are supplied as functions, so this class only chooses which position or clump members
 * to ask about. Icon counting for clumps is passed to ClumpBlockIconService, using clump data read
 * from the global waypoint manager.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ClumpData;
import com.rennotec.client.Waypoint;

import java.util.function.Function;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

final class WaypointWorldBlockIconLookup {
    private WaypointWorldBlockIconLookup() {
    }

    /**
     * Tries in order: the clump majority icon ignoring air, then the icon at the waypoint's
     * position, then the icon at the draft position while a draft is active. If none applies it
     * returns null.
     */
    static String currentWorldBlockIconId(
            Waypoint waypoint,
            boolean createDraftActive,
            Supplier<BlockPos> draftPosition,
            Function<BlockPos, String> worldBlockIcon,
            Function<BlockPos, String> worldBlockIconIgnoringAir) {
        if (waypoint != null && waypoint.getType() == Waypoint.Type.CLUMP) {
            String majority = majorityClumpBlockIconId(waypoint, worldBlockIconIgnoringAir);
            // A null or blank majority falls through to the single-position lookup, so a clump
            // still gets the icon at its own position.
            if (majority != null && !majority.isBlank()) {
                return majority;
            }
        }
        if (waypoint != null && waypoint.getPosition() != null) {
            return worldBlockIcon.apply(waypoint.getPosition());
        }
        if (createDraftActive) {
            BlockPos pos = draftPosition.get();
            if (pos != null) {
                return worldBlockIcon.apply(pos);
            }
        }
        return null;
    }

    static String majorityClumpBlockIconId(
            Waypoint waypoint,
            Function<BlockPos, String> worldBlockIconIgnoringAir) {
        // Returns null for non-clump waypoints, when the global manager is not yet set, or when
        // the clump has no members.
        if (waypoint == null || waypoint.getType() != Waypoint.Type.CLUMP || WaypointsClient.waypointManager == null) {
            return null;
        }
        ClumpData data = WaypointsClient.waypointManager.getClumpData(waypoint.getId());
        if (data == null || data.getMembersByPos().isEmpty()) {
            return null;
        }
        return ClumpBlockIconService.majorityIconId(data.getMembersByPos().values(), worldBlockIconIgnoringAir);
    }

    static ClumpIconChoice mostCommonBlockIconForClump(
            String clumpId,
            String currentIconId,
            String defaultIconId,
            Minecraft minecraft,
            Function<BlockPos, String> worldBlockIconIgnoringAir,
            IntUnaryOperator randomIndex) {
        // Needs a loaded level as well as a clump id. It returns null when the clump is unknown or
        // has no members.
        if (clumpId == null || minecraft == null || minecraft.level == null) {
            return null;
        }
        ClumpData data = WaypointsClient.waypointManager.getClumpData(clumpId);
        if (data == null || data.size() <= 0) {
            return null;
        }
        return ClumpBlockIconService.mostCommonIcon(
                data.getMembersByPos().values(),
                currentIconId,
                worldBlockIconIgnoringAir,
                defaultIconId,
                randomIndex);
    }
}
