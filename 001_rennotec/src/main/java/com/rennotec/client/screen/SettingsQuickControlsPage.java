/*
 * Builds the page that chooses which quick overrides show in the waypoint editor. Each toggle
 * reads and writes a field of the config's perWaypointEditor and saves the config right away. If
 * no config is loaded, only the header is shown.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;

final class SettingsQuickControlsPage {
	private SettingsQuickControlsPage() {
	}

	static void build(SettingsScreen screen, int startY, int btnH, int rowGap) {
		int y = SettingsContentRows.addHeader(screen, startY, "Quick Settings");
		ModConfig cfg = WaypointsClient.getConfig();
		if (cfg == null) {
			return;
		}
		// Creating the customization object first lets the toggle getters and setters below
		// dereference it without null checks.
		if (cfg.perWaypointEditor == null) {
			cfg.perWaypointEditor = new ModConfig.PerWaypointEditorCustomization();
		}

		final int pad = 14;
		int introExtra = SettingsContentRows.addRowText(screen, y,
				"Choose which overrides appear in the waypoint editor",
				"Unchecked controls are hidden in the waypoint editor.",
				screen.panelLeft() + pad,
				screen.panelWidth() - pad * 2,
				btnH);
		// The intro advances y by a row, the gap, 6 more pixels, and whatever extra height
		// addRowText reports.
		y += btnH + rowGap + 6 + introExtra;

		y += 6;
		y = SettingsContentRows.addHeader(screen, y, "Label");
		y = SettingsContentRows.addToggleRow(screen, y, btnH, rowGap, "Label Fade Range",
				"Quick override in the waypoint editor.",
				() -> Boolean.TRUE.equals(cfg.perWaypointEditor.quickLabelFadeRange),
				v -> {
					cfg.perWaypointEditor.quickLabelFadeRange = v;
					WaypointsClient.saveConfig();
				},
				true);

		y += 6;
		y = SettingsContentRows.addHeader(screen, y, "Block");
		y = SettingsContentRows.addToggleRow(screen, y, btnH, rowGap, "Render Through Walls",
				"Quick override in the waypoint editor.",
				() -> cfg.perWaypointEditor.quickBlockThroughWalls,
				v -> {
					cfg.perWaypointEditor.quickBlockThroughWalls = v;
					WaypointsClient.saveConfig();
				},
				true);
		// Its returned y is dropped because nothing is placed after this last row.
		SettingsContentRows.addToggleRow(screen, y, btnH, rowGap, "Outline Thickness",
				"Quick override in the waypoint editor.",
				() -> cfg.perWaypointEditor.quickOutlineThickness,
				v -> {
					cfg.perWaypointEditor.quickOutlineThickness = v;
					WaypointsClient.saveConfig();
				},
				true);
	}
}
