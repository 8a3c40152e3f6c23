/*
 * Draws three celebration effects along a shared zigzag path, picked by variant 3, 4 or 5; any
 * other variant draws nothing. Each effect maps a parameter u in 0..1 across a span of twice the
 * radius centred on cx, takes the vertical offset from pathY, and plots small light points through
 * the shared celebration renderer, with timing and alpha derived from t through the same ease
 * function.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.GuiGraphics;

final class MembershipPathCelebrationRenderer {
	private MembershipPathCelebrationRenderer() {}

	static void render(
		final GuiGraphics g,
		final int variant,
		final int cx,
		final int cy,
		final double radius,
		final double t
	) {
		switch (variant) {
			case 3 -> arc(g, cx, cy, radius, t);
			case 4 -> current(g, cx, cy, radius, t);
			case 5 -> comets(g, cx, cy, radius, t);
			default -> { }
		}
	}

	private static void arc(
		final GuiGraphics g,
		final int cx,
		final int cy,
		final double r,
		final double t
	) {
		// Head progress is eased from (t - 0.10) / 1.4, and the whole bolt fades by an eased (t -
		// 1.65) / 0.85.
		final double head = ease((t - 0.10) / 1.4);
		final double fade = 1 - ease((t - 1.65) / 0.85);
		for (int i = 0; i <= 260; i++) {
			final double u = i / 260.0;
			if (u > head) break;
			final double age = head - u;
			// Points behind the head dim exponentially with their distance from it, down to a 0.22
			// floor, all scaled by fade.
			final double intensity =
				(0.22 + 0.65 * Math.exp(-age * 14)) * fade;
			final double x = cx + (u * 2 - 1) * r;
			final double y = cy + pathY(u, false) * r;
			final double jag = Math.sin(i * 2.13)
				* Math.sin(i * 0.61) * 2.2;
			light(g, x, y + jag, 1, 0x99CDFF, intensity);
			if (age < 0.04) {
				light(g, x, y, 1, 0xF0F8FF, intensity);
			}
			// Every 23rd point sprouts a short diagonal spark of 11 dimming lights.
			if (i % 23 == 0) {
				for (int j = 1; j < 12; j++) {
					light(g, x + j * 0.6, y - j + Math.sin(j * 1.6), 1,
						0x79B9FF,
						intensity * (1 - j / 12.0) * 0.5);
				}
			}
		}
		// 38 particles rise up to 45 pixels off the path in five staggered groups, drawn only
		// while their eased rise is strictly between 0 and 1.
		for (int i = 0; i < 38; i++) {
			final double rise =
				ease((t - 1.5 - i % 5 * 0.04) / 1.3);
			if (rise <= 0 || rise >= 1) continue;
			final double u = i / 37.0;
			light(g,
				cx + (u * 2 - 1) * r + Math.sin(i * 8.1) * rise * 13,
				cy + pathY(u, false) * r - rise * 45,
				1, 0xB7DFFF,
				Math.sin(rise * Math.PI) * 0.6);
		}
	}

	private static void current(
		final GuiGraphics g,
		final int cx,
		final int cy,
		final double r,
		final double t
	) {
		// Five lanes, each starting 0.065 later and offset 2 pixels apart around the path; lanes 0
		// and 1 use one colour, the rest another.
		for (int lane = 0; lane < 5; lane++) {
			final double head = ease((t - lane * 0.065) / 1.8);
			final double fade = 1 - ease((t - 2.0) / 1.1);
			for (int i = 0; i < 230; i++) {
				final double u = i / 229.0;
				if (u > head) break;
				// Brightness falls off linearly over 0.65 of the path behind each head.
				final double trail =
					Math.max(0, 1 - (head - u) / 0.65);
				final double flutter =
					Math.sin(u * 14 - t * 4 + lane * 0.5)
						* Math.sin(u * Math.PI) * 3;
				light(g,
					cx + (u * 2 - 1) * r,
					cy + pathY(u, true) * r
						+ (lane - 2) * 2 + flutter,
					1,
					lane < 2 ? 0x76E1D2 : 0xFFE0A3,
					trail * fade * 0.42);
			}
		}
	}

	private static void comets(
		final GuiGraphics g,
		final int cx,
		final int cy,
		final double r,
		final double t
	) {
		for (int side = 0; side < 2; side++) {
			// Each side draws 96 points from tail to head; point i lags by i × 0.009, so low
			// indices lead, are brightest, and i below 4 are drawn at size 2.
			for (int i = 95; i >= 0; i--) {
				final double local =
					(t - 0.1 - i * 0.009) / 1.7;
				if (local <= 0) continue;
				final double p =
					Math.min(1, local);
				// Comets cover only the first half of the path, and the second side mirrors x, so
				// both reach cx together.
				final double u =
					p * 0.5;
				double x =
					(u * 2 - 1) * r;
				double y =
					pathY(u, false) * r;
				// Past local 1 the comet leaves the path, moving outward and upward in proportion
				// to the overshoot.
				if (local > 1) {
					final double escape = local - 1;
					x +=
						escape * r * 1.8;
					y -=
						escape * r * 1.5;
				}
				final double fade = 1 - ease((t - 2.0) / 1.0);
				light(g,
					cx + (side == 0 ? x : -x),
					cy + y,
					i < 4 ? 2 : 1,
					side == 0 ? 0xFFC782 : 0xADAFFF,
					(1 - i / 96.0) * fade * 0.8);
			}
		}
	}

	/**
	 * Interpolates, linearly or eased, across four equal segments between five vertex levels; e.g.
	 * progress 0.3 gives segment 1.2, index 1, local 0.2, so 0.30 + (-0.35 - 0.30) × 0.2 = 0.17.
	 */
	static double pathY(final double progress, final boolean smooth) {
		final double p = Math.max(0, Math.min(1, progress));
		final double segment = p * 4;
		// Capped at 3 so progress 1 ends at local 1 of the last segment instead of reading vertex
		// 5.
		final int index = Math.min(3, (int) segment);
		double local = segment - index;
		if (smooth) local = ease(local);
		final double start = level(index);
		final double end = level(index + 1);
		return start + (end - start) * local;
	}

	/**
	 * Odd vertices sit at 0.30, vertex 2 at -0.35, and vertices 0 and 4 at -0.55.
	 */
	private static double level(final int vertex) {
		return vertex % 2 == 1
			? 0.30
			: vertex == 2 ? -0.35 : -0.55;
	}

	private static double ease(final double value) {
		return MembershipCelebrationRenderer.ease(value);
	}

	private static void light(
		final GuiGraphics g,
		final double x,
		final double y,
		final int size,
		final int rgb,
		final double alpha
	) {
		MembershipCelebrationRenderer.light(
			g,
			x,
			y,
			size,
			rgb,
			alpha
		);
	}
}
