/*
 * Chooses what a waypoint's icon preview shows: a block id for block icons, or a single letter
 * otherwise.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.label.compose.IconElement;

import java.util.Locale;

final class WaypointIconPreviewModel {
    private WaypointIconPreviewModel() {
    }

    /**
     * Order: a non-default icon id on the element, then the world block, then the remembered
     * block, then the default. A null waypoint goes straight to the default, and blank strings
     * count as absent.
     */
    static String blockIconId(
            Waypoint waypoint,
            IconElement icon,
            String worldBlock,
            String rememberedBlock,
            String defaultBlockIconId) {
        if (waypoint == null) {
            return defaultBlockIconId;
        }
        String iconId = icon != null ? icon.iconId : null;
        if (iconId != null && !iconId.isBlank() && !WaypointListRules.isDefaultIconId(iconId)) {
            if (iconId != null && !iconId.isBlank()) {
                return iconId;
            }
            return defaultBlockIconId;
        }
        if (worldBlock != null && !worldBlock.isBlank()) {
            return worldBlock;
        }
        if (rememberedBlock != null && !rememberedBlock.isBlank()) {
            return rememberedBlock;
        }
        return defaultBlockIconId;
    }

    /**
     * The bulk waypoint comes before the waypoint, which comes before the name. A name gives its
     * first non-space character upper-cased with Locale.ROOT, so "  alpha" gives "A"; with no
     * usable source the result is "W".
     */
    static String initialText(Waypoint bulkWaypoint, Waypoint waypoint, String name) {
        if (bulkWaypoint != null) {
            return WaypointListRules.initialFor(bulkWaypoint);
        }
        if (waypoint != null) {
            return WaypointListRules.initialFor(waypoint);
        }
        if (name != null && !name.isBlank()) {
            String trimmed = name.trim();
            return trimmed.isEmpty() ? "W" : trimmed.substring(0, 1).toUpperCase(Locale.ROOT);
        }
        return "W";
    }
}
