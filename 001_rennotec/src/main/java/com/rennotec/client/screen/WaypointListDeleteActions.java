/*
 * Deletes waypoints from the list screen, with an optional short fade-out before the removal is
 * committed. The entry points expand the selection, check the mutation policy and ask for
 * confirmation when locked items are involved. They then hand off to beginDeleteAnimation, which
 * either deletes at once or stores the selection and a commit time on the screen. The screen's
 * pendingDeleteSelection, pendingDeleteCommitAtMs and deleteAnimStartAtMs fields are the shared
 * state: commitDue or flushPendingDeleteAnimation later clear them and call
 * deleteSelectionInternal, while rowAnimationState reads them to draw each fading row.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ColorUtil;
import com.rennotec.client.Waypoint;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

final class WaypointListDeleteActions {
    /**
     * Length of the row fade, which is also used as the commit delay and the input-block window,
     * so all three stay in step.
     */
    private static final long DELETE_ANIMATION_MS = 160L;

    private WaypointListDeleteActions() {
    }

    /**
     * Meant to be polled with the current time and does nothing until the stored commit time has
     * passed; a commit time of zero or less means nothing is pending.
     */
    static void commitDue(WaypointListScreen screen, long now) {
        if (screen.pendingDeleteCommitAtMs <= 0L || now < screen.pendingDeleteCommitAtMs) {
            return;
        }

        // State is reset before deleting so rows stop animating and a later poll cannot commit the
        // same selection a second time.
        screen.pendingDeleteCommitAtMs = 0L;
        screen.deleteAnimStartAtMs.clear();
        List<Waypoint> toDelete = screen.pendingDeleteSelection;
        screen.pendingDeleteSelection = null;
        if (toDelete != null && !toDelete.isEmpty()) {
            deleteSelectionInternal(screen, toDelete);
        }
    }

    static void beginDeleteAnimation(WaypointListScreen screen, List<Waypoint> selection) {
        if (selection == null || selection.isEmpty()) {
            return;
        }

        // An earlier delete that is still waiting is committed right away, so starting a new one
        // does not drop it.
        if (screen.pendingDeleteCommitAtMs > 0L
                && screen.pendingDeleteSelection != null
                && !screen.pendingDeleteSelection.isEmpty()) {
            deleteSelectionInternal(screen, screen.pendingDeleteSelection);
            screen.pendingDeleteSelection = null;
            screen.pendingDeleteCommitAtMs = 0L;
            screen.deleteAnimStartAtMs.clear();
        }

        // With animations off, the selection is deleted immediately and any leftover pending state
        // is reset.
        if (!UiAnimations.enabled()) {
            deleteSelectionInternal(screen, selection);
            screen.pendingDeleteSelection = null;
            screen.pendingDeleteCommitAtMs = 0L;
            screen.deleteAnimStartAtMs.clear();
            return;
        }

        long now = System.currentTimeMillis();
        screen.pendingDeleteSelection = selection;
        screen.pendingDeleteCommitAtMs = now + DELETE_ANIMATION_MS;
        screen.deleteAnimStartAtMs.clear();
        // Only waypoints with a non-blank id get a start time, because rowAnimationState looks
        // rows up by id; the others are still deleted at commit but are drawn without the fade.
        for (Waypoint wp : selection) {
            if (wp != null && wp.getId() != null && !wp.getId().isBlank()) {
                screen.deleteAnimStartAtMs.put(wp.getId(), now);
            }
        }
        screen.blockUiInputForMs(DELETE_ANIMATION_MS);
    }

    /**
     * Skips the popup unless the expanded selection contains something locked, directly or through
     * a container, and a client exists; with no client even locked items go straight to
     * beginDeleteAnimation. Party folder handling is tried first and can consume the request.
     */
    static void deleteSelection(WaypointListScreen screen, Supplier<Minecraft> minecraft, List<Waypoint> selection) {
        if (WaypointPartyFolderActions.handleDeletion(screen, selection)) {
            return;
        }
        if (selection.isEmpty()) {
            return;
        }

        // The policy and lock checks run on the expanded list, so items added by the expansion are
        // covered too.
        List<Waypoint> expanded = expandSelectionForDeletion(selection);
        WaypointListMutationPolicy.Decision permission = WaypointListMutationPolicy.canMutate(
                WaypointsClient.waypointManager,
            expanded,
            true);
        if (!permission.allowed()) {
            screen.showStatusToast(permission.reason());
            return;
        }

        boolean hasLocked = hasLockedForDeletion(expanded);
        Minecraft client = minecraft.get();
        if (hasLocked && client != null) {
            ScreenPopupHost.open(screen, new StyledConfirmPopupScreen(
                screen,
                    lockedDeleteTitle(selection),
                    lockedDeleteMessage(selection),
                    confirmed -> {
                        if (confirmed) {
                            beginDeleteAnimation(screen, expanded);
                        }
                    }));
            return;
        }

        beginDeleteAnimation(screen, expanded);
    }

    /**
     * Always asks before deleting, using the locked-specific message when needed, and does nothing
     * when there is no client. Unlike deleteSelection, a null selection is accepted here.
     */
    static void confirmDeleteSelection(WaypointListScreen screen, Supplier<Minecraft> minecraft, List<Waypoint> selection) {
        if (WaypointPartyFolderActions.handleDeletion(screen, selection)) {
            return;
        }

        Minecraft client = minecraft.get();
        if (selection == null || selection.isEmpty() || client == null) {
            return;
        }

        List<Waypoint> expanded = expandSelectionForDeletion(selection);
        WaypointListMutationPolicy.Decision permission = WaypointListMutationPolicy.canMutate(
                WaypointsClient.waypointManager,
                expanded,
                true);
        if (!permission.allowed()) {
            screen.showStatusToast(permission.reason());
            return;
        }

        boolean hasLocked = hasLockedForDeletion(expanded);

        // The title counts the user's own selection, not the expanded list: selecting 3 gives
        // "Delete 3 selected?" even if expansion adds more.
        String title = selection.size() == 1
                ? "Delete waypoint?"
                : "Delete " + selection.size() + " selected?";
        String msg = hasLocked
            ? lockedDeleteMessage(selection).getString()
            : "You can undo with Ctrl+Z.";

        ScreenPopupHost.open(screen, new StyledConfirmPopupScreen(
            screen,
                Component.literal(title),
                Component.literal(msg),
                confirmed -> {
                if (confirmed) {
                    beginDeleteAnimation(screen, expanded);
            }
        }));
    }

    /**
     * Returns without showing anything when no client exists. The confirmed branch pushes an undo
     * state before clearing, then saves and refreshes the screen in the same order as
     * clearUnlockedNow.
     */
    static void clearUnlocked(WaypointListScreen screen, Supplier<Minecraft> minecraft) {
        Minecraft client = minecraft.get();
        if (client == null) {
            return;
        }

        Component title = Component.literal("Clear unlocked waypoints?");
        Component desc = Component.literal("You can undo with Ctrl+Z.");

        StyledConfirmPopupScreen confirm = new StyledConfirmPopupScreen(screen, title, desc, confirmed -> {
            if (confirmed) {
                screen.pushUndoState();
                WaypointsClient.waypointManager.clearUnlocked();
                WaypointsClient.saveWaypoints();
                screen.enterCreateMode(true);
                screen.applySearchFilter();
                screen.rebuildList();
                screen.updateActionButtons();
            }
        });
        ScreenPopupHost.open(screen, confirm);
    }

    /**
     * Same steps as the confirmed branch of clearUnlocked, but without a popup; a null screen is
     * ignored.
     */
    static void clearUnlockedNow(WaypointListScreen screen) {
        if (screen == null) {
            return;
        }
        screen.pushUndoState();
        WaypointsClient.waypointManager.clearUnlocked();
        WaypointsClient.saveWaypoints();
        screen.enterCreateMode(true);
        screen.applySearchFilter();
        screen.rebuildList();
        screen.updateActionButtons();
    }

    static List<Waypoint> expandSelectionForDeletion(List<Waypoint> selection) {
        return WaypointDeletionSelectionService.expandSelectionForDeletion(
                selection,
                WaypointsClient.waypointManager);
    }

    static boolean hasLockedForDeletion(List<Waypoint> selection) {
        return WaypointListLockActions.anyLockedIncludingContainers(selection, WaypointsClient.waypointManager);
    }

    private static Component lockedDeleteTitle(List<Waypoint> selection) {
        return Component.literal(selection != null && selection.size() == 1
                ? "Delete locked waypoint?"
                : "Delete locked waypoints?");
    }

    /**
     * For a single item, the message names where the lock comes from: an enclosing folder or group
     * first, then the item itself being a folder or group, else a plain waypoint. Any other
     * selection size gets the generic plural text.
     */
    private static Component lockedDeleteMessage(List<Waypoint> selection) {
        if (selection != null && selection.size() == 1) {
            Waypoint w = selection.get(0);
            Waypoint owner = WaypointsClient.waypointManager.lockedContainerFor(w);
            // Skips an item that is its own lock holder and owners of type NORMAL or CLUMP; any
            // remaining owner type other than FOLDER is called a group.
            if (owner != null && owner != w && owner.getType() != Waypoint.Type.NORMAL
                    && owner.getType() != Waypoint.Type.CLUMP) {
                String type = owner.getType() == Waypoint.Type.FOLDER ? "folder" : "group";
                return Component.literal("This waypoint is inside a locked " + type + ". Are you sure that you want to delete it? You can undo with Ctrl+Z.");
            }
            if (w != null && w.getType() == Waypoint.Type.FOLDER) {
                return Component.literal("This folder is locked. Are you sure that you want to delete it? You can undo with Ctrl+Z.");
            }
            if (w != null && w.getType() == Waypoint.Type.GROUP) {
                return Component.literal("This group is locked. Are you sure that you want to delete it? You can undo with Ctrl+Z.");
            }
            return Component.literal("This waypoint is locked. Are you sure that you want to delete it? You can undo with Ctrl+Z.");
        }
        return Component.literal("Your selection includes locked waypoints. Are you sure that you want to delete them? You can undo with Ctrl+Z.");
    }

    /**
     * Returns NONE unless a delete is pending and the row's id has a start time. Progress t runs
     * from 0 to 1 over the animation length and is eased; at t=0 the scale is 1.0 with alpha 0,
     * and at t=1 the scale is 0.92 with alpha 210.
     */
    static RowAnimationState rowAnimationState(long pendingDeleteCommitAtMs,
                                               Map<String, Long> deleteAnimStartAtMs,
                                               Waypoint waypoint,
                                               long nowMs) {
        Long deleteStart = pendingDeleteCommitAtMs > 0L && waypoint != null
                ? deleteAnimStartAtMs.get(waypoint.getId())
                : null;
        if (deleteStart == null) {
            return RowAnimationState.NONE;
        }

        float t = (nowMs - deleteStart) / (float) DELETE_ANIMATION_MS;
        t = Mth.clamp(t, 0f, 1f);
        float deleteEase = UiAnimations.easeInCubic(t);
        float deleteScale = 1.0f - 0.08f * deleteEase;
        int overlayAlpha = ColorUtil.clampChannel(Math.round(210f * deleteEase));
        // Alpha goes in the top byte, over a fixed dark grey colour.
        int deleteOverlay = (overlayAlpha << 24) | 0x101010;
        return new RowAnimationState(true, deleteScale, deleteOverlay);
    }

    /**
     * Commits any pending delete at once; when nothing is pending it only resets the state. As in
     * commitDue, the state is cleared before deleting.
     */
    static void flushPendingDeleteAnimation(WaypointListScreen screen) {
        if (screen.pendingDeleteSelection == null || screen.pendingDeleteSelection.isEmpty()) {
            screen.pendingDeleteCommitAtMs = 0L;
            screen.deleteAnimStartAtMs.clear();
            screen.pendingDeleteSelection = null;
            return;
        }

        List<Waypoint> toDelete = screen.pendingDeleteSelection;
        screen.pendingDeleteSelection = null;
        screen.pendingDeleteCommitAtMs = 0L;
        screen.deleteAnimStartAtMs.clear();
        deleteSelectionInternal(screen, toDelete);
    }

    /**
     * Final deletion step, shared by the immediate and delayed paths. It checks the policy again
     * at commit time, pushes one undo state for the whole batch, removes each waypoint, saves
     * once, then refreshes the filter, selection, list and buttons.
     */
    static void deleteSelectionInternal(WaypointListScreen screen, List<Waypoint> selection) {
        if (selection == null || selection.isEmpty()) {
            return;
        }

        List<Waypoint> effective = selection;
        if (effective.isEmpty()) {
            return;
        }

        WaypointListMutationPolicy.Decision permission = WaypointListMutationPolicy.canMutate(
                WaypointsClient.waypointManager,
            effective,
            true);
        if (!permission.allowed()) {
            screen.showStatusToast(permission.reason());
            return;
        }

        screen.pushUndoState();
        // Computed before removal by comparing ids; if the waypoint shown in the details panel is
        // deleted, the screen switches to create mode afterwards.
        boolean removedSelected = screen.selected != null
            && effective.stream().anyMatch(w -> w.getId().equals(screen.selected.getId()));

        for (Waypoint w : effective) {
            WaypointsClient.waypointManager.removeWaypoint(w);
        }
        WaypointsClient.saveWaypoints();

        screen.applySearchFilter();
        screen.clearMultiSelection();
        screen.rebuildList();
        screen.updateActionButtons();
        if (removedSelected) {
            screen.enterCreateMode(true);
        }
    }

    /**
     * Immutable drawing values for one row; NONE means not deleting, unscaled, with a fully
     * transparent overlay.
     */
    static final class RowAnimationState {
        static final RowAnimationState NONE = new RowAnimationState(false, 1f, 0);

        private final boolean deleting;
        private final float scale;
        private final int overlayArgb;

        private RowAnimationState(boolean deleting, float scale, int overlayArgb) {
            this.deleting = deleting;
            this.scale = scale;
            this.overlayArgb = overlayArgb;
        }

        boolean deleting() {
            return deleting;
        }

        float scale() {
            return scale;
        }

        int overlayArgb() {
            return overlayArgb;
        }
    }
}
