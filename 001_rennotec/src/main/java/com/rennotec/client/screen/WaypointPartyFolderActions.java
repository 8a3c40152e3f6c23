/*
 * Adapts the list's delete button and delete flow for folders tied to a party or a shared folder.
 * updateButton relabels the button as Disband, Leave, Stop Sharing or Delete, and disables it
 * while a request for that party or folder is in flight. handleDeletion intercepts deletion of
 * such folders, asks for confirmation, and then calls the party or sharing service with a
 * callback. Two static fields hold the party id and the shared folder remote id that have a
 * request pending. They are set before the call and cleared in its callback, and they are shared
 * by every screen.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.compat.CompatId;
import com.rennotec.client.sharing.PartySyncService;
import com.rennotec.client.sharing.WaypointSharingService;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class WaypointPartyFolderActions {
    static final Identifier DISBAND_ICON = CompatId.of("rennotec", "textures/gui/icons/disband16.png");
    private static String pendingPartyId;
    private static String pendingSharedFolderId;

    private WaypointPartyFolderActions() {
    }

    /**
     * A folder counts as the party folder only while a party is present and the folder's id equals
     * the party's local folder id.
     */
    static boolean isPartyFolder(Waypoint folder, PartySyncService.Info party) {
        return folder != null && folder.getType() == Waypoint.Type.FOLDER
                && party.present() && folder.getId().equals(party.localFolderId());
    }

    static String actionLabel(Waypoint folder, PartySyncService.Info party) {
        // The party owner sees Disband, a member sees Leave, and any other folder shows Delete.
        return isPartyFolder(folder, party) ? party.owned() ? "Disband" : "Leave" : "Delete";
    }

    static String sharedActionLabel(WaypointSharingService.SharedFolderInfo shared) {
        return shared == null ? "Delete" : shared.owned() ? "Stop Sharing" : "Leave";
    }

    static void updateButton(WaypointListScreen screen) {
        if (!(screen.deleteButton instanceof UiButton button)) {
            return;
        }
        PartySyncService.Info party = PartySyncService.get().snapshot();
        WaypointSharingService.SharedFolderInfo shared = WaypointSharingService.get().sharedFolderFor(screen.selected);
        // Both special cases are suppressed during bulk edit, so the button falls back to Delete.
        boolean sharedFolder = !screen.isBulkEditActive() && shared != null;
        boolean partyFolder = !screen.isBulkEditActive() && isPartyFolder(screen.selected, party);
        String label = sharedActionLabel(sharedFolder ? shared : null);
        button.setMessage(Component.literal(partyFolder ? actionLabel(screen.selected, party) : label));
        button.withLeadingIcon(!partyFolder && !sharedFolder ? PresetLibraryScreen.DELETE_ICON : DISBAND_ICON);
        if (sharedFolder) {
            button.active = !shared.remoteId().equals(pendingSharedFolderId);
        }
        // Party state is applied last, so when a folder is both shared and the party folder, the
        // party's pending state decides whether the button is active.
        if (partyFolder) {
            button.active = !party.partyId().equals(pendingPartyId);
        }
        // An owner's shared folder already offers Stop Sharing on this button, so the separate
        // stop-sharing button is hidden.
        if (sharedFolder && shared.owned() && screen.stopSharingButton != null) {
            screen.stopSharingButton.visible = false;
            screen.stopSharingButton.active = false;
        }
    }

    static boolean handleDeletion(WaypointListScreen screen, List<Waypoint> selection) {
        // Shared folders are handled first, and party handling runs only when that step returns
        // false.
        if (handleSharedFolderLifecycle(screen, selection)) return true;
        PartySyncService.Info party = PartySyncService.get().snapshot();
        if (!party.present() || selection == null || selection.isEmpty()) return false;
        // The party folder is searched for in the expanded deletion set, not only in the direct
        // selection. If it is found but was not selected alone, the user is told to select it by
        // itself.
        List<Waypoint> expanded = WaypointListDeleteActions.expandSelectionForDeletion(selection);
        if (expanded.stream().noneMatch(folder -> isPartyFolder(folder, party))) return false;
        if (selection.size() != 1 || !isPartyFolder(selection.get(0), party)) {
            screen.showStatusToast("Select the party folder by itself to " + (party.owned() ? "disband" : "leave") + " it.");
            return true;
        }
        // A repeat request while the same party's request is pending is swallowed and reported as
        // handled.
        if (party.partyId().equals(pendingPartyId)) return true;
        String action = party.owned() ? "Disband" : "Leave";
        ScreenPopupHost.open(screen, new StyledConfirmPopupScreen(screen, Component.literal(action + " Party?"),
                Component.literal(party.owned()
                        ? "This removes the party and its temporary waypoints for everyone. Members will be notified."
                        : "You will leave the party and lose its temporary waypoints."), confirmed -> {
            if (!confirmed) return;
            PartySyncService service = PartySyncService.get();
            // The live snapshot is checked again after confirmation, because the party captured
            // when the popup opened may have changed while the popup was shown.
            if (!party.partyId().equals(service.snapshot().partyId())) {
                screen.showStatusToast("The party changed. Reopen its folder to try again.");
                return;
            }
            // The party is marked pending and the buttons are refreshed before the call, so the
            // button stays disabled until the callback clears the mark.
            pendingPartyId = party.partyId();
            screen.updateActionButtons();
            Consumer<WaypointSharingService.Result<String>> done = result -> {
                pendingPartyId = null;
                screen.showStatusToast(result.successful() ? result.value() : result.error());
                if (result.successful()) screen.enterCreateMode(true);
                screen.requestRefresh();
                screen.updateActionButtons();
            };
            if (party.owned()) service.disband(done);
            else service.leave(done);
        }, Component.literal(action + " Party"), Component.literal("Cancel")));
        return true;
    }

    /**
     * Returns true whenever a selected folder is shared, even when it only shows a hint or a
     * request is pending, so the party and plain delete paths never run for it. Only the first
     * shared folder found is considered.
     */
    private static boolean handleSharedFolderLifecycle(WaypointListScreen screen, List<Waypoint> selection) {
        if (selection == null || selection.isEmpty()) return false;
        WaypointSharingService sharing = WaypointSharingService.get();
        WaypointSharingService.SharedFolderInfo sharedFolder = selection.stream()
                .filter(waypoint -> waypoint != null && waypoint.getType() == Waypoint.Type.FOLDER)
                .map(sharing::sharedFolderFor).filter(Objects::nonNull).findFirst().orElse(null);
        if (sharedFolder == null) return false;
        if (sharedFolder.remoteId().equals(pendingSharedFolderId)) return true;
        String action = sharedFolder.owned() ? "stop sharing" : "leave it";
        if (selection.size() != 1 || !selection.get(0).getId().equals(sharedFolder.localFolderId())) {
            screen.showStatusToast("Select the shared folder by itself to " + action + ".");
            return true;
        }
        // Owners go through the share screen's stop-sharing confirmation, while members get a
        // leave confirmation here.
        if (sharedFolder.owned()) {
            WaypointShareScreen.confirmStopSharing(screen, selection.get(0), () -> {
                screen.enterCreateMode(true);
                screen.requestRefresh();
                screen.updateActionButtons();
            });
            return true;
        }
        ScreenPopupHost.open(screen, new StyledConfirmPopupScreen(screen, Component.literal("Leave Shared Folder?"), Component.literal("You will stop receiving updates. Your current copy will become a local folder."), confirmed -> {
            if (!confirmed) return;
            // The folder is marked pending before the leave call so updateButton disables the
            // button until the callback clears it.
            pendingSharedFolderId = sharedFolder.remoteId();
            screen.updateActionButtons();
            sharing.leaveFolder(sharedFolder, result -> {
                pendingSharedFolderId = null;
                screen.showStatusToast(result.successful() ? result.value() : result.error());
                if (result.successful()) screen.enterCreateMode(true);
                screen.requestRefresh();
            });
        }, Component.literal("Leave"), Component.literal("Cancel")));
        return true;
    }
}
