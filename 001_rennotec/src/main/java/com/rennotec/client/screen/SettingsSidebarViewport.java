/*
 * Keeps the sidebar's scroll offset and turns it into row positions. layout clamps the offset,
 * scrolls a newly selected row into view and shifts every row up by the offset. The top, bottom
 * and maxScroll cached by the last layout drive hit-testing, visibility checks, wheel scrolling
 * and the scrollbar, and begin and end must bracket the sidebar draw.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.GuiGraphics;

/**
 * The sidebar scroll viewport: row offsetting, auto-reveal of the selected
 * row, input hit-testing, scroll input, and the scissored draw window.
 */
final class SettingsSidebarViewport {
	private int offset;
	private int maxScroll;
	private int top;
	private int bottom;
	private String selection = "";

	/** Clamp the offset, reveal a newly-active row, then position every row. */
	void layout(SettingsScreen screen) {
		// The list starts 30 pixels below the panel top and stops 8 above its bottom; content ends
		// 26 below the last row's y, so maxScroll is how far that end overhangs the bottom.
		this.top = screen.panelTop + 28 + 2;
		this.bottom = screen.panelBottom - 8;
		int end = screen.sidebarRows.isEmpty()
				? this.top
				: screen.sidebarRows.get(screen.sidebarRows.size() - 1).y + 26;
		this.maxScroll = Math.max(0, end - this.bottom);
		this.offset = Math.max(0, Math.min(this.offset, this.maxScroll));

		SettingsExtensions.Entry activeExtension = SettingsExtensions.active(screen);
		String nextSelection = activeExtension != null
				? activeExtension.id().toString()
				: screen.page + ":" + screen.importSubTab;
		// Reveal runs only when the selection key changes and is held back during search; since
		// selection is stored only here, ending a search after a change still reveals.
		if (!nextSelection.equals(this.selection) && !screen.isSearchActive()) {
			for (SettingsSidebarRow row : screen.sidebarRows) {
				boolean active = activeExtension != null
						? row.extension != null && row.extension.id().equals(activeExtension.id())
						: row.page == SettingsNavigationModel.sidebarOf(screen.page)
								&& (row.page != SettingsScreen.Page.IMPORT || row.subTab == screen.importSubTab);
				if (!active) {
					continue;
				}
				// Rows still carry unscrolled y here. A row less than 18 below the top, the room
				// for its heading, pulls the offset up; one past the bottom pushes it down, e.g.
				// bottom 250, y 300, h 20 gives offset 70, capped at maxScroll.
				if (row.y - this.offset < top + 18) {
					this.offset = Math.max(0, row.y - top - 18);
				}
				if (row.y + row.h - this.offset > bottom) {
					this.offset = Math.min(this.maxScroll, row.y + row.h - bottom);
				}
				break;
			}
			this.selection = nextSelection;
		}
		for (SettingsSidebarRow row : screen.sidebarRows) {
			row.y -= this.offset;
		}
	}

	boolean contains(SettingsScreen screen, double x, double y) {
		return x >= screen.sidebarLeft && x < screen.sidebarRight && y >= this.top && y < this.bottom;
	}

	/** Scroll the rows by 24 pixels per wheel step. */
	void scroll(SettingsScreen screen, double delta) {
		// Positive delta lowers the offset; rows already hold scrolled y, so they move by the
		// difference alone, e.g. offset 30 and delta 1.0 give next 6 and shift 24.
		int next = Math.max(0, Math.min(this.maxScroll, this.offset - (int) Math.round(delta * 24)));
		int shift = this.offset - next;
		this.offset = next;
		for (SettingsSidebarRow row : screen.sidebarRows) {
			row.y += shift;
		}
		screen.sidebarIndicator.reset();
	}

	boolean rowVisible(SettingsSidebarRow row) {
		return row.y >= this.top && row.y + row.h <= this.bottom;
	}

	boolean headingVisible(SettingsSidebarRow row) {
		// A heading sits in the band 14 to 6 pixels above its row, so that band is tested instead
		// of the row.
		return row.y - 14 >= this.top
				&& row.y - 6 <= this.bottom;
	}

	void begin(SettingsScreen screen, GuiGraphics guiGraphics) {
		guiGraphics.enableScissor(screen.scFloor(screen.sidebarLeft), screen.scFloor(this.top),
				screen.scCeil(screen.sidebarRight), screen.scCeil(this.bottom));
	}

	void end(SettingsScreen screen, GuiGraphics guiGraphics) {
		guiGraphics.disableScissor();
		if (this.maxScroll <= 0) {
			return;
		}
		int height = this.bottom - this.top;
		// Thumb length is the visible share of the track, at least 20: height 200 and maxScroll
		// 100 give 133, and the thumb's top moves through the remaining 67 pixels in step with
		// offset.
		int thumb = Math.max(20, height * height / (height + this.maxScroll));
		int y = this.top + (height - thumb) * this.offset / this.maxScroll;
		guiGraphics.fill(screen.sidebarRight - 2, y, screen.sidebarRight, y + thumb, 0xFF626773);
	}
}
