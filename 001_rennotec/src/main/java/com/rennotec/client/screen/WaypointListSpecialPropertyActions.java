/*
 * Reads and toggles three waypoint settings from the waypoint list's edit controls: whether a
 * clump is open for edits, delete-on-arrival, and a group's collapse distance. Each action works
 * either on the screen's bulk edit selection or on the single selected waypoint. It checks that
 * the type fits and the edit is not locked, pushes undo before changing anything, then saves
 * through WaypointsClient and refreshes the buttons. The toggles read their current state from the
 * same values the label methods use, and reset the button text from those labels right after the
 * change.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.Waypoint;

import java.util.List;

import net.minecraft.network.chat.Component;

final class WaypointListSpecialPropertyActions {
    private WaypointListSpecialPropertyActions() {
    }

    /**
     * Shows On only when the state can actually be edited. In bulk mode every selected waypoint
     * must be a clump, the edit must be unlocked and every clump must be open. A single selection
     * must be an unlocked, open clump. Every other case shows Off.
     */
    static Component openClumpLabel(WaypointListScreen screen) {
        if (screen.isBulkEditActive()) {
            if (!screen.bulkSelectionAllType(Waypoint.Type.CLUMP)) {
                return WaypointListDisplayText.onOffLabel("Clump Edits", false);
            }
            if (screen.isCurrentEditLocked()) {
                return WaypointListDisplayText.onOffLabel("Clump Edits", false);
            }
            boolean open = screen.currentBulkEditSelection().stream()
                    .allMatch(wp -> WaypointsClient.waypointManager.isClumpOpen(wp.getId()));
            return WaypointListDisplayText.onOffLabel("Clump Edits", open);
        }
        if (screen.selected != null && screen.selected.getType() == Waypoint.Type.CLUMP) {
            if (screen.isSelectedLockedIncludingContainers()) {
                return WaypointListDisplayText.onOffLabel("Clump Edits", false);
            }
            boolean open = WaypointsClient.waypointManager.isClumpOpen(screen.selected.getId());
            return WaypointListDisplayText.onOffLabel("Clump Edits", open);
        }
        return WaypointListDisplayText.onOffLabel("Clump Edits", false);
    }

    /**
     * Same test as openClumpLabel but without the lock check; null entries in a bulk selection
     * count as not open.
     */
    static boolean isCurrentClumpOpen(WaypointListScreen screen) {
        if (screen.isBulkEditActive()) {
            return screen.bulkSelectionAllType(Waypoint.Type.CLUMP)
                    && screen.currentBulkEditSelection().stream()
                            .allMatch(wp -> wp != null && WaypointsClient.waypointManager.isClumpOpen(wp.getId()));
        }
        return screen.selected != null
                && screen.selected.getType() == Waypoint.Type.CLUMP
                && WaypointsClient.waypointManager.isClumpOpen(screen.selected.getId());
    }

    /**
     * Flips the clump state as one value: if every selected clump is open all are closed,
     * otherwise all are opened. Example: with two of three clumps open, open is false and all
     * three are set open.
     */
    static void toggleOpenClump(WaypointListScreen screen) {
        if (screen.isBulkEditActive()) {
            if (!screen.bulkSelectionAllType(Waypoint.Type.CLUMP)) {
                return;
            }
            // A locked edit changes nothing but still refreshes the buttons.
            if (screen.isCurrentEditLocked()) {
                screen.updateActionButtons();
                return;
            }
            boolean open = screen.currentBulkEditSelection().stream()
                    .allMatch(wp -> WaypointsClient.waypointManager.isClumpOpen(wp.getId()));
            // Undo is pushed once, before any clump changes, covering the whole bulk toggle.
            screen.pushUndoState();
            for (Waypoint wp : screen.currentBulkEditSelection()) {
                if (wp != null) {
                    WaypointsClient.waypointManager.setClumpOpen(wp.getId(), !open);
                }
            }
            WaypointsClient.saveWaypoints();
            screen.openClumpToggleButton.setMessage(openClumpLabel(screen));
            screen.updateActionButtons();
            return;
        }
        if (screen.selected == null || screen.selected.getType() != Waypoint.Type.CLUMP) {
            return;
        }
        if (screen.isSelectedLockedIncludingContainers()) {
            screen.updateActionButtons();
            return;
        }
        boolean open = WaypointsClient.waypointManager.isClumpOpen(screen.selected.getId());
        screen.pushUndoState();
        WaypointsClient.waypointManager.setClumpOpen(screen.selected.getId(), !open);
        WaypointsClient.saveWaypoints();
        screen.openClumpToggleButton.setMessage(openClumpLabel(screen));
        screen.updateActionButtons();
    }

    static boolean selectedSupportsDeleteOnArrival(WaypointListScreen screen) {
        return WaypointDeleteOnArrivalModel.supports(screen.selected);
    }

    /**
     * The label and the toggle both take the effective value from WaypointDeleteOnArrivalModel,
     * given the bulk state, the selection, the single selection and the global config.
     */
    static boolean effectiveDeleteOnArrivalForSelected(WaypointListScreen screen) {
        return WaypointDeleteOnArrivalModel.effectiveForSelection(
                screen.isBulkEditActive(),
                screen.currentBulkEditSelection(),
                screen.selected,
                WaypointsClient.getConfig());
    }

    static Component deleteOnArrivalLabel(WaypointListScreen screen) {
        return WaypointListDisplayText.onOffLabel("Delete on arrival", effectiveDeleteOnArrivalForSelected(screen));
    }

    /**
     * Sets the opposite of the current effective value as an override on each waypoint. Bulk mode
     * needs a non-empty selection in which every waypoint supports the setting. A locked edit
     * returns without changing anything and without refreshing the buttons.
     */
    static void toggleDeleteOnArrival(WaypointListScreen screen) {
        if (screen.isBulkEditActive()) {
            List<Waypoint> selection = screen.currentBulkEditSelection();
            if (selection.isEmpty() || !selection.stream()
                    .allMatch(WaypointListSpecialPropertyActions::supportsDeleteOnArrival)) {
                return;
            }
            if (screen.isCurrentEditLocked()) {
                return;
            }
            boolean next = !effectiveDeleteOnArrivalForSelected(screen);
            screen.pushUndoState();
            for (Waypoint wp : selection) {
                if (wp == null) {
                    continue;
                }
                WaypointDeleteOnArrivalModel.setOverride(wp, next);
            }
            WaypointsClient.saveWaypoints();
            screen.deleteOnArrivalToggleButton.setMessage(deleteOnArrivalLabel(screen));
            screen.updateActionButtons();
            return;
        }
        if (!selectedSupportsDeleteOnArrival(screen) || screen.selected == null) {
            return;
        }
        if (screen.isSelectedLockedIncludingContainers()) {
            return;
        }
        boolean next = !effectiveDeleteOnArrivalForSelected(screen);
        screen.pushUndoState();
        WaypointDeleteOnArrivalModel.setOverride(screen.selected, next);
        WaypointsClient.saveWaypoints();
        screen.deleteOnArrivalToggleButton.setMessage(deleteOnArrivalLabel(screen));
        screen.updateActionButtons();
    }

    private static boolean supportsDeleteOnArrival(Waypoint wp) {
        return WaypointDeleteOnArrivalModel.supports(wp);
    }

    /**
     * The label receives the global distance, the slider value and whether the group being edited
     * carries its own override.
     */
    static Component groupCollapseDistanceLabel(WaypointListScreen screen, float value) {
        float global = WaypointsClient.getConfig().groupCollapseDistance;
        Waypoint anchor = screen.currentEditAnchor();
        boolean overridden = anchor != null
                && anchor.getType() == Waypoint.Type.GROUP
                && anchor.hasGroupCollapseDistanceOverride();
        return WaypointListDisplayText.groupCollapseDistanceLabel(global, value, overridden);
    }

    /**
     * Falls back to the global config distance when no group is being edited or the group has no
     * override.
     */
    static float getSelectedGroupCollapseDistance(WaypointListScreen screen) {
        float global = WaypointsClient.getConfig().groupCollapseDistance;
        Waypoint anchor = screen.currentEditAnchor();
        if (anchor == null || anchor.getType() != Waypoint.Type.GROUP) {
            return global;
        }
        return anchor.hasGroupCollapseDistanceOverride() ? anchor.getGroupCollapseDistanceOverride() : global;
    }

    /**
     * Stores a collapse distance for the edited groups. Bulk mode needs the bulk edit collection
     * to be groups, and a single selection must be a group. A locked edit only refreshes the
     * buttons.
     */
    static void setSelectedGroupCollapseDistance(WaypointListScreen screen, float value) {
        if (screen.isBulkEditActive()) {
            if (screen.currentBulkEditCollection() != EditCollection.GROUPS) {
                return;
            }
            if (screen.isCurrentEditLocked()) {
                screen.updateActionButtons();
                return;
            }
            float global = WaypointsClient.getConfig().groupCollapseDistance;
            // Non-finite input falls back to the global value; other input is clamped to 0..128. A
            // result within 0.0001 of the global value clears the override instead, so the group
            // follows the global setting. Example: with global 32, an input of 200 becomes an
            // override of 128, and 32 clears it.
            float clamped = Float.isFinite(value) ? Math.max(0.0f, Math.min(128.0f, value)) : global;
            screen.pushUndoStateForEditIfNeeded("group-collapse");
            for (Waypoint wp : screen.currentBulkEditSelection()) {
                if (wp == null) {
                    continue;
                }
                if (Math.abs(clamped - global) < 0.0001f) {
                    wp.clearGroupCollapseDistanceOverride();
                } else {
                    wp.setGroupCollapseDistanceOverride(clamped);
                }
            }
            WaypointsClient.saveWaypoints();
            screen.updateActionButtons();
            return;
        }
        if (screen.selected == null || screen.selected.getType() != Waypoint.Type.GROUP) {
            return;
        }
        if (screen.isSelectedLockedIncludingContainers()) {
            screen.updateActionButtons();
            return;
        }
        float global = WaypointsClient.getConfig().groupCollapseDistance;
        // Same clamping and clearing rule as the bulk branch, applied to the one selected group.
        float clamped = Float.isFinite(value) ? Math.max(0.0f, Math.min(128.0f, value)) : global;
        screen.pushUndoStateForEditIfNeeded("group-collapse");
        if (Math.abs(clamped - global) < 0.0001f) {
            screen.selected.clearGroupCollapseDistanceOverride();
        } else {
            screen.selected.setGroupCollapseDistanceOverride(clamped);
        }
        WaypointsClient.saveWaypoints();
        screen.updateActionButtons();
    }
}
