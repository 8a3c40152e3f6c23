/*
 * Turns per-position lists of local boxes into world-space outline boxes, dropping thin corner
 * legs that sit inside a clump. outlineBoxes classifies each box, and roofHeight finds where a
 * wide box above a leg starts. supported then checks that each of the three neighbouring cells
 * around that corner holds a thin post flush against the shared corner.
 */
package com.rennotec.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

final class ClumpInteriorSupports {
  private static final double EPS = 1.0e-6;

  private ClumpInteriorSupports() {}

  static List<AABB> outlineBoxes(Map<BlockPos, List<AABB>> members) {
    List<AABB> boxes = new ArrayList<>();
    members.forEach((pos, shape) -> {
      for (AABB box : shape) {
        // -1 or 1 marks a box flush with the low or high face on that axis, and 0 marks one
        // touching neither; a leg needs both.
        int dx = near(box.minX, 0.0) ? -1 : near(box.maxX, 1.0) ? 1 : 0;
        int dz = near(box.minZ, 0.0) ? -1 : near(box.maxZ, 1.0) ? 1 : 0;
        double width = box.maxX - box.minX;
        double depth = box.maxZ - box.minZ;
        double roofTop = roofHeight(shape, box);
        // For example, box (0,0,0)-(0.1,0.9,0.1) under a slab starting at y 0.9 has dx = dz = -1
        // and width and depth 0.1, and it rises 0.9, so it is a leg.
        boolean leg = dx != 0 && dz != 0 && width <= 0.25 && depth <= 0.25
            && roofTop - box.minY > Math.max(width, depth);
        boolean omit = leg && supported(members.get(pos.offset(dx, 0, 0)), box, dx, 0, roofTop)
            && supported(members.get(pos.offset(0, 0, dz)), box, 0, dz, roofTop)
            && supported(members.get(pos.offset(dx, 0, dz)), box, dx, dz, roofTop);
        if (!omit) {
          boxes.add(box.move(pos.getX(), pos.getY(), pos.getZ()));
        } else if (roofTop < box.maxY - EPS) {
          boxes.add(new AABB(box.minX, roofTop, box.minZ, box.maxX, box.maxY, box.maxZ)
              .move(pos.getX(), pos.getY(), pos.getZ()));
        }
      }
    });
    return boxes;
  }

  private static double roofHeight(List<AABB> shape, AABB leg) {
    double roofTop = leg.maxY;
    for (AABB above : shape) {
      if (above.maxX - above.minX <= 0.25 || above.maxZ - above.minZ <= 0.25) continue;
      // Only wide boxes that start above the leg's base and no higher than its top lower the roof.
      if (above.minY > leg.minY && above.minY <= leg.maxY + EPS) {
        roofTop = Math.min(roofTop, above.minY);
      }
    }
    return roofTop;
  }

  private static boolean supported(List<AABB> neighbor, AABB leg, int dx, int dz, double roofTop) {
    if (neighbor == null) return false;
    for (AABB supporter : neighbor) {
      if (supporter.maxX - supporter.minX > 0.25 || supporter.maxZ - supporter.minZ > 0.25) continue;
      // Toward a lower neighbour the post must reach that cell's far face at 1, and toward a
      // higher one it must start at 0. On an axis with no offset it must match the leg's span.
      boolean horizontal = (dx < 0 ? near(supporter.maxX, 1.0)
          : dx > 0 ? near(supporter.minX, 0.0)
          : near(supporter.minX, leg.minX) && near(supporter.maxX, leg.maxX))
          && (dz < 0 ? near(supporter.maxZ, 1.0)
          : dz > 0 ? near(supporter.minZ, 0.0)
          : near(supporter.minZ, leg.minZ) && near(supporter.maxZ, leg.maxZ));
      if (horizontal && supporter.minY <= leg.minY + EPS && supporter.maxY >= roofTop - EPS) return true;
    }
    return false;
  }

  private static boolean near(double a, double b) {
    return Math.abs(a - b) < EPS;
  }
}
