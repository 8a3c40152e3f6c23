// Stand-in for Minecraft's net.minecraft.world.level.Level: a dimension's blocks (air where none is set), players and time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A concrete level that keeps non-air states in a map keyed by position; Minecraft's Level is
 * abstract and reads blocks from loaded chunks.
 */
public class Level {
    private static final Identifier DIMENSION_REGISTRY = Identifier.withDefaultNamespace("dimension");
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION_REGISTRY, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION_REGISTRY, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(DIMENSION_REGISTRY, Identifier.withDefaultNamespace("the_end"));

    private static final int MIN_Y = -64;
    private static final int MAX_Y = 319;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final List<Player> players = new ArrayList<>();
    private long gameTime;

    public Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        // Unset positions read as plain air even below or above the build height, where Minecraft
        // returns void air instead.
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /**
     * Only the block map changes: there are no update flags and no neighbour updates, and the
     * block entity stays, unlike Minecraft, where replacing a block drops its block entity.
     */
    public boolean setBlock(BlockPos pos, BlockState state) {
        if (!hasChunkAt(pos)) {
            return false;
        }
        BlockPos key = pos.immutable();
        if (state.isAir()) {
            blocks.remove(key);
        } else {
            blocks.put(key, state);
        }
        return true;
    }

    /** Every column is loaded; only the build height limits where blocks can be. */
    public boolean hasChunkAt(BlockPos pos) {
        return pos.getY() >= MIN_Y && pos.getY() <= MAX_Y;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void tick() {
        gameTime++;
    }

    public List<Player> players() {
        return players;
    }

    /** Walks the blocks along the ray and returns the first shape face it enters, or a miss at its end. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x);
        int endY = (int) Math.floor(to.y);
        int endZ = (int) Math.floor(to.z);
        int stepX = (int) Math.signum(delta.x);
        int stepY = (int) Math.signum(delta.y);
        int stepZ = (int) Math.signum(delta.z);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1 / delta.x);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1 / delta.y);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1 / delta.z);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? 1 - (from.x - x) : from.x - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? 1 - (from.y - y) : from.y - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? 1 - (from.z - z) : from.z - z);
        for (int guard = 0; guard < 10000; guard++) {
            BlockHitResult hit = clipBlock(context, new BlockPos(x, y, z), from, to);
            if (hit != null) {
                return hit;
            }
            if (x == endX && y == endY && z == endZ) {
                break;
            }
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                if (tMaxX > 1) {
                    break;
                }
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                if (tMaxY > 1) {
                    break;
                }
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1) {
                    break;
                }
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        Direction facing = facing(delta);
        // The miss faces along the ray, from start to end; Minecraft takes the nearest direction
        // of from minus to, the reverse, so code reading a miss's direction sees the opposite face
        // here.
        return BlockHitResult.miss(to, facing, BlockPos.containing(to.x, to.y, to.z));
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return null;
        }
        Vec3 best = null;
        AABB bestBox = null;
        for (AABB local : context.getBlockShape(state, this, pos).toAabbs()) {
            AABB box = local.move(pos);
            Vec3 point = box.clip(from, to).orElse(null);
            if (point != null && (best == null || point.distanceToSqr(from) < best.distanceToSqr(from))) {
                best = point;
                bestBox = box;
            }
        }
        if (best == null) {
            return null;
        }
        boolean inside = bestBox.contains(from);
        return new BlockHitResult(best, face(bestBox, best, to.subtract(from)), pos, inside);
    }

    private static Direction face(AABB box, Vec3 p, Vec3 delta) {
        double eps = 1.0E-7;
        if (delta.x > 0 && Math.abs(p.x - box.minX) < eps) return Direction.WEST;
        if (delta.x < 0 && Math.abs(p.x - box.maxX) < eps) return Direction.EAST;
        if (delta.y > 0 && Math.abs(p.y - box.minY) < eps) return Direction.DOWN;
        if (delta.y < 0 && Math.abs(p.y - box.maxY) < eps) return Direction.UP;
        if (delta.z > 0 && Math.abs(p.z - box.minZ) < eps) return Direction.NORTH;
        if (delta.z < 0 && Math.abs(p.z - box.maxZ) < eps) return Direction.SOUTH;
        return facing(delta).getOpposite();
    }

    private static Direction facing(Vec3 d) {
        double ax = Math.abs(d.x);
        double ay = Math.abs(d.y);
        double az = Math.abs(d.z);
        if (ax >= ay && ax >= az) {
            return d.x > 0 ? Direction.EAST : Direction.WEST;
        }
        if (ay >= az) {
            return d.y > 0 ? Direction.UP : Direction.DOWN;
        }
        return d.z > 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
