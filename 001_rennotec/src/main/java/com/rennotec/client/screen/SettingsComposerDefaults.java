/*
 * Works out the baseline label globals and composition for whatever the settings label composer is
 * editing. forScreen reads the source from the screen's state, and resolve then applies a fixed
 * order: a special waypoint kind first, then a label preset, then the built-in default config for
 * globals. The accessors return the composition's elements and make an empty element whenever the
 * composition or that element is missing.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.label.compose.DistanceElement;
import com.rennotec.client.label.compose.ElementStyle;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.compose.ShapeElement;
import com.rennotec.client.label.compose.TextElement;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

record SettingsComposerDefaults(LabelGlobals globals, LabelComposition composition) {
	static SettingsComposerDefaults forScreen(SettingsScreen screen) {
		HopliteAppearanceScreen.Kind specialKind = screen.detachedSpecialWaypointKind();
		LabelPreset preset = screen.activeLabelPreset;
		// A detached stylist on an ordinary waypoint starts from the preset the waypoint came
		// from, or from no preset when the waypoint records no source id.
		if (screen.detachedStylistActive() && specialKind == null) {
			Waypoint waypoint = screen.detachedStylistWaypoint;
			preset = waypoint.hasSourcePresetId() ? LabelPresetStore.findById(waypoint.getSourcePresetId()) : null;
		}
		return resolve(
				specialKind,
				screen.specialStylistActive(),
				screen.detachedStylistActive(),
				preset,
				WaypointsClient.getConfig());
	}

	static SettingsComposerDefaults resolve(
			HopliteAppearanceScreen.Kind specialKind,
			boolean specialEditor,
			boolean detached,
			LabelPreset preset,
			ModConfig config) {
		LabelGlobals globals;
		LabelComposition composition;
		if (specialKind != null) {
			ModConfig.HopliteAppearance appearance = SettingsSpecialAppearanceModel.appearance(specialKind, config);
			globals = SettingsSpecialAppearanceModel.presetGlobals(specialKind, specialEditor, appearance, config);
			composition = SettingsSpecialAppearanceModel.presetComposition(specialKind, specialEditor, appearance, config);
		} else if (preset != null) {
			// Detached editing takes the preset's own values through copy and deepCopy; otherwise
			// it uses the store's origin values for the preset.
			globals = detached ? LabelGlobals.copy(preset.globals) : LabelPresetStore.originGlobalsForPreset(preset);
			composition = detached ? LabelCompositions.deepCopy(preset.composition) : LabelPresetStore.originCompositionForPreset(preset);
		} else {
			globals = null;
			composition = null;
		}
		// Reached when there is neither a special kind nor a preset, or when a branch above
		// returned null globals; the composition can stay null.
		if (globals == null) {
			globals = LabelGlobals.fromConfig(SettingsDefaults.CONFIG);
		}
		// Each fade distance is filled separately, so a preset that sets only one keeps it and
		// gets the other from the defaults.
		if (globals.labelFadeStartBlocks == null) {
			globals.labelFadeStartBlocks = SettingsDefaults.CONFIG.labelFadeStartBlocks;
		}
		if (globals.labelFadeEndBlocks == null) {
			globals.labelFadeEndBlocks = SettingsDefaults.CONFIG.labelFadeEndBlocks;
		}
		return new SettingsComposerDefaults(globals, composition);
	}

	/**
	 * An element created here is not stored in the composition, so changes to it are not kept by
	 * this record.
	 */
	IconElement icon() {
		return composition != null && composition.icon != null ? composition.icon : new IconElement();
	}

	ShapeElement shape() {
		return composition != null && composition.shape != null ? composition.shape : new ShapeElement();
	}

	DistanceElement distance() {
		return composition != null && composition.distance != null ? composition.distance : new DistanceElement();
	}

	Object element(String kind) {
		return switch (kind) {
			case "icon" -> icon();
			case "shape" -> shape();
			case "distance" -> distance();
			// Any kind other than the three above, "text" included, resolves to the text element.
			default -> composition != null && composition.text != null ? composition.text : new TextElement();
		};
	}

	ElementStyle style(String kind) {
		return SettingsComposerElementModel.style(element(kind));
	}
}
