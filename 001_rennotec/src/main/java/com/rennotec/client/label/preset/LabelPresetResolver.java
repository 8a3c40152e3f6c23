/*
 * Picks the label composition, globals and distance-scaling curve a waypoint is drawn with by
 * walking fallback chains. A received appearance wins outright. After it come the waypoint's own
 * data, a special appearance for death, supply-drop or auto-pick waypoints, the source preset, the
 * per-type default preset, and finally config values. Composition and globals are resolved
 * separately, so they can come from different sources. The curve is read from whichever globals
 * win, else from config scale fields, else from fixed numbers, and `interpolateAnchorPx` turns
 * anchor tables into pixel sizes.
 */
package com.rennotec.client.label.preset;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.sharing.ReceivedLabelAppearanceService;

public final class LabelPresetResolver {
	private LabelPresetResolver() {
	}

	/**
	 * Piecewise interpolation between anchors, linear in px against log distance.
	 * Clamps to the ends. Returns NaN if anchors are not valid.
	 */
	static float interpolateAnchorPx(int[] distances, int[] sizes, double d) {
		// The two tables must be non-empty and of equal length. A NaN result lets callers tell an
		// unusable table apart from a real size.
		if (distances == null || sizes == null || distances.length == 0 || distances.length != sizes.length) {
			return Float.NaN;
		}
		if (d <= distances[0]) {
			return sizes[0];
		}
		int last = distances.length - 1;
		if (d >= distances[last]) {
			return sizes[last];
		}
		for (int i = 0; i < last; i++) {
			if (distances[i] <= d && d <= distances[i + 1]) {
				// lerp in log-distance space
				double logLo = Math.log(Math.max(0.01, distances[i]));
				double logHi = Math.log(Math.max(0.01, distances[i + 1]));
				double logD = Math.log(Math.max(0.01, d));
				// Example: distances {10, 100}, sizes {20, 8}, d = 31.6 gives t ≈ 1.15 / 2.30 ≈
				// 0.5, so the size is about 20 + 0.5 × (−12) = 14.
				double t = (logD - logLo) / Math.max(1e-9, logHi - logLo);
				return (float) (sizes[i] + t * (sizes[i + 1] - sizes[i]));
			}
		}
		// Reached only when the distances are not ascending, so that no adjacent pair brackets d.
		return sizes[last];
	}

	/**
	 * Globals order here is: received, then special (only if the waypoint has no own globals),
	 * then the waypoint's own, then source preset, then the type default. Without globals it uses
	 * config values, and only globals supply anchors.
	 */
	static LabelPresetStore.CurveParams effectiveCurveFor(Waypoint waypoint, ModConfig cfg) {
		ReceivedLabelAppearanceService.Appearance received = ReceivedLabelAppearanceService.resolve(waypoint, cfg);
		LabelGlobals g = received != null ? received.globals() : null;
		ModConfig.HopliteAppearance special = specialAppearanceFor(waypoint, cfg);
		// Special globals apply only when the waypoint has none of its own. This yields the same
		// precedence as `storedGlobals`, where own globals are checked first.
		if (g == null && special != null && special.labelGlobals != null
				&& (waypoint == null || !waypoint.hasLabelGlobals())) {
			g = special.labelGlobals;
		}
		if (g == null && waypoint != null && waypoint.hasLabelGlobals()) {
			g = waypoint.getLabelGlobals();
		}
		if (g == null && waypoint != null && waypoint.hasSourcePresetId()) {
			g = LabelPresetStore.getGlobalsForPresetId(waypoint.getSourcePresetId());
		}
		if (g == null) {
			g = defaultGlobalsForWaypoint(waypoint, cfg);
		}
		if (g != null) {
			// Anchor tables are passed on only from globals; the config fallback below always
			// supplies null anchors.
			return new LabelPresetStore.CurveParams(
				g.scaleExp,
				g.scaleRefDistance,
				g.scaleMinPx,
				g.scaleMaxPx,
				g.scaleSizeAdaptStrength,
				g.scaleNearClamp,
				g.scaleAnchorDistances,
				g.scaleAnchorSizes
			);
		}
		if (cfg != null) {
			return new LabelPresetStore.CurveParams(
				cfg.waypointScaleExponent,
				cfg.labelScaleRefDistance,
				cfg.labelIconMinPx,
				cfg.labelIconMaxPx,
				cfg.labelSizeAdaptStrength,
				cfg.labelScaleNearClamp,
				null,
				null
			);
		}
		// Used only when both globals and config are missing.
		return new LabelPresetStore.CurveParams(0.3, 5.0, 4, 26, 0.0, false, null, null);
	}

	static LabelComposition effectiveComposition(Waypoint waypoint, ModConfig cfg) {
		var resolved = ReceivedLabelAppearanceService.resolve(waypoint, cfg);
		// A received appearance is used as a whole: its composition is returned as is, with no
		// fallback to stored data.
		return resolved != null ? resolved.composition() : storedComposition(waypoint, cfg);
	}

	/**
	 * The composition stored for this waypoint, ignoring received appearances: the waypoint's own
	 * composition, then its special appearance, its source preset, the type's default preset and
	 * finally the config default. Null means none of these supplies a composition.
	 */
	public static LabelComposition storedComposition(Waypoint waypoint, ModConfig cfg) {
		if (waypoint != null && waypoint.hasLabelComposition()) {
			return waypoint.getLabelComposition();
		}
		ModConfig.HopliteAppearance special = specialAppearanceFor(waypoint, cfg);
		if (special != null && special.labelComposition != null) {
			return special.labelComposition;
		}
		if (waypoint != null && waypoint.hasSourcePresetId()) {
			LabelComposition preset = LabelPresetStore.getCompositionForPresetId(waypoint.getSourcePresetId());
			if (preset != null) {
				return preset;
			}
		}
		LabelComposition defaultPreset = defaultCompositionForWaypoint(waypoint, cfg);
		if (defaultPreset != null) {
			return defaultPreset;
		}
		return cfg != null ? cfg.defaultLabelComposition : null;
	}

	/**
	 * Globals (scaling + default style) for a waypoint, preferring a received appearance
	 * over the stored globals.
	 */
	static LabelGlobals effectiveGlobals(Waypoint waypoint) {
		// Reads the global config itself instead of taking it as a parameter, unlike
		// `effectiveComposition`.
		var resolved = ReceivedLabelAppearanceService.resolve(waypoint, WaypointsClient.getConfig());
		return resolved != null ? resolved.globals() : storedGlobals(waypoint);
	}

	/**
	 * Follows the same order as `storedComposition`, but there is no config-level globals
	 * fallback. Null means no globals exist, which `effectiveCurveFor` covers with config scale
	 * values.
	 */
	public static LabelGlobals storedGlobals(Waypoint waypoint) {
		if (waypoint != null && waypoint.hasLabelGlobals()) {
			return waypoint.getLabelGlobals();
		}
		ModConfig.HopliteAppearance special = specialAppearanceFor(waypoint, WaypointsClient.getConfig());
		if (special != null && special.labelGlobals != null) {
			return special.labelGlobals;
		}
		if (waypoint != null && waypoint.hasSourcePresetId()) {
			LabelGlobals presetGlobals = LabelPresetStore.getGlobalsForPresetId(waypoint.getSourcePresetId());
			if (presetGlobals != null) {
				return presetGlobals;
			}
		}
		ModConfig cfg = WaypointsClient.getConfig();
		LabelGlobals defaultPresetGlobals = defaultGlobalsForWaypoint(waypoint, cfg);
		if (defaultPresetGlobals != null) {
			return defaultPresetGlobals;
		}
		return null;
	}

	static LabelComposition defaultCompositionForWaypoint(Waypoint waypoint, ModConfig cfg) {
		String presetId = defaultPresetIdForWaypoint(waypoint, cfg);
		return presetId != null ? LabelPresetStore.getCompositionForPresetId(presetId) : null;
	}

	static LabelGlobals defaultGlobalsForWaypoint(Waypoint waypoint, ModConfig cfg) {
		String presetId = defaultPresetIdForWaypoint(waypoint, cfg);
		return presetId != null ? LabelPresetStore.getGlobalsForPresetId(presetId) : null;
	}

	static String defaultPresetIdForWaypoint(Waypoint waypoint, ModConfig cfg) {
		// Folders never get a type default. Special waypoints don't either, so a special
		// appearance lacking one piece falls through to the config default rather than the type's
		// preset.
		if (waypoint == null || cfg == null || waypoint.getType() == Waypoint.Type.FOLDER) {
			return null;
		}
		if (specialAppearanceFor(waypoint, cfg) != null) {
			return null;
		}
		// Every type other than CLUMP and GROUP, including NORMAL, uses `singleWaypointDefaults`.
		ModConfig.TypeDefaults defaults = switch (waypoint.getType()) {
			case CLUMP -> cfg.clumpDefaults;
			case GROUP -> cfg.groupDefaults;
			default -> cfg.singleWaypointDefaults;
		};
		String presetId = defaults != null ? defaults.defaultLabelPresetId : null;
		// An id that names no existing preset is ignored, so the chain falls through to the config
		// default instead of returning a dangling id.
		return presetId != null && !presetId.isBlank() && LabelPresetStore.findById(presetId) != null
			? presetId
			: null;
	}

	static ModConfig.HopliteAppearance specialAppearanceFor(Waypoint waypoint, ModConfig cfg) {
		// Only NORMAL waypoints can be special. The checks run in order, so a death waypoint that
		// is also a supply drop gets the death appearance. The returned config field may itself be
		// null, which callers treat as no special appearance.
		if (waypoint == null || cfg == null || waypoint.getType() != Waypoint.Type.NORMAL) {
			return null;
		}
		if (waypoint.isDeathWaypoint()) {
			return cfg.deathWaypointAppearance;
		}
		if (waypoint.isAutoSupplyDrop()) {
			return cfg.hopliteSupplyDropAppearance;
		}
		// An auto-pick waypoint is recognised either by its own flag or by
		// `WaypointsClient.isAutoPickWaypoint`.
		if (waypoint.isAutoPickWaypoint() || WaypointsClient.isAutoPickWaypoint(waypoint)) {
			return cfg.hopliteAutoPickAppearance;
		}
		return null;
	}
}
