/*
 * Renders a block preview as a small picture of a cube into a new image. `points` projects the
 * eight corners of a unit cube to pixel positions scaled to the image size. `draw` fills the six
 * faces in the style's fill colour, then strokes the twelve edges in the outline colour when the
 * style asks for an outline.
 */
package com.rennotec.client.screen;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

final class PresetLibraryBlockPreviewRaster {
    private static final float REFERENCE_SIZE = 100.0f;
    /**
     * Each row holds four vertex indices into the result of `points`, in order around one quad, so
     * the path can be closed into a polygon.
     */
    private static final int[][] FACES = new int[][]{{0, 1, 2, 3}, {0, 3, 7, 4}, {0, 1, 5, 4}, {3, 2, 6, 7}, {1, 2, 6, 5}, {4, 5, 6, 7}};
    /**
     * Each pair joins two vertex indices, giving the cube's twelve edges.
     */
    private static final int[][] EDGES = new int[][]{{0, 1}, {1, 5}, {5, 4}, {4, 0}, {3, 2}, {2, 6}, {6, 7}, {7, 3}, {0, 3}, {1, 2}, {5, 6}, {4, 7}};

    private PresetLibraryBlockPreviewRaster() {
    }

    static BufferedImage draw(int width, int height, PresetLibraryBlockPreviewRenderer.PreviewStyle style) {
        // Type 2 is TYPE_INT_ARGB, so pixels outside the cube stay fully transparent.
        BufferedImage image = new BufferedImage(width, height, 2);
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            double[][] points = points(width, height);
            g.setColor(new Color(style.fill(), true));
            for (int[] face : FACES) {
                Path2D path = new Path2D.Double();
                path.moveTo(points[face[0]][0], points[face[0]][1]);
                for (int i = 1; i < face.length; ++i) {
                    path.lineTo(points[face[i]][0], points[face[i]][1]);
                }
                path.closePath();
                g.fill(path);
            }
            // The outline is skipped when the thickness is not positive or the outline colour's
            // top eight alpha bits are zero.
            if (style.thickness() > 0.0f && style.outline() >>> 24 != 0) {
                Path2D path = new Path2D.Double();
                for (int[] edge : EDGES) {
                    path.moveTo(points[edge[0]][0], points[edge[0]][1]);
                    path.lineTo(points[edge[1]][0], points[edge[1]][1]);
                }
                g.setColor(new Color(style.outline(), true));
                // Thickness is measured per 100 pixels of the shorter side, so thickness 2 in a
                // 50x80 image gives a 1-pixel stroke; the two 1s select round caps and round
                // joins.
                g.setStroke(new BasicStroke(style.thickness() * Math.min(width, height) / 100.0f, 1, 1));
                g.draw(path);
            }
        }
        finally {
            g.dispose();
        }
        return image;
    }

    static double[][] points(int width, int height) {
        double[][] vertices = new double[][]{{-0.5, -0.5, -0.5}, {0.5, -0.5, -0.5}, {0.5, 0.5, -0.5}, {-0.5, 0.5, -0.5}, {-0.5, -0.5, 0.5}, {0.5, -0.5, 0.5}, {0.5, 0.5, 0.5}, {-0.5, 0.5, 0.5}};
        double inset = Math.min(width, height) * 5.0 / 100.0;
        // The projected cube spans 1.3 scale units across and 1.32 down, so both divisors make it
        // fit inside the inset. For a 100x100 image the inset is 5 and the scale is min(90/1.3,
        // 90/1.32) * 0.92 ≈ 62.73.
        double scale = Math.min((width - inset * 2.0) / 1.3, (height - inset * 2.0) / 1.32) * 0.92;
        double[][] points = new double[vertices.length][2];
        for (int i = 0; i < vertices.length; ++i) {
            double[] v = vertices[i];
            points[i][0] = width / 2.0 + (v[0] - v[2]) * 0.65 * scale;
            // Negating y puts +y up on screen, and the 0.03 term nudges the cube down. Vertex 0 in
            // a 100x100 image lands at x = 50, y = 50 + 0.21 * 62.73 ≈ 63.2.
            points[i][1] = height / 2.0 + (-v[1] * 0.84 + (v[0] + v[2]) * 0.24 + 0.03) * scale;
        }
        return points;
    }
}
