/*
 * Draws the outline of a set of block positions as line segments, using each position's highlight
 * shape or a full unit cube when it has none. The boxes pass through ClumpInteriorSupports, then
 * build merges them into axis-aligned edges, and render draws those relative to the camera. Built
 * edges are kept for the 16 most recently used shape sets.
 */
package com.rennotec.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

final class ClumpModelOutline {
  /**
   * Every box is grown by this margin on each side, so the drawn outline sits this far outside the
   * boxes.
   */
  private static final double EXPAND = 0.002;
  /**
   * Rounding to millionths lets edges from different boxes share a Line key despite floating
   * error.
   */
  private static final double PRECISION = 1.0e6;
  /**
   * Access order with removal beyond 16 entries drops the least recently used clump first.
   */
  private static final Map<Map<BlockPos, List<AABB>>, List<Edge>> CACHE = new LinkedHashMap<>(16, .75f, true) {
    protected boolean removeEldestEntry(Map.Entry<Map<BlockPos, List<AABB>>, List<Edge>> eldest) {
      return size() > 16;
    }
  };

  private ClumpModelOutline() {}

  static void render(PoseStack.Pose pose, VertexConsumer buffer, Set<BlockPos> positions, Vec3 camera, int rgb, int alpha, float width) {
    Map<BlockPos, List<AABB>> shapes = new HashMap<>();
    for (BlockPos pos : positions) {
      var shape = BlockModelHighlightShapeCache.shape(pos);
      List<AABB> boxes;
      if (shape == null || shape.isEmpty()) {
        boxes = List.of(new AABB(0, 0, 0, 1, 1, 1));
      } else {
        boxes = shape.toAabbs();
      }
      shapes.put(pos.immutable(), boxes);
    }
    // Map.copyOf gives an unmodifiable key compared by content, so an unchanged clump reuses its
    // edges on later calls.
    List<Edge> edges = CACHE.computeIfAbsent(Map.copyOf(shapes), v ->
        build(ClumpInteriorSupports.outlineBoxes(v)));
    for (Edge edge : edges) {
      // Edges are in world coordinates and are shifted by the camera here; rgb 0xFF8000 splits
      // into 255, 128, 0.
      WaypointWorldRenderer.line(pose, buffer, (float) (edge.x1 - camera.x), (float) (edge.y1 - camera.y), (float) (edge.z1 - camera.z),
        (float) (edge.x2 - camera.x), (float) (edge.y2 - camera.y), (float) (edge.z2 - camera.z),
        rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, alpha, width);
    }
  }

  static List<Edge> build(List<AABB> rawBoxes) {
    List<AABB> boxes = rawBoxes.stream().map(b -> b.inflate(EXPAND)).toList();
    Map<Line, List<Interval>> lines = new HashMap<>();
    for (AABB box : boxes) {
      VoxelShape union = Shapes.empty();
      for (AABB other : boxes) {
        // Each box's edges come from the union of itself and every box it touches, not from the
        // box alone.
        if (touches(box, other)) {
          union = Shapes.joinUnoptimized(union, Shapes.create(other), BooleanOp.OR);
        }
      }
      union.forAllEdges((x1, y1, z1, x2, y2, z2) -> {
        int axis = x1 != x2 ? 0 : y1 != y2 ? 1 : 2;
        // Coordinates on the two axes perpendicular to this edge.
        double a = axis == 0 ? y1 : x1, b = axis == 2 ? y1 : z1;
        double boxA1 = axis == 0 ? box.minY : box.minX, boxA2 = axis == 0 ? box.maxY : box.maxX;
        double boxB1 = axis == 2 ? box.minY : box.minZ, boxB2 = axis == 2 ? box.maxY : box.maxZ;
        // Only edges on or inside this box's cross-section are kept, clipped along their axis to
        // the box; an edge clipped to nothing fails min < max.
        if (a < boxA1 || a > boxA2 || b < boxB1 || b > boxB2) return;
        double s1 = axis == 0 ? x1 : axis == 1 ? y1 : z1;
        double s2 = axis == 0 ? x2 : axis == 1 ? y2 : z2;
        double start = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
        double end = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
        long min = quantize(Math.max(start, Math.min(s1, s2)));
        long max = quantize(Math.min(end, Math.max(s1, s2)));
        if (min < max) {
          lines.computeIfAbsent(new Line(axis, quantize(a), quantize(b)), ignored -> new ArrayList<>())
            .add(new Interval(min, max));
        }
      });
    }
    List<Edge> result = new ArrayList<>();
    lines.forEach((line, intervals) -> {
      intervals.sort(Comparator.comparingLong(Interval::min));
      long min = intervals.get(0).min;
      long max = intervals.get(0).max;
      for (int i = 1; i < intervals.size(); i++) {
        Interval next = intervals.get(i);
        // Overlapping or meeting intervals merge, so [0, 500000] and [500000, 1000000] become one
        // edge from 0.0 to 1.0.
        if (next.min <= max) max = Math.max(max, next.max);
        else {
          result.add(line.edge(min, max));
          min = next.min;
          max = next.max;
        }
      }
      result.add(line.edge(min, max));
    });
    return List.copyOf(result);
  }

  private static boolean touches(AABB a, AABB b) {
    return a.minX <= b.maxX && a.maxX >= b.minX && a.minY <= b.maxY && a.maxY >= b.minY
      && a.minZ <= b.maxZ && a.maxZ >= b.minZ;
  }

  private static long quantize(double value) {
    return Math.round(value * PRECISION);
  }

  record Edge(double x1, double y1, double z1, double x2, double y2, double z2) {}
  private record Line(int axis, long a, long b) {
    Edge edge(long start, long end) {
      double s = start / PRECISION;
      double e = end / PRECISION;
      double fa = a / PRECISION;
      double fb = b / PRECISION;
      return switch (axis) {
        case 0 -> new Edge(s, fa, fb, e, fa, fb);
        case 1 -> new Edge(fa, s, fb, fa, e, fb);
        default -> new Edge(fa, fb, s, fa, fb, e);
      };
    }
  }
  private record Interval(long min, long max) {}
}
