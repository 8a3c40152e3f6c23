package com.rennotec.client.screen;
import com.rennotec.client.ColorUtil;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WwConfig;
import com.rennotec.client.label.compose.DistanceElement;
import com.rennotec.client.label.compose.ElementStyle;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.compose.ShapeElement;
import com.rennotec.client.label.compose.TextElement;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;
import com.rennotec.rennoTecClient;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_6382;

/**
 * Main rennoTec settings screen. Houses the label composer (layers/canvas/properties)
 * and acts as the parent of the preset library.
 */
@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {

	private int panelLeft;
	private int panelRight;
	private int contentBottom;
	private static final class_2960 APPLY_TO_ALL_ICON = class_2960.method_60655("rennotec", "textures/gui/icons/apply_to_all.png");
	private static final class_2960 ROTATE_ICON = class_2960.method_60655("rennotec", "textures/gui/icons/rotate.png");
	private static final class_2960 NAV_GLOBAL_ICON = class_2960.method_60655("rennotec", "textures/gui/icons/nav_global.png");

	private boolean searchIndexingMode;

	/**
	 * Preview colour in HSV form: hue in degrees, saturation and value in 0..1.
	 */
	private float stylistPreviewHueDeg = 209f;
	private float stylistPreviewS = 0.7f;
	private float stylistPreviewV = 1f;

	// ── Label Composer state ──────────────────────────────────────────────
	private String composerSelectedKind = "";
	private String composerDefaultTextDraft = "";
	/**
	 * Insertion order matters, because the first selected kind names the single-element reset
	 * label.
	 */
	private final LinkedHashSet<String> composerSelection = new LinkedHashSet<>();
	private int composerPreviewDistIdx = 0;
	private long composerColorPreviewAnimMs = 0L;
	private boolean composerColorPreviewAnimExpanding = false;
	private boolean composerPreviewColorPickerOpen = false;
	/**
	 * Hit rects are stored as x, y, width, height. All zeros means there is no hit area.
	 */
	private final int[] composerPreviewColorSwatchRect = new int[4];
	private final int[] composerPreviewColorHexRect = new int[4];
	private final int[] composerPreviewColorOverlayRect = new int[4];

	private LabelPreset activeLabelPreset;
	private Waypoint detachedStylistWaypoint;
	private Runnable detachedStylistOnSave;
	private HopliteAppearanceScreen.Kind specialStylistKind;

	private int composerRowH = 20;
	private int composerRowGap = 4;
	private int composerPalettePanelX;
	private int composerPalettePanelY;
	private int composerPalettePanelW;
	private int composerPalettePanelH;
	private int composerLayersPanelX;
	private int composerLayersPanelY;
	private int composerLayersPanelW;
	private int composerLayersPanelH;
	private int composerCanvasX;
	private int composerCanvasY;
	private int composerCanvasW;
	private int composerCanvasH;
	private int composerPropsPanelX;
	private int composerPropsPanelY;
	private int composerPropsPanelW;
	private int composerPropsPanelH;
	private String composerPropsTitle = "";
	private class_2960 composerPropsTitleIcon;
	private int composerPropsTitleX;
	private int composerPropsTitleY;
	private int composerPropsTitleW;
	private int composerPropsScrollTop;
	private int composerPropsScrollBottom;
	private int composerPropsScrollContentBottom;
	private class_339 composerPresetResetButton;
	private class_339 composerApplyPresetButton;
	/**
	 * The uniform-scale choice is kept per element kind, so it survives page rebuilds.
	 */
	private final Map<String, Boolean> composerShapeUniformScaleByKind = new HashMap<>();

	/**
	 * Builds the label composer page: the preset bar, the layers, canvas and properties panel
	 * geometry, and the properties content for no selection, several selected elements or a single
	 * one, followed by the pinned reset and apply buttons. Widget references and hit rects from
	 * the previous build are replaced or zeroed.
	 */
	private void buildLabelComposerPage(int startY, int rowH, int rowGap) {
		WwConfig cfg = rennoTecClient.getConfig();
		this.composerPropsTitle = "";
		this.composerPropsTitleIcon = null;
		this.composerPresetResetButton = null;
		this.composerApplyPresetButton = null;
		// The title and button fields are cleared before this check, so a missing config leaves no
		// references from the previous build.
		if (cfg == null) return;

		this.composerRowH = rowH;
		this.composerRowGap = rowGap;

		// The config's composition is made sure to exist before it is read, and a default
		// composition is used if it is still null.
		cfg.ensureLabelComposition();
		if (cfg.defaultLabelComposition == null) {
			cfg.defaultLabelComposition = LabelCompositions.defaultComposition();
		}

		restoreStylistPreviewColorFromConfig(cfg);
		composerEnsureAllElements(cfg);
		LabelComposition comp = cfg.defaultLabelComposition;
		composerEnsureSelection(comp);

		// Search indexing stops here, after the config state is normalised but before any layout
		// fields or widgets are changed.
		if (searchIndexingMode) {
			buildLabelComposerSearchIndex();
			return;
		}

		int outerX = this.panelLeft + 10;
		int outerW = Math.max(1, this.panelRight - this.panelLeft - 20);
		int outerGap = 12;
		int areaY = startY;

		// Preset bar at top
		int presetBarY = startY;
		// Special stylist mode has no preset bar, only a 10 px gap. The other modes reserve
		// max(18, rowH) for the bar plus 10 px.
		if (specialStylistActive()) {
			areaY = startY + 10;
		} else if (detachedStylistActive()) {
			HopliteAppearanceScreen.Kind _specialKind = detachedSpecialWaypointKind();
			if (_specialKind != null) {
				buildSpecialLabelPresetBar(_specialKind, outerX, presetBarY, outerW, Math.max(18, rowH));
			} else {
				buildDetachedLabelPresetBar(cfg, outerX, presetBarY, outerW, Math.max(18, rowH));
			}
			areaY = startY + Math.max(18, rowH) + 10;
		} else {
			buildLabelPresetBar(cfg, outerX, presetBarY, outerW, Math.max(18, rowH));
			areaY = startY + Math.max(18, rowH) + 10;
		}

		// Three horizontal panels separated by outerGap: layers → canvas → props.
		int areaH = Math.max(120, this.contentBottom - areaY);
		// At outerW 1000, layers is 160, props is 260, and the canvas gets 1000 - 160 - 260 - 24 =
		// 556. The floors of 130, 210 and 160 mean the panels can be wider in total than outerW
		// when outerW is below 524.
		int layersW = Math.min(160, Math.max(130, Math.round(outerW * 0.18f)));
		int propsW = Math.min(260, Math.max(210, Math.round(outerW * 0.28f)));
		int canvasW = Math.max(160, outerW - layersW - propsW - (outerGap * 2));

		// Palette panel is collapsed to zero size.
		this.composerPalettePanelX = outerX;
		this.composerPalettePanelY = areaY;
		this.composerPalettePanelW = 0;
		this.composerPalettePanelH = 0;

		this.composerLayersPanelX = outerX;
		this.composerLayersPanelY = areaY;
		this.composerLayersPanelW = layersW;
		this.composerLayersPanelH = areaH;

		this.composerCanvasX = this.composerLayersPanelX + this.composerLayersPanelW + outerGap;
		this.composerCanvasY = areaY;
		this.composerCanvasW = canvasW;
		this.composerCanvasH = areaH;

		this.composerPropsPanelX = this.composerCanvasX + this.composerCanvasW + outerGap;
		this.composerPropsPanelY = areaY;
		this.composerPropsPanelW = propsW;
		this.composerPropsPanelH = areaH;
		// Scrollable body starts below the title header
		this.composerPropsScrollTop = this.composerPropsPanelY + 74;
		// Scrollable body bottom should leave room for the panel's fixed footer.
		this.composerPropsScrollBottom = this.composerPropsPanelY + this.composerPropsPanelH - Math.max(16, rowH) - 32;
		this.composerPropsScrollContentBottom = this.composerPropsScrollTop; // updated during widget building

		// Clear the preview color picker hit rects
		composerSetRect(this.composerPreviewColorSwatchRect, 0, 0, 0, 0);
		composerSetRect(this.composerPreviewColorHexRect, 0, 0, 0, 0);
		composerSetRect(this.composerPreviewColorOverlayRect, 0, 0, 0, 0);

		// The preview distance index is reset to 1 on every build.
		this.composerPreviewDistIdx = 1;

		// ═══ PROPERTIES PANEL CONTENT ═══
		// Build content for selected element in the fixed properties panel
		int py = this.composerPropsPanelY + 28;

		if (this.composerSelection.isEmpty()) {
			this.composerPropsTitle = "Global";
			this.composerPropsTitleIcon = NAV_GLOBAL_ICON;
			this.composerPropsTitleX = this.composerPropsPanelX + 8;
			this.composerPropsTitleY = py;
			this.composerPropsTitleW = this.composerPropsPanelW - 16;
			// 42 px is reserved for the panel title drawn at composerPropsTitleY.
			py += 42;
			if (detachedStylistActive()) {
				OffsetEditBox waypointName = new OffsetEditBox(this.field_22793, 0, 0, 10, rowH,
						class_2561.method_43470("Waypoint Name"), 0).withGlassyChrome().withCompactChrome();
				waypointName.method_1880(64);
				waypointName.method_1858(false);
				waypointName.method_47404(class_2561.method_43470("Waypoint"));
				waypointName.method_1852(detachedWaypointName());
				waypointName.method_1875(0);
				waypointName.method_1884(0);
				waypointName.method_1863(this::setDetachedWaypointName);
				// Only death and supply-drop waypoints get a name hint. Every other kind gets
				// none.
				String nameHint = specialStylistActive() ? switch (this.specialStylistKind) {
					case DEATH -> "Death-only inserts: <status> becomes Latest/Old, <#> becomes the death number.";
					case SUPPLY_DROP -> "Supply-drop insert: <#> becomes the supply drop number.";
					default -> null;
				} : null;
				py = composerAddControlRow(py, rowH, rowGap, "Waypoint Name",
						nameHint, waypointName);
			}
			if (composerHasPreviewColorUsers(comp)) {
				int pickerX = this.composerPropsPanelX + 8;
				int pickerW = this.composerPropsPanelW - 16;
				int pickerPad = 6;
				int hueStripW = 12;
				// Example with a 260 px panel: pickerW is 244, maxSvByWidth is 202, the square is
				// capped at 128, the inner width is 146, and the offset is 49.
				int swatchSize = Math.max(14, rowH - 2);
				int hexBoxH = rowH;
				int maxSvByWidth = Math.max(80, pickerW - hueStripW - pickerPad - 24);
				int pickerSvSize = Math.min(maxSvByWidth, 128);
				int pickerInnerW = pickerSvSize + pickerPad + hueStripW;
				int pickerOffsetX = Math.max(0, (pickerW - pickerInnerW) / 2);
				int svX = pickerX + pickerOffsetX;

				addRowText(py, this.detachedStylistActive() ? "Waypoint Color" : "Preview Color", null, this.composerPropsPanelX + 8, this.composerPropsPanelW - 16, 12);
				py += 14;
				long animStartTs = this.composerColorPreviewAnimMs;
				boolean animExpanding = this.composerColorPreviewAnimExpanding;
				boolean openTarget = this.composerPreviewColorPickerOpen;
				// While closing, the overlay is still built for 180 ms after animStartTs so its
				// fade-out can play. Once that time passes and the picker is shut, no overlay
				// widget is added at all.
				boolean shouldRenderOverlay = openTarget || (!animExpanding && (System.currentTimeMillis() - animStartTs) < 180L);
				// A holder is used because the picker's drag handler must update the hex box,
				// which is created after the swatch.
				final class_342[] previewHexRef = new class_342[1];

				int hexY = py;
				int swatchX = svX;
				// The swatch is centred vertically in the hex row. With rowH 20, the swatch is 18
				// px and is offset by 1.
				int swatchY = hexY + Math.max(0, (hexBoxH - swatchSize) / 2);
				composerSetRect(this.composerPreviewColorSwatchRect, swatchX, swatchY, swatchSize, swatchSize);
				class_339 swatchBtn = new class_339(swatchX, swatchY, swatchSize, swatchSize, class_2561.method_43473()) {
					@Override
					protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
						int rgb = ColorUtil.hsvToRgb(WwSettingsScreen.this.stylistPreviewHueDeg, WwSettingsScreen.this.stylistPreviewS, WwSettingsScreen.this.stylistPreviewV) & 0xFFFFFF;
						g.method_25294(method_46426(), method_46427(),
								method_46426() + this.method_25368(), method_46427() + this.method_25364(), 0xFF000000 | rgb);
						g.method_73198(method_46426(), method_46427(), this.method_25368(), this.method_25364(), 0x80FFFFFF);
					}
					@Override
					public boolean method_25402(class_11909 event, boolean doubleClick) {
						// Only a left click on an active, visible swatch inside its bounds toggles
						// the picker.
						if (event == null || !this.field_22763 || !this.field_22764 || event.method_74245() != 0) return false;
						if (!this.method_25405(event.comp_4798(), event.comp_4799())) return false;
						if (WwSettingsScreen.this.composerPreviewColorPickerOpen) {
							WwSettingsScreen.this.composerClosePreviewColorPicker();
						} else {
							WwSettingsScreen.this.composerOpenPreviewColorPicker();
						}
						return true;
					}
					@Override
					protected void method_47399(class_6382 out) {}
				};
				method_37063(swatchBtn);

				class_342 hexBox = new class_342(this.field_22793, swatchX + swatchSize + pickerPad, hexY,
						Math.max(60, pickerInnerW - swatchSize - pickerPad), hexBoxH, class_2561.method_43470("Preview Hex"));
				composerSetRect(this.composerPreviewColorHexRect, hexBox.method_46426(), hexBox.method_46427(), hexBox.method_25368(), hexBox.method_25364());
				hexBox.method_47404(class_2561.method_43470("#RRGGBB"));
				// Seven characters is exactly the length of "#RRGGBB".
				hexBox.method_1880(7);
				hexBox.method_1890(HexColorText::isValidEdit);
				composerSetPreviewHexValue(hexBox);
				// Partial or invalid text is ignored, so the preview colour keeps the last value
				// that parsed.
				hexBox.method_1863(v -> {
					Integer parsed = parsePreviewRgb(v);
					if (parsed != null) {
						composerSetPreviewRgb(parsed);
					}
				});
				previewHexRef[0] = hexBox;
				method_37063(hexBox);

				if (shouldRenderOverlay) {
					int overlayW = pickerInnerW + 16;
					int overlayH = pickerSvSize + 16;
					// The overlay is kept inside the properties panel with 8 px margins.
					// Vertically it sits under the hex row, is lifted to leave 10 px at the
					// bottom, and is never placed above panel top + 38. That floor wins when the
					// panel is too short.
					int overlayX = Math.min(Math.max(this.composerPropsPanelX + 8, swatchX - 8), this.composerPropsPanelX + this.composerPropsPanelW - overlayW - 8);
					int overlayY = Math.min(hexY + hexBoxH + 4, this.composerPropsPanelY + this.composerPropsPanelH - overlayH - 10);
					overlayY = Math.max(this.composerPropsPanelY + 38, overlayY);
					composerSetRect(this.composerPreviewColorOverlayRect, overlayX, overlayY, overlayW, overlayH);

					class_339 pickerWidget = new class_339(overlayX, overlayY, overlayW, overlayH, class_2561.method_43473()) {
						private boolean draggingSv = false;
						private boolean draggingHue = false;
						@Override
						protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
							long elapsed = animExpanding ? Math.max(0L, System.currentTimeMillis() - animStartTs) : 200L;
							// When collapsing, this overwrites the 200 ms placeholder above, so
							// both directions measure time from animStartTs. p climbs to 1 over
							// 180 ms, or is 1 at once when animations are off. The cubic ease-out
							// gives 0.875 at p = 0.5.
							if (!animExpanding) elapsed = Math.max(0L, System.currentTimeMillis() - animStartTs);
							float p = !WwAnimations.enabled() ? 1f : Math.min(1f, elapsed / 180f);
							float opening = 1f - (float) Math.pow(1f - p, 3f);
							float alphaT = animExpanding ? opening : (1f - opening);
							if (alphaT <= 0.01f) return;
							int bx = method_46426();
							// While fading, the overlay is drawn up to 6 px higher than its hit
							// rect.
							int by = method_46427() - Math.round((1f - alphaT) * 6f);
							// Fill alpha peaks at 232, so the overlay is never fully opaque.
							int alpha = class_3532.method_15340(Math.round(232f * alphaT), 0, 232);
							int svXLocal = bx + 8;
							int svYLocal = by + 8;
							int hueXLocal = svXLocal + pickerSvSize + pickerPad;
							g.method_25294(bx - 2, by - 2, bx + overlayW + 2, by + overlayH + 2, Math.round(96f * alphaT) << 24);
							g.method_25294(bx, by, bx + overlayW, by + overlayH, (alpha << 24) | 0x101416);
							g.method_73198(bx, by, overlayW, overlayH, (Math.round(255f * alphaT) << 24) | 0x4DA3FF);

							int hueRgb = ColorUtil.hsvToRgb(WwSettingsScreen.this.stylistPreviewHueDeg, 1f, 1f) & 0xFFFFFF;
							g.method_25294(svXLocal, svYLocal, svXLocal + pickerSvSize, svYLocal + pickerSvSize, 0xFF000000 | hueRgb);
							// Up to 64 white strips fade from opaque on the left to clear on the
							// right. With a 100 px square, segW is 1, so strip 63 stretches from
							// x0 + 63 to the right edge to cover the remainder.
							int strips = Math.min(64, pickerSvSize);
							int segW = Math.max(1, pickerSvSize / strips);
							for (int i = 0; i < strips; i++) {
								int x0 = svXLocal + (i * segW);
								int x1 = (i == strips - 1) ? (svXLocal + pickerSvSize) : Math.min(svXLocal + pickerSvSize, x0 + segW);
								float t = strips <= 1 ? 1f : (float) i / (strips - 1);
								int aa = class_3532.method_15340(Math.round(255f * (1f - t)), 0, 255);
								g.method_25294(x0, svYLocal, x1, svYLocal + pickerSvSize, (aa << 24) | 0x00FFFFFF);
							}
							g.method_25296(svXLocal, svYLocal, svXLocal + pickerSvSize, svYLocal + pickerSvSize, 0, 0xFF000000);
							g.method_73198(svXLocal, svYLocal, pickerSvSize, pickerSvSize, 0xA0808080);
							// Saturation runs left to right, and value runs from 1 at the top to 0
							// at the bottom. Positions are scaled by size - 1 so a full value
							// lands on the last pixel, not past it.
							int selX = svXLocal + Math.round(class_3532.method_15363(WwSettingsScreen.this.stylistPreviewS, 0f, 1f) * (pickerSvSize - 1));
							int selY = svYLocal + Math.round(class_3532.method_15363(1f - WwSettingsScreen.this.stylistPreviewV, 0f, 1f) * (pickerSvSize - 1));
							g.method_25294(selX - 3, selY - 3, selX + 4, selY + 4, 0xFFFFFFFF);
							g.method_25294(selX - 2, selY - 2, selX + 3, selY + 3, 0xFF000000);

							for (int i = 0; i < pickerSvSize; i++) {
								// Dividing by size - 1 puts hue 0 on the top row and 360 on the
								// bottom row.
								float hDeg = (float) i / Math.max(1, pickerSvSize - 1) * 360f;
								int rgb = ColorUtil.hsvToRgb(hDeg, 1f, 1f) & 0xFFFFFF;
								g.method_25294(hueXLocal, svYLocal + i, hueXLocal + hueStripW, svYLocal + i + 1, 0xFF000000 | rgb);
							}
							g.method_73198(hueXLocal, svYLocal, hueStripW, pickerSvSize, 0xA0808080);
							int hueSelY = svYLocal + Math.round(class_3532.method_15363(WwSettingsScreen.this.stylistPreviewHueDeg / 360f, 0f, 1f) * (pickerSvSize - 1));
							g.method_25294(hueXLocal - 2, hueSelY - 1, hueXLocal + hueStripW + 2, hueSelY + 2, 0xFFFFFFFF);
							g.method_25294(hueXLocal - 1, hueSelY, hueXLocal + hueStripW + 1, hueSelY + 1, 0xFF000000);
						}
						private void applyMouse(double mx, double my) {
							int svXLocal = method_46426() + 8;
							int svYLocal = method_46427() + 8;
							if (draggingSv) {
								WwSettingsScreen.this.stylistPreviewS = (float) class_3532.method_15350((mx - svXLocal) / Math.max(1, pickerSvSize), 0.0, 1.0);
								WwSettingsScreen.this.stylistPreviewV = 1f - (float) class_3532.method_15350((my - svYLocal) / Math.max(1, pickerSvSize), 0.0, 1.0);
							} else if (draggingHue) {
								// Hue maps the full strip height to 0..360, matching the strip
								// drawn in the render method.
								WwSettingsScreen.this.stylistPreviewHueDeg = (float) class_3532.method_15350((my - svYLocal) / Math.max(1, pickerSvSize - 1), 0.0, 1.0) * 360f;
							}
							// After each change the stylist is notified and the hex field is
							// rewritten to show the picked colour.
							WwSettingsScreen.this.stylistOnPreviewColorChanged();
							WwSettingsScreen.this.composerSetPreviewHexValue(previewHexRef[0]);
						}
						@Override
						public boolean method_25402(class_11909 event, boolean doubleClick) {
							// Clicks are ignored while the picker is shut but still fading. Any
							// other click, such as a non-left button or one outside the overlay,
							// closes the picker and returns false, so other widgets can still take
							// it.
							if (!WwSettingsScreen.this.composerPreviewColorPickerOpen) return false;
							if (event == null || !this.field_22763 || !this.field_22764 || event.method_74245() != 0
									|| !this.method_25405(event.comp_4798(), event.comp_4799())) {
								WwSettingsScreen.this.composerClosePreviewColorPicker();
								return false;
							}
							int svXLocal = method_46426() + 8;
							int svYLocal = method_46427() + 8;
							int hueXLocal = svXLocal + pickerSvSize + pickerPad;
							// The hue strip is tested first. A click in the padding between the
							// two areas starts no drag, but applyMouse still runs and refreshes
							// the hex text.
							if (event.comp_4798() >= hueXLocal && event.comp_4798() < hueXLocal + hueStripW
									&& event.comp_4799() >= svYLocal && event.comp_4799() < svYLocal + pickerSvSize) {
								this.draggingHue = true;
							} else if (event.comp_4798() >= svXLocal && event.comp_4798() < svXLocal + pickerSvSize
									&& event.comp_4799() >= svYLocal && event.comp_4799() < svYLocal + pickerSvSize) {
								this.draggingSv = true;
							}
							applyMouse(event.comp_4798(), event.comp_4799());
							return true;
						}
						@Override
						public boolean method_25403(class_11909 event, double dragX, double dragY) {
							if (event == null || event.method_74245() != 0) return false;
							if (!this.draggingSv && !this.draggingHue) return false;
							applyMouse(event.comp_4798(), event.comp_4799());
							return true;
						}
						@Override
						public boolean method_25406(class_11909 event) {
							if (event == null || event.method_74245() != 0) return false;
							this.draggingSv = false;
							this.draggingHue = false;
							// Returning false leaves the release available to other widgets once
							// both drag flags are cleared.
							return false;
						}
						@Override
						public void method_25365(boolean focused) {
							// The overlay never keeps focus, so key input stays with the hex box
							// and other fields.
							super.method_25365(false);
						}
						@Override
						protected void method_47399(class_6382 out) {}
					};
					method_37063(pickerWidget);
				}
				py += hexBoxH + rowGap;
			}
			if (specialStylistActive()) {
				py += 8;
				py = composerAddSectionHeader(py, "Properties");
				if (specialStylistKind == HopliteAppearanceScreen.Kind.DEATH) {
					// The limit can be set from 1 to 32 and defaults to 8. It is saved first and
					// then enforced at once, so existing death waypoints are trimmed to it.
					py = composerAddControlRow(py, rowH, rowGap, "Max limit", null,
							new GlassyIntSlider(0, 0, 10, rowH,
									() -> { WwConfig c = rennoTecClient.getConfig(); return c != null ? c.deathWaypointLimit : 8; },
									v -> {
										WwConfig c = rennoTecClient.getConfig();
										if (c == null) return;
										c.deathWaypointLimit = v;
										rennoTecClient.saveConfig();
										rennoTecClient.enforceDeathWaypointLimitNow();
									},
									1, 32, 1, v -> class_2561.method_43470(Integer.toString(v)), 8));
				}
				py = composerAddControlRow(py, rowH, rowGap, "Delete on arrival", null,
						new ComposerSquareToggle(0, 0, rowH, rowH,
								() -> {
									WwConfig c = rennoTecClient.getConfig();
									if (c == null) return true;
									// A null per-kind setting counts as on, as does a missing
									// config.
									return switch (specialStylistKind) {
										case AUTO_PICK -> c.hopliteAutoPickDeleteOnArrivalDefault == null || c.hopliteAutoPickDeleteOnArrivalDefault;
										case DEATH -> c.deathWaypointDeleteOnArrivalDefault == null || c.deathWaypointDeleteOnArrivalDefault;
										case SUPPLY_DROP -> c.hopliteSupplyDropDeleteOnArrivalDefault == null || c.hopliteSupplyDropDeleteOnArrivalDefault;
									};
								},
								v -> {
									WwConfig c = rennoTecClient.getConfig();
									if (c == null) return;
									switch (specialStylistKind) {
										case AUTO_PICK -> c.hopliteAutoPickDeleteOnArrivalDefault = v;
										case DEATH -> c.deathWaypointDeleteOnArrivalDefault = v;
										case SUPPLY_DROP -> c.hopliteSupplyDropDeleteOnArrivalDefault = v;
									}
									rennoTecClient.saveConfig();
								}));
			} else if (detachedStylistActive() && detachedWaypointSupportsDeleteOnArrival()) {
				py += 8;
				py = composerAddSectionHeader(py, "Properties");
				py = composerAddControlRow(py, rowH, rowGap, "Delete on arrival", null,
						new ComposerSquareToggle(0, 0, rowH, rowH,
								this::detachedWaypointDeleteOnArrival,
								this::setDetachedWaypointDeleteOnArrival));
			}
			// Label settings go in properties panel
			py += 8;
			py = composerAddSectionHeader(py, "Label");

			// Label height can be set from 1 to 3 blocks in 0.1 steps and defaults to 2.5.
			py = composerAddControlRow(py, rowH, rowGap, "Label height", null,
					new RangedFloatSlider(0, 0, 10, rowH,
							() -> cfg.labelEyeOffset,
							v -> { cfg.labelEyeOffset = v; composerSave(cfg, comp); },
							1f, 3f, 0.1f, v -> class_2561.method_43470(String.format(Locale.ROOT, "%.1f blocks", v)), 2.5f, true));

			py += 8;
			// Null fade bounds are shown and edited as 0.
			py = composerAddControlRow(py, rowH, rowGap,
					"Fade Range (Blocks)", null,
					new GlassyRangeSlider(0, 0, 10, rowH,
							0f, 10f, 0.1f, 2f,
							() -> cfg.labelFadeStartBlocks != null ? cfg.labelFadeStartBlocks.floatValue() : 0f,
							() -> cfg.labelFadeEndBlocks != null ? cfg.labelFadeEndBlocks.floatValue() : 0f,
							(start, end) -> { cfg.labelFadeStartBlocks = start; cfg.labelFadeEndBlocks = end; composerSave(cfg, comp); },
							() -> class_2561.method_43470(String.format(Locale.ROOT, "%.1f \u2192 %.1f blocks",
									cfg.labelFadeStartBlocks != null ? cfg.labelFadeStartBlocks.floatValue() : 0f,
									cfg.labelFadeEndBlocks != null ? cfg.labelFadeEndBlocks.floatValue() : 0f))));

			py += 8;
			py = composerAddSectionHeader(py, "Centering");
			py = composerAddControlRow(py, rowH, rowGap, "Always Center X", null,
					new ComposerSquareToggle(0, 0, rowH, rowH,
							() -> cfg.labelStylistAlwaysCenterHorizontally,
							v -> {
								cfg.labelStylistAlwaysCenterHorizontally = v;
								// Turning this on recentres every kind at once. Turning it off
								// leaves positions where they are. Rects are recomputed after the
								// save so hit areas match the new layout.
								if (v) composerCenterAllElementKindsX(cfg, comp);
								composerSave(cfg, comp);
								composerComputeElementRects(cfg, comp);
							}));
			py = composerAddControlRow(py, rowH, rowGap, "Center When Done", null,
					new ComposerSquareToggle(0, 0, rowH, rowH,
							() -> cfg.labelStylistCenterWhenDone,
							v -> { cfg.labelStylistCenterWhenDone = v; composerSave(cfg, comp); }));

		} else if (this.composerSelection.size() >= 2) {
			// ── Multi-selection panel ──
			addRowText(py, this.composerSelection.size() + " selected", null, this.composerPropsPanelX + 8, this.composerPropsPanelW - 16, 20);
			py += 28;

			// Ensure rects are up to date before computing capture geometry.
			composerComputeElementRects(cfg, comp);

			// Snapshot per-element scales and world-space positions so every
			// slider step applies from the same captured baseline.
			final float[] multiScaleCapturedScale = new float[4];
			final float[] multiScaleCapturedScaleY = new float[4];
			final float[] multiScaleCapturedOffX = new float[4];
			final float[] multiScaleCapturedOffY = new float[4];
			final float[] multiScaleCapturedWorldX = new float[4];
			final float[] multiScaleCapturedWorldY = new float[4];
			// Slider value is tracked separately from the element scales.
			final double[] multiScaleCenterWorld = new double[] { 0d, 0d };
			final float[] multiScaleV = new float[] { 1.0f };

			Runnable recaptureMultiScale = () -> {
				composerComputeElementRects(cfg, comp);
				Map<String, Float> natY = composerNaturalYWorld(cfg, comp);
				float[] bounds = composerSelectionBoundsF();
				// The 0.01 floor keeps the world-space division finite.
				float previewScale = Math.max(0.01f, composerPreviewScale(cfg));
				// With no bounds, the previous captured centre is kept.
				if (bounds != null) {
					// Bounds are read as x, y, w, h in screen space and converted to world space
					// around the canvas view centre. For example, x = 100 and w = 40 give a screen
					// centre of 120. With a view centre of 200 and a scale of 2, that gives world
					// -40.
					multiScaleCenterWorld[0] = (bounds[0] + bounds[2] * 0.5f - composerCanvasViewCenterX()) / previewScale;
					multiScaleCenterWorld[1] = (bounds[1] + bounds[3] * 0.5f - composerCanvasViewCenterY(cfg)) / previewScale;
				}
				for (int _si = 0; _si < 4; _si++) {
					String _sk = composerKindForIndex(_si);
					Object _any = composerElementForKind(comp, _sk);
					multiScaleCapturedScale[_si] = _any != null ? composerElementScale(_any) : 1.0f;
					multiScaleCapturedScaleY[_si] = _any != null ? composerElementScaleY(_any) : 1.0f;
					multiScaleCapturedOffX[_si] = _any != null ? composerOffsetX(_any) : 0f;
					multiScaleCapturedOffY[_si] = _any != null ? composerOffsetY(_any) : 0f;
					Float ny = natY.get(_sk);
					multiScaleCapturedWorldX[_si] = comp.groupOffsetX + multiScaleCapturedOffX[_si];
					// World Y is the element's natural Y plus the group offset and its own offset.
					// A kind with no natural Y is treated as 0.
					multiScaleCapturedWorldY[_si] = (ny != null ? ny : 0f) + comp.groupOffsetY + multiScaleCapturedOffY[_si];
				}
				// The slider returns to 1 because the new snapshot is the baseline every later
				// step is scaled from.
				multiScaleV[0] = 1.0f;
			};
			recaptureMultiScale.run();

			RangedFloatSlider scaleAllSlider = new RangedFloatSlider(
					0, 0, 10, rowH,
					() -> multiScaleV[0],
					v -> {
						multiScaleV[0] = v;
						float effV = v;
						// Clamp so every selected element stays within the 0.25–2.0 scale range.
						for (int i = 0; i < 4; i++) {
							String kk = composerKindForIndex(i);
							if (!this.composerSelection.contains(kk)) continue;
							// The floor keeps the division finite when a captured scale is zero.
							float cs = Math.max(0.0001f, multiScaleCapturedScale[i]);
							effV = Math.min(effV, 2.0f / cs);
							effV = Math.max(effV, 0.25f / cs);
						}
						final float fV = effV;
						composerApplySelectionScaleFromSnapshot(
								cfg, comp, this.composerSelection,
								multiScaleCapturedScale,
								multiScaleCapturedScaleY,
								multiScaleCapturedWorldX,
								multiScaleCapturedWorldY,
								multiScaleCenterWorld[0],
								multiScaleCenterWorld[1],
								fV);
						composerSave(cfg, comp);
					},
					0.25f, 2.0f, 0.05f,
					v -> class_2561.method_43470(String.format(Locale.ROOT, "\u00D7%.2f", v)), 1.0f
			).withLifecycle(recaptureMultiScale, () -> {
				// Save, then re-snapshot so the next change starts from the settled baseline.
				composerSave(cfg, comp);
				recaptureMultiScale.run();
			});

			py = composerAddControlRow(py, rowH, rowGap, "Scale all", null, scaleAllSlider);

			GlassyButton reflow = new GlassyButton(0, 0, 10, rowH,
					class_2561.method_43470("Reset transforms"), () -> {
				// Only element offsets and scales are reset. The group offset is left untouched,
				// and kinds with no element are skipped.
				for (String k : this.composerSelection) {
					Object el = composerElementForKind(comp, k);
					if (el == null) continue;
					composerSetOffsets(el, 0f, 0f);
					composerSetElementScale(el, 1f);
				}
				composerSave(cfg, comp);
			});
			py = composerAddControlRow(py, rowH, rowGap, "Reset", null, reflow);
		} else {
			// ═══ SINGLE SELECTION — render into properties panel ═══
			Object selected = composerElementForKind(comp, this.composerSelectedKind);
			// If the selected kind has no element, the panel gets no title and no rows, only the
			// reset buttons below.
			if (selected != null) {
				ElementStyle style = composerStyle(selected);

				this.composerPropsTitle = composerKindLabel(this.composerSelectedKind);
				this.composerPropsTitleIcon = composerLayerIcon(this.composerSelectedKind);
				this.composerPropsTitleX = this.composerPropsPanelX + 8;
				this.composerPropsTitleY = py;
				this.composerPropsTitleW = this.composerPropsPanelW - 16;
				py += 42;

				// A hidden layer shows a notice instead of its editing controls.
				if (!composerIsVisible(comp, this.composerSelectedKind)) {
					py = composerAddDisabledLayerNotice(py, rowH, rowGap, cfg, comp, this.composerSelectedKind);
				} else {
					boolean isShape = selected instanceof ShapeElement;

					if (!isShape) {
						py = composerAddControlRow(py, rowH, rowGap, "Scale", null,
								new RangedFloatSlider(0, 0, 10, rowH,
										() -> composerElementScale(selected),
										v -> { composerMutatePreservingCenters(cfg, comp, () -> composerSetElementScale(selected, v)); composerSave(cfg, comp); },
										0.25f, 2.0f, 0.05f, v -> class_2561.method_43470(String.format(Locale.ROOT, "%.2f", v)), 1.0f));

						if (selected instanceof TextElement) {
							boolean detachedText = detachedStylistActive();
							OffsetEditBox defaultText = new OffsetEditBox(this.field_22793, 0, 0, 10, rowH,
									class_2561.method_43470(detachedText ? "Waypoint Name" : "Default Text"), 0).withGlassyChrome().withCompactChrome();
							defaultText.method_1880(64);
							defaultText.method_1858(false);
							defaultText.method_47404(class_2561.method_43470(detachedText ? "Waypoint" : "wWaypoint"));
							defaultText.method_1852(detachedText ? detachedWaypointName() : composerDefaultTextFieldValue(cfg));
							defaultText.method_1875(0);
							defaultText.method_1884(0);
							defaultText.method_1863(v -> {
								if (detachedText) {
									setDetachedWaypointName(v);
								} else {
									// The sanitised text is kept as the draft and also stored as
									// the default label name.
									composerDefaultTextDraft = sanitizeDefaultNameInput(v);
									cfg.labelTextDefaultName = composerDefaultTextDraft;
									composerSave(cfg, comp);
								}
							});
							py = composerAddControlRow(py, rowH, rowGap, detachedText ? "Waypoint Name" : "Default Text", null, defaultText);
							py = composerAddControlRow(py, rowH, rowGap, "Text Shadow", null,
									new ComposerSquareToggle(0, 0, rowH, rowH,
											() -> style.shadowEnabled,
											v -> {
												style.shadowEnabled = v;
												// Turning shadow on always resets its opacity to 70.
												// Turning it off keeps the last opacity.
												if (v) style.shadowOpacityPercent = 70;
												composerSave(cfg, comp);
											}));
						}
						if (selected instanceof IconElement icon) {
							py = composerAddIconTextAndSourceControls(py, rowH, rowGap, cfg, comp, icon, style);
						}

						py += 4;
						py = composerAddSectionHeader(py, "Element options");
						py += 4;

						String backgroundDisclosureKey = composerDisclosureKey(this.composerSelectedKind, "background");
						py = composerAddLeadControlRow(py, rowH, rowGap, "Background", null,
								new ComposerSquareToggle(0, 0, rowH, rowH,
										() -> style.backgroundEnabled,
										v -> {
											// The disclosure animation starts before the change
											// and the page rebuild, so the group's progress is
											// measured from the toggle.
											composerStartDisclosureAnimation(backgroundDisclosureKey, v);
											composerMutatePreservingCenters(cfg, comp, () -> style.backgroundEnabled = v);
											composerSave(cfg, comp);
											this.method_25426();
										}));
						// The group is still built while it animates closed, until its progress
						// drops to 0.001 or below.
						float backgroundProgress = composerDisclosureProgress(backgroundDisclosureKey, style.backgroundEnabled);
						if (style.backgroundEnabled || backgroundProgress > 0.001f) {
							int groupStart = py;
							composerBeginDisclosureGroup(backgroundDisclosureKey);
							py = composerAddControlRow(py, rowH, rowGap, "Use waypoint color", null,
									new ComposerSquareToggle(0, 0, rowH, rowH,
											() -> style.coloredFill,
											v -> {
												style.coloredFill = v;
												// This timestamp is the same
												// composerColorPreviewAnimMs that the preview picker
												// overlay reads for its open and close timing.
												this.composerColorPreviewAnimMs = System.currentTimeMillis();
												composerSave(cfg, comp);
												this.method_25426();
											}));
							py = composerAddControlRow(py, rowH, rowGap, "BG Opacity", null,
									new PercentSlider(0, 0, 10, rowH, () -> style.opacityPercent,
											v -> { style.opacityPercent = v; composerSave(cfg, comp); }, v -> class_2561.method_43470(v + "%"), 50));
							py = composerAddControlRow(py, rowH, rowGap, "Padding (%)", null,
									new PercentSlider(0, 0, 10, rowH, () -> style.paddingPercent,
											v -> { composerMutatePreservingCenters(cfg, comp, () -> style.paddingPercent = v); composerSave(cfg, comp); }, v -> class_2561.method_43470(v + "%"), 10));
							py = composerEndDisclosureGroup(backgroundDisclosureKey, groupStart, py, style.backgroundEnabled);
						}
						py += 8;
						py = composerAddSectionHeader(py, "Outline");
						String outlineDisclosureKey = composerDisclosureKey(this.composerSelectedKind, "outline");
						py = composerAddLeadControlRow(py, rowH, rowGap, "Outline", null,
								new ComposerSquareToggle(0, 0, rowH, rowH,
										() -> style.outlineEnabled,
										v -> {
											composerStartDisclosureAnimation(outlineDisclosureKey, v);
											composerMutatePreservingCenters(cfg, comp, () -> style.outlineEnabled = v);
											composerSave(cfg, comp);
											this.method_25426();
										}));
						float outlineProgress = composerDisclosureProgress(outlineDisclosureKey, style.outlineEnabled);
						if (style.outlineEnabled || outlineProgress > 0.001f) {
							int groupStart = py;
							composerBeginDisclosureGroup(outlineDisclosureKey);
							py = composerAddControlRow(py, rowH, rowGap, "Use waypoint color", null,
									new ComposerSquareToggle(0, 0, rowH, rowH,
											() -> style.coloredOutline,
											v -> {
												style.coloredOutline = v;
												this.composerColorPreviewAnimMs = System.currentTimeMillis();
												composerSave(cfg, comp);
												this.method_25426();
											}));
							py = composerAddControlRow(py, rowH, rowGap, "Outline Thickness", null,
									new PercentSlider(0, 0, 10, rowH, () -> class_3532.method_15340(style.outlineThicknessPercent, 0, 100),
											v -> { composerMutatePreservingCenters(cfg, comp, () -> style.outlineThicknessPercent = class_3532.method_15340(v, 0, 100)); composerSave(cfg, comp); }, v -> class_2561.method_43470(v + "%"), 50));
							py = composerEndDisclosureGroup(outlineDisclosureKey, groupStart, py, style.outlineEnabled);
						}
						// Text and icon elements get their shadow row above, so this section
						// covers the remaining kinds.
						if (!(selected instanceof TextElement) && !(selected instanceof IconElement)) {
							py += 6;
							py = composerAddSectionHeader(py, "Text");
							py = composerAddControlRow(py, rowH, rowGap, "Text Shadow", null,
									new ComposerSquareToggle(0, 0, rowH, rowH,
											() -> style.shadowEnabled,
											v -> {
												style.shadowEnabled = v;
												if (v) style.shadowOpacityPercent = 70;
												composerSave(cfg, comp);
											}));
							if (selected instanceof DistanceElement distance) {
								py = composerAddControlRow(py, rowH, rowGap, "Shorten Distance", null,
										new ComposerSquareToggle(0, 0, rowH, rowH,
												() -> distance.shortenDistance,
												v -> { distance.shortenDistance = v != null && v; composerSave(cfg, comp); }));
							}
						}
					}

					if (selected instanceof ShapeElement shape) {
						py = composerAddSectionHeader(py, "Shape");
						py = composerAddControlRow(py, rowH, rowGap, "Type", null,
								new GlassyDropdown<>(0, 0, 10, rowH, List.of(
										ShapeElement.Type.SQUARE, ShapeElement.Type.CIRCLE,
										ShapeElement.Type.DIAMOND, ShapeElement.Type.TRIANGLE),
										shape.type,
										t -> switch (t) {
											case SQUARE -> "Square";
											case CIRCLE -> "Circle";
											case DIAMOND -> "Diamond";
											case TRIANGLE -> "Triangle";
										},
										t -> { composerMutatePreservingCenters(cfg, comp, () -> shape.type = t != null ? t : ShapeElement.Type.SQUARE); composerSave(cfg, comp); }));
						// Scales within 0.001 of each other count as uniform, unless a choice for
						// this kind has already been stored in composerShapeUniformScaleByKind.
						boolean inferredUniformScale = Math.abs(shape.scaleX - shape.scaleY) < 0.001f;
						boolean uniformScale = this.composerShapeUniformScaleByKind.getOrDefault(this.composerSelectedKind, inferredUniformScale);
						String shapeScaleDisclosureKey = composerDisclosureKey(this.composerSelectedKind, "shape-scale-axis");
						py = composerAddControlRow(py, rowH, rowGap, "Uniform Scale", null,
								new ComposerSquareToggle(0, 0, rowH, rowH,
										() -> uniformScale,
										v -> {
											this.composerShapeUniformScaleByKind.put(this.composerSelectedKind, v);
											composerStartDisclosureAnimation(shapeScaleDisclosureKey, !v);
											// Turning uniform on copies X into Y. Turning it off
											// leaves both values as they are.
											if (v) {
												composerMutatePreservingCenters(cfg, comp, () -> shape.scaleY = shape.scaleX);
												composerSave(cfg, comp);
											}
											this.method_25426();
										}));
						py = composerAddControlRow(py, rowH, rowGap, "Scale X", null,
								new RangedFloatSlider(0, 0, 10, rowH,
										() -> shape.scaleX,
										v -> {
											// The slider value is clamped again, so Scale X stays
											// within 0.25..2.0 even if the slider passes something
											// outside its range.
											float next = class_3532.method_15363(v, 0.25f, 2.0f);
											composerMutatePreservingCenters(cfg, comp, () -> {
												shape.scaleX = next;
												// uniformScale is the value captured when this page
												// was built, not the toggle's live state.
												if (uniformScale) shape.scaleY = next;
											});
											composerSave(cfg, comp);
										},
										0.25f, 2.0f, 0.05f, v -> class_2561.method_43470(String.format(Locale.ROOT, "%.2f", v)), 1.0f));
						float shapeScaleProgress = composerDisclosureProgress(shapeScaleDisclosureKey, !uniformScale);
						if (!uniformScale || shapeScaleProgress > 0.001f) {
							int groupStart = py;
							composerBeginDisclosureGroup(shapeScaleDisclosureKey);
							py = composerAddControlRow(py, rowH, rowGap, "Scale Y", null,
									new RangedFloatSlider(0, 0, 10, rowH,
											() -> shape.scaleY,
											v -> { composerMutatePreservingCenters(cfg, comp, () -> shape.scaleY = class_3532.method_15363(v, 0.25f, 2.0f)); composerSave(cfg, comp); },
											0.25f, 2.0f, 0.05f, v -> class_2561.method_43470(String.format(Locale.ROOT, "%.2f", v)), 1.0f));
							py = composerEndDisclosureGroup(shapeScaleDisclosureKey, groupStart, py, !uniformScale);
						}
						py = composerAddControlRow(py, rowH, rowGap, "Rotate", null,
								new GlassyTextureButton(0, 0, 10, rowH,
										class_2561.method_43470("Rotate 90 degrees"), () -> ROTATE_ICON, 16, 2, () -> {
											// The result always stays in 0..359. For example, 270
											// becomes 0, and a stored -180 becomes 270.
											composerMutatePreservingCenters(cfg, comp, () -> shape.rotationDeg = (((shape.rotationDeg + 90) % 360) + 360) % 360);
											composerSave(cfg, comp);
										}).withAccentSquare());
						py += 6;
						py = composerAddSectionHeader(py, "Fill");
						py = composerAddControlRow(py, rowH, rowGap, "Use waypoint color", null,
								new ComposerSquareToggle(0, 0, rowH, rowH,
										() -> shape.coloredFill,
										v -> {
											shape.coloredFill = v;
											this.composerColorPreviewAnimMs = System.currentTimeMillis();
											composerSave(cfg, comp);
											this.method_25426();
										}));
						py = composerAddControlRow(py, rowH, rowGap, "Fill opacity", null,
								new PercentSlider(0, 0, 10, rowH, () -> shape.fillOpacityPercent,
										v -> { shape.fillOpacityPercent = v; composerSave(cfg, comp); }, v -> class_2561.method_43470(v + "%"), 50));
						py += 8;
						py = composerAddSectionHeader(py, "Outline");
						String shapeOutlineDisclosureKey = composerDisclosureKey(this.composerSelectedKind, "shape-outline");
						py = composerAddLeadControlRow(py, rowH, rowGap, "Outline", null,
								new ComposerSquareToggle(0, 0, rowH, rowH,
										() -> shape.outlineEnabled,
										v -> {
											composerStartDisclosureAnimation(shapeOutlineDisclosureKey, v);
											composerMutatePreservingCenters(cfg, comp, () -> shape.outlineEnabled = v);
											composerSave(cfg, comp);
											this.method_25426();
										}));
						float shapeOutlineProgress = composerDisclosureProgress(shapeOutlineDisclosureKey, shape.outlineEnabled);
						if (shape.outlineEnabled || shapeOutlineProgress > 0.001f) {
							int groupStart = py;
							composerBeginDisclosureGroup(shapeOutlineDisclosureKey);
							py = composerAddControlRow(py, rowH, rowGap, "Use waypoint color", null,
									new ComposerSquareToggle(0, 0, rowH, rowH,
											() -> shape.coloredOutline,
											v -> {
												shape.coloredOutline = v;
												this.composerColorPreviewAnimMs = System.currentTimeMillis();
												composerSave(cfg, comp);
												this.method_25426();
											}));
							py = composerAddSectionHeader(py, "Outline options");
							py = composerAddControlRow(py, rowH, rowGap, "Outline opacity", null,
									new PercentSlider(0, 0, 10, rowH, () -> shape.outlineOpacityPercent,
											v -> { shape.outlineOpacityPercent = v; composerSave(cfg, comp); }, v -> class_2561.method_43470(v + "%"), 100));
							py = composerAddControlRow(py, rowH, rowGap, "Outline Thickness", null,
									new PercentSlider(0, 0, 10, rowH, () -> shape.outlineThicknessPercent,
											v -> { composerMutatePreservingCenters(cfg, comp, () -> shape.outlineThicknessPercent = v); composerSave(cfg, comp); }, v -> class_2561.method_43470(v + "%"), 50));
							py = composerEndDisclosureGroup(shapeOutlineDisclosureKey, groupStart, py, shape.outlineEnabled);
						}
					}

					py = composerAddVisibilityRules(py, rowH, rowGap, cfg, comp, selected);
				}
			}
		} // end single-element


		// ── Reset buttons pinned at the bottom of the properties panel ──
		boolean hasSelectionForReset = !this.composerSelection.isEmpty();
		boolean detachedMode = detachedStylistActive();
		// "Customized" is only checked in detached mode with nothing selected, which is when the
		// whole preset can be restored or applied.
		boolean detachedPresetCustomized = detachedMode && !hasSelectionForReset && !detachedWaypointMatchesPresetIgnoringSourcedFields();
		// The button is at most 240 px wide, centred, and sits 8 px above the panel bottom. A 260
		// px panel gives 240 px, inset by 10.
		int resetPropW = Math.min(240, this.composerPropsPanelW - 16);
		int resetPropX = this.composerPropsPanelX + (this.composerPropsPanelW - resetPropW) / 2;
		int resetPropY = this.composerPropsPanelY + this.composerPropsPanelH - rowH - 8;
		String resetPropLabel;
		if (detachedMode && !hasSelectionForReset) {
			resetPropLabel = "Restore Preset";
		} else if (detachedMode && this.composerSelection.size() == 1) {
			// composerSelection keeps insertion order, so iterator().next() is the first kind that
			// was selected.
			resetPropLabel = "Restore " + composerKindLabel(this.composerSelection.iterator().next()) + " Properties";
		} else if (detachedMode) {
			resetPropLabel = "Restore Selected Properties";
		} else if (!hasSelectionForReset) {
			resetPropLabel = "Reset Preset";
		} else if (this.composerSelection.size() == 1) {
			resetPropLabel = "Reset " + composerKindLabel(this.composerSelection.iterator().next()) + " Properties";
		} else {
			resetPropLabel = "Reset Selected Properties";
		}
		Runnable resetPropsAction = detachedMode ? () -> {
			Waypoint w = this.detachedStylistWaypoint;
			if (w == null) return;
			// Per-element restores trigger a rebuild only when something actually changed. This
			// branch does not run the save callback.
			if (hasSelectionForReset) {
				boolean changed = false;
				for (String kind : this.composerSelection) {
					changed |= restoreDetachedWaypointElementFromPreset(cfg, comp, kind);
				}
				if (changed) this.method_25426();
				return;
			}
			HopliteAppearanceScreen.Kind specialKind = detachedSpecialWaypointKind();
			if (specialKind != null) {
				// Only special stylist mode copies the default appearance into the live one before
				// it is applied to the waypoint. A null target keeps the current colour and falls
				// back to LABEL_ONLY with distance shown.
				if (specialStylistActive()) {
					WwConfig.HopliteAppearance defaults = defaultSpecialAppearance(specialKind);
					WwConfig.HopliteAppearance target = specialAppearance(specialKind);
					copySpecialAppearanceInto(defaults, target);
					w.setName(specialPreviewName(specialKind, target != null ? target.waypointName : ""));
					w.setColor(target != null ? target.fixedColorRgb : w.getColor());
					w.setDisplayMode(target != null && target.displayMode != null ? target.displayMode : Waypoint.DisplayMode.LABEL_ONLY);
					w.setShowDistanceOverride(target == null || target.showDistance);
				}
				w.clearSourcePresetId();
				w.setLabelComposition(specialPresetComposition(specialKind));
				w.setLabelGlobals(specialPresetGlobals(specialKind));
				w.setLabelType(Waypoint.LabelType.STYLIST);
			} else {
				// If the source preset can no longer be found, the waypoint is left unchanged, but
				// the save callback and the state reload below still run.
				LabelPreset preset = w.hasSourcePresetId() ? LabelPresetStore.findById(w.getSourcePresetId()) : null;
				if (preset != null) {
					w.clearLabelComposition();
					w.clearLabelGlobals();
					w.setLabelType(Waypoint.LabelType.STYLIST);
					rennoTecClient.saveWaypoints();
				}
			}
			if (this.detachedStylistOnSave != null) {
				this.detachedStylistOnSave.run();
			}
			composerResetCanvasView();
			loadDetachedComposerStateFromWaypoint(cfg);
			this.method_25426();
		} : () -> {
			if (hasSelectionForReset) {
				// Reset only the selected elements.
				for (String kind : this.composerSelection) {
					// A kind with no preset origin to restore from falls back to the plain element
					// reset.
					if (!composerResetElementFromPresetOrigin(comp, kind)) {
						composerResetElement(comp, kind);
					}
				}
				composerSave(cfg, comp);
				this.method_25426();
				return;
			}
			// Reset operates on the active preset's source, not default composition.
			resetActiveLabelPreset(cfg);
			this.method_25426();
		};
		// In detached mode the apply-to-preset button sits above the reset button.
		if (detachedMode && !hasSelectionForReset && !specialStylistActive()) {
			int applyPresetY = resetPropY - rowH - 6;
			ComposerResetButton applyPresetBtn = new ComposerResetButton(resetPropX, applyPresetY, resetPropW, rowH,
					class_2561.method_43470("Apply Changes to Preset"),
					() -> {
						if (applyDetachedWaypointChangesToPreset(cfg, comp)) {
							this.method_25426();
						}
					},
					true,
					APPLY_TO_ALL_ICON);
			// It is enabled only when the waypoint came from a preset and now differs from it.
			applyPresetBtn.field_22763 = this.detachedStylistWaypoint != null
					&& this.detachedStylistWaypoint.hasSourcePresetId()
					&& detachedPresetCustomized;
			this.composerApplyPresetButton = applyPresetBtn;
			method_37063(applyPresetBtn);
			putTip(applyPresetBtn, "Save changes to this preset.");
		}
		ComposerResetButton resetPropsBtn = detachedMode
				? new ComposerResetButton(resetPropX, resetPropY, resetPropW, rowH,
						class_2561.method_43470(resetPropLabel), resetPropsAction, true)
				: new ComposerResetButton(resetPropX, resetPropY, resetPropW, rowH,
						class_2561.method_43470(resetPropLabel), resetPropsAction);
		if (detachedMode) {
			resetPropsBtn.field_22763 = this.detachedStylistWaypoint != null
					&& (specialStylistActive() || this.detachedStylistWaypoint.hasSourcePresetId())
					&& (hasSelectionForReset ? !detachedSelectionMatchesPreset() : detachedPresetCustomized);
		} else if (hasSelectionForReset) {
			// Outside detached mode, resetting a selection is only enabled for built-in presets
			// whose selection differs from the preset's origin.
			resetPropsBtn.field_22763 = this.activeLabelPreset != null && this.activeLabelPreset.isBuiltIn() && !primaryComposerSelectionMatchesPresetOrigin(comp);
		} else {
			resetPropsBtn.field_22763 = this.activeLabelPreset != null && !primaryComposerPresetMatchesResetSource(cfg, comp);
		}
		this.composerPresetResetButton = resetPropsBtn;
		method_37063(resetPropsBtn);
		putTip(resetPropsBtn, detachedMode
				? (hasSelectionForReset ? "Restore selected properties." : "Restore from preset.")
				: (hasSelectionForReset ? "Resets the selected element's properties to defaults." : "Resets this preset's composition and globals to its saved source."));

		// This runs last, after every row is added, so the final content bottom is known.
		updateComposerPropsScrollPositions();
	}

}
