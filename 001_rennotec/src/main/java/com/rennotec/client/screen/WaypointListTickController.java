/*
 * Runs the waypoint list screen's per-tick upkeep, reading and writing the screen's shared flags
 * and fields directly. Each tick first commits due deletions, then handles a pending refresh and a
 * fold-animation rebuild. It then autosaves, updates create-coordinate hints, checks the live
 * waypoint hash, and refreshes invitation, party-folder and shared-folder state. A refresh that
 * the live check defers is picked up by the refresh branch at the start of the next tick.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;

final class WaypointListTickController {
    private WaypointListTickController() {
    }

    /**
     * The time in now drives the deletion commits and the live-check schedule, while the autosave
     * check reads the system clock itself.
     */
    static void tick(WaypointListScreen screen, long now) {
        WaypointListDeleteActions.commitDue(screen, now);
        if (screen.refreshRequested) {
            // The flag is cleared before the work, so a refresh requested during these calls waits
            // for the next tick.
            screen.refreshRequested = false;
            screen.applySearchFilter();
            screen.rebuildList();
            screen.updateActionButtons();
        }
        if (screen.foldAnimationRebuildPending) {
            // Unlike the refresh branch, this keeps the current filter result and only rebuilds
            // rows and buttons.
            screen.foldAnimationRebuildPending = false;
            screen.rebuildList();
            screen.updateActionButtons();
        }
        maybeAutoSave(screen);
        refreshCreateCoordHintsFromPlayer(screen);
        maybeRefreshLiveList(screen, now);
        refreshInvitationButton(screen);
        WaypointPartyFolderActions.updateButton(screen);
        if (screen.sharedFolderEditor != null) {
            screen.sharedFolderEditor.refreshRoster();
        }
    }

    private static void refreshInvitationButton(WaypointListScreen screen) {
        if (screen.invitationButton == null) {
            return;
        }
        int count = screen.currentInvitationCount();
        int incomingCount = screen.currentIncomingInvitationCount();
        // The button is touched only when either count changes, so an unchanged tick skips the
        // folder toggle update.
        if (count == screen.renderedInvitationCount && incomingCount == screen.renderedIncomingInvitationCount) {
            return;
        }
        screen.renderedInvitationCount = count;
        screen.renderedIncomingInvitationCount = incomingCount;
        // The button shows whenever count is above zero, unless the screen is map-editor-only. The
        // incoming count is tracked here only to detect changes.
        screen.invitationButton.visible = !screen.mapEditorOnly && count > 0;
        screen.updateFolderToggleButtonState();
    }

    static void persistUndoHistoryForCurrentContext(WaypointListScreen screen) {
        WaypointUndoHistoryStore.persistCurrent(screen.undoStack, screen.redoStack);
    }

    private static void maybeRefreshLiveList(WaypointListScreen screen, long now) {
        // Checks are throttled: nothing happens until now reaches the stored next-check time,
        // which is pushed forward before hashing.
        if (!WaypointListLiveHash.isCheckDue(now, screen.nextLiveRefreshCheckAtMs)) {
            return;
        }
        screen.nextLiveRefreshCheckAtMs = WaypointListLiveHash.nextCheckAt(now);
        WaypointListLiveHash.RefreshDecision decision = WaypointListLiveHash.evaluateChecked(
                screen.liveRefreshHash,
                () -> WaypointListLiveHash.compute(WaypointsClient.waypointManager)
        );
        // The stored hash is replaced even when no refresh is needed, so the next comparison
        // starts from the latest state.
        screen.liveRefreshHash = decision.liveRefreshHash();
        if (!decision.refreshNeeded()) {
            return;
        }
        // Defer the rebuild while the user is editing, dragging or has a context menu open.
        if (!screen.dirty && !screen.draggingActive && !screen.contextMenuOpen) {
            screen.applySearchFilter();
            screen.rebuildList();
            screen.updateActionButtons();
        } else {
            // The refreshRequested branch in tick runs this deferred refresh on the following
            // tick.
            screen.refreshRequested = true;
        }
    }

    private static void refreshCreateCoordHintsFromPlayer(WaypointListScreen screen) {
        // Hints follow the player only while nothing is selected and create hints are active, and
        // not when the screen was opened to create at a given block.
        if (screen.selected != null || !screen.createHintsActive || screen.initialCreatePos != null) {
            return;
        }
        // Without a client or a player there is no position for the hints to follow.
        if (screen.client() == null || screen.client().player == null) {
            return;
        }
        screen.applyCreateCoordHints(WaypointsClient.standingWaypointPos(screen.client().player));
    }

    private static void maybeAutoSave(WaypointListScreen screen) {
        // Wait until edits have settled for a short moment before saving.
        if (System.currentTimeMillis() - screen.lastDirtyAtMs < 250L) {
            return;
        }
        flushPendingConfig(screen);
        // Waypoints are saved only when the screen is dirty and an edit anchor exists. Otherwise
        // dirty stays set and the save is retried on later ticks.
        if (screen.dirty && screen.currentEditAnchor() != null) {
            WaypointsClient.saveWaypoints();
            screen.dirty = false;
            screen.updateActionButtons();
        }
    }

    /**
     * Saves the config only when the party personal folder colour flag is set, then clears the
     * flag, so one change leads to a single save.
     */
    static void flushPendingConfig(WaypointListScreen screen) {
        if (!screen.partyPersonalFolderColorDirty) {
            return;
        }
        WaypointsClient.saveConfig();
        screen.partyPersonalFolderColorDirty = false;
    }
}
