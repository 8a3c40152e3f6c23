/*
 * Places a waypoint label horizontally centred over the union of the rendered model bounds of the
 * waypoint's block, or of all members of its clump, with the label base one block below the
 * highest model top. The public overload picks the positions and looks up bounds in the highlight
 * shape cache. The package-private overload does the arithmetic with a bounds function passed in.
 */
package com.rennotec.client;

import java.util.List;
import java.util.function.Function;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Vertical anchor for waypoint text above its block model's <em>rendered</em> (raised) top,
 * derived from the same local AABB used by block highlights.
 */
@Environment(EnvType.CLIENT)
public final class WaypointLabelAnchor {
    private WaypointLabelAnchor() {
    }

    /** Writes worldX, tiedAnchorWorldY (base of text), worldZ into out array. */
    public static void modelBaseInto(WaypointManager manager, Waypoint waypoint, double[] out) {
        // A clump uses all its member positions only when its data exists and has members; any
        // other case uses the waypoint's single position.
        ClumpData clump = waypoint.getType() == Waypoint.Type.CLUMP ? manager.getClumpData(waypoint.getId()) : null;
        Iterable<BlockPos> members = clump != null && clump.size() > 0
            ? clump.getMembersByPos().keySet()
            : List.of(waypoint.getPosition());
        modelBaseInto(members, WaypointLabelAnchor::localBounds, out);
    }

    private static AABB localBounds(BlockPos pos) {
        VoxelShape shape = BlockModelHighlightShapeCache.shape(pos);
        // A missing or empty shape gives null, so the arithmetic falls back to a full unit cube.
        return shape == null || shape.isEmpty() ? null : shape.bounds();
    }

    static void modelBaseInto(
        Iterable<BlockPos> positions,
        Function<BlockPos, AABB> boundsFor,
        double[] out
    ) {
        double minX = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;
        for (BlockPos pos : positions) {
            AABB bounds = boundsFor.apply(pos);
            // Bounds are local to the block, so they are offset by its position; null bounds count
            // as 0..1 on each axis.
            minX = Math.min(minX, pos.getX() + (bounds != null ? bounds.minX : 0.0));
            minZ = Math.min(minZ, pos.getZ() + (bounds != null ? bounds.minZ : 0.0));
            maxX = Math.max(maxX, pos.getX() + (bounds != null ? bounds.maxX : 1.0));
            maxY = Math.max(maxY, pos.getY() + (bounds != null ? bounds.maxY : 1.0));
            maxZ = Math.max(maxZ, pos.getZ() + (bounds != null ? bounds.maxZ : 1.0));
        }
        // maxY stays negative infinity only when positions is empty; out is then left untouched,
        // so callers must preset it.
        if (!Double.isFinite(maxY)) {
            return;
        }
        // Example: full blocks at x=10 and x=12 give minX 10 and maxX 13, so the centre is 11.5.
        out[0] = (minX + maxX) * 0.5;
        // Example: a full block at y=64 has top 65, giving 64; a half-height model there has top
        // 64.5, giving 63.5.
        out[1] = maxY - 1.0;
        out[2] = (minZ + maxZ) * 0.5;
    }
}
