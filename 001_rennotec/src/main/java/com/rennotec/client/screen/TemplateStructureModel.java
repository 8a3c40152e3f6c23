/*
 * Turns a template into axis-aligned coloured cuboids plus size statistics for the preview. visit
 * walks the members and expands clumps into their children. emit turns each block's model shape
 * into cuboids offset by the block's position, or into a unit cube when no shape box is usable.
 * build first visits only to measure bounds and count boxes. Up to MAX_DETAIL_BOXES it visits
 * again and keeps every box; above that, a third pass averages the boxes into the cells of a 16 by
 * 16 by 16 grid.
 */
package com.rennotec.client.screen;

import com.rennotec.client.BlockModelShape;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointTemplates;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

final class TemplateStructureModel {
    record Cuboid(double x0, double y0, double z0, double x1, double y1, double z1, int rgb) {}
    /**
     * blocks counts members and clump children, not boxes; the spans are whole blocks, so x from
     * 0.2 to 2.5 gives 3 - 0 = 3.
     */
    record Stats(int blocks, long width, long height, long depth) {}
    record Model(List<Cuboid> boxes, int sourceBoxes, boolean aggregated, Stats stats) {
        /**
         * Stats come from the boxes' own bounds, with sourceBoxes used as the block count.
         */
        Model(List<Cuboid> boxes, int sourceBoxes, boolean aggregated) {
            this(boxes, sourceBoxes, aggregated, statistics(boxes, sourceBoxes));
        }
    }

    static final int MAX_DETAIL_BOXES = 4096;

    private TemplateStructureModel() {}

    static Model build(WaypointTemplates.Template template) {
        var bounds = new Bounds();
        int blocks = visit(template, bounds::add);
        if (bounds.count == 0) return new Model(List.of(), 0, false);
        if (bounds.count <= MAX_DETAIL_BOXES) {
            var boxes = new ArrayList<Cuboid>(bounds.count);
            visit(template, boxes::add);
            return new Model(List.copyOf(boxes), bounds.count, false, bounds.stats(blocks));
        }
        // Too many boxes: merge them into a 16x16x16 grid of averaged cells
        Map<Integer, Cell> cells = new LinkedHashMap<>();
        visit(template, box -> {
            // Each box goes to the cell holding its centre; three 4-bit indices pack into a
            // distinct key per cell.
            int x = bucket((box.x0 + box.x1) * .5, bounds.x0, bounds.x1);
            int y = bucket((box.y0 + box.y1) * .5, bounds.y0, bounds.y1);
            int z = bucket((box.z0 + box.z1) * .5, bounds.z0, bounds.z1);
            cells.computeIfAbsent(x | (y << 4) | (z << 8), ignored -> new Cell()).add(box);
        });
        return new Model(cells.values().stream().map(Cell::box).toList(),
                bounds.count, true, bounds.stats(blocks));
    }

    private static int bucket(double value, double min, double max) {
        // 7.5 in a 0 to 16 range gives 7, and the maximum itself gives 16, clamped to 15. A
        // zero-width range divides by 1e-6, so every value lands in bucket 0.
        return Math.max(0, Math.min(15, (int) (((value - min) / Math.max(1e-6, max - min)) * 16)));
    }

    private static int visit(WaypointTemplates.Template template, Consumer<Cuboid> output) {
        if (template == null || template.members == null) return 0;
        int blocks = 0;
        for (var member : template.members) {
            if (member == null) continue;
            // A clump with children is replaced by them; folders and groups emit nothing.
            if (member.type == Waypoint.Type.CLUMP && member.clumpMembers != null
                    && !member.clumpMembers.isEmpty()) {
                for (var child : member.clumpMembers) if (child != null) {
                    emit(child.dx, child.dy, child.dz, child.colorRgb, child.blockModelShape, output);
                    blocks++;
                }
            } else if (member.type != Waypoint.Type.FOLDER && member.type != Waypoint.Type.GROUP) {
                emit(member.dx, member.dy, member.dz, member.colorRgb,
                        member.blockModelShape, output);
                blocks++;
            }
        }
        return blocks;
    }

    private static void emit(double x, double y, double z, int color, BlockModelShape shape,
                             Consumer<Cuboid> output) {
        boolean emitted = false;
        if (shape != null && shape.boxes != null) {
            for (var box : shape.boxes) {
                if (box == null) continue;
                double x0 = coordinate(box.minX), y0 = coordinate(box.minY), z0 = coordinate(box.minZ);
                double x1 = coordinate(box.maxX), y1 = coordinate(box.maxY), z1 = coordinate(box.maxZ);
                // Non-finite coordinates become NaN, so one bad value makes the sum non-finite and
                // drops the box; flat boxes go next.
                if (!Double.isFinite(x0 + y0 + z0 + x1 + y1 + z1)) continue;
                double minX = Math.min(x0, x1), minY = Math.min(y0, y1), minZ = Math.min(z0, z1);
                double maxX = Math.max(x0, x1), maxY = Math.max(y0, y1), maxZ = Math.max(z0, z1);
                if (maxX - minX <= 1e-6 || maxY - minY <= 1e-6 || maxZ - minZ <= 1e-6) continue;
                output.accept(new Cuboid(x + minX, y + minY, z + minZ,
                        x + maxX, y + maxY, z + maxZ, color & 0x00FFFFFF));
                emitted = true;
            }
        }
        // Without a usable shape box the block becomes a full unit cube; alpha bits of the colour
        // are cleared either way.
        if (!emitted) output.accept(new Cuboid(x, y, z, x + 1, y + 1, z + 1, color & 0x00FFFFFF));
    }

    private static double coordinate(double value) {
        // Clamping keeps every shape box inside its block cell.
        return Double.isFinite(value) ? Math.max(0, Math.min(1, value)) : Double.NaN;
    }

    private static Stats statistics(List<Cuboid> boxes, int blocks) {
        var bounds = new Bounds();
        boxes.forEach(bounds::add);
        return bounds.stats(blocks);
    }

    private static class Bounds {
        double x0 = Double.POSITIVE_INFINITY, y0 = Double.POSITIVE_INFINITY, z0 = Double.POSITIVE_INFINITY;
        double x1 = Double.NEGATIVE_INFINITY, y1 = Double.NEGATIVE_INFINITY, z1 = Double.NEGATIVE_INFINITY;
        int count;
        Stats stats(int blocks) {
            if (count == 0) return new Stats(0, 0, 0, 0);
            return new Stats(blocks,
                    (long) Math.ceil(x1) - (long) Math.floor(x0),
                    (long) Math.ceil(y1) - (long) Math.floor(y0),
                    (long) Math.ceil(z1) - (long) Math.floor(z0));
        }
        void add(Cuboid box) {
            x0 = Math.min(x0, box.x0); y0 = Math.min(y0, box.y0); z0 = Math.min(z0, box.z0);
            x1 = Math.max(x1, box.x1); y1 = Math.max(y1, box.y1); z1 = Math.max(z1, box.z1);
            count++;
        }
    }

    private static final class Cell extends Bounds {
        long red, green, blue;
        /**
         * Channel sums are longs. box divides them by count, which is at least 1 because a cell
         * exists only after its first add, so each average stays in 0 to 255.
         */
        @Override
        void add(Cuboid box) {
            super.add(box);
            red += (box.rgb >> 16) & 0xFF;
            green += (box.rgb >> 8) & 0xFF;
            blue += box.rgb & 0xFF;
        }
        Cuboid box() {
            return new Cuboid(x0, y0, z0, x1, y1, z1,
                    (((int) (red / count)) << 16) | (((int) (green / count)) << 8) | (int) (blue / count));
        }
    }
}
