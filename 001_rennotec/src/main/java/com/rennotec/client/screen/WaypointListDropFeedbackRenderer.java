/*
 * Tints a container row together with every following row indented deeper than it, clipped to the
 * list's viewport, then draws a second, more opaque fill over the header row alone. The invalid
 * flag picks between two colours. Row positions come from rowTops, which is indexed in step with
 * entries.
 */
package com.rennotec.client.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

final class WaypointListDropFeedbackRenderer {
  private WaypointListDropFeedbackRenderer() {
  }

  static void renderContainerBlockHighlight(
      GuiGraphics guiGraphics,
      List<ListEntry> entries,
      double[] rowTops,
      ListEntry targetEntry,
      boolean invalid,
      int listLeft,
      int listTop,
      int listWidth,
      int listHeight,
      int rowHeight) {
    if (guiGraphics == null || entries == null || rowTops == null || targetEntry == null) {
      return;
    }
    // indexOf matches by equals, so the target must be an element of entries or nothing is drawn.
    int targetIndex = entries.indexOf(targetEntry);
    if (targetIndex < 0 || targetIndex >= entries.size()) {
      return;
    }

    int baseIndent = targetEntry.indent;
    int endIndex = targetIndex;
    // The block grows through consecutive rows with a larger indent and stops at the first null
    // row or the first row at the same or shallower depth.
    for (int i = targetIndex + 1; i < entries.size(); i++) {
      ListEntry entry = entries.get(i);
      if (entry == null || entry.indent <= baseIndent) {
        break;
      }
      endIndex = i;
    }

    double top = rowTops[targetIndex];
    double bottom = rowTops[endIndex] + rowHeight;
    int y0 = (int) Math.max(top, listTop);
    int y1 = (int) Math.min(bottom, listTop + listHeight);
    // Nothing is drawn when the block lies wholly above or below the viewport.
    if (y1 <= y0) {
      return;
    }
    int baseColor = invalid ? 0x663B0E0E : 0x663A4C3C;
    guiGraphics.fill(listLeft + 1, y0, listLeft + listWidth - 1, y1, baseColor);

    double headerBottom = top + rowHeight;
    int hy0 = (int) Math.max(top, listTop);
    int hy1 = (int) Math.min(headerBottom, listTop + listHeight);
    if (hy1 > hy0) {
      // The header alpha is the base alpha plus 34, capped at 255; a base alpha of 0x66 (102)
      // gives 136.
      int baseAlpha = (baseColor >>> 24) & 0xFF;
      int headerAlpha = Math.min(0xFF, baseAlpha + 34);
      int headerColor = (headerAlpha << 24) | (baseColor & 0x00FFFFFF);
      guiGraphics.fill(listLeft + 1, hy0, listLeft + listWidth - 1, hy1, headerColor);
    }
  }
}
