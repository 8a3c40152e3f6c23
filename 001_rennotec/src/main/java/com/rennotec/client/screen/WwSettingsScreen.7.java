package com.rennotec.client.screen;
import com.rennotec.client.WaypointTemplates;
import com.rennotec.client.WwConfig;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.rennoTecClient;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_364;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {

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

	private Page page = Page.GENERAL;
	private final List<SidebarRow> sidebarRows = new ArrayList<>();
	private final List<TabStripRow> tabStripRows = new ArrayList<>();
	private final List<TabStripRow> secondaryTabStripRows = new ArrayList<>();
	@Environment(EnvType.CLIENT)
	private enum PillGroup {
		NONE,
		SIDEBAR,
		PRIMARY_TAB,
		SECONDARY_TAB
	}

	private PillGroup pillPressGroup = PillGroup.NONE;
	/**
	 * -1 means no pill is tracked.
	 */
	private int pillPressHoverIdx = -1;

	@Environment(EnvType.CLIENT)
	private record SidebarRow(Page page, int x, int y, int w, int h, int indentLevel) {
	}

	@Environment(EnvType.CLIENT)
	private record TabStripRow(String label, Page target, int subTab, int x, int y, int w, int h) {
	}

	private int importSubTab = 0;

	private int panelLeft;
	private int panelRight;
	private int contentTop;
	private int contentBottom;

	private float screenScale = 1.0f;

	private int contentScroll;
	private int contentMaxScroll;

	private java.util.List<com.rennotec.client.WaypointTemplates.Template> templates = java.util.List.of();
	private int templatesScrollRow;
	private int templatesSelectedIdx = -1;
	private int templatesVisibleRows;
	private boolean templatesDragActive;
	private boolean templatesDragMoved;
	private int templatesDragLastIdx;
	private double templatesDragStartY;

	private boolean stylistHsvDragSv;
	private boolean stylistHsvDragHue;

	private double stylistLeftScroll;
	private int stylistLeftScrollTop;
	private int stylistLeftScrollBottom;
	private int stylistLeftScrollContentBottom;
	private boolean composerDragActive;
	private boolean composerSelectionNeedsInitOnRelease;
	private boolean composerResizeActive;
	private int composerResizeHandleIdx = -1;
	private boolean composerMarqueeActive;
	private double composerMarqueeCurX, composerMarqueeCurY;
	// Layer panel drag (reorder)
	private boolean composerLayerDragActive;
	/**
	 * An empty string means no layer row was pressed. A drag only updates while this is non-empty.
	 */
	private String composerLayerDragKind = "";
	private double composerLayerDragStartY, composerLayerDragCurY;
	private boolean composerLayerDragMoved;

	private float composerCanvasZoom = 1.0f;
	private float composerCanvasPanX = 0f;
	private float composerCanvasPanY = 0f;
	private boolean composerPanActive;
	private double composerPanStartMx, composerPanStartMy;
	private float composerPanStartX, composerPanStartY;
	private boolean composerLabelHeightDragActive;
	private double composerPropsScroll;
	private int composerPropsScrollTop;
	private int composerPropsScrollBottom;
	private int composerPropsScrollContentBottom;

	private PresetLibraryScreen embeddedPresetLibrary;
	private boolean embeddedPresetMouseActive;
	private boolean forceComposerStylist;
	private float composerSnapGX = Float.NaN;
	private float composerSnapGY = Float.NaN;
	private int composerSnapLockAnchorX = 0;
	private int composerSnapLockAnchorY = 0;
	private int composerSnapLockTierX = 1;
	private int composerSnapLockTierY = 1;
	private float composerSnapLockTargetX = Float.NaN;
	private float composerSnapLockTargetY = Float.NaN;

	/**
	 * Drops focus from a visible, active text field or inline slider when a click lands outside
	 * its bounds, edges included. Returns false on every path, so the click still goes on to be
	 * handled.
	 */
	private boolean composerUnfocusActiveFieldIfClickOutside(double mouseX, double mouseY) {
		class_364 focused = method_25399();
		if (!(focused instanceof class_339)) {
			return false;
		}
		class_339 w = (class_339) focused;
		if (!w.field_22764 || !w.field_22763) {
			return false;
		}
		boolean textField = w instanceof class_342;
		boolean inlineSlider = w instanceof PercentSlider
			|| w instanceof RangedFloatSlider
			|| w instanceof RangedIntSlider
			|| w instanceof GlassyRangeSlider;
		if (!textField && !inlineSlider) {
			return false;
		}
		boolean inside = mouseX >= w.method_46426() && mouseX <= w.method_46426() + w.method_25368()
			&& mouseY >= w.method_46427() && mouseY <= w.method_46427() + w.method_25364();
		if (inside) {
			return false;
		}
		w.method_25365(false);
		method_25395(null);
		return false;
	}

	/**
	 * Like the method above but for sliders only, and it also covers the default-value slider
	 * types.
	 */
	private void unfocusActiveInlineSliderIfClickOutside(double mouseX, double mouseY) {
		class_364 focused = method_25399();
		if (!(focused instanceof class_339)) {
			return;
		}
		class_339 w = (class_339) focused;
		if (!w.field_22764 || !w.field_22763) {
			return;
		}
		boolean inlineSlider = w instanceof PercentSlider
			|| w instanceof RangedFloatSlider
			|| w instanceof RangedIntSlider
			|| w instanceof DefaultPercentSlider
			|| w instanceof DefaultRangedFloatSlider
			|| w instanceof GlassyRangeSlider;
		if (!inlineSlider) {
			return;
		}
		boolean inside = mouseX >= w.method_46426() && mouseX <= w.method_46426() + w.method_25368()
			&& mouseY >= w.method_46427() && mouseY <= w.method_46427() + w.method_25364();
		if (!inside) {
			w.method_25365(false);
			method_25395(null);
		}
	}

	@Override public boolean method_25406(class_11909 click) {
		if (click == null) {
			return false;
		}
		// Mouse coordinates are converted into the screen's unscaled layout space
		class_11909 scaled = new class_11909(click.comp_4798() / screenScale, click.comp_4799() / screenScale, click.comp_4800());
		// While the embedded preset library owns the mouse, it gets every release. Its ownership
		// ends on a button 0 release whether or not it handled the event.
		if (embeddedPresetMouseActive && embeddedPresetLibrary != null) {
			boolean handled = embeddedPresetLibrary.method_25406(scaled);
			if (scaled.method_74245() == 0) {
				embeddedPresetMouseActive = false;
			}
			return handled;
		}
		// The pill target is hit-tested again at the release point, so releasing off every pill
		// opens nothing. The stored index only checks that the press was still in range.
		if (scaled.method_74245() == 0 && pillPressGroup != PillGroup.NONE) {
			PillGroup group = pillPressGroup;
			int idx = pillPressHoverIdx;
			pillPressGroup = PillGroup.NONE;
			pillPressHoverIdx = -1;

			if (group == PillGroup.SIDEBAR && idx >= 0 && idx < sidebarRows.size()) {
				int hit = sidebarIndexAt(scaled.comp_4798(), scaled.comp_4799());
				if (hit >= 0) {
					SidebarRow row = sidebarRows.get(hit);
				// The page is reopened even when it is already showing, if a search is active or
				// the stylist is being forced into the composer.
				if (isSearchActive() || sidebarOf(page) != row.page
					|| (row.page == Page.WAYPOINTS_LABEL_STYLIST && forceComposerStylist)) {
						if (row.page == Page.IMPORT) {
							importSubTab = 0;
						}
					Page target = row.page;
					// The Waypoints sidebar row has no page of its own and opens Defaults instead.
					if (target == Page.WAYPOINTS) {
						target = Page.DEFAULTS;
					} else if (target == Page.HOPLITE) {
						target = Page.HOPLITE;
					}
					clearSearchAndOpenPage(target);
				}
				}
				return true;
			}

			if (group == PillGroup.PRIMARY_TAB && idx >= 0 && idx < tabStripRows.size()) {
				int hit = tabStripIndexAt(tabStripRows, scaled.comp_4798(), scaled.comp_4799());
				if (hit >= 0) {
					TabStripRow tab = tabStripRows.get(hit);
					if (tab.target == Page.IMPORT) {
						// This is computed before importSubTab is overwritten, so switching sub
						// tabs inside Import still reopens the page.
						boolean changed = importSubTab != tab.subTab || page != Page.IMPORT || isSearchActive();
						importSubTab = tab.subTab;
						if (changed) {
							clearSearchAndOpenPage(Page.IMPORT);
						}
					} else if (isSearchActive() || page != tab.target) {
						clearSearchAndOpenPage(tab.target);
					}
				}
				return true;
			}

			if (group == PillGroup.SECONDARY_TAB && idx >= 0 && idx < secondaryTabStripRows.size()) {
				int hit = tabStripIndexAt(secondaryTabStripRows, scaled.comp_4798(), scaled.comp_4799());
				if (hit >= 0) {
					TabStripRow tab = secondaryTabStripRows.get(hit);
					if (isSearchActive() || page != tab.target) {
						clearSearchAndOpenPage(tab.target);
					}
				}
				return true;
			}

			// A pill press always consumes its release, even with a stale group or index.
			return true;
		}
		if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST && (scaled.method_74245() == 0 || scaled.method_74245() == 2)) {
			if (scaled.method_74245() == 2 && composerPanActive) {
				composerPanActive = false;
				return true;
			}
			if (scaled.method_74245() != 0) {
				return runWithScrollableWidgetsDisabledIfOutside(scaled.comp_4799(), () -> super.method_25406(scaled));
			}
			// The drag flags are read before they are cleared, so the save and undo step below
			// still sees which gesture just ended.
			boolean wasComposerDrag = composerDragActive;
			boolean wasComposerResize = composerResizeActive;
			boolean wasHeightDrag = composerLabelHeightDragActive;
			composerDragActive = false;
			composerResizeActive = false;
			composerLabelHeightDragActive = false;
			composerResizeHandleIdx = -1;
			// NaN marks an unset snap guide or lock target. Resetting everything here means the
			// next drag starts without an inherited snap lock.
			composerSnapGX = Float.NaN;
			composerSnapGY = Float.NaN;
			composerSnapLockAnchorX = 0;
			composerSnapLockAnchorY = 0;
			composerSnapLockTierX = 1;
			composerSnapLockTierY = 1;
			composerSnapLockTargetX = Float.NaN;
			composerSnapLockTargetY = Float.NaN;
			if (composerMarqueeActive) {
				composerCommitMarquee();
				composerMarqueeActive = false;
				// The screen is initialised again after the marquee selection is committed.
				method_25426();
			}
			// End layer drag
			if (composerLayerDragActive && composerLayerDragMoved) {
				WwConfig cfgLd = rennoTecClient.getConfig();
				LabelComposition compLd = cfgLd != null ? cfgLd.defaultLabelComposition : null;
				if (cfgLd != null && compLd != null) {
					composerSave(cfgLd, compLd);
				}
			}
			composerLayerDragActive = false;
			composerLayerDragKind = "";
			composerLayerDragMoved = false;
			if (wasComposerDrag || wasComposerResize || wasHeightDrag) {
				WwConfig cfg = rennoTecClient.getConfig();
				LabelComposition comp = cfg != null ? cfg.defaultLabelComposition : null;
				if (cfg != null && comp != null) {
					// The undo transaction is closed before the save, so the whole drag, resize or
					// height change forms one undo step.
					composerEndUndoTransaction(cfg);
					composerSave(cfg, comp);
				}
			}
			if (composerSelectionNeedsInitOnRelease) {
				composerSelectionNeedsInitOnRelease = false;
				method_25426();
				// This returns early, so the template and HSV resets and the default release
				// handling below are skipped on this path.
				return true;
			}
		}
		if (page == Page.TEMPLATES && scaled.method_74245() == 0) {
			templatesDragActive = false;
			templatesDragMoved = false;
		}
		if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST && scaled.method_74245() == 0) {
			stylistHsvDragSv = false;
			stylistHsvDragHue = false;
		}
		return runWithScrollableWidgetsDisabledIfOutside(scaled.comp_4799(), () -> super.method_25406(scaled));
	}

	@Override
	public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
		if (click == null) {
			return false;
		}
		class_11909 scaled = new class_11909(click.comp_4798() / screenScale, click.comp_4799() / screenScale, click.comp_4800());
		if (embeddedPresetMouseActive && embeddedPresetLibrary != null) {
			// Drag deltas are scaled by the same factor as the position.
			return embeddedPresetLibrary.method_25403(scaled, deltaX / screenScale, deltaY / screenScale);
		}
		if (scaled.method_74245() == 0 && pillPressGroup != PillGroup.NONE) {
			int hit = -1;
			if (pillPressGroup == PillGroup.SIDEBAR) {
				hit = sidebarIndexAt(scaled.comp_4798(), scaled.comp_4799());
			} else if (pillPressGroup == PillGroup.PRIMARY_TAB) {
				hit = tabStripIndexAt(tabStripRows, scaled.comp_4798(), scaled.comp_4799());
			} else if (pillPressGroup == PillGroup.SECONDARY_TAB) {
				hit = tabStripIndexAt(secondaryTabStripRows, scaled.comp_4798(), scaled.comp_4799());
			}
			// Hovering off every pill keeps the last valid index rather than clearing it.
			if (hit >= 0) {
				pillPressHoverIdx = hit;
			}
			return true;
		}
		if (page == Page.TEMPLATES && scaled.method_74245() == 0 && templatesDragActive && templatesSelectedIdx >= 0 && templatesSelectedIdx < templates.size()) {
			int idx = templatesIndexForDrag(scaled.comp_4799());
			if (idx >= 0) {
				// The pointer must move more than 6 units vertically before a press becomes a
				// reorder, so a plain click only selects.
				if (!templatesDragMoved && Math.abs(scaled.comp_4799() - templatesDragStartY) > 6.0) {
					templatesDragMoved = true;
				}
				// The template moves only when the pointer crosses into a different row.
				// Auto-scroll runs only while the row stays the same.
				if (templatesDragMoved && idx != templatesDragLastIdx) {
					moveSelectedTemplateToIndex(idx);
					templatesDragLastIdx = idx;
					return true;
				}
				maybeAutoScrollTemplatesForDrag(scaled.comp_4799());
			}
		}
		// Panning is absolute from the press point: the offset equals the start pan plus the total
		// pointer travel, not a sum of deltas.
		if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST && scaled.method_74245() == 2 && composerPanActive) {
			composerCanvasPanX = composerPanStartX + (float) (scaled.comp_4798() - composerPanStartMx);
			composerCanvasPanY = composerPanStartY + (float) (scaled.comp_4799() - composerPanStartMy);
			return true;
		}
		if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST && scaled.method_74245() == 0) {
			WwConfig cfg = rennoTecClient.getConfig();
			if (cfg != null && cfg.defaultLabelComposition != null) {
				if (composerLabelHeightDragActive) {
					composerUpdateLabelHeightDrag(cfg, scaled.comp_4799());
					return true;
				}
				if (composerMarqueeActive) {
					composerMarqueeCurX = scaled.comp_4798();
					composerMarqueeCurY = scaled.comp_4799();
					return true;
				}
				// Layer panel drag (reorder), checked before canvas resize and drag updates
				if (!composerLayerDragKind.isEmpty() && composerIsOverLayerPanel(scaled.comp_4798(), scaled.comp_4799())) {
					if (!composerLayerDragMoved && Math.abs(scaled.comp_4799() - composerLayerDragStartY) > 3.0) {
						composerLayerDragMoved = true;
						composerLayerDragActive = true;
					}
					composerLayerDragCurY = scaled.comp_4799();
					if (composerLayerDragActive) {
						int displayIdx = composerLayerIndexAt(scaled.comp_4799());
						if (displayIdx >= 0) {
							int dataIdx = composerDataIdxFromDisplay(cfg.defaultLabelComposition, displayIdx);
							// The display index is converted to a data index before the move.
							// Nothing is saved until release.
							composerMoveLayerToIndexNoSave(cfg, composerLayerDragKind, dataIdx);
						}
						return true;
					}
				}
				if (composerResizeActive) {
					composerUpdateResize(cfg, cfg.defaultLabelComposition, scaled.comp_4798(), scaled.comp_4799());
					return true;
				}
				if (composerDragActive) {
					composerUpdateDrag(cfg, cfg.defaultLabelComposition, scaled.comp_4798(), scaled.comp_4799());
					return true;
				}
			}
		}
		if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST && scaled.method_74245() == 0) {
			WwConfig cfg = rennoTecClient.getConfig();
			boolean colorEditable = cfg != null && cfg.defaultLabelComposition != null
				? composerHasPreviewColorUsers(cfg.defaultLabelComposition)
				: false;
			// If the composition no longer has preview colour users, an HSV drag in progress is
			// cancelled and the event consumed.
			if (!colorEditable && (stylistHsvDragSv || stylistHsvDragHue)) {
				stylistHsvDragSv = false;
				stylistHsvDragHue = false;
				return true;
			}
			if (stylistHsvDragSv) {
				stylistUpdateSv(scaled.comp_4798(), scaled.comp_4799());
				return true;
			}
			if (stylistHsvDragHue) {
				stylistUpdateHue(scaled.comp_4799());
				return true;
			}
		}
		return runWithScrollableWidgetsDisabledIfOutside(scaled.comp_4799(), () -> super.method_25403(scaled, deltaX / screenScale, deltaY / screenScale));
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		double mx = mouseX / screenScale;
		double my = mouseY / screenScale;
		// An open dropdown takes the scroll before anything else, including the embedded library.
		if (GlassyDropdown.handleGlobalScroll(mx, my, verticalAmount)) {
			return true;
		}
		if (embeddedPresetLibraryHit(mx, my)) {
			return embeddedPresetLibrary.method_25401(mx, my, horizontalAmount, verticalAmount);
		}
		if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST && isCtrlDown() && composerCanvasInnerContains(mx, my)) {
			// Each wheel notch multiplies zoom by 1.06, and a notch down divides by it. For
			// example, 1.0 becomes 1.06 after one notch up. Zoom is clamped to 0.25 through 4.0.
			float factor = (float) Math.pow(1.06, verticalAmount);
			composerCanvasZoom = class_3532.method_15363(composerCanvasZoom * factor, 0.25f, 4.0f);
			return true;
		}
		if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST && isMouseOverStylistLeftPanel(mx, my)) {
			int viewportH = stylistLeftScrollBottom - stylistLeftScrollTop;
			// If content is shorter than the viewport, maxScroll is 0 and the panel stays at the
			// top.
			int contentH = Math.max(0, stylistLeftScrollContentBottom - stylistLeftScrollTop);
			double maxScroll = Math.max(0, contentH - viewportH);
			stylistLeftScroll = class_3532.method_15350(stylistLeftScroll - verticalAmount * 12.0, 0.0, maxScroll);
			updateStylistLeftScrollPositions();
			return true;
		}
		if (!isSearchActive() && page == Page.WAYPOINTS_LABEL_STYLIST && isMouseOverComposerPropsPanel(mx, my)) {
			// The viewport height is at least 1, and each notch scrolls 14 units.
			int viewportH = Math.max(1, composerPropsScrollBottom - composerPropsScrollTop);
			int contentH = Math.max(0, composerPropsScrollContentBottom - composerPropsScrollTop);
			double maxScroll = Math.max(0, contentH - viewportH);
			composerPropsScroll = class_3532.method_15350(composerPropsScroll - verticalAmount * 14.0, 0.0, maxScroll);
			updateComposerPropsScrollPositions();
			return true;
		}
		if (!isSearchActive() && page == Page.TEMPLATES) {
			boolean overTemplatesContent = mx >= panelLeft && mx <= panelRight && my >= contentTop && my <= contentBottom;
			if (overTemplatesContent) {
				// Scrolling over the templates list closes its context menu and consumes the event
				// even when there is nothing to scroll.
				closeTemplatesContextMenu();
				if (templates.size() > templatesVisibleRows) {
					int maxRow = Math.max(0, templates.size() - templatesVisibleRows);
					// Each notch moves exactly one row whatever the wheel magnitude. With 10
					// templates and 6 visible rows, the row ranges from 0 to 4.
					templatesScrollRow = class_3532.method_15340(templatesScrollRow - (int) Math.signum(verticalAmount), 0, maxRow);
				}
				return true;
			}
		}
		if (contentMaxScroll > 0) {
			int step = 12;
			// A notch of 1.0 scrolls 12 units, and fractional amounts are rounded, clamped to 0
			// through contentMaxScroll.
			contentScroll = class_3532.method_15340(contentScroll - (int) Math.round(verticalAmount * step), 0, contentMaxScroll);
			applyContentScroll();
			return true;
		}
		return super.method_25401(mx, my, horizontalAmount, verticalAmount);
	}

}
