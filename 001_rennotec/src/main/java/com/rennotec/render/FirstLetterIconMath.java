/*
 * Picks a scale that fits a glyph's ink box inside a square target. The result is capped by a
 * limit taken from the font line height and kept within 0.1 to 2.5. A non-finite target becomes
 * 16, and any other target is at least 1.
 */
package com.rennotec.render;

final class FirstLetterIconMath {
	private static final float MIN_FIT_SCALE = 0.1F;
	private static final float MAX_FIT_SCALE = 2.5F;

	private FirstLetterIconMath() {
	}

	static float fitScale(
		float targetPixels,
		int inkWidth,
		int inkHeight,
		int fontLineHeight) {
		float target = Float.isFinite(targetPixels) ? Math.max(1.0F, targetPixels) : 16.0F;
		float measuredFit = Math.min(target / Math.max(1, inkWidth), target / Math.max(1, inkHeight));
		// Example: target 16, ink 8x10 and line height 9 give a measured fit of 1.6 and a cap of
		// 16/7≈2.29, so 1.6 is returned.
		int stableHeightFloor = Math.max(1, fontLineHeight - 2);
		float stableFontLimit = target / stableHeightFloor;
		float safeMaximum = Math.max(MIN_FIT_SCALE, Math.min(MAX_FIT_SCALE, stableFontLimit));
		return Math.max(MIN_FIT_SCALE, Math.min(measuredFit, safeMaximum));
	}
}
