package com.rennotec.client;

import net.minecraft.core.BlockPos;

/**
 * Connecting two waypoints fills the whole box between them with clump members, so the box may
 * hold at most as many blocks as one clump can store (ClumpCuboidCodec.MAX_MEMBERS).
 */
public final class WaypointConnectionLimit {
    private WaypointConnectionLimit() {
    }

    /**
     * The box is inclusive on every axis: (0,64,0) and (2,64,1) span 3 x 1 x 2 = 6 blocks.
     */
    public static boolean withinLimit(BlockPos a, BlockPos b) {
        if (a == null || b == null) return false;
        long dx = Math.abs((long) a.getX() - b.getX()) + 1;
        long dy = Math.abs((long) a.getY() - b.getY()) + 1;
        long dz = Math.abs((long) a.getZ() - b.getZ()) + 1;
        // Each factor is checked before multiplying, so the product cannot overflow.
        return dx <= ClumpCuboidCodec.MAX_MEMBERS && dy <= ClumpCuboidCodec.MAX_MEMBERS
                && dz <= ClumpCuboidCodec.MAX_MEMBERS && dx * dy * dz <= ClumpCuboidCodec.MAX_MEMBERS;
    }
}
