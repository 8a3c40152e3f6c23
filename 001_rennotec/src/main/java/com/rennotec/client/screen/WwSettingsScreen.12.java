package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.WwConfig;
import com.rennotec.rennoTecClient;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_357;
import net.minecraft.class_437;

// Defaults editing pages: saving and copying type defaults, and building the rows for single,
// clump and group defaults.
@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {

	private int panelLeft; // left of settings panel
	private int panelWidth; // settings panel width
	private int panelRight; // right edge of settings panel

	@Environment(EnvType.CLIENT)
	private enum DefaultsKind {
		SINGLE,
		CLUMP,
		GROUP
	}

	// Switches to unified defaults and copies the changed defaults into every type.
	private void saveDefaultsAndMirrorIfUnified(WwConfig.TypeDefaults changed) {
		WwConfig cfg = rennoTecClient.getConfig();
		if (cfg != null) {
			cfg.defaultsMode = WwConfig.DefaultsMode.UNIFIED;
			copyDefaultsInto(changed, cfg.singleWaypointDefaults);
			copyDefaultsInto(changed, cfg.clumpDefaults);
			copyDefaultsInto(changed, cfg.groupDefaults);
		}
		rennoTecClient.saveConfig();
	}

	private static void copyDefaultsInto(WwConfig.TypeDefaults src, WwConfig.TypeDefaults dst) {
		// The src == dst check makes copying the changed type onto itself a no-op. A null on
		// either side copies nothing.
		if (src == null || dst == null || src == dst) {
			return;
		}
		dst.displayMode = src.displayMode;
		dst.labelType = src.labelType;
		dst.colorRule = src.colorRule;
		dst.fixedColorRgb = src.fixedColorRgb;
		dst.iconId = src.iconId;
		dst.defaultLabelPresetId = src.defaultLabelPresetId;
		dst.hiddenLabel = src.hiddenLabel;
		dst.overrideLabelStylist = src.overrideLabelStylist;
		dst.showDistance = src.showDistance;
		dst.blockThroughWalls = src.blockThroughWalls;
		// This assigns the reference, so whether the types then share one options object depends
		// on its type.
		dst.extraOptions = src.extraOptions;
		dst.outlineOpacityPercent = src.outlineOpacityPercent;
		dst.fillOpacityPercent = src.fillOpacityPercent;
		dst.outlineThickness = src.outlineThickness;
		dst.iconScale = src.iconScale;
		dst.labelEyeOffset = src.labelEyeOffset;
		dst.labelFadeStartBlocks = src.labelFadeStartBlocks;
		dst.labelFadeEndBlocks = src.labelFadeEndBlocks;
	}

	/**
	 * With no config this returns a fresh, detached TypeDefaults, so edits made on the page are
	 * never stored.
	 */
	private WwConfig.TypeDefaults defaultsFor(DefaultsKind kind) {
		WwConfig cfg = rennoTecClient.getConfig();
		if (cfg == null) {
			return new WwConfig.TypeDefaults();
		}
		return switch (kind) {
			case SINGLE -> cfg.singleWaypointDefaults;
			case CLUMP -> cfg.clumpDefaults;
			case GROUP -> cfg.groupDefaults;
		};
	}

	private void buildDefaultsTypePage(int startY, int btnH, int rowGap, DefaultsKind kind) {
		WwConfig cfg = rennoTecClient.getConfig();
		WwConfig.TypeDefaults d = defaultsFor(kind);
		String title = "Defaults: " + switch (kind) {
			case SINGLE -> "Single";
			case CLUMP -> "Clumps";
			case GROUP -> "Groups";
		};
		int y = addHeader(startY, title);
		// Group pages have no display-mode or block rows; every other kind goes to the else
		// branch.
		if (kind == DefaultsKind.GROUP) {
			// Groups always render as labels only
			if (d.displayMode != Waypoint.DisplayMode.LABEL_ONLY) {
				d.displayMode = Waypoint.DisplayMode.LABEL_ONLY;
				rennoTecClient.saveConfig();
			}
			y = addHeader(y, "Label");
			// This is captured once per build. It falls back to INITIAL when the global type is
			// missing or NONE.
			Waypoint.LabelType stylistLabelType = cfg != null && cfg.defaultLabelType != null
					&& cfg.defaultLabelType != Waypoint.LabelType.NONE ? cfg.defaultLabelType
					: Waypoint.LabelType.INITIAL;
			y = addToggleRow(y, btnH, rowGap, "Override label stylist",
					"When OFF, uses Label stylist for label composition.", () -> d.overrideLabelStylist, v -> {
						d.overrideLabelStylist = v;
						// Turning the override on must leave a usable label type, so NONE or null
						// is replaced by the stylist's type.
						if (v && (d.labelType == null || d.labelType == Waypoint.LabelType.NONE)) {
							d.labelType = stylistLabelType;
						}
						rennoTecClient.saveConfig();
						scheduleDeferredRefresh();
					}, true);
			if (d.overrideLabelStylist) {
				// On group pages an unset type is shown as TEXT, while single and clump pages show
				// INITIAL.
				Waypoint.LabelType ltValue = d.labelType != null && d.labelType != Waypoint.LabelType.NONE ? d.labelType
						: Waypoint.LabelType.TEXT;
				GlassyDropdown<Waypoint.LabelType> labelType = new GlassyDropdown<>(0, 0, 10, btnH,
						List.of(Waypoint.LabelType.TEXT, Waypoint.LabelType.ICON, Waypoint.LabelType.INITIAL), ltValue,
						v -> switch (v) {
							case TEXT -> "Text";
							case ICON -> "Icon";
							case INITIAL -> "Initial";
							case STYLIST -> "Stylist";
							case NONE -> "None";
						}, v -> {
							d.labelType = v;
							rennoTecClient.saveConfig();
						});
				y = addSettingRow(y, btnH, rowGap, "Label type", null, labelType);
			}
			// Unlike the other kinds, groups fall back to FIXED. INHERIT is not offered here and
			// is shown as FIXED.
			WwConfig.DefaultColorRule crValue = d.colorRule != null ? d.colorRule : WwConfig.DefaultColorRule.FIXED;
			if (crValue == WwConfig.DefaultColorRule.INHERIT) {
				crValue = WwConfig.DefaultColorRule.FIXED;
			}
			GlassyDropdown<WwConfig.DefaultColorRule> colorRule = new GlassyDropdown<>(0, 0, 10, btnH,
					List.of(WwConfig.DefaultColorRule.FIXED, WwConfig.DefaultColorRule.RANDOM), crValue,
					v -> switch (v) {
						case FIXED -> "Fixed";
						case RANDOM -> "Random";
						case INHERIT -> "Fixed";
					}, v -> {
						d.colorRule = v == WwConfig.DefaultColorRule.INHERIT ? WwConfig.DefaultColorRule.FIXED : v;
						rennoTecClient.saveConfig();
						// This rebuilds the page, because whether the fixed-color row exists
						// depends on the rule.
						method_25426();
					});
			y = addSettingRow(y, btnH, rowGap, "Color rule", "How colors are chosen for new group labels.", colorRule);
			if (crValue == WwConfig.DefaultColorRule.FIXED) {
				int pad = 14;
				int innerX = panelLeft + pad;
				int innerW = Math.max(1, panelWidth - pad * 2);
				int controlW = Math.min(controlWidthForRows(), innerW);
				int gap = 12;
				// Narrow panels put the control below the label text
				boolean stackControl = innerW < controlW + gap + 160;
				// Label width is clamped to 200..380; for the same example, 372 - 150 - 12 = 210.
				int labelW = Math.min(380, Math.max(200, innerW - controlW - gap));
				int controlX = innerX + labelW + gap;
				// If the clamped label pushes the control past the panel's inner right edge, the
				// control is pulled back and the label shrinks to fit.
				if (controlX + controlW > panelRight - pad) {
					controlX = panelRight - pad - controlW;
					labelW = Math.max(0, controlX - innerX - gap);
				}
				if (stackControl) {
					labelW = innerW;
					controlX = innerX;
				}
				int fixedColorExtra = addRowText(y, "Fixed color", "Pick a fixed color for group labels.", innerX,
						labelW, btnH);
				Runnable openPicker = () -> {
					if (field_22787 != null) {
						field_22787.method_1507(new HsvColorPickerScreen(this,
								class_2561.method_43470("Pick Fixed Color"), d.fixedColorRgb, rgb -> {
									d.fixedColorRgb = rgb;
									rennoTecClient.saveConfig();
								}));
					}
				};
				int sw = Math.min(btnH, 18);
				int swX = controlX + controlW - sw;
				int pickW = Math.max(60, controlW - sw - 6);
				// Only the low 24 bits are shown; for example, 0x00FF8800 reads as "#FF8800".
				String hex = String.format(Locale.ROOT, "#%06X", d.fixedColorRgb & 0xFFFFFF);
				// When stacked, the control sits under the label text with a 4 px margin.
				int controlY = stackControl ? y + btnH + fixedColorExtra + 4 : y;
				GlassyButton pick = new GlassyButton(controlX, controlY, pickW, btnH, class_2561.method_43470(hex),
						openPicker);
				// This centres the swatch vertically; for example, btnH 20 gives sw 18 and an
				// offset of 1.
				ColorSwatchButton swatch = new ColorSwatchButton(swX, controlY + (btnH - sw) / 2, sw,
						() -> d.fixedColorRgb, openPicker);
				method_37063(pick);
				method_37063(swatch);
				// When stacked, y moves to the control's bottom; otherwise it moves one row plus
				// any extra text height.
				y += (stackControl ? controlY + btnH - y : btnH + fixedColorExtra) + rowGap;
			}
			y += 10;
			y = addHeader(y, "Properties");
			if (cfg != null) {
				// This writes the global config, not the group defaults. The range is 8..128 in
				// steps of 1, with a default of 32.
				class_357 groupCollapseDistanceSlider = new RangedFloatSlider(0, 0, 10, btnH,
						() -> cfg.groupCollapseDistance, v -> {
							cfg.groupCollapseDistance = v;
							rennoTecClient.saveConfig();
						}, 8.0F, 128.0F, 1.0F, v -> class_2561.method_43470(String.format(Locale.ROOT, "%.0f", v)), 32.0F);
				y = addSettingRow(y, btnH, rowGap, "Collapse Distance",
						"Beyond this distance, group members collapse into the group label.",
						groupCollapseDistanceSlider);
			}
		} else {
			// HIDDEN is not offered as a default, so both null and HIDDEN are shown as BOTH.
			Waypoint.DisplayMode dmValue = d.displayMode != null ? d.displayMode : Waypoint.DisplayMode.BOTH;
			if (dmValue == Waypoint.DisplayMode.HIDDEN) {
				dmValue = Waypoint.DisplayMode.BOTH;
			}
			// These are fixed for this build. A display-mode change rebuilds the page to re-enable
			// or disable rows.
			boolean labelEnabled = dmValue.includesLabel();
			boolean blockEnabled = dmValue.includesBlock();
			GlassyDropdown<Waypoint.DisplayMode> displayMode = new GlassyDropdown<>(0, 0, 10, btnH,
					List.of(Waypoint.DisplayMode.BOTH, Waypoint.DisplayMode.LABEL_ONLY, Waypoint.DisplayMode.BLOCK_ONLY),
					dmValue, v -> switch (v) {
						case BOTH -> "Block + Label";
						case LABEL_ONLY -> "Label only";
						case BLOCK_ONLY -> "Block only";
						case HIDDEN -> "Hidden";
					}, v -> {
						d.displayMode = v == Waypoint.DisplayMode.HIDDEN ? Waypoint.DisplayMode.BOTH : v;
						// A label-showing mode needs a real label type, so null or NONE becomes
						// INITIAL.
						if (v != null && v.includesLabel()
								&& (d.labelType == null || d.labelType == Waypoint.LabelType.NONE)) {
							d.labelType = Waypoint.LabelType.INITIAL;
						}
						rennoTecClient.saveConfig();
						method_25426();
					});
			y += 10;
			y = addHeader(y, "Properties");
			y = addSettingRow(y, btnH, rowGap, "Display mode", "How new items render in-world.", displayMode);
			// Single and clump kinds fall back to RANDOM, while groups fall back to FIXED.
			WwConfig.DefaultColorRule crValue = d.colorRule != null ? d.colorRule : WwConfig.DefaultColorRule.RANDOM;
			if (crValue == WwConfig.DefaultColorRule.INHERIT) {
				crValue = WwConfig.DefaultColorRule.FIXED;
			}
			GlassyDropdown<WwConfig.DefaultColorRule> colorRule = new GlassyDropdown<>(0, 0, 10, btnH,
					List.of(WwConfig.DefaultColorRule.FIXED, WwConfig.DefaultColorRule.RANDOM), crValue,
					v -> switch (v) {
						case FIXED -> "Fixed";
						case RANDOM -> "Random";
						case INHERIT -> "Fixed";
					}, v -> {
						d.colorRule = v == WwConfig.DefaultColorRule.INHERIT ? WwConfig.DefaultColorRule.FIXED : v;
						rennoTecClient.saveConfig();
						method_25426();
					});
			y = addSettingRow(y, btnH, rowGap, "Color rule", "How colors are chosen for new items.", colorRule);
			if (crValue == WwConfig.DefaultColorRule.FIXED) {
				int pad = 14;
				int innerX = panelLeft + pad;
				int innerW = Math.max(1, panelWidth - pad * 2);
				int controlW = Math.min(controlWidthForRows(), innerW);
				int gap = 12;
				// Narrow panels put the control below the label text
				boolean stackControl = innerW < controlW + gap + 160;
				int labelW = Math.min(380, Math.max(200, innerW - controlW - gap));
				int controlX = innerX + labelW + gap;
				if (controlX + controlW > panelRight - pad) {
					controlX = panelRight - pad - controlW;
					labelW = Math.max(0, controlX - innerX - gap);
				}
				if (stackControl) {
					labelW = innerW;
					controlX = innerX;
				}
				int fixedColorExtra = addRowText(y, "Fixed color", "Pick a fixed color for new items.", innerX, labelW,
						btnH);
				Runnable openPicker = () -> {
					if (field_22787 != null) {
						field_22787.method_1507(new HsvColorPickerScreen(this,
								class_2561.method_43470("Pick Fixed Color"), d.fixedColorRgb, rgb -> {
									d.fixedColorRgb = rgb;
									rennoTecClient.saveConfig();
								}));
					}
				};
				int sw = Math.min(btnH, 18);
				int swX = controlX + controlW - sw;
				int pickW = Math.max(60, controlW - sw - 6);
				String hex = String.format(Locale.ROOT, "#%06X", d.fixedColorRgb & 0xFFFFFF);
				int controlY = stackControl ? y + btnH + fixedColorExtra + 4 : y;
				GlassyButton pick = new GlassyButton(controlX, controlY, pickW, btnH, class_2561.method_43470(hex),
						openPicker);
				ColorSwatchButton swatch = new ColorSwatchButton(swX, controlY + (btnH - sw) / 2, sw,
						() -> d.fixedColorRgb, openPicker);
				method_37063(pick);
				method_37063(swatch);
				putTip(pick, "Pick the fixed color for new items.");
				putTip(swatch, "Pick the fixed color for new items.");
				y += (stackControl ? controlY + btnH - y : btnH + fixedColorExtra) + rowGap;
			}
			if (kind == DefaultsKind.CLUMP && cfg != null) {
				y = addToggleRow(y, btnH, rowGap, "Edit clumps by default",
						"When ON, clumps open in the clump editor by default.", () -> cfg.clumpEditDefault, v -> {
							cfg.clumpEditDefault = v;
							rennoTecClient.saveConfig();
						}, true);
			}
			y += 10;
			y = addHeader(y, "Label");
			Waypoint.LabelType stylistLabelType = cfg != null && cfg.defaultLabelType != null
					&& cfg.defaultLabelType != Waypoint.LabelType.NONE ? cfg.defaultLabelType
					: Waypoint.LabelType.INITIAL;
			y = addToggleRow(y, btnH, rowGap, "Override label stylist",
					labelEnabled ? "When OFF, uses Label stylist for label composition."
							: "Disabled: Display mode does not include labels.",
					() -> d.overrideLabelStylist, v -> {
						d.overrideLabelStylist = v;
						if (v && (d.labelType == null || d.labelType == Waypoint.LabelType.NONE)) {
							d.labelType = stylistLabelType;
						}
						rennoTecClient.saveConfig();
						// This uses a deferred refresh rather than an immediate rebuild; the
						// label-type row appears or disappears afterwards.
						scheduleDeferredRefresh();
					}, labelEnabled);
			if (labelEnabled && d.overrideLabelStylist) {
				Waypoint.LabelType ltValue = d.labelType != null && d.labelType != Waypoint.LabelType.NONE ? d.labelType
						: Waypoint.LabelType.INITIAL;
				GlassyDropdown<Waypoint.LabelType> labelType = new GlassyDropdown<>(0, 0, 10, btnH,
						List.of(Waypoint.LabelType.TEXT, Waypoint.LabelType.ICON, Waypoint.LabelType.INITIAL), ltValue,
						v -> switch (v) {
							case TEXT -> "Text";
							case ICON -> "Icon";
							case INITIAL -> "Initial";
							case STYLIST -> "Stylist";
							case NONE -> "None";
						}, v -> {
							d.labelType = v;
							rennoTecClient.saveConfig();
						});
				y = addSettingRow(y, btnH, rowGap, "Label type", "Only used when Display mode includes labels.",
						labelType);
				if ((kind == DefaultsKind.SINGLE || kind == DefaultsKind.CLUMP) && cfg != null) {
					float globalLabelHeight = cfg.labelEyeOffset;
					// A value equal to the global height is stored as null (inherit)
					class_357 labelHeight = new DefaultRangedFloatSlider(0, 0, 10, btnH, () -> d.labelEyeOffset, v -> {
						// There is a 0.01 tolerance, so 1.80 against a global 1.8 is stored as
						// null and keeps following the global value.
						if (v != null && !(Math.abs(v - globalLabelHeight) < 0.01F)) {
							d.labelEyeOffset = v;
						} else {
							d.labelEyeOffset = null;
						}
						rennoTecClient.saveConfig();
					}, 1.0F, 3.0F, 0.1F, v -> class_2561.method_43470(String.format(Locale.ROOT, "%.1f", v)),
							globalLabelHeight);
					y = addSettingRow(y, btnH, rowGap, "Label height",
							"Overrides the global Label height for this type.", labelHeight);
					// A missing global fade value counts as 0 blocks.
					float rawGlobalFadeStart = cfg.labelFadeStartBlocks != null ? cfg.labelFadeStartBlocks : 0.0F;
					float rawGlobalFadeEnd = cfg.labelFadeEndBlocks != null ? cfg.labelFadeEndBlocks : 0.0F;
					// Start is the larger distance and end the smaller, so start >= end even if
					// the globals were saved reversed.
					float globalFadeStart = Math.max(rawGlobalFadeStart, rawGlobalFadeEnd);
					float globalFadeEnd = Math.min(rawGlobalFadeStart, rawGlobalFadeEnd);
					GlassyRangeSlider labelFade = new GlassyRangeSlider(0, 0, 10, btnH, 0.0F, 10.0F, 0.1F, 2.0F,
							() -> d.labelFadeStartBlocks != null ? d.labelFadeStartBlocks : globalFadeStart,
							() -> d.labelFadeEndBlocks != null ? d.labelFadeEndBlocks : globalFadeEnd,
							(start, end) -> {
								// A range equal to the global one is stored as null (inherit)
								boolean matchesDefault = Math.abs(start - globalFadeStart) < 0.05F
										&& Math.abs(end - globalFadeEnd) < 0.05F;
								if (matchesDefault) {
									d.labelFadeStartBlocks = null;
									d.labelFadeEndBlocks = null;
								} else {
									d.labelFadeStartBlocks = start;
									d.labelFadeEndBlocks = end;
								}
								rennoTecClient.saveConfig();
							}, () -> {
								float start = d.labelFadeStartBlocks != null ? d.labelFadeStartBlocks : globalFadeStart;
								float end = d.labelFadeEndBlocks != null ? d.labelFadeEndBlocks : globalFadeEnd;
								return class_2561.method_43470(
										String.format(Locale.ROOT, "Start %.1f  End %.1f", start, end));
							}, () -> globalFadeStart, () -> globalFadeEnd);
					y = addSettingRow(y, btnH, rowGap, "Label fade range",
							"Fade labels when close (blocks). Set where fade starts and ends.", labelFade);
				}
			}
			y += 10;
			y = addHeader(y, "Block");
			y = addToggleRow(y, btnH, rowGap, "Block through walls",
					blockEnabled ? "Only affects block rendering." : "Disabled: Display mode does not include blocks.",
					() -> d.blockThroughWalls, v -> {
						d.blockThroughWalls = v;
						rennoTecClient.saveConfig();
					}, blockEnabled);
			// Without a config, the inherited opacities shown are 100% outline and 10% fill.
			int globalOutlineOpacity = cfg != null ? cfg.outlineOpacityPercent : 100;
			int globalFillOpacity = cfg != null ? cfg.fillOpacityPercent : 10;
			DefaultPercentSlider outlineOpacity = new DefaultPercentSlider(0, 0, 10, btnH,
					() -> d.outlineOpacityPercent, () -> globalOutlineOpacity, v -> {
						d.outlineOpacityPercent = v;
						rennoTecClient.saveConfig();
					}, v -> class_2561.method_43470(v + "%"));
			// The slider's state follows blockEnabled, matching the enabled argument given to the
			// toggle rows.
			outlineOpacity.field_22763 = blockEnabled;
			y = addSettingRow(y, btnH, rowGap, "Outline opacity",
					blockEnabled ? null : "Disabled: Display mode does not include blocks.", outlineOpacity);
			DefaultPercentSlider fillOpacity = new DefaultPercentSlider(0, 0, 10, btnH, () -> d.fillOpacityPercent,
					() -> globalFillOpacity, v -> {
						d.fillOpacityPercent = v;
						rennoTecClient.saveConfig();
					}, v -> class_2561.method_43470(v + "%"));
			fillOpacity.field_22763 = blockEnabled;
			y = addSettingRow(y, btnH, rowGap, "Fill opacity",
					blockEnabled ? null : "Disabled: Display mode does not include blocks.", fillOpacity);
			DefaultRangedFloatSlider outlineThickness = new DefaultRangedFloatSlider(0, 0, 10, btnH,
					() -> d.outlineThickness, v -> {
						d.outlineThickness = v;
						rennoTecClient.saveConfig();
					}, 0.0F, 10.0F, 0.5F, v -> class_2561.method_43470(String.format(Locale.ROOT, "%.1f", v)), 2.0F);
			outlineThickness.field_22763 = blockEnabled;
			y = addSettingRow(y, btnH, rowGap, "Outline thickness",
					blockEnabled ? null : "Disabled: Display mode does not include blocks.", outlineThickness);
		}
	}
}
