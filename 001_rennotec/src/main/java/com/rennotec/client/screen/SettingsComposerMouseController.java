/*
 * Routes mouse clicks, drags and releases for the settings screen, mostly for the label stylist
 * composer page. Each entry point first rescales the event with
 * SettingsScaleAnimation.scaleMouseEvent, then tries handlers in a fixed priority order where the
 * first one returning true consumes the event, and otherwise falls back to the caller-supplied
 * superclass callback. A click starts a gesture by setting flags and start values on the
 * SettingsScreen (pan, marquee, resize, group drag, layer drag, HSV drag, label height drag).
 * mouseDragged updates whichever gesture is active, and mouseReleased clears it, then ends the
 * undo transaction and saves. All gesture state lives in screen fields, so the three methods must
 * see the same press-drag-release order.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.compat.SdlInputCompat;
import com.rennotec.client.label.compose.LabelComposition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;

final class SettingsComposerMouseController {
	/**
	 * Only static helpers live here, so instances are never created.
	 */
	private SettingsComposerMouseController() {}

	/**
	 * Order matters: each step may consume the click, and later steps only run if earlier ones did
	 * not. Focus cleanup for text fields, sliders and rename boxes runs before keybind capture and
	 * menus, so a click that completes a capture still removes focus first.
	 */
	static boolean mouseClicked(SettingsScreen screen, MouseButtonEvent event, boolean doubleClick,
			SuperMouseClicked superMouseClicked) {
		if (event == null) return false;
		MouseButtonEvent scaled = SettingsScaleAnimation.scaleMouseEvent(screen, event);
		// Button 0 is the left button. Blurring a focused text input does not consume the click,
		// so the same click still reaches the widget under the pointer.
		if (SdlInputCompat.legacyMouseButton(scaled) == 0) UiTextInputFocus.blurOutside(screen, scaled.x(), scaled.y());
		if (SettingsTemplatesPage.handleImportModalClick(screen, scaled)) return true;
		// Setting embeddedPresetMouseActive makes mouseDragged and mouseReleased forward the rest
		// of this gesture to the library until release.
		if (screen.embeddedPresetLibraryHit(scaled.x(), scaled.y())) {
			screen.embeddedPresetMouseActive = true;
			return screen.embeddedPresetLibrary.mouseClicked(scaled, doubleClick);
		}
		// A left click outside the open preview color picker only closes it and is consumed, so it
		// cannot also act on whatever lies underneath.
		if (SdlInputCompat.legacyMouseButton(scaled) == 0 && screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST && screen.composerPreviewColorPickerOpen
				&& !screen.composerPreviewColorHit(scaled.x(), scaled.y())) {
			screen.composerClosePreviewColorPicker();
			return true;
		}
		if (SdlInputCompat.legacyMouseButton(scaled) == 0 && !screen.isSearchActive() && screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST) {
			// Unlike the text-input blur above, unfocusing an active composer field consumes the
			// click.
			if (SettingsComposerFocusController.unfocusActiveFieldIfClickOutside(screen, scaled.x(), scaled.y())) return true;
		}
		if (SdlInputCompat.legacyMouseButton(scaled) == 0) SettingsComposerFocusController.unfocusActiveInlineSliderIfClickOutside(screen, scaled.x(), scaled.y());
		// A click anywhere outside the rename box ends renaming (passing true), but the click is
		// not consumed and continues to the handlers below.
		if (screen.composerPresetRenameActive && screen.composerPresetRenameBox != null) {
			EditBox box = screen.composerPresetRenameBox;
			double mx = scaled.x();
			double my = scaled.y();
			boolean overBox = SettingsComposerPanelGeometry.contains(box.getX(), box.getY(), box.getWidth(), box.getHeight(), mx, my);
			if (!overBox) screen.composerExitPresetRename(true);
		}
		// While a keybind is being captured, any mouse button becomes the bound key and the click
		// goes no further.
		if (SettingsKeybindCaptureController.active(screen)) {
			SettingsKeybindCaptureController.complete(screen, SdlInputCompat.mouseKey(SdlInputCompat.legacyMouseButton(scaled)));
			return true;
		}
		if (UiDropdown.handleGlobalClick(scaled)) return true;
		// With a context menu open, a left click first tries the menu items; any other button just
		// closes the menu and continues, so a right click can open a fresh menu at the new point
		// through handleRightClick.
		if (screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST && SettingsComposerContextMenu.active(screen)) {
			if (SdlInputCompat.legacyMouseButton(scaled) == 0) {
				if (SettingsComposerContextMenu.handleClick(screen, scaled.x(), scaled.y())) return true;
				// Badge rect is {x, y, w, h} with inclusive edges, and a width of 0 means no
				// badge. The check is taken before closing the menu: a single click on the badge only
				// closes the menu, so the zoom menu is not reopened by the badge handler below.
				boolean overBadge = screen.composerZoomBadgeRect[2] > 0 && scaled.x() >= screen.composerZoomBadgeRect[0] && scaled.x() <= screen.composerZoomBadgeRect[0] + screen.composerZoomBadgeRect[2] && scaled.y() >= screen.composerZoomBadgeRect[1] && scaled.y() <= screen.composerZoomBadgeRect[1] + screen.composerZoomBadgeRect[3];
				SettingsComposerContextMenu.close(screen);
				// A double click on the badge is not consumed here, so it falls through to the
				// badge handler below and resets the view.
				if (overBadge && !doubleClick) return true;
			} else SettingsComposerContextMenu.close(screen);
		}

		if (handleRightClick(screen, scaled)) return true;
		// Middle button starts panning the canvas
		if (!screen.isSearchActive() && screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST && SdlInputCompat.legacyMouseButton(scaled) == 2) {
			ModConfig cfg = WaypointsClient.getConfig();
			// Panning needs a composition and a pointer inside the inner canvas. The start pointer
			// and start pan offsets are stored so mouseDragged can compute the pan from the total
			// movement.
			if (cfg != null && cfg.defaultLabelComposition != null && screen.composerCanvasInnerContains(scaled.x(), scaled.y())) {
				SettingsComposerContextMenu.close(screen);
				screen.composerPanActive = true;
				screen.composerPanStartMx = scaled.x();
				screen.composerPanStartMy = scaled.y();
				screen.composerPanStartX = screen.composerCanvasPanX;
				screen.composerPanStartY = screen.composerCanvasPanY;
				return true;
			}
		}
		// Zoom badge: double click resets the view, single click opens the zoom preset menu
		if (!screen.isSearchActive() && screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST && SdlInputCompat.legacyMouseButton(scaled) == 0
				&& screen.composerZoomBadgeRect[2] > 0
				&& scaled.x() >= screen.composerZoomBadgeRect[0] && scaled.x() <= screen.composerZoomBadgeRect[0] + screen.composerZoomBadgeRect[2]
				&& scaled.y() >= screen.composerZoomBadgeRect[1] && scaled.y() <= screen.composerZoomBadgeRect[1] + screen.composerZoomBadgeRect[3]) {
			// Double click resets the canvas view and closes any menu.
			if (doubleClick) { SettingsComposerCanvasViewport.resetCanvasView(screen); SettingsComposerContextMenu.close(screen); return true; }
			if (SettingsComposerContextMenu.active(screen)) { SettingsComposerContextMenu.close(screen); return true; }
			List<ComposerContextAction> zoomActions = new ArrayList<>();
			// Each preset becomes one menu entry; choosing an entry sets composerCanvasZoom
			// directly to that preset value.
			float[] presets = {0.25f, 0.5f, 0.75f, 1.0f, 1.5f, 2.0f, 3.0f, 4.0f};
			for (float p : presets) {
				// The current zoom is marked with a bullet when it is within 0.005 of a preset, so
				// a zoom of 1.004 still marks 100%. The other entries get spaces so the labels
				// stay aligned.
				String prefix = (Math.abs(screen.composerCanvasZoom - p) < 0.005f) ? "• " : "   ";
				// Math.round(p * 100f) produces the label, for example 0.25 gives "25%" and 1.5
				// gives "150%".
				zoomActions.add(new ComposerContextAction(prefix + Math.round(p * 100f) + "%", false, true, () -> screen.composerCanvasZoom = p));
			}
			// The menu opens at the badge's left edge, 2 pixels below its bottom edge.
			SettingsComposerContextMenu.open(screen, screen.composerZoomBadgeRect[0], screen.composerZoomBadgeRect[1] + screen.composerZoomBadgeRect[3] + 2, zoomActions);
			return true;
		}

		// Layer panel and color picker clicks are tried before navigation, so the composer widgets
		// win where they overlap.
		if (handleLayerOrColorClick(screen, scaled)) return true;

		if (SettingsNavigationInteractionController.handleNavigationClick(screen, scaled)) return true;
		if (handleCanvasClick(screen, scaled)) return true;
		if (SettingsTemplatesPage.handlePageClick(screen, scaled, doubleClick)) return true;
		// Last resort: the superclass handler runs with the pointer y passed to
		// SettingsContentRows.runWithScrollableWidgetsDisabledIfOutside.
		return SettingsContentRows.runWithScrollableWidgetsDisabledIfOutside(screen, scaled.y(), () -> superMouseClicked.call(scaled, doubleClick));
	}

	/**
	 * Right button only, on the stylist page with search inactive. It returns false when the
	 * pointer is over neither a layer row nor the canvas, so the click keeps going through
	 * mouseClicked's other handlers.
	 */
	static boolean handleRightClick(SettingsScreen screen, MouseButtonEvent scaled) {
		if (screen.isSearchActive() || screen.page != SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST || SdlInputCompat.legacyMouseButton(scaled) != 1) return false;
		ModConfig cfg = WaypointsClient.getConfig();
		LabelComposition comp = cfg != null ? cfg.defaultLabelComposition : null;
		if (cfg == null || comp == null) return false;
		if (SettingsComposerLayerActions.isOverLayerPanel(screen, scaled.x(), scaled.y())) {
			int idx = SettingsComposerLayerActions.layerIndexAt(screen, scaled.y());
			String kind = SettingsComposerLayerActions.layerKindAtRow(screen, comp, idx);
			if (!kind.isEmpty()) {
				// A row that is already part of the selection keeps the whole multi-selection, so
				// the menu actions apply to the group. Otherwise the row becomes the only
				// selection.
				if (!screen.composerSelectionContains(kind)) screen.composerSelectSingle(kind);
				SettingsComposerContextMenu.open(screen, (int) scaled.x(), (int) scaled.y(), SettingsComposerContextMenu.buildLayerActions(screen, cfg, comp, kind));
				// init() rebuilds the screen so the new selection shows right away.
				screen.init();
				return true;
			}
		}
		if (SettingsComposerLayerActions.canvasContains(screen, scaled.x(), scaled.y())) {
			// Element rects are recomputed before hit testing so the hit uses the current layout,
			// pan and zoom.
			SettingsComposerCanvasViewport.computeElementRects(screen, cfg, comp);
			String hit = screen.composerHitElement(scaled.x(), scaled.y(), comp);
			if (!hit.isEmpty()) {
				if (!screen.composerSelectionContains(hit)) screen.composerSelectSingle(hit);
				SettingsComposerContextMenu.open(screen, (int) scaled.x(), (int) scaled.y(), SettingsComposerContextMenu.buildLayerActions(screen, cfg, comp, hit));
				screen.init();
				return true;
			}
			// A right click on empty canvas opens the canvas-wide actions and does not change the
			// selection or call init().
			SettingsComposerContextMenu.open(screen, (int) scaled.x(), (int) scaled.y(), SettingsComposerContextMenu.buildCanvasActions(screen, cfg, comp));
			return true;
		}
		return false;
	}

	static boolean handleLayerOrColorClick(SettingsScreen screen, MouseButtonEvent scaled) {
		if (screen.isSearchActive() || screen.page != SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST || SdlInputCompat.legacyMouseButton(scaled) != 0) return false;
		if (handleLayerPanelClick(screen, scaled)) return true;
		return handleColorPickerClick(screen, scaled);
	}

	/**
	 * Left clicks on the canvas are resolved in this order: label height guide (only when no
	 * element is under the pointer), group resize handle (two or more selected), single-element
	 * resize handle (exactly one selected), element hit, then marquee on empty space. Every
	 * gesture that edits the composition opens an undo transaction first; mouseReleased ends it.
	 */
	static boolean handleCanvasClick(SettingsScreen screen, MouseButtonEvent scaled) {
		if (screen.isSearchActive() || screen.page != SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST || SdlInputCompat.legacyMouseButton(scaled) != 0) return false;
		ModConfig cfg = WaypointsClient.getConfig();
		if (cfg == null || cfg.defaultLabelComposition == null || !SettingsComposerLayerActions.canvasContains(screen, scaled.x(), scaled.y())) return false;
		LabelComposition comp = cfg.defaultLabelComposition;
		SettingsComposerCanvasViewport.computeElementRects(screen, cfg, comp);
		boolean shift = UiInputUtil.isShiftDown();
		String prehit = screen.composerHitElement(scaled.x(), scaled.y(), comp);
		if (prehit.isEmpty() && SettingsComposerCanvasViewport.hitLabelHeightGuide(screen, cfg, scaled.x(), scaled.y())) {
			SettingsComposerChangeCoordinator.beginUndoTransaction(screen, cfg);
			screen.composerLabelHeightDragActive = true;
			screen.composerLabelHeightDragStartY = scaled.y();
			screen.composerLabelHeightDragStartValue = cfg.labelEyeOffset;
			return true;
		}
		if (screen.composerSelectionSize() >= 2 && screen.composerHitGroupHandle(scaled.x(), scaled.y())) {
			SettingsComposerChangeCoordinator.beginUndoTransaction(screen, cfg);
			screen.composerBeginGroupResize(cfg, comp, scaled.x(), scaled.y());
			return true;
		}
		if (screen.composerSelectionSize() == 1 && handleResizeHandleClick(screen, scaled, cfg, comp)) return true;
		String hit = screen.composerHitElement(scaled.x(), scaled.y(), comp);
		if (hit.isEmpty()) {
			beginMarqueeSelection(screen, scaled, shift);
			return true;
		}
		boolean selectionChanged = false;
		// Shift toggles the hit element. If that toggle removes it from the selection, the check
		// below is false and no drag starts.
		if (shift) {
			screen.composerSelectToggle(hit);
			selectionChanged = true;
		} else if (!screen.composerSelectionContains(hit)) {
			screen.composerSelectSingle(hit);
			selectionChanged = true;
		}
		if (screen.composerSelectionContains(hit)) {
			SettingsComposerChangeCoordinator.beginUndoTransaction(screen, cfg);
			screen.composerBeginGroupDrag(comp, scaled.x(), scaled.y());
		}
		// The rebuild is put off until release so init() does not run in the middle of the drag
		// that just began.
		if (selectionChanged) screen.composerSelectionNeedsInitOnRelease = true;
		return true;
	}

	/**
	 * Handles a left click on the layer panel. The block-render row opens block properties and
	 * clears the selection. Other rows either toggle visibility through the checkbox or select the
	 * row and arm a pending layer drag.
	 */
	private static boolean handleLayerPanelClick(SettingsScreen screen, MouseButtonEvent scaled) {
		if (!SettingsComposerLayerActions.isOverLayerPanel(screen, scaled.x(), scaled.y())) return false;
		ModConfig cfg = WaypointsClient.getConfig();
		LabelComposition comp = cfg != null ? cfg.defaultLabelComposition : null;
		if (cfg == null || comp == null) return false;
		if (SettingsComposerLayerActions.blockRenderRowContains(screen, comp, scaled.x(), scaled.y())) {
			SettingsComposerLayerActions.openBlockProperties(screen);
			screen.composerSelection.clear();
			screen.composerSelectedKind = "";
			screen.init();
			return true;
		}
		int displayIdx = SettingsComposerLayerActions.layerIndexAt(screen, scaled.y());
		String kind = SettingsComposerLayerActions.layerKindAtRow(screen, comp, displayIdx);
		if (kind.isEmpty()) return false;
		// Row height is at least 26: composerRowH 18 gives 26, and 24 gives 30. These constants
		// have to match the panel's layout for the checkbox and row positions to line up.
		int layerRowH = Math.max(26, screen.composerRowH + 6);
		int layerRowGap = 8;
		int rowRight = screen.composerLayersPanelX + screen.composerLayersPanelW - 2;
		int checkSize = 14;
		int checkX = rowRight - checkSize - 8;
		// Visibility checkbox at the right edge of the row, with a small padding around it
		boolean inCheck = scaled.x() >= checkX - 4 && scaled.x() <= checkX + checkSize + 4;
		if (inCheck) {
			screen.composerToggleVisibilityPreserveY(cfg, comp, kind);
			screen.init();
			return true;
		}
		if (UiInputUtil.isShiftDown()) screen.composerSelectToggle(kind);
		else screen.composerSelectSingle(kind);
		// The drag is only armed here. composerLayerDragActive stays false until mouseDragged sees
		// more than 3 pixels of vertical movement, so a plain click just selects.
		screen.composerLayerDragKind = kind;
		screen.composerLayerDragStartY = scaled.y();
		screen.composerLayerDragCurY = scaled.y();
		// The row top skips a 30-pixel header. With rows of 26 and a gap of 8, row 2 starts at
		// panelY + 98, and the anchor offset keeps the pointer at the same spot within the dragged
		// row.
		int rowTop = screen.composerLayersPanelY + 30 + displayIdx * (layerRowH + layerRowGap);
		screen.composerLayerDragAnchorOffY = scaled.y() - rowTop;
		screen.composerLayerDragMoved = false;
		screen.composerLayerDragActive = false;
		screen.init();
		return true;
	}

	/**
	 * Clicks on the saturation/value square or the hue strip are always consumed, even when no
	 * element uses the preview color, so they never reach widgets beneath. The drag flag is set,
	 * and the value updated right away, only when editing is possible.
	 */
	private static boolean handleColorPickerClick(SettingsScreen screen, MouseButtonEvent scaled) {
		ModConfig cfg = WaypointsClient.getConfig();
		boolean colorEditable = cfg != null && cfg.defaultLabelComposition != null && screen.composerHasPreviewColorUsers(cfg.defaultLabelComposition);
		if (SettingsStylistPreviewColorController.hitSv(screen, scaled.x(), scaled.y())) {
			UiDropdown.closeAnyMenu();
			if (colorEditable) {
				screen.stylistHsvDragSv = true;
				SettingsStylistPreviewColorController.updateSv(screen, scaled.x(), scaled.y());
			}
			return true;
		}
		if (SettingsStylistPreviewColorController.hitHue(screen, scaled.x(), scaled.y())) {
			UiDropdown.closeAnyMenu();
			if (colorEditable) {
				screen.stylistHsvDragHue = true;
				SettingsStylistPreviewColorController.updateHue(screen, scaled.y());
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns false, and changes nothing, when there is no primary element or no handle under the
	 * pointer. Otherwise it snapshots everything the resize update needs in screen fields.
	 */
	private static boolean handleResizeHandleClick(SettingsScreen screen, MouseButtonEvent scaled, ModConfig cfg, LabelComposition comp) {
		String primary = screen.composerSelectionPrimary();
		Object primaryEl = screen.composerElementForKind(comp, primary);
		int handleIdx = screen.composerHitSelectedHandleIndex(scaled.x(), scaled.y());
		if (primaryEl == null || handleIdx < 0) return false;
		SettingsComposerChangeCoordinator.beginUndoTransaction(screen, cfg);
		screen.composerResizeActive = true;
		screen.composerResizeHandleIdx = handleIdx;
		screen.composerResizeStartScale = screen.composerElementScale(primaryEl);
		screen.composerResizeStartScaleY = screen.composerElementScaleY(primaryEl);
		int idx = screen.composerKindIndex(primary);
		double centerX = screen.composerElScreenXF[idx] + screen.composerElScreenWF[idx] / 2.0;
		double centerY = screen.composerElScreenYF[idx] + screen.composerElScreenHF[idx] / 2.0;
		// The start radius is at least 6 pixels so later divisions by it stay stable. With the
		// pointer at (110,100) and center (100,100), the radius is 10 and the out vector is (1,0).
		// With the pointer at (103,100) it becomes 6 and the vector is (0.5,0), which is not unit
		// length.
		double startR = Math.max(6.0, Math.hypot(scaled.x() - centerX, scaled.y() - centerY));
		screen.composerResizeStartDistance = startR;
		screen.composerResizeCenterX = centerX;
		screen.composerResizeCenterY = centerY;
		screen.composerResizeOutX = (scaled.x() - centerX) / startR;
		screen.composerResizeOutY = (scaled.y() - centerY) / startR;
		screen.composerResizeStartProj = startR;
		screen.composerResizeStartHalfW = screen.composerElScreenWF[idx] * 0.5f;
		screen.composerResizeStartHalfH = screen.composerElScreenHF[idx] * 0.5f;
		// Preview scale is at least 0.01 to avoid dividing by zero. The world center is the screen
		// center minus the view center, divided by the scale: a center of 300, a view center of
		// 200 and a scale of 2 give 50.
		float previewScale = Math.max(0.01f, SettingsComposerCanvasViewport.previewScale(screen, cfg));
		screen.composerResizeStartCenterWorldX = (centerX - SettingsComposerCanvasViewport.canvasViewCenterX(screen)) / previewScale;
		screen.composerResizeStartCenterWorldY = (centerY - SettingsComposerCanvasViewport.canvasViewCenterY(screen, cfg)) / previewScale;
		Map<String, Float> startNatY = SettingsComposerChangeCoordinator.naturalYWorld(screen, cfg, comp);
		// Kind indices 0 to 3 are all snapshotted, not just the primary one, so a resize can move
		// and scale every element relative to its start. Missing elements default to scale 1 and
		// offset 0.
		for (int i = 0; i < 4; i++) {
			String kind = screen.composerKindForIndex(i);
			Object element = screen.composerElementForKind(comp, kind);
			screen.composerResizeStartScaleMulti[i] = element != null ? screen.composerElementScale(element) : 1.0f;
			screen.composerResizeStartScaleMultiY[i] = element != null ? screen.composerElementScaleY(element) : 1.0f;
			screen.composerResizeStartOffX[i] = element != null ? screen.composerOffsetX(element) : 0.0f;
			screen.composerResizeStartOffY[i] = element != null ? screen.composerOffsetY(element) : 0.0f;
			Float natY = startNatY.get(kind);
			screen.composerResizeStartWorldX[i] = comp.groupOffsetX + screen.composerResizeStartOffX[i];
			// World Y stacks the element's natural Y (0 when it has none), the group offset and
			// the element's own offset. World X has no natural term.
			screen.composerResizeStartWorldY[i] = (natY != null ? natY : 0.0f) + comp.groupOffsetY + screen.composerResizeStartOffY[i];
		}
		return true;
	}

	/**
	 * Starts a zero-area marquee at the pointer. With shift, the current selection is kept as a
	 * baseline for an additive result. Without shift, any existing selection is cleared and the
	 * rebuild is deferred to release.
	 */
	private static void beginMarqueeSelection(SettingsScreen screen, MouseButtonEvent scaled, boolean shift) {
		screen.composerMarqueeActive = true;
		screen.composerMarqueeAdditive = shift;
		screen.composerMarqueeStartX = scaled.x();
		screen.composerMarqueeStartY = scaled.y();
		screen.composerMarqueeCurX = scaled.x();
		screen.composerMarqueeCurY = scaled.y();
		screen.composerMarqueeBaseline.clear();
		if (shift) screen.composerMarqueeBaseline.addAll(screen.composerSelection);
		if (!shift && !screen.composerSelection.isEmpty()) { screen.composerSelectClear(); screen.composerSelectionNeedsInitOnRelease = true; }
	}

	static boolean mouseReleased(SettingsScreen screen, MouseButtonEvent event,
			SuperMouseReleased superMouseReleased) {
		if (event == null) return false;
		// Every press, drag and release is rescaled the same way, so gesture start and end
		// coordinates are comparable.
		MouseButtonEvent scaled = SettingsScaleAnimation.scaleMouseEvent(screen, event);
		// While the templates import modal is open, every release is swallowed.
		if (screen.page == SettingsScreen.Page.TEMPLATES && screen.templatesImportModalOpen) return true;
		if (screen.embeddedPresetMouseActive && screen.embeddedPresetLibrary != null) {
			boolean handled = screen.embeddedPresetLibrary.mouseReleased(scaled);
			// Any release ends the embedded library's ownership of the gesture.
			screen.embeddedPresetMouseActive = false;
			return handled;
		}
		if (SettingsNavigationInteractionController.handlePillRelease(screen, scaled)) return true;
		if (!screen.isSearchActive()
				&& screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST
				&& (SdlInputCompat.legacyMouseButton(scaled) == 0 || SdlInputCompat.legacyMouseButton(scaled) == 2)) {
			// A middle release ends panning. A middle release with no pan active goes straight to
			// the superclass.
			if (SdlInputCompat.legacyMouseButton(scaled) == 2 && screen.composerPanActive) {
				screen.composerPanActive = false;
				return true;
			}
			if (SdlInputCompat.legacyMouseButton(scaled) != 0) {
				return SettingsContentRows.runWithScrollableWidgetsDisabledIfOutside(screen, scaled.y(), () -> superMouseReleased.call(scaled));
			}
			// The flags are read before they are reset so the undo and save step below still knows
			// which gesture just ended.
			boolean wasComposerDrag = screen.composerDragActive;
			boolean wasComposerResize = screen.composerResizeActive;
			boolean wasHeightDrag = screen.composerLabelHeightDragActive;
			screen.composerDragActive = false;
			screen.composerResizeActive = false;
			screen.composerLabelHeightDragActive = false;
			screen.composerResizeHandleIdx = -1;
			// NaN marks that no snap guide or snap target is active, and the lock tiers go back to
			// 1 for the next gesture.
			screen.composerSnapGX = Float.NaN;
			screen.composerSnapGY = Float.NaN;
			screen.composerSnapLockAnchorX = 0;
			screen.composerSnapLockAnchorY = 0;
			screen.composerSnapLockTierX = 1;
			screen.composerSnapLockTierY = 1;
			screen.composerSnapLockTargetX = Float.NaN;
			screen.composerSnapLockTargetY = Float.NaN;
			if (screen.composerMarqueeActive) {
				screen.composerCommitMarquee();
				screen.composerMarqueeActive = false;
				screen.init();
			}
			// A layer reorder is saved only if the row actually moved. Moves during the drag use
			// composerMoveLayerToIndexNoSave, so this is the single save for the whole reorder.
			if (screen.composerLayerDragActive && screen.composerLayerDragMoved) {
				ModConfig cfgLd = WaypointsClient.getConfig();
				LabelComposition compLd = cfgLd != null ? cfgLd.defaultLabelComposition : null;
				if (cfgLd != null && compLd != null) SettingsComposerChangeCoordinator.save(screen, cfgLd, compLd);
			}
			screen.composerLayerDragActive = false;
			screen.composerLayerDragKind = "";
			screen.composerLayerDragMoved = false;
			if (wasComposerDrag || wasComposerResize || wasHeightDrag) {
				ModConfig cfg = WaypointsClient.getConfig();
				LabelComposition comp = cfg != null ? cfg.defaultLabelComposition : null;
				// The undo transaction is ended before saving, so the whole drag, resize or height
				// change becomes one undo step.
				if (cfg != null && comp != null) {
					SettingsComposerChangeCoordinator.endUndoTransaction(screen, cfg);
					SettingsComposerChangeCoordinator.save(screen, cfg, comp);
				}
			}
			// This is the rebuild deferred from a click that changed the selection; the release is
			// consumed here.
			if (screen.composerSelectionNeedsInitOnRelease) {
				screen.composerSelectionNeedsInitOnRelease = false;
				screen.init();
				return true;
			}
		}
		// On the templates page a left release finishes any template drag.
		if (screen.page == SettingsScreen.Page.TEMPLATES && SdlInputCompat.legacyMouseButton(scaled) == 0) SettingsTemplatesPage.finishDrag(screen);
		if (!screen.isSearchActive()
				&& screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST
				&& SdlInputCompat.legacyMouseButton(scaled) == 0) {
			// Left release always ends both HSV drags on the stylist page.
			screen.stylistHsvDragSv = false;
			screen.stylistHsvDragHue = false;
		}
		return SettingsContentRows.runWithScrollableWidgetsDisabledIfOutside(screen, scaled.y(), () -> superMouseReleased.call(scaled));
	}

	/**
	 * Drag deltas are divided by the render scale so they match the rescaled pointer coordinates
	 * that the other handlers use.
	 */
	static boolean mouseDragged(SettingsScreen screen, MouseButtonEvent event, double dragX, double dragY,
			SuperMouseDragged superMouseDragged) {
		if (event == null) return false;
		MouseButtonEvent scaled = SettingsScaleAnimation.scaleMouseEvent(screen, event);
		if (screen.page == SettingsScreen.Page.TEMPLATES && screen.templatesImportModalOpen) return true;
		if (screen.embeddedPresetMouseActive && screen.embeddedPresetLibrary != null) {
			return screen.embeddedPresetLibrary.mouseDragged(
					scaled,
					dragX / SettingsScaleAnimation.renderScaleX(screen),
					dragY / SettingsScaleAnimation.renderScaleY(screen));
		}
		if (SettingsNavigationInteractionController.handlePillDrag(screen, scaled)) return true;
		if (SettingsTemplatesPage.handleDrag(screen, scaled)) return true;
		if (!screen.isSearchActive()
				&& screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST
				&& SdlInputCompat.legacyMouseButton(scaled) == 2 && screen.composerPanActive) {
			// The pan comes from the total movement since the press, not from summed deltas, so it
			// does not drift. With a start pan of 10 and the pointer going from 100 to 130, the
			// pan is 40.
			screen.composerCanvasPanX = screen.composerPanStartX + (float) (scaled.x() - screen.composerPanStartMx);
			screen.composerCanvasPanY = screen.composerPanStartY + (float) (scaled.y() - screen.composerPanStartMy);
			return true;
		}
		if (!screen.isSearchActive()
				&& screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST
				&& SdlInputCompat.legacyMouseButton(scaled) == 0) {
			ModConfig cfg = WaypointsClient.getConfig();
			if (cfg != null && cfg.defaultLabelComposition != null) {
				// Only one composer gesture is updated per event, in this order: label height,
				// marquee, layer reorder, resize, element drag.
				if (screen.composerLabelHeightDragActive) {
					SettingsComposerCanvasViewport.updateLabelHeightDrag(screen, cfg, scaled.y());
					return true;
				}
				if (screen.composerMarqueeActive) {
					screen.composerMarqueeCurX = scaled.x();
					screen.composerMarqueeCurY = scaled.y();
					return true;
				}
				if (!screen.composerLayerDragKind.isEmpty()
						&& SettingsComposerLayerActions.isOverLayerPanel(screen, scaled.x(), scaled.y())) {
					// Layer reordering only starts once the pointer has moved past a small threshold
					if (!screen.composerLayerDragMoved && Math.abs(scaled.y() - screen.composerLayerDragStartY) > 3) {
						screen.composerLayerDragMoved = true;
						screen.composerLayerDragActive = true;
					}
					screen.composerLayerDragCurY = scaled.y();
					if (screen.composerLayerDragActive) {
						int displayIdx = SettingsComposerLayerActions.layerIndexAt(screen, scaled.y());
						// When no row is under the pointer, no move happens, but the event is
						// still consumed while the reorder is active.
						if (displayIdx >= 0) {
							int dataIdx = SettingsComposerLayerActions.dataIdxFromDisplay(screen, cfg.defaultLabelComposition, displayIdx);
							screen.composerMoveLayerToIndexNoSave(cfg, screen.composerLayerDragKind, dataIdx);
						}
						return true;
					}
				}
				if (screen.composerResizeActive) {
					screen.composerUpdateResize(cfg, cfg.defaultLabelComposition, scaled.x(), scaled.y());
					return true;
				}
				if (screen.composerDragActive) {
					screen.composerUpdateDrag(cfg, cfg.defaultLabelComposition, scaled.x(), scaled.y());
					return true;
				}
			}
		}
		if (!screen.isSearchActive()
				&& screen.page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST
				&& SdlInputCompat.legacyMouseButton(scaled) == 0) {
			ModConfig cfg = WaypointsClient.getConfig();
			boolean colorEditable = cfg != null && cfg.defaultLabelComposition != null && screen.composerHasPreviewColorUsers(cfg.defaultLabelComposition);
			// If the preview color stops being editable during an HSV drag, the drag is cancelled
			// and the event consumed.
			if (!colorEditable && (screen.stylistHsvDragSv || screen.stylistHsvDragHue)) {
				screen.stylistHsvDragSv = false;
				screen.stylistHsvDragHue = false;
				return true;
			}
			if (screen.stylistHsvDragSv) {
				SettingsStylistPreviewColorController.updateSv(screen, scaled.x(), scaled.y());
				return true;
			}
			if (screen.stylistHsvDragHue) {
				SettingsStylistPreviewColorController.updateHue(screen, scaled.y());
				return true;
			}
		}
		// Unhandled drags go to the superclass with deltas scaled the same way as in the embedded
		// library path.
		return SettingsContentRows.runWithScrollableWidgetsDisabledIfOutside(screen, scaled.y(), () -> superMouseDragged.call(scaled, dragX / SettingsScaleAnimation.renderScaleX(screen), dragY / SettingsScaleAnimation.renderScaleY(screen)));
	}

	/**
	 * Callbacks let the screen pass in its superclass handlers, since these static helpers cannot
	 * call super themselves.
	 */
	@FunctionalInterface
	interface SuperMouseClicked {
		boolean call(MouseButtonEvent event, boolean doubleClick);
	}

	@FunctionalInterface
	interface SuperMouseReleased {
		boolean call(MouseButtonEvent event);
	}

	@FunctionalInterface
	interface SuperMouseDragged {
		boolean call(MouseButtonEvent event, double dragX, double dragY);
	}
}
