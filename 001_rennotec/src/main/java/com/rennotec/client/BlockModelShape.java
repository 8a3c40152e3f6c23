/*
 * Holds a block's shape as a list of boxes and keeps it comparable by normalizing on read: the
 * methods that read boxes go through canonical, which swaps inverted bounds, clamps to 0..1, drops
 * null and too-thin boxes and sorts the rest. Shapes come from a Minecraft VoxelShape, from JSON
 * through Gson, or from copying and rotating an existing shape, and go back to a VoxelShape as a
 * union of their boxes. Factory, copy and rotation methods return null instead of an empty shape,
 * so null means no shape.
 */
package com.rennotec.client;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Serializable block shape made of {@code minX/minY/minZ/maxX/maxY/maxZ} boxes.
 *
 * The shape can be copied, rotated around block-local Y in 90-degree steps, serialized,
 * and converted to a Minecraft {@link VoxelShape}.
 *
 * Block-local coordinates are expected to be in [0..1] relative to a single block anchor.
 */
public final class BlockModelShape {

    /**
     * Tolerance used both for rejecting degenerate boxes and for comparing coordinates.
     */
    private static final double EPSILON = 1.0e-6;

    /**
     * Public mutable fields and the public no-arg constructor let Gson fill boxes in fromJson;
     * such values may be inverted or out of range until normalized.
     */
    public static final class Box {
        public double minX;
        public double minY;
        public double minZ;
        public double maxX;
        public double maxY;
        public double maxZ;

        public Box() {}

        private Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }

        /**
         * Input x from 1.2 to 0.3 and z from 0.5 to -0.2 becomes x 0.3..1.0 and z 0.0..0.5. Null
         * comes back when any axis is EPSILON thick or less, e.g. x 1.5..2.0 clamps to 1.0..1.0.
         */
        private static Box normalized(double inMinX, double inMinY, double inMinZ,
                                      double inMaxX, double inMaxY, double inMaxZ) {
            double nMinX = clamp(Math.min(inMinX, inMaxX));
            double nMinY = clamp(Math.min(inMinY, inMaxY));
            double nMinZ = clamp(Math.min(inMinZ, inMaxZ));
            double nMaxX = clamp(Math.max(inMinX, inMaxX));
            double nMaxY = clamp(Math.max(inMinY, inMaxY));
            double nMaxZ = clamp(Math.max(inMinZ, inMaxZ));

            if (nMaxX - nMinX <= EPSILON || nMaxY - nMinY <= EPSILON || nMaxZ - nMinZ <= EPSILON) {
                return null;
            }
            return new Box(nMinX, nMinY, nMinZ, nMaxX, nMaxY, nMaxZ);
        }

        private Box copy() {
            return new Box(minX, minY, minZ, maxX, maxY, maxZ);
        }

        private boolean sameAs(Box other) {
            if (other == null) return false;
            return nearly(minX, other.minX)
                    && nearly(minY, other.minY)
                    && nearly(minZ, other.minZ)
                    && nearly(maxX, other.maxX)
                    && nearly(maxY, other.maxY)
                    && nearly(maxZ, other.maxZ);
        }

        private static double clamp(double value) {
            // NaN on either bound collapses that axis to zero width, since Math.min and Math.max
            // both return NaN, while an infinite bound maps to 0.0.
            if (!Double.isFinite(value)) return 0.0;
            return Math.max(0.0, Math.min(1.0, value));
        }
    }

    /**
     * May hold nulls or unnormalized boxes when set from outside or by Gson; methods read it
     * through safeBoxes.
     */
    public List<Box> boxes;

    public BlockModelShape() {
        this.boxes = new ArrayList<>();
    }

    /**
     * Takes the list without copying; every caller here passes a list it has just built.
     */
    private BlockModelShape(List<Box> boxes) {
        this.boxes = boxes;
    }

    public static BlockModelShape fromVoxelShape(VoxelShape shape) {
        if (shape == null || shape.isEmpty()) return null;

        List<Box> out = new ArrayList<>();
        for (AABB aabb : shape.toAabbs()) {
            Box normalized = Box.normalized(
                    aabb.minX, aabb.minY, aabb.minZ,
                    aabb.maxX, aabb.maxY, aabb.maxZ
            );
            if (normalized != null) {
                out.add(normalized);
            }
        }
        return out.isEmpty() ? null : new BlockModelShape(canonical(out));
    }

    public static BlockModelShape copy(BlockModelShape source) {
        return source == null ? null : source.copy();
    }

    /**
     * Only JSON objects are accepted and any parse exception gives null; the result goes through
     * copy, so boxes come back normalized and sorted, or null if none survive.
     */
    public static BlockModelShape fromJson(Gson gson, JsonElement element) {
        if (gson == null || element == null || !element.isJsonObject()) return null;
        try {
            BlockModelShape parsed = gson.fromJson(element, BlockModelShape.class);
            return parsed == null ? null : parsed.copy();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Copying a shape with no valid boxes yields null rather than an empty instance.
     */
    public BlockModelShape copy() {
        List<Box> out = new ArrayList<>();
        for (Box box : safeBoxes()) {
            out.add(box.copy());
        }
        return out.isEmpty() ? null : new BlockModelShape(out);
    }

    /**
     * Rotates the shape around block-local Y in 90-degree clockwise steps.
     * x/z are rotated about (0.5, 0.5).
     */
    public BlockModelShape rotatedY(int quarterTurnsClockwise) {
        // floorMod maps any count into 0..3: -1 becomes 3 and 5 becomes 1.
        int turns = Math.floorMod(quarterTurnsClockwise, 4);
        if (turns == 0) return copy();

        List<Box> out = new ArrayList<>();
        for (Box box : safeBoxes()) {
            double minX = box.minX;
            double maxX = box.maxX;
            double minZ = box.minZ;
            double maxZ = box.maxZ;

            // Each quarter turn maps x to 1 - z and z to x; a box with x 0..0.25 and z 0..1
            // becomes x 0..1 and z 0..0.25 after one turn, with Y bounds kept.
            for (int i = 0; i < turns; i++) {
                double nextMinX = 1.0 - maxZ;
                double nextMaxX = 1.0 - minZ;
                double nextMinZ = minX;
                double nextMaxZ = maxX;
                minX = nextMinX;
                maxX = nextMaxX;
                minZ = nextMinZ;
                maxZ = nextMaxZ;
            }

            Box rotated = Box.normalized(minX, box.minY, minZ, maxX, box.maxY, maxZ);
            if (rotated != null) {
                out.add(rotated);
            }
        }
        return out.isEmpty() ? null : new BlockModelShape(canonical(out));
    }

    /**
     * Never null: a shape with no valid boxes gives Shapes.empty().
     */
    public VoxelShape toVoxelShape() {
        VoxelShape shape = Shapes.empty();
        for (Box box : safeBoxes()) {
            shape = Shapes.or(shape, Shapes.box(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ));
        }
        return shape;
    }

    /**
     * Compares canonical lists pairwise within EPSILON, so box order in the stored list does not
     * matter; a null other counts as a shape with no boxes.
     */
    public boolean sameAs(BlockModelShape other) {
        List<Box> a = safeBoxes();
        List<Box> b = other == null ? List.of() : other.safeBoxes();
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).sameAs(b.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Recomputed on each call because boxes is public and may change between calls; the result is
     * a fresh list of new Box instances.
     */
    private List<Box> safeBoxes() {
        return canonical(boxes);
    }

    private static List<Box> canonical(List<Box> source) {
        List<Box> out = new ArrayList<>();
        if (source != null) {
            for (Box box : source) {
                if (box == null) continue;
                Box normalized = Box.normalized(
                        box.minX, box.minY, box.minZ,
                        box.maxX, box.maxY, box.maxZ
                );
                if (normalized != null) {
                    out.add(normalized);
                }
            }
        }
        // Lexicographic order over all six bounds puts equal box sets in the same order, which the
        // pairwise comparison in sameAs relies on.
        out.sort(Comparator
                .comparingDouble((Box b) -> b.minX)
                .thenComparingDouble(b -> b.minY)
                .thenComparingDouble(b -> b.minZ)
                .thenComparingDouble(b -> b.maxX)
                .thenComparingDouble(b -> b.maxY)
                .thenComparingDouble(b -> b.maxZ));
        return out;
    }

    private static boolean nearly(double a, double b) {
        return Math.abs(a - b) <= EPSILON;
    }
}
