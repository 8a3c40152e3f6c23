/*
 * Chooses which waypoints a label-style edit shows or changes. All three methods treat the screen
 * as in bulk mode only when the selection is non-null, non-empty and has an edit collection;
 * otherwise they fall back to the single selected waypoint.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;

import java.util.List;

final class WaypointListStyleTargets {
    private WaypointListStyleTargets() {
    }

    /**
     * In bulk mode the lock checked is the current-edit lock; in single mode it is the selected
     * waypoint's lock, which includes its containers.
     */
    static Waypoint singleEditable(List<Waypoint> bulkSelection, EditCollection bulkCollection,
            boolean currentEditLocked, boolean bulkSelectionSupportsLabels, Waypoint representative,
            Waypoint selected, boolean selectedLockedIncludingContainers) {
        if (bulkSelection != null && !bulkSelection.isEmpty() && bulkCollection != null) {
            if (currentEditLocked || !bulkSelectionSupportsLabels) return null;
            return representative;
        }
        if (selected == null || selectedLockedIncludingContainers) return null;
        return selected;
    }

    /**
     * No lock checks apply here, because a displayed target only needs to be readable.
     */
    static Waypoint singleDisplayed(List<Waypoint> bulkSelection, EditCollection bulkCollection,
            boolean bulkSelectionSupportsLabels, Waypoint representative, Waypoint selected) {
        if (bulkSelection != null && !bulkSelection.isEmpty() && bulkCollection != null) {
            return bulkSelectionSupportsLabels ? representative : null;
        }
        return selected;
    }

    /**
     * Folders and null entries are dropped from a bulk list. Every return value is an unmodifiable
     * list, so callers must copy it before adding to it.
     */
    static List<Waypoint> editableList(List<Waypoint> bulkSelection, EditCollection bulkCollection,
            boolean currentEditLocked, boolean bulkSelectionSupportsLabels, Waypoint singleEditableTarget) {
        if (bulkSelection != null && !bulkSelection.isEmpty() && bulkCollection != null) {
            if (currentEditLocked || !bulkSelectionSupportsLabels) return List.of();
            return bulkSelection.stream()
                    .filter(waypoint -> waypoint != null && waypoint.getType() != Waypoint.Type.FOLDER)
                    .toList();
        }
        return singleEditableTarget != null ? List.of(singleEditableTarget) : List.of();
    }
}
