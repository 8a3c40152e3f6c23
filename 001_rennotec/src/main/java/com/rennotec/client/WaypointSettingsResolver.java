/*
 * Merges a waypoint's own render settings over the global ModConfig defaults. Each of the six
 * values starts at the default and is replaced only when the waypoint reports an override for it.
 * A null waypoint yields the defaults unchanged.
 */
package com.rennotec.client;

final class WaypointSettingsResolver {
    private WaypointSettingsResolver() {
    }

    static ResolvedWaypointSettings resolve(Waypoint waypoint, ModConfig defaults) {
        boolean renderThroughWalls = defaults.renderThroughWalls;
        int outlineOpacity = defaults.outlineOpacityPercent;
        int fillOpacity = defaults.fillOpacityPercent;
        float outlineThickness = defaults.outlineThickness;
        float iconScale = defaults.iconScale;
        boolean showDistance = defaults.showDistance;

        if (waypoint != null) {
            if (waypoint.hasRenderThroughWallsOverride()) {
                // Boolean.TRUE.equals treats a null override value as false instead of throwing.
                renderThroughWalls = Boolean.TRUE.equals(waypoint.getRenderThroughWallsOverride());
            }
            if (waypoint.hasOutlineOpacityPercentOverride()) {
                // Numeric overrides are taken as given, with no range check here.
                outlineOpacity = waypoint.getOutlineOpacityPercentOverride();
            }
            if (waypoint.hasFillOpacityPercentOverride()) {
                fillOpacity = waypoint.getFillOpacityPercentOverride();
            }
            if (waypoint.hasOutlineThicknessOverride()) {
                outlineThickness = waypoint.getOutlineThicknessOverride();
            }
            if (waypoint.hasIconScaleOverride()) {
                iconScale = waypoint.getIconScaleOverride();
            }
            if (waypoint.hasShowDistanceOverride()) {
                showDistance = Boolean.TRUE.equals(waypoint.getShowDistanceOverride());
            }
        }

        return new ResolvedWaypointSettings(
                renderThroughWalls,
                outlineOpacity,
                fillOpacity,
                outlineThickness,
                iconScale,
                showDistance
        );
    }
}
