/*
 * Draws the settings screen's two navigation styles: horizontal tab strips and sidebar rows. Both
 * share one rule for the sliding PillIndicator: its current rectangle's overlap with each row sets
 * that row's label color and stops the hover highlight. renderTabStrip also moves the indicator
 * toward a target each frame. The sidebar renderer only reads its indicator, so the caller must
 * update it and say whether it is usable.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class SettingsNavigationRenderer {
	private SettingsNavigationRenderer() {
	}

	/**
	 * Rows are taken as one horizontal line in order: the container runs from the first row's left
	 * edge to the last row's right edge, and its height comes from the first row alone.
	 */
	static void renderTabStrip(GuiGraphics guiGraphics, Font font, int mouseX, int mouseY,
			List<SettingsTabStripRow> rows, boolean primary,
			PillIndicator indicator,
			SettingsPillGroup pillPressGroup, int pillPressHoverIdx,
			Predicate<SettingsTabStripRow> activePredicate) {
		if (rows == null || rows.isEmpty()) return;
		SettingsTabStripRow first = rows.get(0);
		SettingsTabStripRow last = rows.get(rows.size() - 1);
		int stripLeft = first.x;
		int stripRight = last.x + last.w;
		int stripTop = first.y;
		int stripBot = first.y + first.h;
		UiPillStyle.renderContainer(guiGraphics, stripLeft, stripTop, stripRight, stripBot, primary);

		// Pills sit inside each row by this inset. For example, a primary row at x=10, w=60, h=20
		// gives a pill from x 13 to 67 and from y+3 to y+17.
		int pillPad = primary ? 3 : 2;
		SettingsPillGroup group = primary ? SettingsPillGroup.PRIMARY_TAB : SettingsPillGroup.SECONDARY_TAB;
		int targetIdx = -1;
		// A press-and-hover in this same group moves the indicator to the row under the pointer
		// before release. Otherwise it goes to the first row the predicate calls active.
		if (pillPressGroup == group && pillPressHoverIdx >= 0 && pillPressHoverIdx < rows.size()) {
			targetIdx = pillPressHoverIdx;
		} else {
			for (int i = 0; i < rows.size(); i++) {
				if (activePredicate.test(rows.get(i))) {
					targetIdx = i;
					break;
				}
			}
		}
		if (targetIdx >= 0) {
			SettingsTabStripRow tr = rows.get(targetIdx);
			indicator.setTarget(tr.x + pillPad, tr.y + pillPad, tr.x + tr.w - pillPad, tr.y + tr.h - pillPad);
		} else {
			indicator.reset();
		}

		// An indicator given a target can still be uninitialized; it is drawn only once its
		// rounded float bounds exist.
		boolean haveIndicator = targetIdx >= 0 && indicator.initialized;
		if (haveIndicator) {
			int ix0 = Math.round(indicator.x0);
			int iy0 = Math.round(indicator.y0);
			int ix1 = Math.round(indicator.x1);
			int iy1 = Math.round(indicator.y1);
			UiPillStyle.renderPill(guiGraphics, ix0, iy0, ix1, iy1, true, false);
		}

		boolean pressingThisGroup = pillPressGroup == group;
		for (int i = 0; i < rows.size(); i++) {
			SettingsTabStripRow row = rows.get(i);
			int px0 = row.x + pillPad;
			int py0 = row.y + pillPad;
			int px1 = row.x + row.w - pillPad;
			int py1 = row.y + row.h - pillPad;
			float tOverlap = haveIndicator
					? UiRenderUtil.overlapRatio(px0, py0, px1, py1, indicator.x0, indicator.y0, indicator.x1, indicator.y1)
					: 0f;
			boolean hovered = mouseX >= row.x && mouseX <= row.x + row.w && mouseY >= row.y && mouseY <= row.y + row.h;
			// No hover pill is drawn while this group is being pressed, or when the indicator
			// already covers at least 10% of the row.
			if (!pressingThisGroup && hovered && tOverlap < 0.10f) {
				UiPillStyle.renderPill(guiGraphics, px0, py0, px1, py1, false, true);
			}

			int labelColor = UiPillStyle.labelColor(tOverlap);
			// Labels are centered. A label 30 wide in that 60-wide row starts at 10 + (60 - 30) /
			// 2 = 25; the vertical centering assumes a text height of 8.
			int textW = font != null ? font.width(row.label) : 0;
			int textX = row.x + (row.w - textW) / 2;
			int textY = row.y + (row.h - 8) / 2;
			guiGraphics.drawString(font, Component.literal(row.label), textX, textY, labelColor, false);
		}
	}

	static void renderSidebarRows(GuiGraphics guiGraphics, Font font, List<SettingsSidebarRow> rows,
			PillIndicator sidebarIndicator,
			SettingsPillGroup pillPressGroup, boolean haveSidebarIndicator,
			int mouseX, int mouseY,
			Function<SettingsSidebarRow, String> labelFor,
			Function<SettingsSidebarRow, Identifier> iconFor) {
		boolean pressingSidebar = pillPressGroup == SettingsPillGroup.SIDEBAR;
		for (SettingsSidebarRow row : rows) {
			// Sidebar pills are inset 4 horizontally and 1 vertically, a different inset from the
			// tab strip's.
			int pillX0 = row.x + 4;
			int pillX1 = row.x + row.w - 4;
			int pillY0 = row.y + 1;
			int pillY1 = row.y + row.h - 1;
			float tOverlap = haveSidebarIndicator
					? UiRenderUtil.overlapRatio(pillX0, pillY0, pillX1, pillY1,
							sidebarIndicator.x0, sidebarIndicator.y0, sidebarIndicator.x1, sidebarIndicator.y1)
					: 0f;
			boolean hovered = mouseX >= row.x && mouseX <= row.x + row.w && mouseY >= row.y && mouseY <= row.y + row.h;
			if (!pressingSidebar && hovered && tOverlap < 0.10f) {
				UiRenderUtil.fillRounded(guiGraphics, pillX0, pillY0, pillX1, pillY1, 0x1FFFFFFF);
			}

			String label = labelFor.apply(row);
			int color = UiPillStyle.labelColor(tOverlap);
			Identifier navIcon = iconFor.apply(row);
			int labelX = row.x + 12;
			if (navIcon != null) {
				int iconY = row.y + (row.h - 16) / 2;
				// The tint is interpolated between the two colors by the overlap ratio, so the
				// icon shifts toward the second color as the indicator slides over the row.
				int iconTint = UiRenderUtil.argbLerp(0xFF8A93A0, 0xFF4C9AFF, tOverlap);
				GuiCompat.blit(guiGraphics,
						navIcon,
						labelX, iconY,
						0f, 0f,
						16, 16,
						16, 16,
						iconTint);
				// The label shifts past the 16-pixel icon plus a 6-pixel gap: from x+12 to x+34.
				labelX += 22;
			}
			guiGraphics.drawString(font, Component.literal(label), labelX, row.y + (row.h - 8) / 2, color, false);
		}
	}
}
