/*
 * Draws the leading marker for container rows in the waypoint list and returns the x where that
 * row's text should start. Folder header rows get a 16-pixel tinted folder icon, using the
 * gradient variant for shared folders. Group header rows get a ">" or "v" caret, and other rows
 * draw nothing and keep textX unchanged. Folded state comes from the fold and closing sets, which
 * are ignored while a filter is active, or from the waypoint's hidden flag. The entry animation
 * value scales the alpha of whatever is drawn.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ColorUtil;
import com.rennotec.client.Waypoint;

import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

final class WaypointListContainerPrefixRenderer {

	private WaypointListContainerPrefixRenderer() {
	}

	/**
	 * Returns the text start x. For example, with textX 10 and folderIconTextGap 4, a folder row
	 * returns 30, a group row returns 22 and any other row returns 10.
	 */
	static int renderPrefix(
			GuiGraphics guiGraphics,
			Font font,
			ListEntry entry,
			int textX,
			int drawY,
			int rowHeight,
			boolean filterActive,
			Set<String> foldedFolderIds,
			Set<String> closingFolderIds,
			Set<String> foldedGroupIds,
			Set<String> closingGroupIds,
			boolean showDropIntoRow,
			boolean isDropTarget,
			float entryAnim,
			int folderIconTextGap,
			BiFunction<String, Boolean, Identifier> folderIconTexture
	) {
		if (entry.folderHeader) {
			Waypoint wp = entry.waypoint;
			String folderId = wp != null ? wp.getId() : null;
			// Ids in the closing set count as folded alongside the folded set, so the closed icon
			// is chosen from the start of closing. A hidden folder shows as folded even while
			// filtering.
			boolean folderFolded =
					(folderId != null && !filterActive && (foldedFolderIds.contains(folderId) || closingFolderIds.contains(folderId)))
							|| WaypointListRules.isHiddenInList(wp);
			Identifier folderIcon = folderIconTexture.apply(folderId, folderFolded);
			// Forces full alpha and keeps only the waypoint's RGB, so the tint starts opaque
			// before highlight and animation adjust it.
			int waypointColor = 0xFF000000 | (wp.getColor() & 0x00FFFFFF);
			if (showDropIntoRow && isDropTarget) {
				waypointColor = WaypointListRules.brightenColor(waypointColor, 0.35f);
			}
			waypointColor = scaleAlpha(waypointColor, entryAnim);
			int drawSize = Math.max(1, 16);
			int drawW = drawSize;
			int drawH = drawSize;
			int drawX = textX;
			// Centers the icon vertically in the row: with rowHeight 20 and a 16-pixel icon, the
			// icon sits 2 pixels below drawY.
			int drawYIcon = drawY + (rowHeight - drawH) / 2;
			boolean sharedFolder = SharedFolderVisuals.usesSharedGradient(wp);
			if (sharedFolder) {
				WaypointListRenderUtil.blitSharedFolderGradientIcon(
						guiGraphics,
						folderIcon,
						drawX,
						drawYIcon,
						drawW,
						drawH,
						waypointColor
				);
			} else {
				WaypointListRenderUtil.blitTintedScaledFolderIcon(
						guiGraphics,
						folderIcon,
						drawX,
						drawYIcon,
						drawW,
						drawH,
						waypointColor
				);
			}
			return textX + drawSize + folderIconTextGap;
		}

		if (entry.groupHeader) {
			Waypoint wp = entry.waypoint;
			String gid = wp != null ? wp.getId() : null;
			// Uses the same folded rule as folders, but checks the group fold and closing sets.
			boolean collapsed = (gid != null && !filterActive && (foldedGroupIds.contains(gid) || closingGroupIds.contains(gid)))
					|| WaypointListRules.isHiddenInList(wp);
			String symbol = collapsed ? ">" : "v";
			// The caret color switches only when this row is the current drop target and dropping
			// into rows is shown.
			int symbolColor = (showDropIntoRow && isDropTarget) ? 0xFFEAF6FF : 0xFFB8B8B8;
			guiGraphics.drawString(font, Component.literal(symbol), textX, drawY + 7, scaleAlpha(symbolColor, entryAnim), false);
			return textX + 12;
		}

		return textX;
	}

	/**
	 * Multiplies the color's existing alpha by the clamped factor and keeps RGB. For example,
	 * alpha 0xFF at 0.5 gives round(127.5) = 128, and a factor above 1 is treated as 1.
	 */
	private static int scaleAlpha(int color, float alpha) {
		int a = ColorUtil.clampChannel(Math.round(((color >>> 24) & 0xFF) * Mth.clamp(alpha, 0.0f, 1.0f)));
		return (color & 0x00FFFFFF) | (a << 24);
	}
}
