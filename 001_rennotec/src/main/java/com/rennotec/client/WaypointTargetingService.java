/*
 * Picks block positions for quick waypoints, from where the client player is looking or from where
 * they stand. When sneaking, a ray up to 16 blocks long is cast against block outlines. If that
 * first hit is foliage, a second ray is cast against collision shapes to reach the solid block
 * behind it. Otherwise, or when nothing usable is hit, the block under the player's feet is used.
 * Every ray starts at the player's current eye position and follows their view direction, and it
 * ignores fluids.
 */
package com.rennotec.client;

import com.rennotec.WaypointsClient;

import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class WaypointTargetingService {
    /**
     * Reach shared by every sneak ray cast, for targeting and for floating removal alike.
     */
    private static final double SNEAK_TARGET_RANGE_BLOCKS = 16.0D;

    private WaypointTargetingService() {
    }

    /**
     * pos is null only when there is no client or player; targeted is true only when the sneak ray
     * cast supplied pos.
     */
    public record InteractionPosition(BlockPos pos, boolean targeted) {
    }

    /**
     * A null player gives BlockPos.ZERO. A player who is airborne, or whose y is not finite, gets
     * the block just below their block position.
     */
    public static BlockPos standingWaypointPos(Player player) {
        if (player == null) {
            return BlockPos.ZERO;
        }

        if (!player.onGround()) {
            return player.blockPosition().below();
        }

        double y = player.getY();
        if (!Double.isFinite(y)) {
            return player.blockPosition().below();
        }

        ModConfig config = WaypointsClient.getConfig();
        // Sneaking skips the block-model support lookup and goes straight to the half-block rule
        // below.
        if (!player.isShiftKeyDown() && config != null && config.useBlockModel) {
            BlockPos support = StandingWaypointSupport.resolve(player);
            if (support != null) {
                return support;
            }
        }

        // Standing in the upper half of a block means the feet rest on a partial block at yFloor.
        int yFloor = Mth.floor(y);
        double frac = y - yFloor;
        // For example, y = 64.5 gives yFloor 64 and frac 0.5, so the result is 64, the slab under
        // the feet. y = 64.0 gives frac 0, so the result is 63, the full block below.
        int placeY = frac >= 0.5D ? yFloor : yFloor - 1;
        return new BlockPos(
            Mth.floor(player.getX()),
            placeY,
            Mth.floor(player.getZ())
        );
    }

    public static InteractionPosition resolveInteractionPos(Minecraft client) {
        if (client == null || client.player == null) {
            return new InteractionPosition(null, false);
        }

        if (client.player.isShiftKeyDown()) {
            HitResult hit = raycastBlockOutline(client, SNEAK_TARGET_RANGE_BLOCKS);

            if (hit != null && hit.getType() == HitResult.Type.BLOCK) {
                BlockPos target = ((BlockHitResult) hit).getBlockPos();
                BlockPos resolved = resolveQuickWaypointTargetPos(client, target, SNEAK_TARGET_RANGE_BLOCKS);
                if (resolved != null) {
                    return new InteractionPosition(resolved, true);
                }
            }
        }

        // Also reached when the player is sneaking but the ray missed, or hit foliage with only
        // more foliage or nothing behind it.
        return new InteractionPosition(standingWaypointPos(client.player), false);
    }

    // Returns Long.MIN_VALUE when no position is available.
    public static long resolveQuickWaypointHoverPosLong(Minecraft client, boolean requireTargetWhenSneaking) {
        if (client == null || client.player == null || client.level == null) {
            return Long.MIN_VALUE;
        }

        boolean sneaking = client.player.isShiftKeyDown();
        if (sneaking) {
            HitResult hit = raycastBlockOutline(client, SNEAK_TARGET_RANGE_BLOCKS);

            if (hit != null && hit.getType() == HitResult.Type.BLOCK) {
                BlockPos target = ((BlockHitResult) hit).getBlockPos();
                BlockPos resolved = resolveQuickWaypointTargetPos(client, target, SNEAK_TARGET_RANGE_BLOCKS);
                if (resolved != null) {
                    return resolved.asLong();
                }
            }

            // With this flag set, a sneaking player who targets nothing gets the sentinel instead
            // of their standing position.
            if (requireTargetWhenSneaking) {
                return Long.MIN_VALUE;
            }
        }

        return standingWaypointPos(client.player).asLong();
    }

    /**
     * Works only while sneaking. The segment from the eye runs to the first block hit, or to the
     * full 16-block end on a miss. FloatingWaypointRemoval searches along it, counting air blocks
     * as open and keeping only waypoints that pass inScope.
     */
    static BlockPos resolveFloatingRemovalPos(
        Minecraft client,
        WaypointManager manager,
        Predicate<Waypoint> inScope
    ) {
        if (client == null
            || client.player == null
            || client.level == null
            || manager == null
            || !client.player.isShiftKeyDown()) {
            return null;
        }

        Vec3 from = client.player.getEyePosition(1.0F);
        Vec3 to = from.add(client.player.getViewVector(1.0F).scale(
            SNEAK_TARGET_RANGE_BLOCKS
        ));
        BlockHitResult hit = raycastBlockOutline(client, SNEAK_TARGET_RANGE_BLOCKS);
        // Foliage would cut the segment short, so the ray is cast again through collision shapes,
        // which lets it pass through grass and flowers.
        if (hit.getType() == HitResult.Type.BLOCK && isFoliageBlock(client.level, hit.getBlockPos())) {
            hit = raycastBlockCollider(client, SNEAK_TARGET_RANGE_BLOCKS);
        }
        // On a miss, to keeps the full-reach end computed above.
        if (hit.getType() == HitResult.Type.BLOCK) {
            to = hit.getLocation();
        }

        return FloatingWaypointRemoval.find(
            manager,
            from,
            to,
            pos -> client.level.getBlockState(pos).isAir(),
            inScope
        );
    }

    /**
     * Public form that fixes reach at the sneak range.
     */
    public static BlockPos resolveQuickWaypointTargetPos(Minecraft client, BlockPos targetedPos) {
        return resolveQuickWaypointTargetPos(client, targetedPos, SNEAK_TARGET_RANGE_BLOCKS);
    }

    private static BlockPos resolveQuickWaypointTargetPos(Minecraft client, BlockPos targetedPos, double reach) {
        if (client == null || client.level == null || targetedPos == null) {
            return null;
        }

        // A solid target is used as it is. Only foliage triggers a second cast.
        if (!isFoliageBlock(client.level, targetedPos)) {
            return targetedPos;
        }

        // The second cast starts again from the eye, not from the foliage block. A null result
        // here means there is no client player.
        BlockHitResult reclip = raycastBlockCollider(client, reach);
        if (reclip == null || reclip.getType() != HitResult.Type.BLOCK) {
            return null;
        }

        BlockPos pos = reclip.getBlockPos();
        if (pos == null) {
            return null;
        }

        // If the collider ray still lands on foliage, there is no solid block to place on, so the
        // method gives up.
        if (isFoliageBlock(client.level, pos)) {
            return null;
        }

        return pos;
    }

    /**
     * The checks run in order. Air, blocks holding any fluid, and snow are never foliage. Flowers
     * and bush blocks always are. Anything else counts only if it is replaceable and has an empty
     * collision shape.
     */
    public static boolean isFoliageBlock(Level level, BlockPos pos) {
        if (level == null || pos == null) {
            return false;
        }

        BlockState state = level.getBlockState(pos);
        if (state == null || state.isAir()) {
            return false;
        }

        if (state.getFluidState() != null && !state.getFluidState().isEmpty()) {
            return false;
        }

        if (state.is(Blocks.SNOW)) {
            return false;
        }

        if (state.is(BlockTags.FLOWERS) || state.is(BlockTags.SMALL_FLOWERS)) {
            return true;
        }

        if ((Object) state.getBlock() instanceof BushBlock) {
            return true;
        }

        if (!state.canBeReplaced()) {
            return false;
        }

        return state.getCollisionShape(level, pos).isEmpty();
    }

    /**
     * OUTLINE tests each block's selection shape, so thin plants such as grass stop the ray.
     */
    private static BlockHitResult raycastBlockOutline(Minecraft client, double reach) {
        if (client == null || client.player == null || client.level == null) {
            return null;
        }

        return raycastBlock(client, reach, ClipContext.Block.OUTLINE);
    }

    /**
     * COLLIDER tests collision shapes, so blocks you can walk through, such as grass, let the ray
     * pass.
     */
    private static BlockHitResult raycastBlockCollider(Minecraft client, double reach) {
        if (client == null || client.player == null || client.level == null) {
            return null;
        }

        return raycastBlock(client, reach, ClipContext.Block.COLLIDER);
    }

    /**
     * Callers must check first that player and level are non-null. A partial tick of 1.0F uses the
     * player's current pose.
     */
    private static BlockHitResult raycastBlock(
        Minecraft client,
        double reach,
        ClipContext.Block blockMode
    ) {
        Vec3 from = client.player.getEyePosition(1.0F);
        Vec3 dir = client.player.getViewVector(1.0F);
        Vec3 to = from.add(dir.x * reach, dir.y * reach, dir.z * reach);

        ClipContext ctx = new ClipContext(
            from,
            to,
            blockMode,
            ClipContext.Fluid.NONE,
            client.player
        );
        // When nothing is hit, clip gives a MISS result, not null, which is why callers check
        // getType.
        return client.level.clip(ctx);
    }
}
