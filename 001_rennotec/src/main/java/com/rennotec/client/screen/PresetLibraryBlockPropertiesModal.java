/*
 * Modal dialog over the preset library for editing one preset's block display settings: display
 * on/off, render through walls, fill and outline opacity, and outline thickness. Its open/closed
 * state lives in the screen's blockPropertiesModal; open and close change that state and then run
 * screen.init(), and init adds a backdrop render callback, five controls and two buttons to the
 * screen. Each control edit looks the preset up again by id, changes a field, saves the store with
 * a new modification time and calls refresh so the widgets' active flags stay in step. Opacity and
 * thickness values equal to the global config are stored as "no override" (-1 or null).
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.InputCompat;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

final class PresetLibraryBlockPropertiesModal {
	private PresetLibraryBlockPropertiesModal() {
	}

	private static final int WIDTH = 360;
	private static final int HEIGHT = 228;
	private static final int PADDING = 10;
	private static final int BUTTON_HEIGHT = 20;

	/**
	 * Per-screen modal state; a non-null preset is what makes the modal count as open.
	 */
	static final class State {
		LabelPreset preset;
		long openedAtMs;
		ToggleRowWidget blockDisplayToggle;
		ToggleRowWidget throughWallsToggle;
		PercentSlider fillOpacitySlider;
		PercentSlider outlineOpacitySlider;
		RangedFloatSlider outlineThicknessSlider;
		AbstractWidget applyButton;
		UiButton doneButton;

		boolean active() {
			return preset != null;
		}

		void clear() {
			preset = null;
			openedAtMs = 0L;
			blockDisplayToggle = null;
			throughWallsToggle = null;
			fillOpacitySlider = null;
			outlineOpacitySlider = null;
			outlineThicknessSlider = null;
			applyButton = null;
			doneButton = null;
		}
	}

	static void open(PresetLibraryScreen screen, LabelPreset preset) {
		// An id is needed because preset() looks the live instance up by id.
		if (screen == null || preset == null || preset.id == null) {
			return;
		}
		screen.blockPropertiesModal.preset = preset;
		screen.blockPropertiesModal.openedAtMs = System.currentTimeMillis();
		screen.init();
	}

	static void close(PresetLibraryScreen screen) {
		if (screen == null) {
			return;
		}
		screen.blockPropertiesModal.clear();
		screen.init();
	}

	static void init(PresetLibraryScreen screen) {
		LabelPreset preset = preset(screen);
		if (screen == null || preset == null) {
			return;
		}
		// Added before the controls, this widget paints the dimmed backdrop and modal frame behind
		// them; it draws with the screen's stored mouse position rather than the callback
		// arguments.
		screen.addLibraryWidget(new RenderCallbackWidget(screen.embeddedMode ? screen.modalViewportX : screen.panelX, screen.embeddedMode ? screen.modalViewportY : screen.panelY, screen.embeddedMode ? screen.modalViewportW : screen.panelW, screen.embeddedMode ? screen.modalViewportH : screen.panelH, (g, mx, my, delta) -> render(screen, g, screen.renderMouseX, screen.renderMouseY)));
		int rowH = 22;
		int gap = 8;
		int x = modalX(screen) + PADDING;
		// Rows start 34 px below the modal top, under the 24 px title bar, and each row takes 22 +
		// 8 px, so they sit at offsets 34, 64, 94, 124 and 154.
		int y = modalY(screen) + 34;
		int w = modalW(screen) - PADDING * 2;
		PresetLibraryBlockPropertiesModal.State state = screen.blockPropertiesModal;
		state.blockDisplayToggle = new ToggleRowWidget(x, y, w, rowH,
				"Block Display",
				() -> blockDisplayEnabled(screen),
				() -> {
					LabelPreset p = preset(screen);
					// Block-only presets always display their block, so toggling is ignored for
					// them.
					if (p == null || LabelPresetStore.isBlockOnlyPreset(p)) {
						return;
					}
					p.blockRender = !p.blockRender;
					save(p);
					refresh(screen);
				});
		screen.addLibraryWidget(state.blockDisplayToggle);
		y += rowH + gap;
		state.throughWallsToggle = new ToggleRowWidget(x, y, w, rowH,
				"Render Through Walls",
				() -> renderThroughWalls(screen),
				() -> {
					LabelPreset p = preset(screen);
					if (p == null) {
						return;
					}
					p.blockThroughWalls = !p.blockThroughWalls;
					save(p);
					refresh(screen);
				});
		screen.addLibraryWidget(state.throughWallsToggle);
		y += rowH + gap;
		state.fillOpacitySlider = new PercentSlider(x, y, w, rowH,
				() -> effectiveFillOpacity(preset(screen)),
				value -> {
					LabelPreset p = preset(screen);
					if (p == null) {
						return;
					}
					int global = WaypointsClient.getConfig().fillOpacityPercent;
					// A value equal to the global stores -1 so the preset goes on following the
					// global. For example, with a global of 40 and the slider at 40, a later
					// global change to 60 also changes this preset to 60.
					p.fillOpacityPercent = value == global ? -1 : net.minecraft.util.Mth.clamp(value, 0, 100);
					save(p);
					refresh(screen);
				},
				value -> Component.literal("Fill Opacity: " + value + "%"),
				WaypointsClient.getConfig().fillOpacityPercent);
		screen.addLibraryWidget(state.fillOpacitySlider);
		y += rowH + gap;
		state.outlineOpacitySlider = new PercentSlider(x, y, w, rowH,
				() -> effectiveOutlineOpacity(preset(screen)),
				value -> {
					LabelPreset p = preset(screen);
					if (p == null) {
						return;
					}
					int global = WaypointsClient.getConfig().outlineOpacityPercent;
					p.outlineOpacityPercent = value == global ? -1 : net.minecraft.util.Mth.clamp(value, 0, 100);
					save(p);
					refresh(screen);
				},
				value -> Component.literal("Outline Opacity: " + value + "%"),
				WaypointsClient.getConfig().outlineOpacityPercent);
		screen.addLibraryWidget(state.outlineOpacitySlider);
		y += rowH + gap;
		state.outlineThicknessSlider = new RangedFloatSlider(x, y, w, rowH,
				() -> effectiveOutlineThickness(preset(screen)),
				value -> {
					LabelPreset p = preset(screen);
					if (p == null) {
						return;
					}
					float global = WaypointsClient.getConfig().outlineThickness;
					// Within 0.0001 of the global counts as equal and stores null (follow the
					// global); otherwise the value is clamped to 0–10.
					p.outlineThickness = Math.abs(value - global) < 0.0001F ? null : net.minecraft.util.Mth.clamp(value, 0f, 10f);
					save(p);
					refresh(screen);
				},
				0f, 10f, 0.5f,
				value -> WaypointListDisplayText.outlineThicknessLabel(WaypointsClient.getConfig().outlineThickness, value, preset(screen) != null && preset(screen).outlineThickness != null),
				WaypointsClient.getConfig().outlineThickness);
		screen.addLibraryWidget(state.outlineThicknessSlider);
		// Both buttons sit on the modal's bottom edge: top = modalY + modalH - 10 - 20.
		int bottomY = modalY(screen) + modalH(screen) - PADDING - BUTTON_HEIGHT;
		state.applyButton = new ApplyToAllButton(modalX(screen) + PADDING, bottomY, 170, BUTTON_HEIGHT,
				Component.literal("Apply to All Presets"), () -> applyToAllPresets(screen), SettingsScreen.APPLY_TO_ALL_ICON);
		screen.addLibraryWidget(state.applyButton);
		state.doneButton = new UiButton(modalX(screen) + modalW(screen) - PADDING - 78, bottomY, 78, BUTTON_HEIGHT,
				Component.literal("Done"), () -> close(screen));
		screen.addLibraryWidget(state.doneButton);
		// Sets the initial active state of the new widgets.
		refresh(screen);
	}

	static boolean contains(PresetLibraryScreen screen, double mouseX, double mouseY) {
		// The bounds are inclusive on all four sides.
		return screen != null
				&& mouseX >= modalX(screen) && mouseX <= modalX(screen) + modalW(screen)
				&& mouseY >= modalY(screen) && mouseY <= modalY(screen) + modalH(screen);
	}

	static void refresh(PresetLibraryScreen screen) {
		LabelPreset preset = preset(screen);
		boolean blockEnabled = blockDisplayEnabled(screen);
		boolean blockOnly = LabelPresetStore.isBlockOnlyPreset(preset);
		// Passes whether the display toggle is usable (not block-only) and whether block display
		// is on, together with the controls that depend on it.
		BlockPropertiesUi.setActive(screen.blockPropertiesModal.blockDisplayToggle, !blockOnly,
				blockEnabled,
				screen.blockPropertiesModal.throughWallsToggle,
				screen.blockPropertiesModal.fillOpacitySlider,
				screen.blockPropertiesModal.outlineOpacitySlider,
				screen.blockPropertiesModal.outlineThicknessSlider);
		if (screen.blockPropertiesModal.applyButton != null) {
			// Apply to All stays inactive unless at least one other preset would actually change.
			screen.blockPropertiesModal.applyButton.active = canApplyToAllPresets(preset);
		}
	}

	/**
	 * Returns true while the modal is open and the click either hit a modal widget or fell inside
	 * the modal, so the click does not reach the library beneath.
	 */
	static boolean mouseClicked(PresetLibraryScreen screen, MouseButtonEvent event, boolean doubleClick) {
		if (screen == null || event == null || !screen.blockPropertiesModal.active()) {
			return false;
		}
		// Tried in the reverse of the order they were added; the first widget that accepts the
		// click takes focus.
		for (AbstractWidget widget : modalWidgetsInClickOrder(screen)) {
			if (widget != null && InputCompat.mouseClicked(widget, event, doubleClick)) {
				screen.setFocused(widget);
				return true;
			}
		}
		return contains(screen, event.x(), event.y());
	}

	private static void render(PresetLibraryScreen screen, GuiGraphics context, int mouseX, int mouseY) {
		GuiCompat.beginOverlay(context);
		int dimAlpha = 104;
		int dimX = screen.embeddedMode ? screen.modalViewportX : screen.panelX;
		int dimY = screen.embeddedMode ? screen.modalViewportY : screen.panelY;
		int dimW = screen.embeddedMode ? screen.modalViewportW : screen.panelW;
		int dimH = screen.embeddedMode ? screen.modalViewportH : screen.panelH;
		// Dims the whole panel or viewport with black at alpha 104 so the modal stands out.
		context.fill(dimX, dimY, dimX + dimW, dimY + dimH, dimAlpha << 24);
		int x = modalX(screen);
		int y = modalY(screen);
		int w = modalW(screen);
		int h = modalH(screen);
		// A 6 px translucent shadow around the modal, then the body, outline and a 24 px title
		// bar.
		context.fill(x - 6, y - 6, x + w + 6, y + h + 6, 0x30000000);
		context.fill(x, y, x + w, y + h, 0xEE11161C);
		GuiCompat.renderOutline(context, x, y, w, h, 0x30FFFFFF);
		context.fill(x, y, x + w, y + 24, 0xD0202020);
		context.drawCenteredString(screen.uiFont(), Component.literal("Block Properties"), x + w / 2, y + 8, 0xFFEAEAEA);
		renderDisabledOverlay(screen, context);
	}

	/**
	 * When block display is off, shades the rows from the through-walls toggle down to the
	 * thickness slider, with 3 px of margin, to show they have no effect.
	 */
	private static void renderDisabledOverlay(PresetLibraryScreen screen, GuiGraphics context) {
		if (blockDisplayEnabled(screen)) {
			return;
		}
		int x = modalX(screen) + PADDING;
		int y = screen.blockPropertiesModal.throughWallsToggle != null
				? screen.blockPropertiesModal.throughWallsToggle.getY() - 3 : modalY(screen) + 64;
		int h = screen.blockPropertiesModal.outlineThicknessSlider != null
				? screen.blockPropertiesModal.outlineThicknessSlider.getY() + screen.blockPropertiesModal.outlineThicknessSlider.getHeight() + 3 - y : 96;
		context.fill(x - 2, y, x + modalW(screen) - PADDING * 2 + 2, y + h, 0x30000000);
	}

	/**
	 * Prefers the store's current instance for this id so edits land on the object that gets
	 * saved; it falls back to the held object when the id is not found.
	 */
	private static LabelPreset preset(PresetLibraryScreen screen) {
		if (screen == null || screen.blockPropertiesModal.preset == null) {
			return null;
		}
		String id = screen.blockPropertiesModal.preset.id;
		LabelPreset current = id != null ? LabelPresetStore.findById(id) : null;
		return current != null ? current : screen.blockPropertiesModal.preset;
	}

	private static boolean blockDisplayEnabled(PresetLibraryScreen screen) {
		LabelPreset preset = preset(screen);
		return preset != null && (LabelPresetStore.isBlockOnlyPreset(preset) || preset.blockRender);
	}

	private static boolean renderThroughWalls(PresetLibraryScreen screen) {
		LabelPreset preset = preset(screen);
		return preset != null && preset.blockThroughWalls;
	}

	private static void applyToAllPresets(PresetLibraryScreen screen) {
		LabelPreset source = preset(screen);
		if (!canApplyToAllPresets(source)) {
			return;
		}
		for (LabelPreset target : LabelPresetStore.myPresets()) {
			// Skips the source itself, any entry with the same id, block-only presets and presets
			// that already match, so only changed presets get a new modification time.
			if (target == null || target == source || Objects.equals(source.id, target.id) || LabelPresetStore.isBlockOnlyPreset(target)
					|| blockPropertiesMatch(source, target)) {
				continue;
			}
			target.blockRender = source.blockRender;
			target.blockThroughWalls = source.blockThroughWalls;
			// Overrides are copied as they are, -1 and null included, so targets follow the global
			// wherever the source does.
			target.fillOpacityPercent = source.fillOpacityPercent;
			target.outlineOpacityPercent = source.outlineOpacityPercent;
			target.outlineThickness = source.outlineThickness;
			target.lastModifiedMs = System.currentTimeMillis();
		}
		// One save after all targets are updated, rather than one per preset.
		LabelPresetStore.save();
		refresh(screen);
	}

	/**
	 * True when at least one preset other than the source would be changed by Apply to All; a
	 * block-only source never qualifies.
	 */
	private static boolean canApplyToAllPresets(LabelPreset source) {
		if (source == null || LabelPresetStore.isBlockOnlyPreset(source)) {
			return false;
		}
		for (LabelPreset target : LabelPresetStore.myPresets()) {
			if (target != null
					&& target != source
					&& !Objects.equals(source.id, target.id)
					&& !LabelPresetStore.isBlockOnlyPreset(target)
					&& !blockPropertiesMatch(source, target)) {
				return true;
			}
		}
		return false;
	}

	private static boolean blockPropertiesMatch(LabelPreset source, LabelPreset target) {
		return source.blockRender == target.blockRender
				&& source.blockThroughWalls == target.blockThroughWalls
				&& source.fillOpacityPercent == target.fillOpacityPercent
				&& source.outlineOpacityPercent == target.outlineOpacityPercent
				&& Objects.equals(source.outlineThickness, target.outlineThickness);
	}

	private static int effectiveFillOpacity(LabelPreset preset) {
		int global = WaypointsClient.getConfig().fillOpacityPercent;
		return preset != null && preset.fillOpacityPercent >= 0 ? preset.fillOpacityPercent : global;
	}

	private static int effectiveOutlineOpacity(LabelPreset preset) {
		int global = WaypointsClient.getConfig().outlineOpacityPercent;
		return preset != null && preset.outlineOpacityPercent >= 0 ? preset.outlineOpacityPercent : global;
	}

	private static float effectiveOutlineThickness(LabelPreset preset) {
		float global = WaypointsClient.getConfig().outlineThickness;
		// A null, NaN or infinite override falls back to the global thickness.
		return preset != null && preset.outlineThickness != null && Float.isFinite(preset.outlineThickness) ? preset.outlineThickness : global;
	}

	private static void save(LabelPreset preset) {
		if (preset == null) {
			return;
		}
		preset.lastModifiedMs = System.currentTimeMillis();
		LabelPresetStore.save();
	}

	private static AbstractWidget[] modalWidgetsInClickOrder(PresetLibraryScreen screen) {
		PresetLibraryBlockPropertiesModal.State state = screen.blockPropertiesModal;
		return new AbstractWidget[]{
				state.doneButton,
				state.applyButton,
				state.outlineThicknessSlider,
				state.outlineOpacitySlider,
				state.fillOpacitySlider,
				state.throughWallsToggle,
				state.blockDisplayToggle
		};
	}

	private static int modalW(PresetLibraryScreen screen) {
		int basis = screen.embeddedMode ? screen.modalViewportW : screen.panelW;
		// Clamps basis - 80 into 260–360: a basis of 500 gives 360 and a basis of 300 gives 260.
		// Below 260 the modal is wider than its basis, and modalX centres it with equal overhang
		// on both sides.
		return Math.min(WIDTH, Math.max(260, basis - 80));
	}

	private static int modalH(PresetLibraryScreen screen) {
		int basis = screen.embeddedMode ? screen.modalViewportH : screen.panelH;
		// Same approach vertically: basis - 64 is clamped into 214–228.
		return Math.min(HEIGHT, Math.max(214, basis - 64));
	}

	private static int modalX(PresetLibraryScreen screen) {
		int basisX = screen.embeddedMode ? screen.modalViewportX : screen.panelX;
		int basisW = screen.embeddedMode ? screen.modalViewportW : screen.panelW;
		// Centres the modal horizontally in the embedded viewport or the panel.
		return basisX + (basisW - modalW(screen)) / 2;
	}

	private static int modalY(PresetLibraryScreen screen) {
		int basisY = screen.embeddedMode ? screen.modalViewportY : screen.panelY;
		int basisH = screen.embeddedMode ? screen.modalViewportH : screen.panelH;
		return basisY + (basisH - modalH(screen)) / 2;
	}
}
