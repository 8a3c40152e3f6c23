/*
 * Decides whether list actions such as editing, visibility changes, creation, cutting and moving
 * are allowed, and returns a Decision that carries a user-facing reason on denial. Most checks go
 * through firstDenied, which applies a per-source rule to each selected waypoint and then a
 * destination rule. The source rule adds a personal party-folder check on top of
 * destinationReason. destinationReason denies when the waypoint sits in a shared folder the user
 * cannot edit, or is the party folder or a transient party waypoint while party editing is off.
 * Sharing and party state are read from their singleton services on every call.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.sharing.PartyPersonalFolderService;
import com.rennotec.client.sharing.PartySyncService;
import com.rennotec.client.sharing.WaypointSharingService;

import java.util.List;
import java.util.function.Function;

/** Permission checks for list mutations in shared and party folders. */
final class WaypointListMutationPolicy {
    static final String READ_ONLY_FOLDER_MESSAGE = "You don't have edit permissions in this folder.";
    static final String PARTY_HOST_ACCESS_MESSAGE = "A Patreon host or an online Patreon member is required to edit this Party Folder.";
    /**
     * decision returns this single instance for every null reason.
     */
    static final Decision ALLOWED = new Decision(true, null);

    private WaypointListMutationPolicy() {}

    /**
     * A null or empty selection is denied outright. With no destination the destination rule is
     * never called. includeDestinationChecks toggles the personal party-folder metadata check.
     */
    static Decision canMutate(
            WaypointManager waypointManager,
            List<Waypoint> sources,
            boolean includeDestinationChecks
    ) {
        if (sources == null || sources.isEmpty()) return new Decision(false, "Nothing selected.");
        return firstDenied(sources, source -> sourceReason(waypointManager, source, includeDestinationChecks), null,
                ignored -> null);
    }

    /** Folder entries themselves skip the source check for visibility changes. */
    static Decision canMutateVisibility(WaypointManager waypointManager, List<Waypoint> sources) {
        if (sources == null || sources.isEmpty()) return new Decision(false, "Nothing selected.");
        // Non-folder entries still get the full source check, including the personal-folder rule.
        return firstDenied(sources, source -> source != null && source.getType() == Waypoint.Type.FOLDER
                ? null : sourceReason(waypointManager, source, true), null, ignored -> null);
    }

    static Decision canCreateIn(Waypoint destination) {
        return decision(destinationReason(destination));
    }

    static Decision canCreateInActiveScope(WaypointListScreen screen) {
        return canCreateIn(WaypointListNavigationActions.activeInsertionContainer(screen));
    }

    /**
     * After the common checks, the root of a shared folder is refused with a pointer to Stop
     * Sharing or Leave. A party folder is refused with Disband when owned and Leave otherwise.
     */
    static Decision canCut(WaypointManager waypointManager, List<Waypoint> sources) {
        Decision common = canMutate(waypointManager, sources, true);
        if (!common.allowed()) return common;
        WaypointSharingService sharing = WaypointSharingService.get();
        PartySyncService.Info party = PartySyncService.get().snapshot();
        for (Waypoint source : sources) {
            WaypointSharingService.SharedFolderInfo shared = source != null && source.getType() == Waypoint.Type.FOLDER
                    ? sharing.sharedFolderFor(source) : null;
            if (shared != null) return new Decision(false,
                    shared.owned() ? "Use Stop Sharing for an owned Shared Folder." : "Use Leave for a received Shared Folder.");
            if (WaypointPartyFolderActions.isPartyFolder(source, party)) return new Decision(false,
                    "Use " + (party.owned() ? "Disband" : "Leave") + " for a Party Folder.");
        }
        return ALLOWED;
    }

    static Decision canMove(
            WaypointManager waypointManager,
            List<Waypoint> sources,
            Waypoint destination,
            boolean allowClientOwnedPartyRoot
    ) {
        // Only when the flag is set does the local party folder itself skip the source check. A
        // null source list is not denied here, so only the destination is judged.
        String clientFolderId = allowClientOwnedPartyRoot ? PartySyncService.get().snapshot().localFolderId() : null;
        return firstDenied(sources, source -> clientFolderId != null && clientFolderId.equals(source.getId()) ? null
                : sourceReason(waypointManager, source, true), destination, WaypointListMutationPolicy::destinationReason);
    }

    static Decision canMoveInto(WaypointManager waypointManager, List<Waypoint> sources, Waypoint destination) {
        Decision denied = firstDenied(sources, source -> sourceReason(waypointManager, source, true),
                destination, WaypointListMutationPolicy::destinationReason);
        // The per-source canAddMemberToFolder check runs only when the destination is a folder and
        // the common checks passed.
        if (!denied.allowed() || destination == null || destination.getType() != Waypoint.Type.FOLDER) return denied;
        for (Waypoint source : sources) {
            if (!waypointManager.canAddMemberToFolder(destination, source)) return new Decision(false, "Not allowed.");
        }
        return ALLOWED;
    }

    /**
     * Sources are checked in list order and the first reason wins. A null source gives "Not
     * allowed." without calling the rule. A null destination skips destinationRule.
     */
    static Decision firstDenied(
            List<Waypoint> sources,
            Function<Waypoint, String> sourceRule,
            Waypoint destination,
            Function<Waypoint, String> destinationRule
    ) {
        if (sources != null) {
            for (Waypoint source : sources) {
                String reason = source == null ? "Not allowed." : sourceRule.apply(source);
                if (reason != null) return new Decision(false, reason);
            }
        }
        return decision(destination == null ? null : destinationRule.apply(destination));
    }

    private static String sourceReason(WaypointManager waypointManager, Waypoint source, boolean includeDestinationChecks) {
        if (source == null) return "Not allowed.";
        if (includeDestinationChecks && !PartyPersonalFolderService.canEditCurrentFolderMetadata(waypointManager, source)) {
            return "Only this Party Folder member can change their personal folder.";
        }
        return destinationReason(source);
    }

    private static String destinationReason(Waypoint destination) {
        if (destination == null) return null;
        WaypointSharingService sharing = WaypointSharingService.get();
        WaypointSharingService.SharedFolderInfo info = sharing.containingSharedFolderFor(destination);
        if (info != null && !sharing.canEditFolder(info)) return READ_ONLY_FOLDER_MESSAGE;
        PartySyncService party = PartySyncService.get();
        PartySyncService.Info partyInfo = party.snapshot();
        // The destination counts as a party waypoint only while a party is present. When editing
        // is off, a paid owner gives the read-only message and otherwise the host-access message.
        boolean partyFolder = partyInfo.present() && (destination.getId().equals(partyInfo.localFolderId())
                || party.transientWaypointIds().contains(destination.getId()));
        if (partyFolder && !partyInfo.canEdit()) {
            return partyInfo.ownerPaid() ? READ_ONLY_FOLDER_MESSAGE : PARTY_HOST_ACCESS_MESSAGE;
        }
        return null;
    }

    private static Decision decision(String reason) {
        return reason == null ? ALLOWED : new Decision(false, reason);
    }

    record Decision(boolean allowed, String reason) {}
}
