/*
 * Supplies fallbacks for a missing waypoint type or type defaults.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;

final class WaypointTypeDefaultsUtil {
    private WaypointTypeDefaultsUtil() {}

    static Waypoint.Type normalizeType(Waypoint.Type type) {
        return type != null ? type : Waypoint.Type.NORMAL;
    }

    static ModConfig.TypeDefaults copyDefaults(ModConfig.TypeDefaults src) {
        // Null input yields a new TypeDefaults; anything else yields its copy().
        return src != null ? src.copy() : new ModConfig.TypeDefaults();
    }
}
