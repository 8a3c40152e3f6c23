/*
 * Decides whether a face or edge of a block's highlight shape lies against the shape of a
 * neighbour in the same clump. A face or edge is given in the block's local 0..1 space as ranges
 * on two in-plane axes, A and B. The neighbour's boxes that touch the shared plane are flattened
 * into FaceRect rectangles on those axes. Coverage is decided by splitting the target at every
 * rectangle edge and testing each cell's midpoint. For UP and DOWN there is a looser extra test: a
 * neighbour of the same block type covers anything inside the footprint of its whole shape. Shapes
 * and block states come from BlockModelHighlightShapeCache.
 */
package com.rennotec.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shared geometry-only face analysis for block-model highlights.
 *
 * This utility only answers pure boolean/geometric questions about model-owned
 * faces and edges.
 */
final class BlockModelHighlightFaceCoverage {
    private BlockModelHighlightFaceCoverage() {}

    /**
     * Only faces on the block's outer plane for their direction can be shared: plane 0 for WEST,
     * DOWN and NORTH, plane 1 for the others, within 1e-6. An inner face of a partial shape
     * returns false, as do a null pos and a null or empty clump.
     */
    static boolean faceOnSharedClumpFace(BlockPos pos,
                                         Set<BlockPos> clumpPositions,
                                         Direction direction,
                                         double plane,
                                         double minA,
                                         double minB,
                                         double maxA,
                                         double maxB) {
        if (pos == null || clumpPositions == null || clumpPositions.isEmpty()) {
            return false;
        }
        return switch (direction) {
            case WEST -> nearly(plane, 0.0)
                    && neighborCoversFace(pos, clumpPositions, direction, minA, minB, maxA, maxB);
            case EAST -> nearly(plane, 1.0)
                    && neighborCoversFace(pos, clumpPositions, direction, minA, minB, maxA, maxB);
            // Vertical faces also accept a same-block neighbour whose footprint covers the face,
            // even when that neighbour's boxes do not reach the shared plane.
            case DOWN -> nearly(plane, 0.0)
                    && (sameBlockNeighborCoversHorizontalFace(pos, clumpPositions, direction, minA, minB, maxA, maxB)
                    || neighborCoversFace(pos, clumpPositions, direction, minA, minB, maxA, maxB));
            case UP -> nearly(plane, 1.0)
                    && (sameBlockNeighborCoversHorizontalFace(pos, clumpPositions, direction, minA, minB, maxA, maxB)
                    || neighborCoversFace(pos, clumpPositions, direction, minA, minB, maxA, maxB));
            case NORTH -> nearly(plane, 0.0)
                    && neighborCoversFace(pos, clumpPositions, direction, minA, minB, maxA, maxB);
            case SOUTH -> nearly(plane, 1.0)
                    && neighborCoversFace(pos, clumpPositions, direction, minA, minB, maxA, maxB);
        };
    }

    /**
     * Projects the neighbour's whole shape onto x–z and ignores height. So a bottom half-slab of
     * the same block below, with maxY 0.5, still covers a DOWN face that boundaryRects alone would
     * reject.
     */
    static boolean sameBlockNeighborCoversHorizontalFace(BlockPos pos,
                                                          Set<BlockPos> clumpPositions,
                                                          Direction direction,
                                                          double minX,
                                                          double minZ,
                                                          double maxX,
                                                          double maxZ) {
        BlockPos neighbor = pos.relative(direction);
        if (!sameBlockClumpNeighbor(pos, neighbor, clumpPositions)) {
            return false;
        }
        VoxelShape shape = BlockModelHighlightShapeCache.shape(neighbor);
        return shape != null && !shape.isEmpty()
                && rectsCover(minX, minZ, maxX, maxZ, horizontalProjectionRects(shape.toAabbs()));
    }

    /**
     * Uses the same projection test as the face version, but for one axis-aligned edge given by
     * its x and z end points.
     */
    static boolean sameBlockNeighborCoversHorizontalEdge(BlockPos pos,
                                                         Set<BlockPos> clumpPositions,
                                                         Direction direction,
                                                         double x1,
                                                         double z1,
                                                         double x2,
                                                         double z2) {
        BlockPos neighbor = pos.relative(direction);
        if (!sameBlockClumpNeighbor(pos, neighbor, clumpPositions)) {
            return false;
        }
        VoxelShape shape = BlockModelHighlightShapeCache.shape(neighbor);
        return shape != null && !shape.isEmpty()
                && edgeCovered(x1, z1, x2, z2, horizontalProjectionRects(shape.toAabbs()));
    }

    /**
     * Requires neighbor to be in the clump and both positions to hold non-air states of the same
     * Block. pos itself is not checked for clump membership, and a null state on either side gives
     * false.
     */
    static boolean sameBlockClumpNeighbor(BlockPos pos, BlockPos neighbor, Set<BlockPos> clumpPositions) {
        if (pos == null || neighbor == null || clumpPositions == null || !clumpPositions.contains(neighbor)) {
            return false;
        }
        net.minecraft.world.level.block.state.BlockState state = BlockModelHighlightShapeCache.blockState(pos);
        net.minecraft.world.level.block.state.BlockState neighborState = BlockModelHighlightShapeCache.blockState(neighbor);
        return state != null && neighborState != null
                && !state.isAir() && !neighborState.isAir()
                && state.getBlock() == neighborState.getBlock();
    }

    /**
     * Keeps only the neighbour's boxes that are flush with the side facing pos, so geometry set
     * back from the shared plane never covers the face.
     */
    static boolean neighborCoversFace(BlockPos pos,
                                       Set<BlockPos> clumpPositions,
                                       Direction direction,
                                       double minA,
                                       double minB,
                                       double maxA,
                                       double maxB) {
        BlockPos neighbor = pos.relative(direction);
        if (!clumpPositions.contains(neighbor)) {
            return false;
        }
        VoxelShape shape = BlockModelHighlightShapeCache.shape(neighbor);
        if (shape == null || shape.isEmpty()) {
            return false;
        }

        List<FaceRect> rects = boundaryRects(shape.toAabbs(), direction);
        return rectsCover(minA, minB, maxA, maxB, rects);
    }

    /**
     * A full-cube neighbour returns false here, a check neighborCoversFace does not make.
     * Otherwise the test mirrors the face case, using edgeCovered.
     */
    static boolean neighborCoversEdge(BlockPos pos,
                                       Set<BlockPos> clumpPositions,
                                       Direction direction,
                                       double a1,
                                       double b1,
                                       double a2,
                                       double b2) {
        BlockPos neighbor = pos.relative(direction);
        if (!clumpPositions.contains(neighbor)) {
            return false;
        }
        VoxelShape shape = BlockModelHighlightShapeCache.shape(neighbor);
        if (shape == null || shape.isEmpty()) {
            return false;
        }
        if (BlockModelHighlightShapeCache.isFullCube(neighbor)) {
            return false;
        }
        return edgeCovered(a1, b1, a2, b2, boundaryRects(shape.toAabbs(), direction));
    }

    /**
     * An axis-aligned rectangle on a face plane, with A and B the two in-plane axes.
     */
    private record FaceRect(double minA, double minB, double maxA, double maxB) {}

    /**
     * direction points from pos toward the neighbour, so WEST keeps the boxes touching the
     * neighbour's x=1 side and maps them to (z, y). Null boxes are skipped. Example: a WEST
     * neighbour whose boxes reach only x 0.5 yields no rects.
     */
    static List<FaceRect> boundaryRects(List<net.minecraft.world.phys.AABB> boxes, Direction direction) {
        List<FaceRect> rects = new ArrayList<>();
        for (net.minecraft.world.phys.AABB box : boxes) {
            if (box == null) {
                continue;
            }
            switch (direction) {
                case WEST -> {
                    if (nearly(box.maxX, 1.0)) {
                        rects.add(new FaceRect(box.minZ, box.minY, box.maxZ, box.maxY));
                    }
                }
                case EAST -> {
                    if (nearly(box.minX, 0.0)) {
                        rects.add(new FaceRect(box.minZ, box.minY, box.maxZ, box.maxY));
                    }
                }
                case DOWN -> {
                    if (nearly(box.maxY, 1.0)) {
                        rects.add(new FaceRect(box.minX, box.minZ, box.maxX, box.maxZ));
                    }
                }
                case UP -> {
                    if (nearly(box.minY, 0.0)) {
                        rects.add(new FaceRect(box.minX, box.minZ, box.maxX, box.maxZ));
                    }
                }
                case NORTH -> {
                    if (nearly(box.maxZ, 1.0)) {
                        rects.add(new FaceRect(box.minX, box.minY, box.maxX, box.maxY));
                    }
                }
                case SOUTH -> {
                    if (nearly(box.minZ, 0.0)) {
                        rects.add(new FaceRect(box.minX, box.minY, box.maxX, box.maxY));
                    }
                }
            }
        }
        return rects;
    }

    /**
     * Returns the (x, z) footprint of every non-null box, whatever its height.
     */
    static List<FaceRect> horizontalProjectionRects(List<net.minecraft.world.phys.AABB> boxes) {
        List<FaceRect> rects = new ArrayList<>();
        for (net.minecraft.world.phys.AABB box : boxes) {
            if (box != null) {
                rects.add(new FaceRect(box.minX, box.minZ, box.maxX, box.maxZ));
            }
        }
        return rects;
    }

    /**
     * Split coordinates come from the target bounds plus every overlapping rectangle edge clamped
     * into them. Each grid cell then lies wholly inside or outside each rectangle, so one midpoint
     * per cell decides coverage. Example: target 0..1 by 0..1 with rects [0,0.5]×[0,1] and
     * [0.5,1]×[0,1] gives A splits 0, 0.5, 1, and the midpoints (0.25, 0.5) and (0.75, 0.5) each
     * fall in one rect, so the result is true. Empty rects give false. A zero-width target has no
     * cells and gives true.
     */
    static boolean rectsCover(double minA, double minB, double maxA, double maxB, List<FaceRect> rects) {
        if (rects.isEmpty()) {
            return false;
        }

        List<Double> as = new ArrayList<>();
        List<Double> bs = new ArrayList<>();
        addCoord(as, minA);
        addCoord(as, maxA);
        addCoord(bs, minB);
        addCoord(bs, maxB);
        for (FaceRect rect : rects) {
            // Rectangles that only touch the target or lie outside it add no splits, but they stay
            // in rects for the midpoint test.
            if (rect.maxA() <= minA || rect.minA() >= maxA || rect.maxB() <= minB || rect.minB() >= maxB) {
                continue;
            }
            addCoord(as, clamp(rect.minA(), minA, maxA));
            addCoord(as, clamp(rect.maxA(), minA, maxA));
            addCoord(bs, clamp(rect.minB(), minB, maxB));
            addCoord(bs, clamp(rect.maxB(), minB, maxB));
        }
        as.sort(Double::compare);
        bs.sort(Double::compare);

        for (int a = 0; a < as.size() - 1; a++) {
            double ca = midpoint(as.get(a), as.get(a + 1));
            for (int b = 0; b < bs.size() - 1; b++) {
                double cb = midpoint(bs.get(b), bs.get(b + 1));
                if (!pointCovered(ca, cb, rects)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only axis-parallel edges are tested, and a diagonal edge returns false. When A is constant
     * the edge runs along B, and the other way round.
     */
    static boolean edgeCovered(double a1, double b1, double a2, double b2, List<FaceRect> rects) {
        if (rects.isEmpty()) {
            return false;
        }
        if (nearly(a1, a2)) {
            return lineCovered(a1, Math.min(b1, b2), Math.max(b1, b2), false, rects);
        }
        if (nearly(b1, b2)) {
            return lineCovered(b1, Math.min(a1, a2), Math.max(a1, a2), true, rects);
        }
        return false;
    }

    /**
     * A one-dimensional form of rectsCover. A rectangle counts if the constant coordinate lies
     * within its bounds inclusive, so an edge lying on a rectangle's border is covered. Each
     * midpoint must fall strictly inside the rectangle along the line. Example: constant 1.0,
     * running along A from 0 to 1, with a rect spanning A 0..1 and B 0..1, gives coords 0 and 1;
     * the midpoint 0.5 is inside, so true.
     */
    static boolean lineCovered(double constant, double min, double max, boolean alongA, List<FaceRect> rects) {
        List<Double> coords = new ArrayList<>();
        addCoord(coords, min);
        addCoord(coords, max);
        for (FaceRect rect : rects) {
            boolean crosses = alongA
                    ? constant >= rect.minB() && constant <= rect.maxB()
                    : constant >= rect.minA() && constant <= rect.maxA();
            if (!crosses) {
                continue;
            }
            double rMin = alongA ? rect.minA() : rect.minB();
            double rMax = alongA ? rect.maxA() : rect.maxB();
            if (rMax <= min || rMin >= max) {
                continue;
            }
            addCoord(coords, clamp(rMin, min, max));
            addCoord(coords, clamp(rMax, min, max));
        }
        coords.sort(Double::compare);
        for (int i = 0; i < coords.size() - 1; i++) {
            double c = midpoint(coords.get(i), coords.get(i + 1));
            boolean covered = false;
            for (FaceRect rect : rects) {
                if (alongA) {
                    covered = constant >= rect.minB() && constant <= rect.maxB()
                            && c > rect.minA() && c < rect.maxA();
                } else {
                    covered = constant >= rect.minA() && constant <= rect.maxA()
                            && c > rect.minB() && c < rect.maxB();
                }
                if (covered) {
                    break;
                }
            }
            if (!covered) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses strict bounds, so a point on a rectangle edge is not covered. The callers pass cell
     * midpoints, which never sit on a split coordinate.
     */
    static boolean pointCovered(double a, double b, List<FaceRect> rects) {
        for (FaceRect rect : rects) {
            if (a > rect.minA() && a < rect.maxA() && b > rect.minB() && b < rect.maxB()) {
                return true;
            }
        }
        return false;
    }

    static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Skips a value within 1e-6 of one already present, so near-equal bounds do not create sliver
     * cells. It does not keep the list sorted; callers sort afterwards.
     */
    private static void addCoord(List<Double> coords, double coord) {
        for (double existing : coords) {
            if (nearly(existing, coord)) {
                return;
            }
        }
        coords.add(coord);
    }

    private static double midpoint(double a, double b) {
        return (a + b) * 0.5;
    }

    /**
     * Uses a tolerance of 1e-6 for matching planes and coordinates, ten times the probe offset in
     * BlockModelClumpBoundary.
     */
    private static boolean nearly(double a, double b) {
        return Math.abs(a - b) <= 0.000001;
    }
}
