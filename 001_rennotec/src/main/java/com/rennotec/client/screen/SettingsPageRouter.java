/*
 * Chooses which builder fills the settings content area for the current screen state. buildContent
 * sends active searches to the results page. Otherwise it goes to buildRows, where an active
 * extension takes over before the per-page switch. The label-stylist page can instead host an
 * embedded preset library, and the hit test then routes clicks to that library based on whether a
 * modal is open.
 */
package com.rennotec.client.screen;

final class SettingsPageRouter {
	private SettingsPageRouter() {
	}

	static void buildContent(SettingsScreen screen, int startY, int btnH, int rowGap) {
		// In search indexing mode the normal page rows are built even while a search is active.
		if (!screen.searchIndexingMode && screen.isSearchActive()) {
			SettingsSearchResultsPage.build(screen, startY, btnH, rowGap);
		} else {
			// Card-style pages start 6 pixels lower.
			if (SettingsShellRenderer.pageUsesCards(screen.page, screen.isSearchActive())) {
				startY += 6;
			}
			buildRows(screen, startY, btnH, rowGap);
		}
	}

	static boolean showingEmbeddedPresetLibrary(SettingsScreen screen) {
		return !screen.searchIndexingMode
				&& !screen.isSearchActive()
				&& !screen.detachedStylistActive()
				&& !screen.specialStylistActive()
				&& screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST
				&& !screen.forceComposerStylist;
	}

	/**
	 * While the library has a modal open, the whole frame counts as a hit; otherwise only the
	 * panel's content area does.
	 */
	static boolean embeddedPresetLibraryHit(SettingsScreen screen, double x, double y) {
		if (!showingEmbeddedPresetLibrary(screen) || screen.embeddedPresetLibrary == null) {
			return false;
		}
		if (screen.embeddedPresetLibrary.hasOpenModal()) {
			return x >= screen.frameLeft && x <= screen.frameRight && y >= screen.frameTop && y <= screen.frameBottom;
		}
		return x >= screen.panelLeft && x <= screen.panelRight && y >= screen.contentTop && y <= screen.contentBottom;
	}

	static void buildRows(SettingsScreen screen, int startY, int btnH, int rowGap) {
		if (SettingsExtensions.active(screen) != null) {
			SettingsExtensions.buildActive(screen, startY, btnH, rowGap);
			return;
		}
		// The section header is set before any page builder runs and defaults to the page's label.
		screen.currentSectionHeader = screen.page != null ? screen.page.label : null;
		switch (screen.page) {
			case GENERAL:
				SettingsGeneralPage.build(screen, startY, btnH, rowGap);
				break;
			case KEYBINDS:
				SettingsKeybindsPage.build(screen, startY, btnH, rowGap);
				break;
			case SHARING:
				SettingsSharingPage.build(screen, startY, btnH, rowGap);
				break;
			case WAYPOINTS_LABEL_STYLIST:
				if (showingEmbeddedPresetLibrary(screen)) {
					buildEmbeddedPresetLibraryPage(screen, startY);
				} else {
					screen.buildWaypointLabelStylistPage(startY, btnH, rowGap);
				}
				break;
			// All five defaults-related pages share one unified builder.
			case DEFAULTS:
			case WAYPOINTS:
			case DEFAULTS_SINGLE:
			case DEFAULTS_CLUMP:
			case DEFAULTS_GROUP:
				SettingsDefaultsPage.buildUnified(screen, startY, btnH, rowGap);
				break;
			case QUICK_SETTINGS:
				SettingsQuickControlsPage.build(screen, startY, btnH, rowGap);
				break;
			case TEMPLATES:
				SettingsTemplatesPage.build(screen, startY, btnH, rowGap);
				break;
			case HOPLITE:
				SettingsHoplitePage.build(screen, startY, btnH, rowGap);
				break;
			case HOPLITE_EXTRAS:
				SettingsExtrasPage.build(screen, startY, btnH, rowGap);
				break;
			case IMPORT:
				SettingsImportPage.build(screen, startY, btnH, rowGap, screen.searchIndexingMode, screen.importSubTab);
				break;
			case DEV:
				SettingsDevPage.build(screen, startY, btnH, rowGap);
				break;
			default:
				break;
		}
	}

	/**
	 * A new library screen is created on every rebuild and replaces the previous one. Sizes have
	 * minimums: a panelWidth of 300 still gives w = 320.
	 */
	private static void buildEmbeddedPresetLibraryPage(SettingsScreen screen, int startY) {
		int x = screen.panelLeft + 8;
		int y = startY;
		int w = Math.max(320, screen.panelWidth - 16);
		int h = Math.max(260, screen.contentBottom - y);
		screen.embeddedPresetLibrary = new PresetLibraryScreen(screen, true);
		// The frame width and height are kept at 1 or more even when the frame bounds collapse.
		screen.embeddedPresetLibrary.initEmbedded(
				x, y, w, h,
				screen.frameLeft,
				screen.frameTop,
				Math.max(1, screen.frameRight - screen.frameLeft),
				Math.max(1, screen.frameBottom - screen.frameTop));
	}
}
