package com.rennotec.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Highlights that follow the shape of the marked block (a slab, a fence, stairs) instead of a full
 * cube. Shapes come from BlockModelHighlightShapeCache; faces hidden inside a block's own boxes or
 * against clump neighbours are left out.
 */
public final class BlockModelHighlightGeometry {
    /** Faces are pushed out along their normal by this much, as the cube highlights are. */
    private static final double EXPAND = 0.002;

    private BlockModelHighlightGeometry() {
    }

    public static BlockModelShape captureCurrentShapeData(BlockPos pos) {
        return BlockModelHighlightShapeCache.captureCurrent(pos);
    }

    public static BlockModelShape captureCurrentOrStoredShapeData(BlockPos pos, BlockModelShape stored) {
        return BlockModelHighlightShapeCache.captureCurrentOrStored(pos, stored);
    }

    public static void refreshShapeCache(BlockPos pos, BlockModelShape fallbackShape) {
        BlockModelHighlightShapeCache.refresh(pos, fallbackShape);
    }

    /** Forgets remembered shapes, including the ones stored on waypoints and clump members. */
    public static void clearLastAirShapeCache() {
        BlockModelHighlightShapeCache.clear();
    }

    static boolean hasModelShape(BlockPos pos) {
        VoxelShape shape = BlockModelHighlightShapeCache.shape(pos);
        return shape != null && !shape.isEmpty();
    }

    static boolean isFullCubeShape(BlockPos pos) {
        return BlockModelHighlightShapeCache.isFullCube(pos);
    }

    static boolean allFullCube(Set<BlockPos> positions) {
        return BlockModelHighlightShapeCache.allFullCube(positions);
    }

    static boolean containsPoint(Set<BlockPos> positions, Vec3 worldPoint, double expand) {
        return BlockModelHighlightShapeCache.containsPoint(positions, worldPoint, expand);
    }

    static boolean containsPointOrFallback(BlockPos pos, Vec3 worldPoint, double expand) {
        return BlockModelHighlightShapeCache.containsPointOrFallback(pos, worldPoint, expand);
    }

    /** True when the occupied neighbour across dir fills the whole shared face. */
    static boolean neighborCoversFullFace(BlockPos pos, Set<BlockPos> occupiedPositions, Direction dir) {
        return BlockModelHighlightFaceCoverage.neighborCoversFace(pos, occupiedPositions, dir, 0.0, 0.0, 1.0, 1.0);
    }

    /**
     * Fills the block's shape. Returns false, drawing nothing, when the block has no shape, so the
     * caller can draw the plain box.
     */
    static boolean renderFill(PoseStack matrices, VertexConsumer consumer, BlockPos pos, Vec3 cameraPos, int rgb, int alpha) {
        if (!hasModelShape(pos)) return false;
        renderClumpFill(matrices, consumer, Set.of(pos), Set.of(pos), cameraPos, rgb, alpha);
        return true;
    }

    /**
     * Outlines the block's shape. Returns false, drawing nothing, when the block has no shape.
     */
    static boolean renderOutline(PoseStack matrices, VertexConsumer consumer, BlockPos pos, Vec3 cameraPos,
                                 int rgb, int alpha, float lineWidth) {
        if (!hasModelShape(pos)) return false;
        ClumpModelOutline.render(matrices.last(), consumer, Set.of(pos), cameraPos, rgb, alpha, lineWidth);
        return true;
    }

    /**
     * Fills the shapes of modelPositions. A face piece is left out where solid continues beyond it,
     * in the block's own boxes or in a clump member among positions.
     */
    static void renderClumpFill(PoseStack matrices, VertexConsumer consumer, Set<BlockPos> modelPositions,
                                Set<BlockPos> positions, Vec3 cameraPos, int rgb, int alpha) {
        if (alpha <= 0 || modelPositions == null || modelPositions.isEmpty()) return;
        PoseStack.Pose pose = matrices.last();
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        for (BlockPos pos : modelPositions) {
            VoxelShape shape = BlockModelHighlightShapeCache.shape(pos);
            if (shape == null || shape.isEmpty()) continue;
            List<AABB> boxes = shape.toAabbs();
            BlockModelClumpBoundary boundary = BlockModelClumpBoundary.at(pos, boxes, positions);
            for (AABB box : boxes) {
                for (Direction dir : Direction.values()) {
                    renderFace(pose, consumer, pos, positions, boundary, box, dir, cameraPos, r, g, b, alpha);
                }
            }
        }
    }

    /**
     * The face is cut at every box edge of the region, so each piece is wholly covered or wholly
     * open. Axes a,b follow the coverage classes: Z,Y for WEST/EAST, X,Z for DOWN/UP and X,Y for
     * NORTH/SOUTH.
     */
    private static void renderFace(PoseStack.Pose pose, VertexConsumer consumer, BlockPos pos, Set<BlockPos> positions,
                                   BlockModelClumpBoundary boundary, AABB box, Direction dir, Vec3 cameraPos,
                                   int r, int g, int b, int alpha) {
        boolean alongX = dir == Direction.WEST || dir == Direction.EAST;
        boolean alongY = dir == Direction.DOWN || dir == Direction.UP;
        boolean alongZ = dir == Direction.NORTH || dir == Direction.SOUTH;
        double plane = switch (dir) {
            case WEST -> box.minX;
            case EAST -> box.maxX;
            case DOWN -> box.minY;
            case UP -> box.maxY;
            case NORTH -> box.minZ;
            case SOUTH -> box.maxZ;
        };
        List<Double> xs = range(alongX ? plane : box.minX, alongX ? plane : box.maxX);
        List<Double> ys = range(alongY ? plane : box.minY, alongY ? plane : box.maxY);
        List<Double> zs = range(alongZ ? plane : box.minZ, alongZ ? plane : box.maxZ);
        boundary.subdivide(xs, ys, zs);
        List<Double> as = alongX ? zs : xs;
        List<Double> bs = alongY ? zs : ys;
        for (int i = 0; i + 1 < as.size(); i++) {
            for (int j = 0; j + 1 < bs.size(); j++) {
                double minA = as.get(i), maxA = as.get(i + 1), minB = bs.get(j), maxB = bs.get(j + 1);
                if (boundary.coversFace(dir, plane, minA, minB, maxA, maxB)
                        || BlockModelHighlightFaceCoverage.faceOnSharedClumpFace(pos, positions, dir, plane, minA, minB, maxA, maxB)) {
                    continue;
                }
                quad(pose, consumer, pos, dir, plane, minA, minB, maxA, maxB, cameraPos, r, g, b, alpha);
            }
        }
    }

    private static List<Double> range(double min, double max) {
        List<Double> coords = new ArrayList<>();
        coords.add(min);
        coords.add(max);
        return coords;
    }

    /**
     * Emits one face piece, camera-relative and pushed out by EXPAND. The corner order per facing
     * matches ClumpCubeHighlightGeometry, and the corners are emitted 1, 4, 3, 2 as there.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer consumer, BlockPos pos, Direction dir, double plane,
                             double minA, double minB, double maxA, double maxB, Vec3 cameraPos,
                             int r, int g, int b, int alpha) {
        double ox = pos.getX() - cameraPos.x;
        double oy = pos.getY() - cameraPos.y;
        double oz = pos.getZ() - cameraPos.z;
        double off = dir == Direction.EAST || dir == Direction.UP || dir == Direction.SOUTH ? EXPAND : -EXPAND;
        float[][] c = switch (dir) {
            case NORTH, SOUTH -> {
                float z = (float) (oz + plane + off);
                float x0 = (float) (ox + minA), x1 = (float) (ox + maxA), y0 = (float) (oy + minB), y1 = (float) (oy + maxB);
                yield dir == Direction.NORTH
                        ? new float[][] {{x0, y0, z}, {x1, y0, z}, {x1, y1, z}, {x0, y1, z}}
                        : new float[][] {{x0, y0, z}, {x0, y1, z}, {x1, y1, z}, {x1, y0, z}};
            }
            case WEST, EAST -> {
                float x = (float) (ox + plane + off);
                float z0 = (float) (oz + minA), z1 = (float) (oz + maxA), y0 = (float) (oy + minB), y1 = (float) (oy + maxB);
                yield dir == Direction.WEST
                        ? new float[][] {{x, y0, z0}, {x, y1, z0}, {x, y1, z1}, {x, y0, z1}}
                        : new float[][] {{x, y0, z0}, {x, y0, z1}, {x, y1, z1}, {x, y1, z0}};
            }
            case DOWN, UP -> {
                float y = (float) (oy + plane + off);
                float x0 = (float) (ox + minA), x1 = (float) (ox + maxA), z0 = (float) (oz + minB), z1 = (float) (oz + maxB);
                yield dir == Direction.DOWN
                        ? new float[][] {{x0, y, z0}, {x0, y, z1}, {x1, y, z1}, {x1, y, z0}}
                        : new float[][] {{x0, y, z0}, {x1, y, z0}, {x1, y, z1}, {x0, y, z1}};
            }
        };
        for (int i : new int[] {0, 3, 2, 1}) {
            CompatVertex.positionColor(consumer, pose, c[i][0], c[i][1], c[i][2], r, g, b, alpha);
        }
    }
}
