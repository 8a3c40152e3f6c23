/*
 * Models the solid volume around one block in that block's local 0..1 coordinates. That volume is
 * the block's own boxes plus the boxes of any of its 26 neighbours in the same clump, each shifted
 * by its offset. Callers build it with at(), pass face grids through subdivide() so neighbour box
 * bounds become split points, then ask coversFace() whether a face cell is buried by adjacent
 * solid and edgeNormals() which outward directions an edge borders. Every answer comes from
 * probing points nudged SAMPLE off a plane, because contains() treats box surfaces as outside.
 */
package com.rennotec.client;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.shapes.VoxelShape;

final class BlockModelClumpBoundary {
    /**
     * The distance a probe point is nudged off a plane, and also the tolerance under which two
     * split coordinates count as one.
     */
    private static final double SAMPLE = 0.0000001;
    private final List<net.minecraft.world.phys.AABB> boxes;

    BlockModelClumpBoundary(List<net.minecraft.world.phys.AABB> boxes) {
        this.boxes = boxes;
    }

    /**
     * Only neighbours in clump add boxes, and a null clump leaves just the own boxes. A clump
     * neighbour whose shape is null or empty counts as a full unit cube, so every clump member
     * adds solid.
     */
    static BlockModelClumpBoundary at(BlockPos pos, List<net.minecraft.world.phys.AABB> own,
                                      Set<BlockPos> clump) {
        List<net.minecraft.world.phys.AABB> boxes = new ArrayList<>(own);
        if (clump != null) {
            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        if (x == 0 && y == 0 && z == 0) {
                            continue;
                        }
                        BlockPos neighbor = pos.offset(x, y, z);
                        if (!clump.contains(neighbor)) {
                            continue;
                        }
                        VoxelShape shape = BlockModelHighlightShapeCache.shape(neighbor);
                        List<net.minecraft.world.phys.AABB> neighborBoxes = shape == null || shape.isEmpty()
                                ? List.of(new net.minecraft.world.phys.AABB(0, 0, 0, 1, 1, 1))
                                : shape.toAabbs();
                        for (net.minecraft.world.phys.AABB box : neighborBoxes) {
                            boxes.add(box.move(x, y, z));
                        }
                    }
                }
            }
        }
        return new BlockModelClumpBoundary(boxes);
    }

    /**
     * Adds each box bound that lies strictly inside an axis list's current range, so a face splits
     * where neighbour geometry starts or ends. Each list must already hold its two end values in
     * ascending order.
     */
    void subdivide(List<Double> xs, List<Double> ys, List<Double> zs) {
        for (net.minecraft.world.phys.AABB box : boxes) {
            addInside(xs, box.minX);
            addInside(xs, box.maxX);
            addInside(ys, box.minY);
            addInside(ys, box.maxY);
            addInside(zs, box.minZ);
            addInside(zs, box.maxZ);
        }
    }

    /**
     * Skips values at or beyond either end and values within SAMPLE of an existing coordinate.
     * Re-sorting after each insert keeps the first and last entries as the range ends.
     */
    private static void addInside(List<Double> coords, double value) {
        if (value <= coords.get(0) || value >= coords.get(coords.size() - 1)) {
            return;
        }
        for (double coord : coords) {
            if (Math.abs(coord - value) < SAMPLE) {
                return;
            }
        }
        coords.add(value);
        coords.sort(Double::compare);
    }

    /**
     * Probes the centre of the face cell just past the plane, on the side the face points to. For
     * WEST and EAST, b is passed as y and a as z.
     */
    boolean coversFace(Direction direction, double plane, double minA, double minB, double maxA, double maxB) {
        double a = (minA + maxA) * 0.5;
        double b = (minB + maxB) * 0.5;
        return switch (direction) {
            case WEST -> contains(plane - SAMPLE, b, a);
            case EAST -> contains(plane + SAMPLE, b, a);
            case DOWN -> contains(a, plane - SAMPLE, b);
            case UP -> contains(a, plane + SAMPLE, b);
            case NORTH -> contains(a, b, plane - SAMPLE);
            case SOUTH -> contains(a, b, plane + SAMPLE);
        };
    }

    /**
     * Finds the axis the edge runs along from whichever coordinate differs between its end points.
     * It then probes the four quadrants around the edge midpoint in the other two axes.
     */
    EnumSet<Direction> edgeNormals(double x1, double y1, double z1, double x2, double y2, double z2) {
        double x = (x1 + x2) * 0.5;
        double y = (y1 + y2) * 0.5;
        double z = (z1 + z2) * 0.5;
        if (x1 != x2) {
            return normals(
                    contains(x, y - SAMPLE, z - SAMPLE),
                    contains(x, y + SAMPLE, z - SAMPLE),
                    contains(x, y - SAMPLE, z + SAMPLE),
                    contains(x, y + SAMPLE, z + SAMPLE),
                    Direction.DOWN, Direction.UP,
                    Direction.NORTH, Direction.SOUTH);
        }
        if (y1 != y2) {
            return normals(
                    contains(x - SAMPLE, y, z - SAMPLE),
                    contains(x + SAMPLE, y, z - SAMPLE),
                    contains(x - SAMPLE, y, z + SAMPLE),
                    contains(x + SAMPLE, y, z + SAMPLE),
                    Direction.WEST, Direction.EAST,
                    Direction.NORTH, Direction.SOUTH);
        }
        return normals(
                contains(x - SAMPLE, y - SAMPLE, z),
                contains(x + SAMPLE, y - SAMPLE, z),
                contains(x - SAMPLE, y + SAMPLE, z),
                contains(x + SAMPLE, y + SAMPLE, z),
                Direction.WEST, Direction.EAST,
                Direction.DOWN, Direction.UP);
    }

    /**
     * Each pair of neighbouring quadrants that disagree marks a surface, and the added direction
     * faces away from the solid one. Example: for an x-edge with only the (y-, z-) quadrant solid,
     * nn is true and the rest are false, so nn≠pn adds UP and nn≠np adds SOUTH.
     */
    private static EnumSet<Direction> normals(boolean nn, boolean pn, boolean np, boolean pp,
                                              Direction negativeA, Direction positiveA,
                                              Direction negativeB, Direction positiveB) {
        EnumSet<Direction> result = EnumSet.noneOf(Direction.class);
        if (nn != pn) result.add(nn ? positiveA : negativeA);
        if (np != pp) result.add(np ? positiveA : negativeA);
        if (nn != np) result.add(nn ? positiveB : negativeB);
        if (pn != pp) result.add(pn ? positiveB : negativeB);
        return result;
    }

    /**
     * The strict inequalities make a point on a box surface count as outside, which is why every
     * probe is offset by SAMPLE.
     */
    private boolean contains(double x, double y, double z) {
        for (net.minecraft.world.phys.AABB box : boxes) {
            if (x > box.minX && x < box.maxX
                    && y > box.minY && y < box.maxY
                    && z > box.minZ && z < box.maxZ) {
                return true;
            }
        }
        return false;
    }
}
