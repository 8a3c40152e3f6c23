/*
 * Immutable holder for the final render settings of one waypoint; all fields are public and final,
 * and only code in this package can create one.
 */
package com.rennotec.client;

public final class ResolvedWaypointSettings {
	public final boolean renderThroughWalls;
	/**
	 * Both opacities are percentages, stored exactly as passed with no clamping here.
	 */
	public final int outlineOpacityPercent;
	public final int fillOpacityPercent;
	public final float outlineThickness;
	public final float iconScale;
	public final boolean showDistance;

	ResolvedWaypointSettings(
		boolean renderThroughWalls,
		int outlineOpacityPercent,
		int fillOpacityPercent,
		float outlineThickness,
		float iconScale,
		boolean showDistance
	) {
		this.renderThroughWalls = renderThroughWalls;
		this.outlineOpacityPercent = outlineOpacityPercent;
		this.fillOpacityPercent = fillOpacityPercent;
		this.outlineThickness = outlineThickness;
		this.iconScale = iconScale;
		this.showDistance = showDistance;
	}
}
