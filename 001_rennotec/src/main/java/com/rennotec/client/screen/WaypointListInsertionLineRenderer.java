/*
 * Draws the insertion line showing where a dragged waypoint row will land. Nothing is drawn unless
 * a drag is active and both drop targets are present.
 */
package com.rennotec.client.screen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/** Drop indicator for reorder/move hover. */
final class WaypointListInsertionLineRenderer {
	private WaypointListInsertionLineRenderer() {
	}

	static void render(
			GuiGraphics guiGraphics,
			boolean dragging,
			DropTarget dropTarget,
			ResolvedDropTarget resolved,
			boolean dropIntoEmptySpace,
			List<ListEntry> entries,
			double[] rowTops,
			int listX,
			int listW,
			int listSpacing
	) {
		if (!dragging || dropTarget == null || resolved == null) {
			return;
		}
		// The line sits on the top edge of the hovered row, or one row spacing lower when dropping
		// after it.
		int lineY = dropTarget.dropAfter ? resolved.rowY + listSpacing : resolved.rowY;
		if (dropIntoEmptySpace && dropTarget.entry != null && (dropTarget.entry.folderHeader || dropTarget.entry.groupHeader) && rowTops != null) {
			int start = entries.indexOf(dropTarget.entry);
			if (start >= 0 && start < entries.size()) {
				int depth = dropTarget.entry.indent;
				int lastVisible = start;
				// Dropping into empty space under a folder or group header moves the line below
				// the last following row with a deeper indent, so it lands after the whole nested
				// block. rowTops is indexed like entries.
				for (int bi = start + 1; bi < entries.size(); bi++) {
					ListEntry candidate = entries.get(bi);
					if (candidate == null || candidate.indent <= depth) {
						break;
					}
					lastVisible = bi;
				}
				lineY = (int) Math.round(rowTops[lastVisible] + listSpacing);
			}
		}
		int lineX0 = listX + 6;
		int lineX1 = listX + listW - 6;
		// High-contrast insertion line while reordering.
		guiGraphics.fill(lineX0, lineY, lineX1, lineY + 1, 0xFF8AD7FF);
		// Subtle glow above the precise insertion boundary.
		guiGraphics.fill(lineX0, lineY - 1, lineX1, lineY, 0x804C9AFF);
	}
}
