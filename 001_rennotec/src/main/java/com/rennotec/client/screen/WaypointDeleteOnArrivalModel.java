/*
 * Decides whether a waypoint, or a bulk selection, should be deleted on arrival, and records a
 * user's override. Only normal waypoints that are death markers, supply drops or auto-picked
 * support the setting. Any other waypoint reports true.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;

import java.util.List;

final class WaypointDeleteOnArrivalModel {
    private WaypointDeleteOnArrivalModel() {
    }

    static boolean supports(Waypoint waypoint) {
        return waypoint != null
                && waypoint.getType() == Waypoint.Type.NORMAL
                && (waypoint.isDeathWaypoint()
                || waypoint.isAutoSupplyDrop()
                || WaypointsClient.isAutoPickWaypoint(waypoint)
                || waypoint.isAutoPickWaypoint());
    }

    static boolean effective(Waypoint waypoint, ModConfig config) {
        if (!supports(waypoint) || waypoint == null) {
            return true;
        }
        // Death waypoints always use their own stored flag, before any override or config default
        // is consulted.
        if (waypoint.isDeathWaypoint()) {
            return waypoint.isDeleteOnArrival();
        }
        if (waypoint.hasDeleteOnArrivalOverride()) {
            return waypoint.isDeleteOnArrival();
        }
        // With no config, or a null default in it, supply drops and auto-picked waypoints default
        // to deleting on arrival.
        if (config == null) {
            return true;
        }
        if (waypoint.isAutoSupplyDrop()) {
            return config.hopliteSupplyDropDeleteOnArrivalDefault == null
                    || config.hopliteSupplyDropDeleteOnArrivalDefault;
        }
        return config.hopliteAutoPickDeleteOnArrivalDefault == null
                || config.hopliteAutoPickDeleteOnArrivalDefault;
    }

    static boolean effectiveForSelection(boolean bulkEditActive, List<Waypoint> selection, Waypoint selected,
                                         ModConfig config) {
        // In bulk mode a null or empty selection, or one holding any unsupported waypoint, gives
        // true; otherwise the result is true only when every waypoint deletes on arrival.
        if (bulkEditActive) {
            if (selection == null || selection.isEmpty() || !selection.stream().allMatch(WaypointDeleteOnArrivalModel::supports)) {
                return true;
            }
            return selection.stream().allMatch(waypoint -> effective(waypoint, config));
        }
        return effective(selected, config);
    }

    static void setOverride(Waypoint waypoint, boolean enabled) {
        if (waypoint == null) {
            return;
        }
        waypoint.setDeleteOnArrivalOverride(enabled);
        // Also sets the waypoint's own auto-pick flag when only the client-side check recognises
        // it as auto-picked.
        if (!waypoint.isAutoPickWaypoint() && WaypointsClient.isAutoPickWaypoint(waypoint)) {
            waypoint.setAutoPickWaypoint(true);
        }
    }
}
