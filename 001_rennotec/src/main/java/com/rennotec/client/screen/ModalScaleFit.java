/*
 * Lowers a requested scale until the minimum size fits the screen, snapping down to whole device
 * pixels.
 */
package com.rennotec.client.screen;

final class ModalScaleFit {
	static float fit(float requested, double guiScale, int width, int height, int minimumWidth, int minimumHeight) {
		float limit = requested;
		if (minimumWidth > 0)
			limit = Math.min(limit, width / (float) minimumWidth);
		if (minimumHeight > 0)
			limit = Math.min(limit, height / (float) minimumHeight);
		if (limit >= requested)
			return requested;
		if (guiScale > 0) {
			// Example: limit 0.9 with guiScale 3 gives floor(2.7) = 2, so 2/3 is returned.
			int pixels = (int) Math.floor(limit * guiScale);
			if (pixels >= 1)
				return (float) (pixels / guiScale);
		}
		return limit;
	}
}
