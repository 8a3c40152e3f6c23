/*
 * Keeps a highlight shape for each waypoint block position that outlives the block itself. While a
 * non-air block stands at a position, its live outline shape is read from the client level,
 * written into the waypoint's stored shape data and cached in memory; once the block is gone, the
 * stored or cached shape is returned instead. The lookup methods first call ensureCurrentLevel,
 * which empties the memory cache whenever the client level object changes. Stored data lives on
 * the waypoint for NORMAL waypoints and on the matching clump member for CLUMP waypoints.
 * Point-containment and full-cube checks are built on top of shape.
 */
package com.rennotec.client;

import com.rennotec.WaypointsClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

final class BlockModelHighlightShapeCache {

    /**
     * Keys are always immutable positions, so a mutable BlockPos passed in cannot change a key
     * after insertion; entries live only in memory.
     */
    private static final Map<BlockPos, VoxelShape> LAST_NON_AIR_SHAPES = new HashMap<>();

    /**
     * Level the memory cache was filled for, compared by identity in ensureCurrentLevel.
     */
    private static Level cachedLevel = null;

    private BlockModelHighlightShapeCache() {}

    /**
     * Drops both the memory cache and every shape stored on waypoints and clump members, so later
     * lookups at air positions find nothing until a block is seen there again.
     */
    static void clear() {

        LAST_NON_AIR_SHAPES.clear();
        clearStoredShapeData();
    }

    /**
     * The cached entry is removed first so that, if the block is now air or shapeless, no stale
     * memory shape survives and fallbackShape, possibly null, is what gets stored on the waypoint.
     */
    static void refresh(BlockPos pos, BlockModelShape fallbackShape) {

        if (pos == null || !ensureCurrentLevel()) return;

        BlockPos p = pos.immutable();
        LAST_NON_AIR_SHAPES.remove(p);

        VoxelShape live = currentNonAirShape(p);
        if (live != null && !live.isEmpty()) {
            setStoredShapeData(p, BlockModelShape.fromVoxelShape(live));
            LAST_NON_AIR_SHAPES.put(p, live);
        } else {
            setStoredShapeData(p, fallbackShape);
        }
    }

    /**
     * Null when there is no level, the position is air, or the shape has no boxes left after
     * normalization, since fromVoxelShape returns null for those.
     */
    static BlockModelShape captureCurrent(BlockPos pos) {
        if (pos == null || !ensureCurrentLevel()) return null;
        return BlockModelShape.fromVoxelShape(currentNonAirShape(pos));
    }

    /**
     * Prefers the live shape and otherwise returns a copy of stored, so the caller never receives
     * the stored instance itself.
     */
    static BlockModelShape captureCurrentOrStored(BlockPos pos, BlockModelShape stored) {

        BlockModelShape live = captureCurrent(pos);
        return live != null ? live : BlockModelShape.copy(stored);
    }

    /**
     * Resolves in three steps: a live non-air block wins and is written to both stores; otherwise
     * the waypoint's stored shape is used and mirrored into the cache; otherwise the last cached
     * shape, which may be null.
     */
    static VoxelShape shape(BlockPos pos) {
        if (pos == null || !ensureCurrentLevel()) return null;

        BlockState state = blockState(pos);
        if (state != null && !state.isAir()) {

            VoxelShape live = currentNonAirShape(pos);
            if (live != null && !live.isEmpty()) {
                setStoredShapeData(pos, BlockModelShape.fromVoxelShape(live));
                LAST_NON_AIR_SHAPES.put(pos.immutable(), live);
            }
            // A non-air block whose outline and collision shapes are both empty returns that empty
            // shape here without consulting stored data.
            return live;
        }

        BlockModelShape stored = storedShapeData(pos);
        if (stored != null) {
            VoxelShape storedShape = stored.toVoxelShape();
            if (storedShape != null && !storedShape.isEmpty()) {
                LAST_NON_AIR_SHAPES.put(pos.immutable(), storedShape);
                return storedShape;
            }
        }

        return LAST_NON_AIR_SHAPES.get(pos.immutable());
    }

    /**
     * Full only when the shape is a single box spanning 0..1 on every axis within 1e-6; a bottom
     * slab with maxY 0.5 fails, and so does any shape that toAabbs returns as several boxes, even
     * if they fill the block.
     */
    static boolean isFullCube(BlockPos pos) {
        VoxelShape shape = shape(pos);
        if (shape == null || shape.isEmpty()) return false;
        List<AABB> boxes = shape.toAabbs();
        if (boxes.size() != 1) return false;
        AABB box = boxes.get(0);
        return nearly(box.minX, 0.0)
                && nearly(box.minY, 0.0)
                && nearly(box.minZ, 0.0)
                && nearly(box.maxX, 1.0)
                && nearly(box.maxY, 1.0)
                && nearly(box.maxZ, 1.0);
    }

    static boolean allFullCube(Set<BlockPos> positions) {
        // A null or empty set gives false rather than the vacuous true.
        if (positions == null || positions.isEmpty()) return false;
        for (BlockPos pos : positions) {
            if (!isFullCube(pos)) return false;
        }
        return true;
    }

    static boolean containsPoint(BlockPos pos, Vec3 worldPoint, double expand) {
        return containsPoint(shape(pos), pos, worldPoint, expand);
    }

    static boolean containsPoint(Set<BlockPos> positions, Vec3 worldPoint, double expand) {
        if (positions == null || worldPoint == null) return false;
        for (BlockPos pos : positions) {
            if (containsPoint(pos, worldPoint, expand)) return true;
        }
        return false;
    }

    /**
     * When no shape is known, or it is empty, the whole block cube grown by expand is tested
     * instead.
     */
    static boolean containsPointOrFallback(BlockPos pos, Vec3 worldPoint, double expand) {
        VoxelShape shape = shape(pos);
        if (shape == null || shape.isEmpty()) {
            return containsExpandedBlock(pos, worldPoint, expand);
        }
        return containsPoint(shape, pos, worldPoint, expand);
    }

    private static boolean containsPoint(VoxelShape shape, BlockPos pos, Vec3 worldPoint, double expand) {
        if (shape == null || shape.isEmpty() || pos == null || worldPoint == null) return false;

        // Moves the point into block-local space, where box bounds lie in 0..1; pos (10, 64, -3)
        // and point (10.5, 64.2, -2.5) give (0.5, 0.2, 0.5).
        double localX = worldPoint.x - pos.getX();
        double localY = worldPoint.y - pos.getY();
        double localZ = worldPoint.z - pos.getZ();

        // Bounds are inclusive and every box is grown by expand on each side, so a negative expand
        // shrinks them; a hit on any single box is enough.
        for (AABB box : shape.toAabbs()) {
            if (localX >= box.minX - expand && localX <= box.maxX + expand
                    && localY >= box.minY - expand && localY <= box.maxY + expand
                    && localZ >= box.minZ - expand && localZ <= box.maxZ + expand) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same inclusive test against the unit cube at pos, done in world coordinates.
     */
    private static boolean containsExpandedBlock(BlockPos pos, Vec3 point, double expand) {
        return pos != null && point != null
                && point.x >= pos.getX() - expand && point.x <= pos.getX() + 1.0 + expand
                && point.y >= pos.getY() - expand && point.y <= pos.getY() + 1.0 + expand
                && point.z >= pos.getZ() - expand && point.z <= pos.getZ() + 1.0 + expand;
    }

    /**
     * Returns false when no client level is loaded, which callers treat as no shape. A different
     * level object clears the memory cache, because its positions would refer to unrelated blocks;
     * stored waypoint data is left as is.
     */
    private static boolean ensureCurrentLevel() {
        Minecraft mc = Minecraft.getInstance();
        Level level = mc != null ? mc.level : null;
        if (level == null) return false;

        if (cachedLevel != level) {

            cachedLevel = level;
            LAST_NON_AIR_SHAPES.clear();
        }
        return true;
    }

    /**
     * Uses the outline shape with an empty collision context and falls back to the collision shape
     * when the outline is empty; air or a missing level give null.
     */
    private static VoxelShape currentNonAirShape(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        Level level = mc != null ? mc.level : null;
        if (level == null || pos == null) return null;

        BlockState state = level.getBlockState(pos);
        if (state == null || state.isAir()) return null;

        VoxelShape shape = state.getShape(level, pos, CollisionContext.empty());
        if (shape == null || shape.isEmpty()) {
            shape = state.getCollisionShape(level, pos, CollisionContext.empty());
        }
        return shape;
    }

    /**
     * NORMAL waypoints keep the shape on the waypoint, CLUMP waypoints on the member whose
     * position equals pos; any other type has no stored shape.
     */
    private static BlockModelShape storedShapeData(BlockPos pos) {
        WaypointManager mgr = waypointManager();
        if (mgr == null || pos == null) return null;

        Waypoint wp = mgr.getWaypointAt(pos);
        if (wp == null) return null;

        if (wp.getType() == Waypoint.Type.NORMAL) {
            return wp.getBlockModelShape();
        }

        if (wp.getType() == Waypoint.Type.CLUMP) {
            ClumpData clump = mgr.getClumpData(wp.getId());
            ClumpData.Member member = clump != null ? clump.getMembersByPos().get(pos) : null;
            return member != null ? member.blockModelShape() : null;
        }

        return null;
    }

    /**
     * Writes only when the new data differs by sameShape, so repeated lookups of an unchanged
     * block do not rewrite the waypoint; for a clump, the member returned by withBlockModelShape
     * is stored through putMember. Unknown positions and other types are ignored.
     */
    private static void setStoredShapeData(BlockPos pos, BlockModelShape shapeData) {
        WaypointManager mgr = waypointManager();
        if (mgr == null || pos == null) return;

        Waypoint wp = mgr.getWaypointAt(pos);
        if (wp == null) return;

        if (wp.getType() == Waypoint.Type.NORMAL) {
            if (!sameShape(wp.getBlockModelShape(), shapeData)) {
                wp.setBlockModelShape(shapeData);

            }
            return;
        }

        if (wp.getType() == Waypoint.Type.CLUMP) {
            ClumpData clump = mgr.getClumpData(wp.getId());
            ClumpData.Member member = clump != null ? clump.getMembersByPos().get(pos) : null;
            if (member != null && !sameShape(member.blockModelShape(), shapeData)) {
                clump.putMember(member.withBlockModelShape(shapeData));

            }
        }
    }

    private static void clearStoredShapeData() {
        WaypointManager mgr = waypointManager();
        if (mgr == null) return;

        for (Waypoint wp : mgr.getInternal()) {
            if (wp == null) continue;
            wp.clearBlockModelShape();

            if (wp.getType() != Waypoint.Type.CLUMP) continue;
            ClumpData clump = mgr.getClumpData(wp.getId());
            if (clump == null) continue;

            // Loops over a copy of the members so that the putMember calls cannot change the
            // collection being iterated.
            List<ClumpData.Member> members = new ArrayList<>(clump.getMembersByPos().values());
            for (ClumpData.Member member : members) {
                if (member == null) continue;
                clump.putMember(member.withBlockModelShape(null));
            }
        }
    }

    /**
     * Any Throwable raised while reading the static field, such as a class initialization error,
     * gives null, which every caller treats as no stored data.
     */
    private static WaypointManager waypointManager() {
        try {

            return WaypointsClient.waypointManager;

        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Unlike the lookups above, this does not call ensureCurrentLevel, so it never clears the
     * cache.
     */
    static BlockState blockState(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        Level level = mc != null ? mc.level : null;
        return level != null && pos != null ? level.getBlockState(pos) : null;
    }

    /**
     * Two nulls match; a non-null a matches null only when a has no valid boxes, since sameAs
     * treats null as an empty list.
     */
    private static boolean sameShape(BlockModelShape a, BlockModelShape b) {
        return a == null ? b == null : a.sameAs(b);
    }

    private static boolean nearly(double a, double b) {
        return Math.abs(a - b) <= 1.0e-6;
    }
}
