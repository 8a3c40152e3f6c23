/*
 * Finds the one name shared by a bulk selection, or reports that the names differ.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;

import java.util.List;

/** Resolves the shared name to show for a bulk-edit selection. */
final class WaypointBulkNameModel {
    private WaypointBulkNameModel() {
    }

    /**
     * Null names count as "", and null entries are skipped. ["A","A"] gives ("A", false),
     * ["A","B"] gives ("", true) and stops at the first mismatch, and a list of only nulls gives
     * ("", false).
     */
    static Result resolve(List<Waypoint> selection) {
        if (selection == null || selection.isEmpty()) {
            return new Result("", false);
        }

        String common = null;
        boolean mixed = false;
        for (Waypoint waypoint : selection) {
            if (waypoint == null) {
                continue;
            }
            String name = waypoint.getName() != null ? waypoint.getName() : "";
            if (common == null) {
                common = name;
            } else if (!common.equals(name)) {
                mixed = true;
                break;
            }
        }

        return new Result(mixed ? "" : (common != null ? common : ""), mixed);
    }

    record Result(String value, boolean mixed) {
    }
}
