/*
 * Draws a small preview of a unit cube in a fixed oblique view, fitted and centred in a given
 * rectangle, using a preset's block fill and outline opacities. render works out the two ARGB
 * colours, projects the eight corners to screen pixels, fills the three visible faces and then
 * draws all twelve edges over them. Faces are drawn with a scanline polygon fill and edges with a
 * Bresenham line, both built from one-pixel-high GuiGraphics.fill calls.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.label.preset.LabelPreset;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

final class PresetLibraryBlockPreviewRenderer {
	/**
	 * Holds only RGB, so each colour is built by ORing an alpha byte into bits 24–31.
	 */
	private static final int BLOCK_ONLY_PREVIEW_RGB = 0x4CAEFF;

	private PresetLibraryBlockPreviewRenderer() {
	}

	/**
	 * A negative preset opacity means the preset has none of its own, so the global config value
	 * is used instead; a null preset also falls back to the config.
	 */
	static void render(GuiGraphics context, LabelPreset preset, int x, int y, int width, int height) {
		int fillPercent = preset != null && preset.fillOpacityPercent >= 0
				? preset.fillOpacityPercent
				: WaypointsClient.getConfig().fillOpacityPercent;
		int outlinePercent = preset != null && preset.outlineOpacityPercent >= 0
				? preset.outlineOpacityPercent
				: WaypointsClient.getConfig().outlineOpacityPercent;
		// Maps a percentage to a 0–255 alpha, for example 50% gives round(127.5) = 128; the clamp
		// bounds values outside 0–100.
		int fillAlgoAlpha = net.minecraft.util.Mth.clamp(Math.round(fillPercent * 255 / 100f), 0, 255);
		int outlineAlgoAlpha = net.minecraft.util.Mth.clamp(Math.round(outlinePercent * 255 / 100f), 0, 255);
		int outline = outlineAlgoAlpha << 24 | BLOCK_ONLY_PREVIEW_RGB;
		// Fill alpha is capped at 70, while the outline keeps its full alpha.
		int fill = Math.min(fillAlgoAlpha, 70) << 24 | BLOCK_ONLY_PREVIEW_RGB;
		PreviewPoint[] points = projectedBlockPreviewPoints(x, y, width, height);
		// Faces are drawn before edges so the outline stays on top of the translucent fill.
		drawBlockPreviewFaces(context, points, fill);
		drawBlockPreviewEdges(context, points, outline);
	}

	private static PreviewPoint[] projectedBlockPreviewPoints(int x, int y, int width, int height) {
		double[][] vertices = {
				{-0.5, -0.5, -0.5}, {0.5, -0.5, -0.5}, {0.5, 0.5, -0.5}, {-0.5, 0.5, -0.5},
				{-0.5, -0.5, 0.5}, {0.5, -0.5, 0.5}, {0.5, 0.5, 0.5}, {-0.5, 0.5, 0.5}
		};
		double[] sx = new double[vertices.length];
		double[] sy = new double[vertices.length];
		double[] depth = new double[vertices.length];
		double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
		double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < vertices.length; i++) {
			double vx = vertices[i][0];
			double vy = vertices[i][1];
			double vz = vertices[i][2];
			// Screen y grows downward, so -vy puts +y corners higher on screen, and (vx + vz)
			// pushes nearer corners down to tilt the view.
			sx[i] = (vx - vz) * 0.65;
			sy[i] = -vy * 0.84 + (vx + vz) * 0.24;
			depth[i] = vx + vz;
			minX = Math.min(minX, sx[i]);
			minY = Math.min(minY, sy[i]);
			maxX = Math.max(maxX, sx[i]);
			maxY = Math.max(maxY, sy[i]);
		}
		// The 0.001 floor keeps the division below from ever dividing by zero.
		double modelWidth = Math.max(0.001, maxX - minX);
		double modelHeight = Math.max(0.001, maxY - minY);
		// Worked example for a 40x40 box: the cube spans 1.3 by 1.32 model units, so scale =
		// min(30.77, 30.30) * 0.92 ≈ 27.9 pixels per unit, leaving an 8% margin.
		double scale = Math.min(width / modelWidth, height / modelHeight) * 0.92;
		double centerX = x + width / 2.0;
		// The centre is moved down by 3% of the scale.
		double centerY = y + height / 2.0 + scale * 0.03;
		double modelCenterX = (minX + maxX) * 0.5;
		double modelCenterY = (minY + maxY) * 0.5;
		PreviewPoint[] points = new PreviewPoint[vertices.length];
		for (int i = 0; i < vertices.length; i++) {
			points[i] = new PreviewPoint(
					(int) Math.round(centerX + (sx[i] - modelCenterX) * scale),
					(int) Math.round(centerY + (sy[i] - modelCenterY) * scale),
					(float) depth[i]);
		}
		return points;
	}

	/**
	 * One projected cube corner in whole screen pixels, plus its depth value.
	 */
	private record PreviewPoint(int x, int y, float depth) {
	}

	/**
	 * Colours (ARGB) and outline thickness, as a percentage of the shorter side, of a rasterised
	 * cube preview.
	 */
	record PreviewStyle(int fill, int outline, float thickness) {
	}

	private static void drawBlockPreviewFaces(GuiGraphics context, PreviewPoint[] points, int color) {
		// An alpha of zero skips the fill, since nothing would be visible.
		if (points == null || points.length < 8 || ((color >>> 24) & 0xFF) <= 0) {
			return;
		}
		// Fills the y = +0.5, x = +0.5 and z = +0.5 faces, the ones that face the viewer under
		// this projection.
		fillPreviewFace(context, points, color, 3, 2, 6, 7);
		fillPreviewFace(context, points, color, 1, 2, 6, 5);
		fillPreviewFace(context, points, color, 4, 5, 6, 7);
	}

	private static void fillPreviewFace(GuiGraphics context, PreviewPoint[] points, int color,
			int a, int b, int c, int d) {
		fillPolygon(context, new int[]{points[a].x, points[b].x, points[c].x, points[d].x}, new int[]{points[a].y, points[b].y, points[c].y, points[d].y}, color);
	}

	private static void drawBlockPreviewEdges(GuiGraphics context, PreviewPoint[] points, int color) {
		if (points == null || points.length < 8) {
			return;
		}
		// Bottom ring, top ring, then the four vertical edges; hidden edges are drawn too.
		int[][] edges = {
				{0, 1}, {1, 5}, {5, 4}, {4, 0},
				{3, 2}, {2, 6}, {6, 7}, {7, 3},
				{0, 3}, {1, 2}, {5, 6}, {4, 7}
		};
		for (int[] edge : edges) {
			PreviewPoint a = points[edge[0]];
			PreviewPoint b = points[edge[1]];
			drawPreviewLine(context, a.x, a.y, b.x, b.y, color);
		}
	}

	private static void drawPreviewLine(GuiGraphics context, int x0, int y0, int x1, int y1, int color) {
		if (context == null || ((color >>> 24) & 0xFF) <= 0) {
			return;
		}
		// Integer Bresenham: err follows the distance from the ideal line, and each step moves in
		// x, y or both. Both endpoints are plotted.
		int dx = Math.abs(x1 - x0);
		int dy = Math.abs(y1 - y0);
		int sx = x0 < x1 ? 1 : -1;
		int sy = y0 < y1 ? 1 : -1;
		int err = dx - dy;
		int x = x0;
		int y = y0;
		while (true) {
			context.fill(x, y, x + 1, y + 1, color);
			if (x == x1 && y == y1) {
				return;
			}
			int e2 = err * 2;
			if (e2 > -dy) {
				err -= dy;
				x += sx;
			}
			if (e2 < dx) {
				err += dx;
				y += sy;
			}
		}
	}

	private static void fillPolygon(GuiGraphics context, int[] xs, int[] ys, int color) {
		if (context == null || xs == null || ys == null || xs.length != ys.length || xs.length < 3) {
			return;
		}
		int minY = ys[0];
		int maxY = ys[0];
		for (int y : ys) {
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}
		// Each edge crosses a scanline at most once, so one slot per vertex is enough.
		int[] intersections = new int[xs.length];
		for (int y = minY; y <= maxY; y++) {
			int count = 0;
			for (int i = 0; i < xs.length; i++) {
				int j = (i + 1) % xs.length;
				int y0 = ys[i];
				int y1 = ys[j];
				// The half-open test (lower end included, upper end excluded) keeps a shared
				// vertex from being counted twice and skips horizontal edges, so y1 - y0 is never
				// zero below.
				if ((y0 <= y && y1 > y) || (y1 <= y && y0 > y)) {
					// Linear interpolation, for example an edge from (0,0) to (10,4) on row y=2
					// gives 0 + round(20 / 4) = 5.
					intersections[count++] = xs[i] + Math.round((float) ((y - y0) * (xs[j] - xs[i])) / (y1 - y0));
				}
			}
			// An insertion sort of the few crossings, which are then filled in left/right pairs.
			for (int i = 1; i < count; i++) {
				int value = intersections[i];
				int k = i - 1;
				while (k >= 0 && intersections[k] > value) {
					intersections[k + 1] = intersections[k];
					k--;
				}
				intersections[k + 1] = value;
			}
			for (int i = 0; i + 1 < count; i += 2) {
				// The +1 makes the right crossing pixel inclusive.
				context.fill(intersections[i], y, intersections[i + 1] + 1, y + 1, color);
			}
		}
	}

}
