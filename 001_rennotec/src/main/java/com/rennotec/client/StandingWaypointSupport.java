/*
 * Finds the block a player counts as standing on by testing block shapes under the feet against
 * the player's bounding box and height. resolve scans candidate blocks and keeps the best match,
 * while isFloorControl and touchesFeet decide which blocks and boxes qualify.
 */
package com.rennotec.client;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

final class StandingWaypointSupport {
    private static final double EPSILON = 1.0E-5D;

    private StandingWaypointSupport() {
    }

    /**
     * Scans three layers, from the feet level down two blocks, across every block column under the
     * bounding box; for y=64.0 it scans 64, 63 and 62. Returns null when no shape touches the
     * feet.
     */
    static BlockPos resolve(Player player) {
        AABB feet = player.getBoundingBox();
        double y = player.getY();
        BlockPos best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        boolean bestControl = false;
        CollisionContext context = CollisionContext.of(player);

        for (int by = Mth.floor(y); by >= Mth.floor(y) - 2; by--) {
            // EPSILON keeps out a column that the box only grazes: a box with maxX exactly 3.0
            // stops at column 2.
            for (int bx = Mth.floor(feet.minX + EPSILON); bx <= Mth.floor(feet.maxX - EPSILON); bx++) {
                for (int bz = Mth.floor(feet.minZ + EPSILON); bz <= Mth.floor(feet.maxZ - EPSILON); bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    BlockState state = player.level().getBlockState(pos);
                    if (state.isAir() || WaypointTargetingService.isFoliageBlock(player.level(), pos)) continue;

                    // A thin floor block counts only in the layer the feet stand in, with y within
                    // EPSILON of its integer height; it is tested against its outline shape
                    // because it may have no collision shape.
                    boolean control = isFloorControl(state) && Math.abs(y - by) <= EPSILON;
                    VoxelShape shape = control ? state.getShape(player.level(), pos, context) : state.getCollisionShape(player.level(), pos, context);
                    for (AABB local : shape.toAabbs()) {
                        AABB box = local.move(bx, by, bz);
                        if (!touchesFeet(feet, y, pos, box, control)) continue;
                        double distance = horizontalDistanceSquared(player.getX(), player.getZ(), box);
                        // A floor control beats any ordinary block; between two of the same kind,
                        // the box nearest the player's centre horizontally wins, and on a tie the
                        // first one found, in the higher layer, is kept.
                        if (best == null || (control && !bestControl) || (control == bestControl && distance < bestDistance)) {
                            best = pos;
                            bestDistance = distance;
                            bestControl = control;
                        }
                    }
                }
            }
        }
        return best;
    }

    static boolean isFloorControl(BlockState state) {
        // && binds tighter than ||, so the FLOOR face test applies only to face-attached blocks;
        // snow counts only with exactly one layer.
        return (state.is(Blocks.SNOW) && state.getValue(SnowLayerBlock.LAYERS) == 1)
                || state.getBlock() instanceof BasePressurePlateBlock
                || state.getBlock() instanceof FaceAttachedHorizontalDirectionalBlock
                && state.getValue(FaceAttachedHorizontalDirectionalBlock.FACE) == AttachFace.FLOOR;
    }

    /**
     * Only the column containing the box's horizontal centre can qualify, and the box must overlap
     * the feet footprint by more than EPSILON on both axes. A floor control must span y, while any
     * other box must have its top at y; feet at y=64.0 touch a full block at 63, whose top is
     * 64.0.
     */
    static boolean touchesFeet(AABB feet, double y, BlockPos pos, AABB box, boolean floorControl) {
        if (pos.getX() != Mth.floor((feet.minX + feet.maxX) * 0.5D) || pos.getZ() != Mth.floor((feet.minZ + feet.maxZ) * 0.5D)) {
            return false;
        }
        if (box.maxX <= feet.minX + EPSILON || box.minX >= feet.maxX - EPSILON || box.maxZ <= feet.minZ + EPSILON || box.minZ >= feet.maxZ - EPSILON) {
            return false;
        }
        return floorControl ? box.minY <= y + EPSILON && box.maxY >= y - EPSILON : Math.abs(box.maxY - y) <= EPSILON;
    }

    /**
     * Measures from the point to the nearest point of the box and gives zero inside it; x=1.2
     * against a box from 0 to 1 gives dx=0.2.
     */
    private static double horizontalDistanceSquared(double x, double z, AABB box) {
        double dx = Math.max(box.minX - x, Math.max(0.0D, x - box.maxX));
        double dz = Math.max(box.minZ - z, Math.max(0.0D, z - box.maxZ));
        return dx * dx + dz * dz;
    }
}
