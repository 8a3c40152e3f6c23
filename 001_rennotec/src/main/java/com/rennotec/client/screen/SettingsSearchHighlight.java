/*
 * Draws a fading one-pixel outline around a rectangle through a caller-supplied fill callback,
 * timed by remainingMs. render sizes the border, draws a faint full outline through path and, when
 * snapped, adds a bright trail sweeping clockwise. path splits a border range into up to four edge
 * rectangles.
 */
package com.rennotec.client.screen;

final class SettingsSearchHighlight {
	private SettingsSearchHighlight() {}

	record Bounds(int x, int y, int width, int height, boolean roundTop, boolean roundBottom) {
	}

	@FunctionalInterface
	interface Fill {
		void draw(int x1, int y1, int x2, int y2, int color);
	}

	static void render(int x, int y, int w, int h, long remainingMs, boolean snapped, Fill fill) {
		render(x, y, w, h, false, false, remainingMs, snapped, fill);
	}

	static void render(int x, int y, int w, int h, boolean roundTop, boolean roundBottom, long remainingMs, boolean snapped,
			Fill fill) {
		if (w < 2 || h < 2 || remainingMs <= 0L) return;
		// age is 0 when remainingMs is 1000, and life stays 1 until the last 300 ms, then scales
		// every alpha toward 0.
		float age = Math.max(0L, 1_000L - remainingMs);
		float life = Math.min(1f, remainingMs / 300f);
		int cuts = (roundTop ? 1 : 0) + (roundBottom ? 1 : 0);
		// Each rounded side drops two corner pixels; for example w=10, h=6 with no rounding gives
		// 28.
		int len = 2 * (w + h) - 4 - cuts * 2;
		path(x, y, w, h, roundTop ? 1 : 0, roundBottom ? 1 : 0, 0, len, Math.round(58f * life) << 24 | 0x00FFFFFF, fill);
		if (!snapped) return;
		// Bright trail running clockwise around the border, fading toward its tail
		int head = Math.round(len * Math.min(1f, age / 700f));
		int bright = Math.max(1, Math.round(len * 0.16f));
		int steps = 16;
		for (int i = 0; i < steps; i++) {
			int s = head - bright + bright * i / steps;
			int e = head - bright + bright * (i + 1) / steps;
			// Alpha rises slice by slice to 150 at the head; slices ending at or before 0 draw
			// nothing.
			int a = Math.round(150 * (i + 1) / (float) steps * life);
			path(x, y, w, h, roundTop ? 1 : 0, roundBottom ? 1 : 0, Math.max(0, s), e, a << 24 | 0x00FFFFFF, fill);
		}
	}

	// Fills the border range [s, e), measured clockwise from the top-left corner
	private static void path(int x, int y, int w, int h, int roundTop, int roundBottom, int s, int e, int color, Fill fill) {
		// The edge lengths sum to render's len.
		int top = w - roundTop * 2;
		int right = h - 1 - roundBottom;
		int bottom = w - 1 - roundBottom;
		int a = Math.max(0, s);
		int b = Math.min(top, e);
		if (b > a) fill.draw(x + roundTop + a, y, x + roundTop + b, y + 1, color);
		a = Math.max(top, s) - top;
		b = Math.min(top + right, e) - top;
		if (b > a) fill.draw(x + w - 1, y + 1 + a, x + w, y + 1 + b, color);
		a = Math.max(top + right, s) - (top + right);
		b = Math.min(top + right + bottom, e) - (top + right);
		if (b > a) fill.draw(x + w - 1 - b, y + h - 1, x + w - 1 - a, y + h, color);
		a = Math.max(top + right + bottom, s) - (top + right + bottom);
		b = Math.min(top + right + bottom + h - 2, e) - (top + right + bottom);
		if (b > a) fill.draw(x, y + h - 1 - b, x + 1, y + h - 1 - a, color);
	}
}
