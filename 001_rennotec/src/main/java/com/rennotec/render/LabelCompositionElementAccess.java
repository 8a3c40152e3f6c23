/*
 * Reads shared properties from the icon, text, distance and shape element types, which arrive as
 * plain Object, with one instanceof chain per property. Unknown types get false, 0 or null. The
 * class also works out each element's content scale, its angle-based fade alphas and the string
 * each kind shows. The draw engine calls the alpha, style and shadow helpers for every element it
 * draws.
 */
package com.rennotec.render;

import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.label.compose.AngleVisibility;
import com.rennotec.client.label.compose.DistanceElement;
import com.rennotec.client.label.compose.ElementStyle;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.ShapeElement;
import com.rennotec.client.label.compose.TextElement;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.util.Locale;

import net.minecraft.util.Mth;

final class LabelCompositionElementAccess {
	private static final float ELEMENT_SCALE_BASELINE = 0.7F;

	private static final float ELEMENT_SCALE_MIN = 0.25F;
	private static final float ELEMENT_SCALE_MAX = 2.0F;

	private static final float FACING_FADE_ANGLE_DEG = 5.0F;
	private static final float FACING_HIDE_ANGLE_DEG = 9.0F;

	private LabelCompositionElementAccess() {
	}

	/**
	 * Maps kind names to 0–3 and anything else to -1. A null kind throws in the string switch.
	 */
	static int kindIndex(String kind) {
		return switch (kind) {
			case "icon" -> 0;
			case "text" -> 1;
			case "distance" -> 2;
			case "shape" -> 3;
			default -> -1;
		};
	}

	static boolean visible(Object element) {
		if (element instanceof IconElement icon) return icon.visible;
		if (element instanceof TextElement text) return text.visible;
		if (element instanceof DistanceElement distance) return distance.visible;
		return element instanceof ShapeElement shape && shape.visible;
	}

	static boolean hideWhenNear(Object element) {
		if (element instanceof IconElement icon) return icon.hideWhenNear;
		if (element instanceof TextElement text) return text.hideWhenNear;
		if (element instanceof DistanceElement distance) return distance.hideWhenNear;
		return element instanceof ShapeElement shape && shape.hideWhenNear;
	}

	static boolean showOnlyWhenFacing(Object element) {
		if (element instanceof IconElement icon) return icon.showOnlyWhenFacing;
		if (element instanceof TextElement text) return text.showOnlyWhenFacing;
		if (element instanceof DistanceElement distance) return distance.showOnlyWhenFacing;
		return element instanceof ShapeElement shape && shape.showOnlyWhenFacing;
	}

	static float offsetX(Object element) {
		if (element instanceof IconElement icon) return icon.offsetX;
		if (element instanceof TextElement text) return text.offsetX;
		if (element instanceof DistanceElement distance) return distance.offsetX;
		return element instanceof ShapeElement shape ? shape.offsetX : 0.0F;
	}

	static float offsetY(Object element) {
		if (element instanceof IconElement icon) return icon.offsetY;
		if (element instanceof TextElement text) return text.offsetY;
		if (element instanceof DistanceElement distance) return distance.offsetY;
		return element instanceof ShapeElement shape ? shape.offsetY : 0.0F;
	}

	static ElementStyle style(Object element) {
		if (element instanceof IconElement icon) return icon.style;
		if (element instanceof TextElement text) return text.style;
		if (element instanceof DistanceElement distance) return distance.style;
		return element instanceof ShapeElement shape ? shape.style : null;
	}

	static AngleVisibility angleVisibility(Object element) {
		if (element instanceof IconElement icon) return icon.angleVisibility;
		if (element instanceof TextElement text) return text.angleVisibility;
		if (element instanceof DistanceElement distance) return distance.angleVisibility;
		return element instanceof ShapeElement shape ? shape.angleVisibility : null;
	}

	static float contentScale(ModConfig config, Waypoint waypoint, String kind, Object element) {
		if (config == null || element == null) return 1.0F;
		LabelGlobals globals = LabelPresetStore.effectiveGlobals(waypoint);
		// Globals from the waypoint's preset take precedence over the config values when present.
		// Distance elements use the distance scale, and all other kinds use the label scale.
		float base = "distance".equals(kind)
			? (globals != null ? globals.distanceContentScale : config.distanceContentScale)
			: (globals != null ? globals.labelContentScale : config.labelContentScale);
		float elementScale = 1.0F;
		if (element instanceof IconElement icon) elementScale = icon.scale;
		else if (element instanceof TextElement text) elementScale = text.scale;
		else if (element instanceof DistanceElement distance) elementScale = distance.scale;
		else if (element instanceof ShapeElement shape) elementScale = Math.max(shape.scaleX, shape.scaleY);
		// For example, base 1.0 with element scale 3 clamps to 2, becomes 1.4 after the 0.7
		// baseline, and the final result is 1.4.
		return Mth.clamp(base * visualScale(elementScale), 0.25F, 8.0F);
	}

	/**
	 * The user scale is held to 0.25–2 and then multiplied by 0.7, so the visual range is
	 * 0.175–1.4.
	 */
	static float visualScale(float userScale) {
		return Mth.clamp(userScale, ELEMENT_SCALE_MIN, ELEMENT_SCALE_MAX) * ELEMENT_SCALE_BASELINE;
	}

	/**
	 * Alpha is full up to the fade angle, zero at or past the hide angle, and linear in between.
	 * The divisor is at least 1 degree, so equal angles cannot divide by zero. For example, fade
	 * 10, hide 30 and angle 20 give 0.5.
	 */
	static float angleAlpha(AngleVisibility visibility, float dotProduct) {
		if (visibility == null || !visibility.enabled) return 1.0F;
		float angle = angleDegrees(dotProduct);
		if (angle >= visibility.hideAngleDeg) return 0.0F;
		if (angle <= visibility.fadeAngleDeg) return 1.0F;
		return 1.0F - (angle - visibility.fadeAngleDeg)
			/ Math.max(1.0F, visibility.hideAngleDeg - visibility.fadeAngleDeg);
	}

	/**
	 * Uses a fixed 5° to 9° band; at 7° the alpha is 0.5.
	 */
	static float facingOnlyAlpha(Object element, float dotProduct) {
		if (!showOnlyWhenFacing(element)) return 1.0F;
		float angle = angleDegrees(dotProduct);
		if (angle >= FACING_HIDE_ANGLE_DEG) return 0.0F;
		if (angle <= FACING_FADE_ANGLE_DEG) return 1.0F;
		return 1.0F - (angle - FACING_FADE_ANGLE_DEG) / (FACING_HIDE_ANGLE_DEG - FACING_FADE_ANGLE_DEG);
	}

	static String text(
		Object element,
		String kind,
		Waypoint waypoint,
		int distanceBlocks,
		double exactDistanceBlocks) {
		if ("distance".equals(kind)) {
			if (element instanceof DistanceElement distance && !distance.shortenDistance) {
				// Unshortened distances show one decimal below 20 blocks and a rounded whole
				// number above, in brackets. For example, 12.34 gives [12.3m] and 57.6 gives
				// [58m]. Negative or non-finite input reads as 0.
				double value = Math.max(0.0, Double.isFinite(exactDistanceBlocks) ? exactDistanceBlocks : 0.0);
				return value < 20.0
					? String.format(Locale.ROOT, "[%.1fm]", value)
					: "[" + Math.round(value) + "m]";
			}
			// A shortened distance comes from the waypoint, or is a plain "Nm" when there is no
			// waypoint.
			return waypoint != null ? waypoint.getDistanceLabel(distanceBlocks) : distanceBlocks + "m";
		}
		if ("text".equals(kind) && element instanceof TextElement text) {
			return text.source == TextElement.Source.LITERAL
				? (text.literalText != null ? text.literalText : "")
				: (waypoint != null ? waypoint.getBoxTextOrPositionLabel() : "Waypoint");
		}
		if ("icon".equals(kind) && element instanceof IconElement icon) {
			// The icon shows one letter and falls back to W when the letter is missing or empty.
			String letter = waypoint != null ? waypoint.getFirstLetterOrW() : "W";
			if (letter == null || letter.isEmpty()) letter = "W";
			return icon.capitalizeInitial ? letter.toUpperCase(Locale.ROOT) : letter;
		}
		return "";
	}

	static boolean visibleTextShadow(ElementStyle style) {
		// A missing style means the shadow is on. Otherwise it needs both the flag and a positive
		// opacity.
		return style == null || style.shadowEnabled && style.shadowOpacityPercent > 0;
	}

	private static float angleDegrees(float dotProduct) {
		// The dot product is clamped to [-1,1] before acos so rounding cannot produce NaN. For
		// example, dot 1 gives 0° and dot 0 gives 90°.
		return (float) Math.toDegrees(Math.acos(Mth.clamp(dotProduct, -1.0F, 1.0F)));
	}
}
