/*
 * Projects template cuboids onto a square image. chooseView picks the camera: a dev override,
 * top-down when the boxes are empty or flat, or otherwise the best-scoring oblique angle. bounds
 * measures the projected extents, and frame centres and scales them so the larger extent fills 80%
 * of the output. Frame.project then turns world points into pixel coordinates and passes depth
 * through unchanged.
 */
package com.rennotec.client.screen;

import com.rennotec.client.dev.TemplatePreviewDevState;

import java.util.List;

final class TemplateStructureCamera {
    record Point(double x, double y, double depth) {}

    /** Yaw in radians, elevation in radians (0 = horizontal, PI/2 = top-down). */
    record View(double yaw, double elevation, boolean topDown) {
        /**
         * Rotates about the vertical axis by yaw. Top-down uses the rotated x and z as screen
         * coordinates and height as depth. Otherwise the view tilts by elevation, so screen y
         * mixes the along-axis with negated height.
         */
        Point project(double x, double y, double z) {
            if (topDown) return new Point(
                x * Math.cos(yaw) - z * Math.sin(yaw),
                x * Math.sin(yaw) + z * Math.cos(yaw),
                y);
            double across = x * Math.cos(yaw) - z * Math.sin(yaw);
            double along = x * Math.sin(yaw) + z * Math.cos(yaw);
            return new Point(
                across,
                along * Math.sin(elevation) - y * Math.cos(elevation),
                along * Math.cos(elevation) + y * Math.sin(elevation));
        }
    }

    record Frame(View view, double centerX, double centerY, double scale) {
        /**
         * Moves the crop centre to size/2. For example, with scale 0.1, size 200 and p.x - centerX
         * = 2, the result is 100 + 2 * 0.1 * 200 = 140.
         */
        Point project(double x, double y, double z, int size) {
            Point p = view.project(x, y, z);
            return new Point(
                size * 0.5 + (p.x - centerX) * scale * size,
                size * 0.5 + (p.y - centerY) * scale * size,
                p.depth);
        }
    }

    static Frame frame(List<TemplateStructureModel.Cuboid> boxes) {
        View view = chooseView(boxes);
        double[] crop = bounds(boxes, view);
        double centerX = (crop[0] + crop[2]) * 0.5;
        double centerY = (crop[1] + crop[3]) * 0.5;
        // The larger crop side maps to 0.80 of the output size, leaving a margin. The 1e-6 floor
        // prevents division by zero when everything projects to a single point.
        double scale = 0.80 / Math.max(1.0e-6, Math.max(crop[2] - crop[0], crop[3] - crop[1]));
        return new Frame(view, centerX, centerY, scale);
    }

    private TemplateStructureCamera() {}

    static View chooseView(List<TemplateStructureModel.Cuboid> boxes) {
        TemplatePreviewDevState.Camera override = TemplatePreviewDevState.camera();
        // Any mode other than AUTO uses the dev yaw and pitch, given in degrees. It is treated as
        // top-down only when pitch is exactly 90.
        if (override.mode() != TemplatePreviewDevState.Mode.AUTO) {
            return new View(Math.toRadians(override.yawDegrees()), Math.toRadians(override.pitchDegrees()), override.pitchDegrees() == 90.0);
        }
        if (boxes.isEmpty()) return new View(0.0, Math.PI / 2.0, true);
        double minY = boxes.stream().mapToDouble(TemplateStructureModel.Cuboid::y0).min().orElse(0.0);
        double maxY = boxes.stream().mapToDouble(TemplateStructureModel.Cuboid::y1).max().orElse(1.0);
        // Detects boxes that all lie within one integer height layer. With minY 0 and maxY 1,
        // floor(1e-6) and floor(1 - 1e-6) are both 0, so the result is top-down.
        if (Math.floor(minY + 1.0e-6) == Math.floor(maxY - 1.0e-6)) {
            return new View(0.0, Math.PI / 2.0, true);
        }

        View best = null;
        double bestScore = -Double.MAX_VALUE;
        // There are 16 yaws, offset by 11.25 degrees so none is axis-aligned, times 4 pitches,
        // giving 64 candidates. The strict > keeps the earliest of any tied candidates.
        for (int yawDeg = 0; yawDeg < 16; yawDeg++) {
            for (int pitchDeg : new int[]{25, 40, 55, 70}) {
                View candidate = new View(Math.toRadians(yawDeg * 22.5 + 11.25), Math.toRadians(pitchDeg), false);
                double score = score(boxes, candidate);
                if (score > bestScore) {
                    best = candidate;
                    bestScore = score;
                }
            }
        }
        return best;
    }

    /**
     * Higher is better. The score rewards the mean nearest-neighbour distance between box centres
     * relative to span, plus 0.25 times how much of the bounding square is filled, plus a slight
     * preference for lower elevation.
     */
    private static double score(List<TemplateStructureModel.Cuboid> boxes, View view) {
        double[] b = bounds(boxes, view);
        double span = Math.max(b[2] - b[0], b[3] - b[1]);
        double separation = 0.0;
        // Caps the pairwise work at 64 by 64 by picking evenly spaced indices. With a single box,
        // nearest stays span squared, so separation adds 1.
        int samples = Math.min(boxes.size(), 64);
        for (int i = 0; i < samples; i++) {
            TemplateStructureModel.Cuboid a = boxes.get(i * boxes.size() / samples);
            Point pa = view.project((a.x0() + a.x1()) * 0.5, (a.y0() + a.y1()) * 0.5, (a.z0() + a.z1()) * 0.5);
            double nearest = span * span;
            for (int j = 0; j < samples; j++) {
                if (i == j) continue;
                TemplateStructureModel.Cuboid other = boxes.get(j * boxes.size() / samples);
                Point pb = view.project((other.x0() + other.x1()) * 0.5, (other.y0() + other.y1()) * 0.5, (other.z0() + other.z1()) * 0.5);
                nearest = Math.min(nearest, Math.pow(pa.x - pb.x, 2.0) + Math.pow(pa.y - pb.y, 2.0));
            }
            separation += Math.sqrt(nearest) / Math.max(span, 1.0e-6);
        }
        double occupied = (b[2] - b[0]) * (b[3] - b[1]) / (span * span);
        return separation / samples + occupied * 0.25 + Math.cos(view.elevation) * 0.03;
    }

    /**
     * Bit 0 of i selects x, bit 1 selects y and bit 2 selects z, each choosing min or max. For
     * example, i=5 gives (x1, y0, z1).
     */
    static Point[] corners(TemplateStructureModel.Cuboid b, View view) {
        Point[] out = new Point[8];
        for (int i = 0; i < 8; i++) {
            out[i] = view.project(
                (i & 1) == 0 ? b.x0() : b.x1(),
                (i & 2) == 0 ? b.y0() : b.y1(),
                (i & 4) == 0 ? b.z0() : b.z1());
        }
        return out;
    }

    static double[] bounds(List<TemplateStructureModel.Cuboid> boxes, View view) {
        // Holds minX, minY, maxX, maxY in view space. The infinities are replaced by the first
        // corner.
        double[] bounds = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (TemplateStructureModel.Cuboid box : boxes) {
            for (Point p : corners(box, view)) {
                bounds[0] = Math.min(bounds[0], p.x);
                bounds[1] = Math.min(bounds[1], p.y);
                bounds[2] = Math.max(bounds[2], p.x);
                bounds[3] = Math.max(bounds[3], p.y);
            }
        }
        return bounds;
    }
}
