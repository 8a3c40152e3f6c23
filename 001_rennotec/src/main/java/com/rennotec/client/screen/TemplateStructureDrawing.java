/*
 * Rasterizes a list of cuboids into a square ARGB image as a flat, outlined projection. draw sorts
 * the boxes into a fixed order and asks TemplateStructureCamera for a view and projected bounds.
 * It then projects the visible faces of each box: the top face only in a top-down view, otherwise
 * the top plus one x side and one z side. Faces that share colour, axis and plane are unioned into
 * one Area and painted in ascending depth order. Boxes too small to show up are then marked with a
 * single pixel.
 */
package com.rennotec.client.screen;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TemplateStructureDrawing {
    /**
     * Faces with equal colour, axis (0 x, 1 y, 2 z) and plane merge into one shape. Top-down views
     * force the plane to 0, so all top faces of one colour merge.
     */
    private record FaceKey(int rgb, int axis, double plane) {}
    private record Face(Area area, int rgb, double depth) {}

    private TemplateStructureDrawing() {}

    static BufferedImage draw(List<TemplateStructureModel.Cuboid> boxes, int pixels) {
        var image = new BufferedImage(pixels, pixels, BufferedImage.TYPE_INT_ARGB);
        if (boxes.isEmpty()) return image;
        // Sorting on every coordinate and the colour makes the output independent of the caller's
        // order, so map iteration and depth ties under the stable sort give the same picture each
        // time.
        boxes = boxes.stream()
                .sorted(Comparator.comparingDouble(TemplateStructureModel.Cuboid::x0)
                        .thenComparingDouble(TemplateStructureModel.Cuboid::y0)
                        .thenComparingDouble(TemplateStructureModel.Cuboid::z0)
                        .thenComparingDouble(TemplateStructureModel.Cuboid::x1)
                        .thenComparingDouble(TemplateStructureModel.Cuboid::y1)
                        .thenComparingDouble(TemplateStructureModel.Cuboid::z1)
                        .thenComparingInt(TemplateStructureModel.Cuboid::rgb))
                .toList();
        var view = TemplateStructureCamera.chooseView(boxes);
        var bounds = TemplateStructureCamera.bounds(boxes, view);
        // The larger projected extent fills 80% of the image around cx, cy; 256 pixels over a
        // 10-unit extent gives 20.48 pixels per unit.
        var scale = pixels * .8 / Math.max(bounds[2] - bounds[0], bounds[3] - bounds[1]);
        var cx = (bounds[0] + bounds[2]) / 2;
        var cy = (bounds[1] + bounds[3]) / 2;
        Map<FaceKey, Area> areas = new LinkedHashMap<>();
        Map<FaceKey, Double> depths = new LinkedHashMap<>();
        for (var box : boxes) {
            var corners = TemplateStructureCamera.corners(box, view);
            // The face lists treat corner index bits 1, 2 and 4 as the high x, y and z sides, and
            // yaw picks the x and z sides facing the viewer. With sin(yaw) >= 0 and cos(yaw) < 0,
            // the x face is corners 1,3,7,5 on plane x1 and the z face is 0,1,3,2 on plane z0.
            int xBit = Math.sin(view.yaw()) >= 0 ? 1 : 0, zBit = Math.cos(view.yaw()) >= 0 ? 4 : 0;
            var faceCorners = view.topDown()
                    ? new int[][]{{2, 3, 7, 6}}
                    : new int[][]{
                    {2,3,7,6},
                    {xBit, xBit|2, xBit|6, xBit|4},
                    {zBit, zBit|1, zBit|3, zBit|2}
            };
            for (int i = 0; i < faceCorners.length; i++) {
                int axis = i == 0 ? 1 : i == 1 ? 0 : 2;
                double plane = i == 0 ? box.y1() : i == 1 ? (xBit == 1 ? box.x1() : box.x0()) : (zBit == 4 ? box.z1() : box.z0());
                // A face flush against a box that spans it is skipped; top-down views skip this
                // test.
                if (!view.topDown() && covered(box, boxes, axis, plane)) continue;
                var key = new FaceKey(box.rgb(), axis, view.topDown() ? 0 : plane);
                var path = new Path2D.Double();
                double depth = 0;
                for (int j = 0; j < 4; j++) {
                    var point = corners[faceCorners[i][j]];
                    double px = pixels / 2.0 + (point.x() - cx) * scale;
                    double py = pixels / 2.0 + (point.y() - cy) * scale;
                    if (j == 0) path.moveTo(px, py); else path.lineTo(px, py);
                    // Depth is the mean of the four corner depths; a merged face keeps the largest
                    // mean of its parts.
                    depth += point.depth() / 4;
                }
                path.closePath();
                areas.computeIfAbsent(key, ignored -> new Area()).add(new Area(path));
                depths.merge(key, depth, Math::max);
            }
        }
        List<Face> faces = new ArrayList<>();
        areas.forEach((key, area) -> faces.add(new Face(area, key.rgb, depths.get(key))));
        // Faces with greater depth are painted later, over faces with less.
        faces.sort(Comparator.comparingDouble(Face::depth));
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setStroke(new BasicStroke(Math.max(1, pixels / 110f), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            for (var face : faces) {
                // Each face gets a translucent fill and a nearly opaque outline of its colour.
                graphics.setColor(new Color(face.rgb | 0x30000000, true));
                graphics.fill(face.area);
                graphics.setColor(new Color(face.rgb | 0xeb000000, true));
                graphics.draw(face.area);
            }
            for (var box : boxes) {
                var extent = TemplateStructureCamera.bounds(List.of(box), view);
                // Only boxes whose projected width and height are both under 1.2 pixels get one
                // pixel at their projected centre, so they stay visible.
                if ((extent[2] - extent[0]) * scale >= 1.2 || (extent[3] - extent[1]) * scale >= 1.2) continue;
                double x = pixels / 2.0 + ((extent[0] + extent[2]) / 2.0 - cx) * scale;
                double y = pixels / 2.0 + ((extent[1] + extent[3]) / 2.0 - cy) * scale;
                graphics.setColor(new Color(box.rgb() | 0xeb000000, true));
                graphics.fill(new Rectangle2D.Double(Math.floor(x), Math.floor(y), 1, 1));
            }
        } finally { graphics.dispose(); }
        return image;
    }

    /**
     * Another box seals the face when its opposite face lies exactly on plane and it spans the
     * face on the other two axes; for the top face, that is a box whose bottom sits at a's top.
     */
    private static boolean covered(TemplateStructureModel.Cuboid a,
                                   List<TemplateStructureModel.Cuboid> boxes,
                                   int axis, double plane) {
        for (var b : boxes) {
            if (a == b) continue;
            boolean covers = switch (axis) {
                case 0 -> (plane == a.x1() ? b.x0() == plane : b.x1() == plane)
                        && b.y0() <= a.y0() && b.y1() >= a.y1() && b.z0() <= a.z0() && b.z1() >= a.z1();
                case 1 -> b.y0() == plane
                        && b.x0() <= a.x0() && b.x1() >= a.x1() && b.z0() <= a.z0() && b.z1() >= a.z1();
                default -> (plane == a.z1() ? b.z0() == plane : b.z1() == plane)
                        && b.x0() <= a.x0() && b.x1() >= a.x1() && b.y0() <= a.y0() && b.y1() >= a.y1();
            };
            if (covers) return true;
        }
        return false;
    }
}
