package com.rennotec.client.screen;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WwConfig;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.rennoTecClient;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_3675;
import net.minecraft.class_410;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {
	private final class_437 parent;
	private Page page = Page.GENERAL;

	private final PillIndicator sidebarIndicator = new PillIndicator();
	private final PillIndicator primaryTabIndicator = new PillIndicator();
	private final PillIndicator secondaryTabIndicator = new PillIndicator();

	private final List<SearchEntry> searchEntries = new ArrayList<>();
	private final Set<String> activeSearchResultKeys = new LinkedHashSet<>();

	private int panelLeft;
	private int panelRight;

	/**
	 * This is static, so the mode carries over to later instances of this screen.
	 */
	private static boolean windowedMode = true;

	private long modeAnimStartMs = 0L;
	private boolean modeAnimActive = false;
	private int animFromLeft, animFromTop, animFromRight, animFromBottom;
	private int frameLeft, frameTop, frameRight, frameBottom;

	private int contentScroll = 0;

	private long deferredRefreshAtMs = 0L;

	private class_304 editingKeyMapping = null;

	private class_342 settingsSearchBox;
	private String settingsSearchQuery = "";
	private int savedContentScrollBeforeSearch = 0;
	private List<SearchResult> cachedSearchResults = List.of();

	private boolean searchFilterMode = false;
	private boolean searchIndexingMode = false;
	private Page searchIndexPage = null;
	private String searchIndexSection = null;
	private Page searchBuildPage = null;
	private boolean searchBuildPageHeaderAdded = false;
	private String pendingSearchSectionHeader = null;
	private String currentSectionHeader = null;
	private Page jumpHighlightPage = null;
	private String jumpHighlightSection = null;
	private String jumpHighlightLabel = null;
	private long jumpHighlightUntilMs = 0L;

	private boolean templatesContextMenuOpen = false;

	private String composerSelectedKind = "";
	private final LinkedHashSet<String> composerSelection = new LinkedHashSet<>();
	private boolean composerPresetRenameActive = false;

	private Waypoint detachedStylistWaypoint = null;

	private PresetLibraryScreen embeddedPresetLibrary = null;

	@Environment(EnvType.CLIENT)
	private enum Page {
		GENERAL("General"),
		KEYBINDS("Keybinds"),
		WAYPOINTS_LABEL_STYLIST("Waypoint Presets"),
		WAYPOINTS("Defaults"),
		DEFAULTS("Defaults"),
		DEFAULTS_SINGLE("Single"),
		DEFAULTS_CLUMP("Clumps"),
		DEFAULTS_GROUP("Groups"),
		QUICK_SETTINGS("Quick Settings"),
		TEMPLATES("Templates"),
		HOPLITE("Hoplite"),
		HOPLITE_EXTRAS("Extras"),
		IMPORT("Import / Export"),
		WORLD_MAP("World Map");

		final String label;

		Page(String label) {
			this.label = label;
		}
	}

	private int resultCardX() {
		return panelLeft + 8;
	}

	private int resultCardW() {
		// The width never drops below 1, even when the panel is narrower than its 16 px of insets.
		return Math.max(1, panelRight - panelLeft - 16);
	}

	@Override
	public boolean method_25404(class_11908 event) {
		// The embedded preset library sees key events first; this screen handles the event only
		// when the library returns false.
		if (showingEmbeddedPresetLibrary() && embeddedPresetLibrary != null && embeddedPresetLibrary.method_25404(event)) {
			return true;
		}
		// While a preset is being renamed, Enter or keypad Enter (GLFW 257/335) commits and Escape
		// (256) cancels. Other keys fall through.
		if (composerPresetRenameActive && event != null) {
			if (event.comp_4795() == 257 || event.comp_4795() == 335) {
				composerExitPresetRename(true);
				return true;
			}
			if (event.comp_4795() == 256) {
				composerExitPresetRename(false);
				return true;
			}
		}
		// During keybind capture every key is consumed, even one that resolves to null, so nothing
		// else reacts. Escape ends the capture with null.
		if (editingKeyMapping != null) {
			if (event != null && event.comp_4795() == 256) {
				completeKeybindCapture(null);
				return true;
			}
			class_3675.class_306 key = rennoTecClient.resolveInputKey(event);
			if (key != null) {
				completeKeybindCapture(key);
				return true;
			}
			return true;
		}
		// Escape closes the innermost open thing first: rename, then capture, then the templates
		// menu, then any dropdown, and only after that the composer handling.
		if (event != null && event.comp_4795() == 256 && templatesContextMenuOpen) {
			closeTemplatesContextMenu();
			return true;
		}
		if (event != null && event.comp_4795() == 256 && GlassyDropdown.isAnyMenuOpen()) {
			GlassyDropdown.closeAnyMenu();
			return true;
		}
		// In the stylist, Enter on a focused text box drops focus instead of passing the key on.
		if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST && event != null
				&& (event.comp_4795() == 257 || event.comp_4795() == 335)
				&& method_25399() instanceof class_342 box) {
			box.method_25365(false);
			method_25395(null);
			return true;
		}
		// Enter opens the top search result. Keypad Enter (335) is not handled here.
		if (isSearchActive() && event != null && event.comp_4795() == 257 && !cachedSearchResults.isEmpty()) {
			openSearchResult(cachedSearchResults.get(0).entry());
			return true;
		}
		// Composer shortcuts are skipped while a text box or slider has focus, so typing and arrow
		// keys still reach those widgets.
		if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST && event != null
				&& !(method_25399() instanceof class_342)
				&& !(method_25399() instanceof class_357)
				&& !(method_25399() instanceof GlassyRangeSlider)) {
			WwConfig cfg = rennoTecClient.getConfig();
			LabelComposition comp = cfg != null ? cfg.defaultLabelComposition : null;
			if (cfg != null && comp != null) {
				// Ctrl+Z undoes and Ctrl+Shift+Z redoes. The key is consumed either way, but
				// method_25426 runs only when something changed.
				if (isCtrlDown() && event.comp_4795() == 90) {
					boolean changed = isShiftDown() ? composerRedo(cfg) : composerUndo(cfg);
					if (changed) method_25426();
					return true;
				}
				if (event.comp_4795() == 256 && composerContextMenuActive()) {
					closeComposerContextMenu();
					return true;
				}
				if (event.comp_4795() == 256 && !composerSelection.isEmpty()) {
					composerSelectClear();
					method_25426();
					return true;
				}

				// The loop runs over a copy, so composerSelection can change during removal
				// without breaking the iteration.
				if ((event.comp_4795() == 261 || event.comp_4795() == 259) && !composerSelection.isEmpty()) {
					for (String k : new java.util.ArrayList<>(composerSelection)) composerRemoveElement(cfg, k);
					method_25426();
					return true;
				}
				// Tab cycles through the kinds and Shift+Tab goes backwards, wrapping at both
				// ends. With 4 kinds, going back from index 0 gives (0-1+4)%4 = 3. If nothing is
				// selected, or the primary kind is not in the list, selection starts at 0. With no
				// kinds, Tab falls through.
				if (event.comp_4795() == 258) {
					java.util.List<String> kinds = composerKinds(comp);
					if (!kinds.isEmpty()) {
						String primary = composerSelectionPrimary();
						int idx = primary.isEmpty() ? -1 : kinds.indexOf(primary);
						int dir = isShiftDown() ? -1 : 1;
						int next = idx < 0 ? 0 : ((idx + dir) + kinds.size()) % kinds.size();
						composerSelectSingle(kinds.get(next));
						method_25426();
						return true;
					}
				}
				if (isCtrlDown() && event.comp_4795() == 65) {
					java.util.List<String> kinds = composerKinds(comp);
					composerSelection.clear();
					for (String k : kinds) composerSelection.add(k);
					// The first element in insertion order becomes the primary selected kind.
					composerSelectedKind = composerSelection.isEmpty() ? "" : composerSelection.iterator().next();
					method_25426();
					return true;
				}
				// The double modulo keeps the angle in [0, 360) even when it starts negative. For
				// example, 270 becomes 0 and -30 becomes 60.
				if (!isCtrlDown() && event.comp_4795() == 82 && composerSelectionContains("shape") && comp.shape != null) {
					composerMutatePreservingCenters(cfg, comp, () ->
							comp.shape.rotationDeg = ((comp.shape.rotationDeg + 90) % 360 + 360) % 360);
					composerSave(cfg, comp);
					method_25426();
					return true;
				}

				// This must run before the arrow nudge below, which uses the same Up/Down codes.
				// Up moves a layer by -1 and Down by +1.
				if (isCtrlDown() && !composerSelection.isEmpty() && (event.comp_4795() == 265 || event.comp_4795() == 264)) {
					int dir = (event.comp_4795() == 265) ? -1 : +1;
					for (String k : new java.util.ArrayList<>(composerSelection)) composerMoveLayer(cfg, k, dir);
					method_25426();
					return true;
				}
				// [ and ] move layers the same way, without Ctrl.
				if (!composerSelection.isEmpty() && (event.comp_4795() == 91 || event.comp_4795() == 93)) {
					int dir = (event.comp_4795() == 91) ? -1 : +1;
					for (String k : new java.util.ArrayList<>(composerSelection)) composerMoveLayer(cfg, k, dir);
					method_25426();
					return true;
				}
				// Shift makes each nudge 10 units instead of 1.
				float worldStep = isShiftDown() ? 10f : 1f;
				float dx = 0, dy = 0;
				switch (event.comp_4795()) {
					case 262 -> dx = worldStep;
					case 263 -> dx = -worldStep;
					case 264 -> dy = worldStep;
					case 265 -> dy = -worldStep;
				}
				// With always-center-horizontally on, Left and Right move nothing and the key
				// falls through.
				if (cfg.labelStylistAlwaysCenterHorizontally) dx = 0f;
				if (dx != 0 || dy != 0) {
					if (!composerSelection.isEmpty()) {

						composerComputeElementRects(cfg, comp);
						// These arrays are indexed by composerKindIndex. A kind with a negative
						// index or no element keeps 0.
						float[] startX = new float[4];
						float[] startY = new float[4];
						for (String kind : composerSelection) {
							int i = composerKindIndex(kind);
							Object selected = composerElementForKind(comp, kind);
							if (i >= 0 && selected != null) {
								startX[i] = composerOffsetX(selected);
								startY[i] = composerOffsetY(selected);
							}
						}
						float[] clamped = composerClampGroupDelta(cfg, comp, startX, startY, dx, dy);
						float cdx = clamped[0], cdy = clamped[1];
						// When the clamp removes all movement, the key is consumed and nothing is
						// saved.
						if (cdx == 0f && cdy == 0f) return true;
						for (String kind : composerSelection) {
							Object selected = composerElementForKind(comp, kind);
							if (selected != null) composerSetOffsets(selected, composerOffsetX(selected) + cdx, composerOffsetY(selected) + cdy);
						}
						if (cfg.labelStylistAlwaysCenterHorizontally) {
							composerCenterElementKindsIndividuallyX(cfg, comp, composerSelection);
						}
						composerComputeElementRects(cfg, comp);
						composerSave(cfg, comp);
						return true;
					}

					// With nothing selected, the whole group moves and no clamp is applied.
					comp.groupOffsetX += dx;
					comp.groupOffsetY += dy;
					if (cfg.labelStylistAlwaysCenterHorizontally) composerCenterAllElementKindsX(cfg, comp);
					composerComputeElementRects(cfg, comp);
					composerSave(cfg, comp);
					return true;
				}
			}
		}
		return super.method_25404(event);
	}

	@Override
	public boolean method_25400(class_11905 event) {
		if (showingEmbeddedPresetLibrary() && embeddedPresetLibrary != null && embeddedPresetLibrary.method_25400(event)) {
			return true;
		}
		return super.method_25400(event);
	}

	@Override
	public boolean method_16803(class_11908 event) {
		if (editingKeyMapping != null) {
			class_3675.class_306 key = rennoTecClient.resolveInputKey(event);
			if (key != null) {
				completeKeybindCapture(key);
				return true;
			}
			return true;
		}
		return super.method_16803(event);
	}

	@Override
	public void method_25432() {
		super.method_25432();
		// Once the deadline passes, the deferred refresh runs exactly once and the timestamp is
		// cleared. The preview-color save is skipped on that call.
		if (deferredRefreshAtMs > 0L && System.currentTimeMillis() >= deferredRefreshAtMs) {
			deferredRefreshAtMs = 0L;
			method_25426();
		} else if (!isSearchActive()
				&& page == Page.WAYPOINTS_LABEL_STYLIST
				&& !showingEmbeddedPresetLibrary()) {
			stylistMaybeSavePreviewColor(false);
		}
	}

	public void method_29638(List<Path> paths) {
		if (showingEmbeddedPresetLibrary() && embeddedPresetLibrary != null) {
			embeddedPresetLibrary.method_29638(paths);
		}
	}

	@Override
	public void method_25419() {
		closeScreen();
	}

	private void closeScreen() {
		resetPointerCursor();
		WwConfig cfg = rennoTecClient.getConfig();
		// Centering on close happens only when labelStylistCenterWhenDone is set. The composition
		// is saved only if centering reports a change.
		if (page == Page.WAYPOINTS_LABEL_STYLIST && !showingEmbeddedPresetLibrary()
				&& cfg != null && cfg.defaultLabelComposition != null
				&& cfg.labelStylistCenterWhenDone
				&& composerCenterCompositionBounds(cfg, cfg.defaultLabelComposition, true, true)) {
			composerSave(cfg, cfg.defaultLabelComposition);
		}
		if (detachedStylistActive()) {
			// The preview color is saved with force before the detached config is restored. After
			// that, the detached waypoint is cleared.
			stylistMaybeSavePreviewColor(true);
			restoreDetachedStylistConfig();
			detachedStylistWaypoint = null;
		}
		if (field_22787 != null) {
			field_22787.method_1507(parent);
			// With no parent screen, a cursor regrab is scheduled.
			if (parent == null) {
				rennoTecClient.scheduleWaylandCursorRegrab(field_22787);
			}
		}
	}

	private void toggleWindowedMode() {
		// The current frame is captured as the animation start before the mode flips.
		animFromLeft = frameLeft;
		animFromTop = frameTop;
		animFromRight = frameRight;
		animFromBottom = frameBottom;
		windowedMode = !windowedMode;
		modeAnimActive = true;
		method_25426();
		// The start time is taken after method_25426 returns, so the animation clock begins after
		// that call.
		modeAnimStartMs = System.currentTimeMillis();
		sidebarIndicator.reset();
		primaryTabIndicator.reset();
		secondaryTabIndicator.reset();
	}

	/**
	 * Asks for confirmation, then resets the config to defaults and reopens this screen
	 * on the same page.
	 */
	private void resetCurrentPageToDefaults() {
		if (field_22787 != null) {
			String pageLabel = page != null ? page.label : "current page";
			class_410 confirm = new class_410(
					confirmed -> {
						// A fresh screen on the same page opens whether or not the reset was
						// confirmed.
						if (confirmed) rennoTecClient.resetConfigToDefaults();
						WwSettingsScreen next = new WwSettingsScreen(parent);
						next.page = page;
						field_22787.method_1507(next);
					},
					class_2561.method_43470("Reset " + pageLabel + " settings to default?"),
					class_2561.method_43470("This cannot be undone."));
			field_22787.method_1507(confirm);
		}
	}

	/**
	 * Locale.ROOT keeps lowercasing independent of the user's locale.
	 */
	private static String normalizedSearchQuery(String query) {
		return query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Every run of non-letters and non-digits becomes one space, and the ends are trimmed. For
	 * example, "  Show (m)-Dist" becomes "show m dist".
	 */
	private static String normalizedSearchText(String value) {
		if (value == null) return "";
		String lower = value.toLowerCase(Locale.ROOT);
		StringBuilder sb = new StringBuilder(lower.length());
		boolean lastSpace = true;
		for (int i = 0; i < lower.length(); i++) {
			char c = lower.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				sb.append(c);
				lastSpace = false;
			} else if (!lastSpace) {
				sb.append(' ');
				lastSpace = true;
			}
		}
		return sb.toString().trim();
	}

	private boolean isSearchActive() {
		return !normalizedSearchQuery(settingsSearchQuery).isEmpty();
	}

	/**
	 * Pages that share a label produce identical keys, for example WAYPOINTS and DEFAULTS, which
	 * are both "Defaults".
	 */
	private static String normalizedSettingKey(Page page, String section, String label) {
		return normalizedSearchText((page != null ? page.label : "") + " "
				+ (section != null ? section : "") + " "
				+ (label != null ? label : ""));
	}

	/**
	 * Outside filter mode every row matches. When precomputed result keys exist, only an exact key
	 * match counts. Otherwise the row is scored directly, and Integer.MIN_VALUE means no match.
	 */
	private boolean matchesSearchRow(String label, String description) {
		if (!searchFilterMode || !isSearchActive()) return true;
		if (!activeSearchResultKeys.isEmpty()) {
			return activeSearchResultKeys.contains(normalizedSettingKey(searchBuildPage, currentSectionHeader, label));
		}
		SearchEntry entry = new SearchEntry(searchBuildPage, currentSectionHeader, label, description, 0);
		String normalizedQuery = normalizedSearchText(settingsSearchQuery);
		return normalizedQuery.isEmpty()
				? true
				: searchScore(entry, normalizedQuery, normalizedQuery.split("\\s+")) > Integer.MIN_VALUE;
	}

	private int flushSearchHeaders(int y) {
		// This only updates header flags and always returns y unchanged.
		if (!searchFilterMode || searchBuildPage == null) return y;
		searchBuildPageHeaderAdded = true;
		pendingSearchSectionHeader = null;
		return y;
	}

	private String currentSearchMetaLine() {
		if (!searchFilterMode || page == null) return null;
		String pageLabel = page.label;
		String section = currentSectionHeader;
		// The section is left out when it is blank or equals the page label, ignoring case.
		if (section == null || section.isBlank() || section.equalsIgnoreCase(pageLabel)) return pageLabel;
		return pageLabel + " / " + section;
	}

	private int searchMetaLineHeight(String meta, int width) {
		if (meta == null || meta.isBlank() || field_22793 == null) return 0;
		int w = Math.max(1, width);
		int lineH = 9;
		int lineGap = 1;
		List<class_5481> metaLines = field_22793.method_1728(class_2561.method_43470(meta), w);
		int metaCount = Math.max(1, metaLines.size());
		// Each line is 9 px with a 1 px gap between lines, plus 3 px. Two lines give 2*9 + 1 + 3 =
		// 22.
		return metaCount * lineH + Math.max(0, metaCount - 1) * lineGap + 3;
	}

	private int searchTitleOffset(String meta, int width) {
		// Without a meta line the offset is 2.
		return 2 + searchMetaLineHeight(meta, width);
	}

	private int searchResultExtraGap() {
		return searchFilterMode ? 8 : 0;
	}

	private boolean matchesJumpHighlight(String label) {
		// An expiry of 0 or less disables the highlight.
		if (jumpHighlightUntilMs <= 0L || System.currentTimeMillis() > jumpHighlightUntilMs) return false;
		return page == jumpHighlightPage
				&& normalizedSettingKey(page, currentSectionHeader, label).equals(
				normalizedSettingKey(jumpHighlightPage, jumpHighlightSection, jumpHighlightLabel));
	}

	private void onSearchQueryChanged(String query) {
		String next = query != null ? query : "";
		// Only a real change resets scroll or calls method_25426.
		if (!next.equals(settingsSearchQuery)) {
			boolean wasActive = isSearchActive();
			boolean wasFocused = settingsSearchBox != null && settingsSearchBox.method_25370();
			settingsSearchQuery = next;
			boolean nowActive = isSearchActive();
			if (!wasActive && nowActive) {
				// Save the browse-mode scroll so we can restore it once search ends.
				savedContentScrollBeforeSearch = contentScroll;
				contentScroll = 0;
			} else if (wasActive && nowActive) {
				// Each keystroke produces a different filtered set; reset to top for predictability.
				contentScroll = 0;
			} else if (wasActive) {
				// Search cleared - restore whatever the user was looking at.
				contentScroll = savedContentScrollBeforeSearch;
			}
			method_25426();
			// Focus is captured before method_25426 and re-applied afterwards, with both positions
			// moved to the end of the text.
			if (wasFocused && settingsSearchBox != null) {
				settingsSearchBox.method_25365(true);
				settingsSearchBox.method_1875(settingsSearchBox.method_1882().length());
				settingsSearchBox.method_1884(settingsSearchBox.method_1881());
			}
		}
	}

	private void recordSearchEntry(String label, String description) {
		// Entries are recorded only while indexing. Rows with a blank label and a blank
		// description are skipped.
		if (!searchIndexingMode || searchIndexPage == null) return;
		String cleanLabel = label != null ? label.trim() : "";
		String cleanDescription = description != null ? description.trim() : "";
		if (cleanLabel.isEmpty() && cleanDescription.isEmpty()) return;
		SearchAction action = searchIndexPage == Page.WAYPOINTS_LABEL_STYLIST
				? SearchAction.OPEN_LABEL_STYLIST
				: SearchAction.JUMP;
		String keywords = action == SearchAction.OPEN_LABEL_STYLIST
				? "label stylist labels composer composition style appearance text icon distance shape background outline shadow scale fade height preview preset"
				: "";
		keywords = (keywords + " " + inferredSearchKeywords(searchIndexPage, searchIndexSection, cleanLabel, cleanDescription)).trim();
		// The ordinal is the current list size, so ordinals follow the order in which entries are
		// recorded.
		searchEntries.add(new SearchEntry(searchIndexPage, searchIndexSection, cleanLabel, cleanDescription,
				searchEntries.size(), action, keywords));
	}

	private void recordSyntheticSearchEntry(Page page, String section, String label, String description,
											 String keywords, SearchAction action) {
		// The page and a non-blank label are required. The description is not checked.
		if (page == null || label == null || label.isBlank()) return;
		searchEntries.add(new SearchEntry(page, section, label, description, searchEntries.size(), action, keywords));
	}

	@Environment(EnvType.CLIENT)
	private enum SearchAction {
		JUMP,
		OPEN_LABEL_STYLIST,
		OPEN_TOGGLE_SNEAK_OPTIONS,
		OPEN_IMPORT_EXPORT
	}

	@Environment(EnvType.CLIENT)
	private record SearchEntry(Page page, String section, String label, String description, int ordinal,
							   SearchAction action, String keywords) {
		private SearchEntry(Page page, String section, String label, String description, int ordinal) {
			this(page, section, label, description, ordinal, SearchAction.JUMP, "");
		}

		/**
		 * A null action becomes JUMP and null keywords become "", so later code never sees null in
		 * either field.
		 */
		private SearchEntry {
			action = action != null ? action : SearchAction.JUMP;
			keywords = keywords != null ? keywords : "";
		}
	}
}
