/*
 * Lays out, hit-tests and paints a popup list of labelled actions anchored at a point and kept
 * inside a window. Click handling, hover testing and render all rebuild the same box from the
 * left, top, width and height helpers, so for identical arguments the clickable area matches what
 * is drawn. Width fits the widest label plus horizontal padding on both sides, and height is
 * vertical padding on both sides plus one row per action. A click on a row runs that action and
 * then the caller's close callback.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

final class WaypointListContextMenu {

	private WaypointListContextMenu() {
	}

	/**
	 * Returns false when the menu is closed, has no actions or the click falls outside the box, so
	 * the caller can handle the click elsewhere. Clicks inside the box are always consumed.
	 */
	static boolean handleClick(
			boolean open,
			List<ContextAction> actions,
			Font font,
			int contextMenuX,
			int contextMenuY,
			int windowLeft,
			int windowTop,
			int windowWidth,
			int windowHeight,
			int contextPad,
			int contextRowHeight,
			int contextHpad,
			double mouseX,
			double mouseY,
			Runnable close
	) {
		if (!open || actions.isEmpty()) {
			return false;
		}
		int x = left(font, actions, contextMenuX, windowLeft, windowWidth, contextHpad);
		int y = top(actions, contextMenuY, windowTop, windowHeight, contextPad, contextRowHeight);
		int width = width(font, actions, contextHpad);
		int height = height(actions, contextPad, contextRowHeight);
		if (mouseX < x || mouseX > x + width || mouseY < y || mouseY > y + height) {
			return false;
		}
		// Maps the click to a row index below the top padding. For example, with y 100, contextPad
		// 4, row height 16 and mouseY 125, floor(21 / 16) = 1 selects the second action.
		int row = (int) Math.floor((mouseY - y - contextPad) / contextRowHeight);
		if (row < 0 || row >= actions.size()) {
			// A click on the padding strips is consumed without running any action or closing the
			// menu.
			return true;
		}
		ContextAction action = actions.get(row);
		// The action runs before close, so it still sees the menu state as it was when clicked.
		action.action.run();
		close.run();
		return true;
	}

	/**
	 * Uses the same box and inclusive edges as handleClick, so any point that would be clicked
	 * also counts as hovered.
	 */
	static boolean isMouseOver(
			boolean open,
			List<ContextAction> actions,
			Font font,
			int contextMenuX,
			int contextMenuY,
			int windowLeft,
			int windowTop,
			int windowWidth,
			int windowHeight,
			int contextPad,
			int contextRowHeight,
			int contextHpad,
			double mouseX,
			double mouseY
	) {
		if (!open || actions.isEmpty()) {
			return false;
		}
		int x = left(font, actions, contextMenuX, windowLeft, windowWidth, contextHpad);
		int y = top(actions, contextMenuY, windowTop, windowHeight, contextPad, contextRowHeight);
		int width = width(font, actions, contextHpad);
		int height = height(actions, contextPad, contextRowHeight);
		return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
	}

	static void render(
			GuiGraphics guiGraphics,
			Font font,
			boolean open,
			List<ContextAction> actions,
			int contextMenuX,
			int contextMenuY,
			int windowLeft,
			int windowTop,
			int windowWidth,
			int windowHeight,
			int contextPad,
			int contextRowHeight,
			int contextHpad,
			int mouseX,
			int mouseY
	) {
		if (!open || actions.isEmpty()) {
			return;
		}
		// The pose push and pop bracket all menu drawing and restore the matrix afterwards.
		GuiCompat.pose(guiGraphics).pushMatrix();
		int x = left(font, actions, contextMenuX, windowLeft, windowWidth, contextHpad);
		int y = top(actions, contextMenuY, windowTop, windowHeight, contextPad, contextRowHeight);
		int width = width(font, actions, contextHpad);
		int height = height(actions, contextPad, contextRowHeight);
		// Fills the background, then draws 1-pixel lines along the top and bottom edges.
		guiGraphics.fill(x, y, x + width, y + height, -535818224);
		guiGraphics.fill(x, y, x + width, y + 1, -11756801);
		guiGraphics.fill(x, y + height - 1, x + width, y + height, -11756801);

		int rowY = y + contextPad;
		for (ContextAction action : actions) {
			boolean hover = mouseX >= x
					&& mouseX <= x + width
					&& mouseY >= rowY
					&& mouseY <= rowY + contextRowHeight;
			if (hover) {
				guiGraphics.fill(x + 1, rowY, x + width - 1, rowY + contextRowHeight, 0x2A4C9AFF);
			}
			// A colorOverride of -1 means no override; otherwise destructive actions get their own
			// default color, distinct from normal ones.
			int color = action.colorOverride != -1 ? action.colorOverride : (action.destructive ? 0xFFDD6B6B : 0xFFE6E6E6);
			guiGraphics.drawString(font, Component.literal(action.label), x + contextHpad, rowY + 5, color, false);
			rowY += contextRowHeight;
		}
		GuiCompat.pose(guiGraphics).popMatrix();
	}

	/**
	 * For example, with a widest label of 100 and contextHpad 8, width is max(140, 116) = 140;
	 * with a widest label of 150 it is 166.
	 */
	static int width(Font font, List<ContextAction> actions, int contextHpad) {
		int w = 0;
		for (ContextAction action : actions) {
			w = Math.max(w, font.width(action.label));
		}
		return Math.max(140, w + contextHpad * 2);
	}

	/**
	 * For example, 3 actions with contextPad 4 and row height 16 give 8 + 48 = 56.
	 */
	static int height(List<ContextAction> actions, int contextPad, int contextRowHeight) {
		return contextPad * 2 + actions.size() * contextRowHeight;
	}

	static int left(
			Font font,
			List<ContextAction> actions,
			int contextMenuX,
			int windowLeft,
			int windowWidth,
			int contextHpad
	) {
		int width = width(font, actions, contextHpad);
		// Keeps the menu 6 pixels inside both window edges. With windowLeft 0, windowWidth 300 and
		// width 140, x falls between 6 and 154. The Math.max pins a menu wider than the window to
		// the left margin instead of producing an inverted range.
		return UiRenderUtil.clampInt(contextMenuX, windowLeft + 6, Math.max(windowLeft + 6, windowLeft + windowWidth - width - 6));
	}

	static int top(
			List<ContextAction> actions,
			int contextMenuY,
			int windowTop,
			int windowHeight,
			int contextPad,
			int contextRowHeight
	) {
		int height = height(actions, contextPad, contextRowHeight);
		// Applies the same 6-pixel margin vertically using the menu height, pinning a too-tall
		// menu to the top margin.
		return UiRenderUtil.clampInt(contextMenuY, windowTop + 6, Math.max(windowTop + 6, windowTop + windowHeight - height - 6));
	}
}
