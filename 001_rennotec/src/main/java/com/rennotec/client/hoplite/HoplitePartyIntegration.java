/*
 * Mirrors the player's party on one game server (the host hoplite.gg or any of its subdomains)
 * into a shared Party Folder kept by PartySyncService. Chat system messages, party-list scans and
 * outgoing commands update a static HoplitePartyState roster. On each tick call that roster is
 * compared with the backend snapshot, and the first step that applies is taken before the pass
 * returns: accept a hidden invitation, claim or repair ownership, remove a stale member, invite a
 * missing one, or create a folder. Kick, leave, disband and promote send server commands, then
 * wait for a chat confirmation or a 10-second deadline that tick checks. All state is static and
 * is wiped when the connection or the enabled flag changes, and async callbacks compare a captured
 * generation so results from an older session are dropped.
 */
package com.rennotec.client.hoplite;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.ServerFeaturePolicy;
import com.rennotec.client.compat.ClientMessageCompat;
import com.rennotec.client.sharing.PartySyncService;
import com.rennotec.client.sharing.SharingAuthService;
import com.rennotec.client.sharing.WaypointSharingService;
import com.rennotec.client.util.LocalPlayerIdentity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;

public final class HoplitePartyIntegration {
    /**
     * Lifetime of entries in INVITED and FOLDER_INVITED. Tick drops entries 60 seconds old or
     * older, and hasRecentInvite uses the same window to decide whether an empty roster may still
     * be waiting for an invited player to join.
     */
    private static final long FOLDER_INVITE_RETRY_MS = 60_000L;

    /**
     * Roster built from chat and party-list scans. Every method here reads members, leader,
     * display names and offline tracking from it.
     */
    private static final HoplitePartyState STATE = new HoplitePartyState();
    /**
     * Lowercase friend names from the chat friend-list scan. A complete scan replaces the set and
     * a partial scan only adds to it.
     */
    private static final Set<String> FRIENDS = new HashSet<>();
    /**
     * Lowercase name mapped to the time a native party invite was seen, whether from a typed
     * command, an invite chat line or a linked invite.
     */
    private static final Map<String, Long> INVITED = new HashMap<>();
    /**
     * Lowercase name mapped to the time a folder-only invite was sent. A failed invite is
     * back-dated so that it expires sooner and is retried.
     */
    private static final Map<String, Long> FOLDER_INVITED = new HashMap<>();
    /**
     * Count of folder invite attempts per name, passed to invitationRetryDelay. It is cleared when
     * the player joins or shows up in the backend member list.
     */
    private static final Map<String, Integer> FOLDER_INVITE_ATTEMPTS = new HashMap<>();
    /**
     * Pending kicks keyed by lowercase name. Each entry is finished by a chat confirmation, by the
     * folder removal callback, by its deadline in tick, or by failRemovals.
     */
    private static final Map<String, Removal> REMOVALS = new HashMap<>();
    /**
     * Lowercase names, both native and display forms, that chat reported as removed. Names are
     * taken out again when a roster lists them or they rejoin, and staleFolderMember receives the
     * set.
     */
    private static final Set<String> CONFIRMED_DEPARTED_MEMBERS = new HashSet<>();
    /**
     * Ids of hidden party invitations that were present when a party scan succeeded.
     * hideManagedInvitations does not request another roster check for these alone.
     */
    private static final Set<String> VERIFIED_PARTY_INVITATIONS = new HashSet<>();
    /**
     * Records when a full party list was last parsed. Its fresh(now) check gates adoption,
     * claiming, repair and removal, and it is invalidated whenever chat or a command may have
     * changed the roster.
     */
    private static final HoplitePartyRosterAuthority ROSTER_AUTHORITY = new HoplitePartyRosterAuthority();
    /**
     * Incoming PARTY-type invitations withheld from the visible list, so that acceptInvitation can
     * answer them automatically.
     */
    private static List<WaypointSharingService.Invitation> hiddenInvitations = List.of();
    private static LeaveRequest leaveRequest;
    private static DisbandRequest disbandRequest;
    private static TransferRequest transferRequest;
    /**
     * True while a backend ownership transfer call is outstanding. While it is set, tick does not
     * expire transferRequest and no second transfer is started.
     */
    private static boolean transferInFlight;
    /**
     * Compared by reference with the current connection and level in tick to notice a reconnect or
     * a world change.
     */
    private static Object connection;
    private static Object level;
    /**
     * Earliest time in milliseconds at which tick may start its next backend step. Zero means the
     * next tick.
     */
    private static long nextAction;
    /**
     * Time at which a queued party-list scan becomes due. It is only meaningful while
     * partyCheckQueued is true.
     */
    private static long partyCheckAt;
    /**
     * Incremented on reset and on party departure. Async callbacks capture it and return early on
     * mismatch, so their results cannot touch a newer session.
     */
    private static long generation;
    /**
     * Counter bumped on any visible roster change, so UI code can redraw by comparing revisions.
     */
    private static long partyUiRevision;
    /**
     * Consecutive failed party scans, which select the retry delay in partyScanFinished.
     */
    private static int partyScanFailures;
    /**
     * Consecutive failed folder creations; creationRetryDelay backs off from 60 seconds to 5
     * minutes after the second.
     */
    private static int creationFailures;
    /**
     * Number of backend lookups made while waiting for an accepted folder to appear in the
     * snapshot.
     */
    private static int acceptedPartyLookups;
    /**
     * True while a folder removal, folder invite or folder creation call is outstanding. Tick
     * starts no new step while it is set.
     */
    private static boolean pending;
    /**
     * True while an invitation response is outstanding. Tick returns early while it is set.
     */
    private static boolean accepting;
    private static boolean wasEnabled;
    /**
     * Set once a roster shows both a leader and members. After that, an empty roster counts as a
     * departure even if an invite is recent.
     */
    private static boolean linkedPartyConfirmed;
    private static boolean partyCheckQueued;
    /**
     * Makes confirmNativeDeparture run its teardown only once per departure. It is cleared again
     * when a roster contains a local alias.
     */
    private static boolean nativeDepartureConfirmed;
    /**
     * Set when the folder ended or the local identity changed. It blocks tick's folder steps and
     * ownership transfers until a fresh party list arrives.
     */
    private static boolean awaitingFolderRoster;
    /**
     * Sender and id of an invitation accepted through the backend. They are cleared once the
     * snapshot shows that party id or the retries run out.
     */
    private static String acceptedLeader = "";
    private static String acceptedPartyId = "";
    /**
     * Leader named by the latest promotion message. Tick clears it once the native and backend
     * leaders both agree with it.
     */
    private static String confirmedPromotedLeader = "";
    /**
     * Friend-scan callback waiting for the chat scanner to become free. It is retried on each
     * tick.
     */
    private static Runnable queuedFriends;

    private HoplitePartyIntegration() {}

    /**
     * Requires both a server entry and a loaded level. Example: "Play.Hoplite.gg:25565" becomes
     * "play.hoplite.gg" and matches, while "nothoplite.gg" fails because a subdomain needs the
     * leading dot.
     */
    public static boolean active() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getCurrentServer() == null || mc.level == null) return false;
        String host = mc.getCurrentServer().ip.toLowerCase(Locale.ROOT).split(":", 2)[0];
        return host.equals("hoplite.gg") || host.endsWith(".hoplite.gg");
    }

    /**
     * Active server plus both config switches. A null config counts as disabled.
     */
    private static boolean enabled() {
        ModConfig cfg = WaypointsClient.getConfig();
        return active() && cfg != null && cfg.hopliteEnabled && cfg.hoplitePartyManagement;
    }

    /**
     * Lowercase account name, the form used for keys in every map and set here. selfDisplayName
     * keeps the original case for display and commands.
     */
    private static String self() {
        return Minecraft.getInstance().getUser().getName().toLowerCase(Locale.ROOT);
    }

    private static String selfDisplayName() {
        return Minecraft.getInstance().getUser().getName();
    }

    /**
     * All names the local player may appear under. Leadership and membership checks use this set
     * rather than self alone.
     */
    private static Set<String> selfAliases() {
        return LocalPlayerIdentity.keys(Minecraft.getInstance());
    }

    /**
     * Immutable copy, so callers cannot change the scanned set.
     */
    public static Set<String> friends() {
        return Set.copyOf(FRIENDS);
    }

    /**
     * Empty unless the integration is enabled and the roster has been seen at least once.
     */
    public static List<String> partyMembers() {
        return enabled() && STATE.known() ? STATE.memberNames() : List.of();
    }

    /**
     * Lowercased before lookup, so a mixed-case name still matches the lowercase keys.
     */
    public static boolean partyMemberDeparted(String username) {
        return enabled()
            && username != null
            && CONFIRMED_DEPARTED_MEMBERS.contains(username.toLowerCase(Locale.ROOT));
    }

    public static long partyUiRevision() {
        return partyUiRevision;
    }

    public static long offlineUntil(String username) {
        return enabled() ? STATE.offlineUntil(username) : 0L;
    }

    public static boolean disconnectConfirmed(String username) {
        return enabled() && STATE.disconnectConfirmed(username);
    }

    /**
     * True if any current member has a confirmed disconnect.
     */
    public static boolean hasConfirmedDisconnects() {
        return enabled()
            && STATE.members().stream()
            .anyMatch(STATE::disconnectConfirmed);
    }

    /**
     * Feeds each name-to-time observation into the roster, and bumps the UI revision only when the
     * offline revision actually changed.
     */
    public static void observeConnected(Map<String, Long> observations) {
        if (!enabled()) return;
        long before = STATE.offlineRevision();
        observations.forEach(STATE::observeConnected);
        if (before != STATE.offlineRevision()) partyUiRevision++;
    }

    public static boolean suppressScanSound() {
        return HopliteMenuScan.suppressSound();
    }

    /**
     * Names from the tab list, lowercased. The set is empty when there is no connection.
     */
    public static Set<String> lobbyPlayers() {
        Set<String> names = new HashSet<>();
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() != null) {
            for (PlayerInfo player : mc.getConnection().getOnlinePlayers()) {
                names.add(player.getProfile().name().toLowerCase(Locale.ROOT));
            }
        }
        return Set.copyOf(names);
    }

    /**
     * Off the server the callback still runs, deferred through mc.execute. If the chat scanner is
     * busy, the callback is queued and tick retries it; a null callback becomes a no-op so that
     * queuedFriends stays non-null and marks the pending scan.
     */
    public static void refreshFriends(Runnable callback) {
        if (!active()) {
            if (callback != null) Minecraft.getInstance().execute(callback);
            return;
        }
        if (!HopliteChatListScan.startFriends(callback)) {
            queuedFriends = callback != null ? callback : () -> {};
        }
    }

    /**
     * A complete scan replaces the set, so friends that were removed disappear; a partial scan
     * only adds names.
     */
    static void observeFriends(Set<String> friends, boolean complete) {
        if (complete) FRIENDS.clear();
        FRIENDS.addAll(friends);
    }

    /**
     * Applies a full party-list scan. Snapshots taken before acceptPartyRoster let the method tell
     * what changed and bump the UI revision only then.
     */
    static void roster(List<HoplitePartyState.Member> members) {
        if (!enabled()) return;
        Set<String> beforeMembers = STATE.members();
        List<String> beforeNames = STATE.memberNames();
        String beforeLeader = STATE.leader();
        long beforeOffline = STATE.offlineRevision();
        STATE.acceptPartyRoster(members);
        // A real roster has arrived, so tick and transfer confirmation may resume.
        awaitingFolderRoster = false;
        CONFIRMED_DEPARTED_MEMBERS.removeAll(STATE.members());
        // Seeing the local player in the roster means any earlier departure no longer holds.
        if (STATE.members().stream().anyMatch(selfAliases()::contains)) nativeDepartureConfirmed = false;
        // retainAll drops counts for names that left, and the loop resets counts for names that
        // just joined, so a rejoining player starts again from the first attempt.
        if (!beforeMembers.equals(STATE.members())) {
            FOLDER_INVITE_ATTEMPTS.keySet().retainAll(STATE.members());
            for (String member : STATE.members()) {
                if (!beforeMembers.contains(member)) FOLDER_INVITE_ATTEMPTS.remove(member);
            }
        }
        HoplitePartyDiagnostics.roster("party list", STATE, selfAliases());
        if (!beforeMembers.equals(STATE.members())
            || !beforeNames.equals(STATE.memberNames())
            || !beforeLeader.equals(STATE.leader())
            || beforeOffline != STATE.offlineRevision()) {
            partyUiRevision++;
        }
        // Marks the roster as freshly authoritative, which tick's removal, claim and repair rules
        // require.
        ROSTER_AUTHORITY.observed(System.currentTimeMillis());
        if (!STATE.leader().isEmpty() && !STATE.members().isEmpty()) linkedPartyConfirmed = true;
        // Example: the leader invites Bob and a scan returns an empty party within 60 seconds,
        // before Bob accepts; with no confirmed party yet, this is not treated as a departure.
        if (STATE.members().isEmpty()
            && (linkedPartyConfirmed
            || !HoplitePartyRosterSync.hasRecentInvite(
            INVITED,
            System.currentTimeMillis(),
            FOLDER_INVITE_RETRY_MS))) {
            // A pending disband or a folder owned by this player turns the departure into a
            // disband of the folder.
            confirmNativeDeparture(disbandRequest != null
                || PartySyncService.get().snapshot().owned());
        }
        requestReconciliation();
    }

    /**
     * Retries a failed scan after 1.5 s, 5 s and then 15 s. From the fourth failure on, it only
     * retries every 30 s while a folder roster is awaited. Example: a fifth failure with
     * awaitingFolderRoster false queues nothing.
     */
    static void partyScanFinished(boolean successful) {
        if (successful) {
            partyScanFailures = 0;
            // Invitations that were hidden during a successful scan are marked verified, so
            // hideManagedInvitations stops asking for checks because of them.
            for (WaypointSharingService.Invitation invite : hiddenInvitations) {
                VERIFIED_PARTY_INVITATIONS.add(invite.id());
            }
        } else if (++partyScanFailures <= 3) {
            requestPartyCheck(switch (partyScanFailures) {
                case 1 -> 1_500L;
                case 2 -> 5_000L;
                default -> 15_000L;
            });
        } else if (awaitingFolderRoster) {
            requestPartyCheck(30_000L);
        }
    }

    public static void menuContent(int id) {
        HopliteMenuScan.content(id);
    }

    /**
     * Watches commands the player sends. Example: "p invite Steve" splits into three parts and
     * records "steve" in INVITED with the current time.
     */
    public static void outgoingCommand(String command) {
        if (!enabled()) return;
        String value = command.toLowerCase(Locale.ROOT);
        String[] parts = value.trim().split("\\s+");
        if (parts.length == 3
            && (parts[0].equals("party") || parts[0].equals("p"))
            && parts[1].equals("invite")
            && parts[2].matches("[a-z0-9_]{3,16}")) {
            INVITED.put(parts[2], System.currentTimeMillis());
        }
        // Commands that may change the roster schedule a check 750 ms later. Authority is kept
        // while a leave, disband or kick is pending, because those have their own confirmation
        // path.
        if (HoplitePartyState.requiresRosterVerification(value)) {
            if (leaveRequest == null && disbandRequest == null && REMOVALS.isEmpty()) {
                ROSTER_AUTHORITY.invalidate();
            }
            requestPartyCheck(750L);
        }
    }

    public static boolean openMenu(ClientboundOpenScreenPacket packet) {
        return HopliteMenuScan.open(packet);
    }

    public static boolean closeMenu(int id) {
        return HopliteMenuScan.closed(id);
    }

    /**
     * Normalized text goes to the chat list scanner and the menu scanner; the return value is true
     * if either reports the line as its own. Party tracking runs only when enabled.
     */
    public static boolean systemMessage(Component message) {
        if (!active()) return false;
        String text = HoplitePartyState.normalize(message.getString());
        boolean listResponse = HopliteChatListScan.system(text);
        if (enabled()) {
            Set<String> before = STATE.members();
            String beforeLeader = STATE.leader();
            String beforeAcceptedInviter = STATE.acceptedInviter();
            boolean beforeAllInvite = STATE.allInviteEnabled();
            long beforeOffline = STATE.offlineRevision();
            long eventAt = System.currentTimeMillis();
            String invitedPlayer = HoplitePartyState.invitedPlayer(text);
            // A chat invite notice counts like a typed invite for the 60-second window.
            if (!invitedPlayer.isEmpty()) INVITED.put(invitedPlayer, eventAt);
            String removedMember = HoplitePartyState.removedMember(text);
            // When the removed name is a local alias, that alias is passed so that the state sees
            // the local player as the one removed; otherwise the display name is passed.
            String eventSelf = selfAliases().contains(removedMember)
                ? removedMember
                : selfDisplayName();
            STATE.acceptSystemMessage(text, eventSelf);
            // An identity change voids promotion tracking and roster authority. Both scans are
            // cancelled and a new check is queued, and folder actions wait for that roster.
            if (HoplitePartyState.confirmsLocalIdentityChange(text)) {
                confirmedPromotedLeader = "";
                awaitingFolderRoster = true;
                ROSTER_AUTHORITY.invalidate();
                HopliteChatListScan.cancelParty();
                HopliteMenuScan.cancelPartyScan();
                requestPartyCheck(750L);
                partyUiRevision++;
            }
            String joinedMember = HoplitePartyState.joinedMember(text);
            // A join undoes an earlier departure mark and resets the folder invite count for that
            // player.
            if (!joinedMember.isEmpty()) {
                CONFIRMED_DEPARTED_MEMBERS.remove(joinedMember);
                FOLDER_INVITE_ATTEMPTS.remove(joinedMember);
                STATE.confirmLocalLeadership(
                    STATE.displayName(joinedMember),
                    selfAliases(),
                    selfDisplayName());
            }
            if (!removedMember.isEmpty()) {
                CONFIRMED_DEPARTED_MEMBERS.add(removedMember);
                // The backend display form is also stored, so a departure check by either name
                // matches.
                CONFIRMED_DEPARTED_MEMBERS.add(PartySyncService.get().displayUsername(removedMember)
                    .toLowerCase(Locale.ROOT));
                INVITED.remove(removedMember);
                FOLDER_INVITED.remove(removedMember);
                FOLDER_INVITE_ATTEMPTS.remove(removedMember);
            }
            if (STATE.members().stream().anyMatch(selfAliases()::contains)) {
                nativeDepartureConfirmed = false;
            }
            String promotedLeader = HoplitePartyState.promotedLeader(text);
            // A promotion message starts or confirms a folder ownership transfer to the promoted
            // player.
            if (!promotedLeader.isEmpty()) {
                confirmedPromotedLeader = promotedLeader;
                confirmLinkedTransfer(promotedLeader);
            }
            if (!STATE.leader().isEmpty() && !STATE.members().isEmpty()) {
                linkedPartyConfirmed = true;
            }
            if (STATE.known() && STATE.members().isEmpty()) HopliteMenuScan.cancelPartyScan();
            // Departure is confirmed only when the roster is known, empty, and the message either
            // says the party ended or removed the local player.
            if (STATE.known()
                && STATE.members().isEmpty()
                && (HoplitePartyState.confirmsPartyEnded(text) || selfAliases().contains(removedMember))) {
                confirmNativeDeparture(disbandRequest != null
                    || HoplitePartyState.confirmsDisband(text));
            }
            // A change in membership, leader or accepted inviter makes the current authority
            // stale, so a fresh scan is queued if members remain and a backend sync is requested.
            if (!before.equals(STATE.members())
                || !beforeLeader.equals(STATE.leader())
                || !beforeAcceptedInviter.equals(STATE.acceptedInviter())) {
                ROSTER_AUTHORITY.invalidate();
                HopliteChatListScan.cancelParty();
                if (!STATE.members().isEmpty()) requestPartyCheck(750L);
                requestReconciliation();
            }
            // Only kicks of players who are not backend members finish here. For backend members,
            // the entry stays until tick's folder removal callback or the deadline.
            Removal confirmedRemoval = REMOVALS.get(removedMember);
            if (confirmedRemoval != null && !confirmedRemoval.backendMember()) {
                REMOVALS.remove(removedMember);
                confirmedRemoval.callback().accept(WaypointSharingService.Result.success(
                    removedMember + " was removed from the Hoplite party."));
            }
            boolean partyStateChanged = !before.equals(STATE.members())
                || !beforeLeader.equals(STATE.leader())
                || !beforeAcceptedInviter.equals(STATE.acceptedInviter())
                || beforeAllInvite != STATE.allInviteEnabled()
                || beforeOffline != STATE.offlineRevision();
            if (partyStateChanged) {
                partyUiRevision++;
                HoplitePartyDiagnostics.roster("chat", STATE, selfAliases());
            }
            // Offline changes are pushed to the backend at once.
            if (beforeOffline != STATE.offlineRevision()) {
                PartySyncService.get().requestImmediateSync();
            }
            // Any relevant event clears the backoff, so the next tick can react immediately.
            if (partyStateChanged
                || !invitedPlayer.isEmpty()
                || !promotedLeader.isEmpty()
                || !removedMember.isEmpty()) {
                nextAction = 0L;
            }
        }
        return listResponse || HopliteMenuScan.system(text);
    }

    /**
     * Resets everything when the connection object or the enabled flag changes, runs both
     * scanners, retries queued friend scans, expires pending requests, and finally runs the folder
     * reconciliation steps.
     */
    public static void tick(Minecraft mc) {
        Object current = active() ? mc.getConnection() : null;
        Object currentLevel = active() ? mc.level : null;
        boolean on = enabled();
        // Reference comparison, so any reconnect counts as new, even to the same host. Pending
        // requests are failed so their callers are not left waiting.
        if (current != connection || on != wasEnabled) {
            connection = current;
            level = currentLevel;
            wasEnabled = on;
            generation++;
            STATE.reset();
            FRIENDS.clear();
            INVITED.clear();
            FOLDER_INVITED.clear();
            FOLDER_INVITE_ATTEMPTS.clear();
            partyUiRevision++;
            CONFIRMED_DEPARTED_MEMBERS.clear();
            nativeDepartureConfirmed = false;
            awaitingFolderRoster = false;
            VERIFIED_PARTY_INVITATIONS.clear();
            HoplitePartyDiagnostics.reset();
            hiddenInvitations = List.of();
            ROSTER_AUTHORITY.invalidate();
            pending = false;
            accepting = false;
            acceptedLeader = "";
            acceptedPartyId = "";
            acceptedPartyLookups = 0;
            linkedPartyConfirmed = false;
            confirmedPromotedLeader = "";
            partyScanFailures = 0;
            creationFailures = 0;
            nextAction = 0L;
            partyCheckAt = 0L;
            partyCheckQueued = false;
            HopliteChatListScan.cancel();
            failRemovals("Party connection changed. Please try again.");
            failLinkedLeave("Party connection changed. Please try again.");
            failLinkedDisband("Party connection changed. Please try again.");
            failLinkedTransfer("Party connection changed. Please try again.");
            if (on) requestPartyCheck(1_500L);
        } else if (on && currentLevel != level) {
            level = currentLevel;
            requestPartyCheck(750L);
        }

        HopliteMenuScan.tick(mc);
        HopliteChatListScan.tick(mc);
        // A queued friend callback runs at once if the server is no longer active; otherwise it is
        // cleared only when the scan actually starts.
        if (queuedFriends != null) {
            Runnable callback = queuedFriends;
            if (!active()) {
                queuedFriends = null;
                mc.execute(callback);
            } else if (HopliteChatListScan.startFriends(callback)) {
                queuedFriends = null;
            }
        }
        if (!on) return;
        long now = System.currentTimeMillis();
        // The due check stays queued until the chat scanner accepts it.
        if (partyCheckQueued
            && now >= partyCheckAt
            && HopliteChatListScan.startParty()) {
            partyCheckQueued = false;
        }
        // Iterates over a copy of the keys, since expired entries are removed inside the loop.
        for (String name : List.copyOf(REMOVALS.keySet())) {
            if (now >= REMOVALS.get(name).deadline()) {
                Removal removal = REMOVALS.remove(name);
                removal.callback().accept(WaypointSharingService.Result.failure(
                    "Hoplite did not confirm the kick. No folder member was removed."));
            }
        }
        if (leaveRequest != null && now >= leaveRequest.deadline) {
            LeaveRequest request = leaveRequest;
            leaveRequest = null;
            request.callback.accept(WaypointSharingService.Result.failure(
                "Hoplite did not confirm leaving. You remain in the Party Folder."));
        }
        if (disbandRequest != null && now >= disbandRequest.deadline) {
            DisbandRequest request = disbandRequest;
            disbandRequest = null;
            request.callback.accept(WaypointSharingService.Result.failure(
                "Hoplite did not confirm the disband. The Party Folder was kept."));
        }
        // A transfer whose backend call is still running is not expired here; its callback settles
        // it.
        if (transferRequest != null
            && !transferInFlight
            && now >= transferRequest.deadline) {
            TransferRequest request = transferRequest;
            transferRequest = null;
            request.callback.accept(WaypointSharingService.Result.failure(
                "Hoplite did not confirm the ownership transfer. The Party Folder was not transferred."));
        }
        // A pending disband stops all folder work until it resolves.
        if (disbandRequest != null) return;
        if (pending || leaveRequest != null || now < nextAction || !STATE.known()) return;
        PartySyncService party = PartySyncService.get();
        PartySyncService.Info info = party.snapshot();
        // Empty roster: treat it as a departure unless an invite from the last minute may still
        // fill it and no party was confirmed yet.
        if (STATE.members().isEmpty()) {
            if (linkedPartyConfirmed
                || !HoplitePartyRosterSync.hasRecentInvite(INVITED, now, FOLDER_INVITE_RETRY_MS)) {
                confirmNativeDeparture(info.owned());
            }
            return;
        }
        // Waits while a fresh folder roster is expected or the backend is still cleaning up a
        // native party.
        if (awaitingFolderRoster || party.nativePartyCleanupPending()) return;

        String linked = linkedPartyId();
        // The accepted invitation's party has shown up in a non-local snapshot, so it is linked
        // and the accept tracking ends.
        if (!acceptedPartyId.isEmpty()
            && acceptedPartyId.equals(info.partyId())
            && !info.localOnly()) {
            link(info.partyId());
            acceptedLeader = "";
            acceptedPartyId = "";
            acceptedPartyLookups = 0;
            linked = info.partyId();
        }
        Set<String> localNames = selfAliases();
        // Leader name mapped onto the local canonical name when it is one of the local aliases.
        String canonicalLeader = LocalPlayerIdentity.canonicalSelf(
            STATE.displayName(STATE.leader()),
            selfDisplayName(),
            localNames);
        // Promotion tracking ends once the promoted name, the native leader and the backend owner
        // all match, ignoring case.
        if (info.present()
            && !info.localOnly()
            && party.onCurrentNetwork()
            && promotionReconciled(
            party.displayUsername(LocalPlayerIdentity.canonicalSelf(
                confirmedPromotedLeader,
                self(),
                localNames)),
            party.displayUsername(canonicalLeader),
            info.owner())) {
            confirmedPromotedLeader = "";
        }
        boolean confirmedTransfer = HoplitePartyRosterSync.confirmedTransferAway(
            canonicalLeader,
            self(),
            LocalPlayerIdentity.canonicalSelf(confirmedPromotedLeader, self(), localNames));
        INVITED.entrySet().removeIf(entry -> now - entry.getValue() >= FOLDER_INVITE_RETRY_MS);
        FOLDER_INVITED.entrySet().removeIf(entry -> now - entry.getValue() >= FOLDER_INVITE_RETRY_MS);

        Set<String> observedMembers = new HashSet<>(STATE.members());
        // While local is leader, players invited in the last minute count as observed, so folder
        // invites can go out before they join.
        if (localNames.contains(STATE.leader())) observedMembers.addAll(INVITED.keySet());
        Set<String> canonicalRoster = HoplitePartyRosterSync.canonicalRoster(
            observedMembers,
            localNames,
            self());
        boolean leader = localNames.contains(STATE.leader());
        // Keeps a local folder shell mirroring the roster with display names; the snapshot is
        // re-read because the shell call may change it.
        if (canonicalRoster.contains(self()) && !STATE.leader().isBlank()) {
            party.ensureLocalShell(
                canonicalLeader,
                canonicalRoster.stream()
                    .map(name -> name.equals(self()) ? selfDisplayName() : STATE.displayName(name))
                    .toList(),
                leader);
            info = party.snapshot();
        } else if (STATE.members().isEmpty()) {
            party.clearLocalShell();
            info = party.snapshot();
        }
        // Matches roster names to backend member names through displayUsername, so aliases are not
        // treated as missing or stale.
        Set<String> memberRoster = HoplitePartyRosterSync.reconcileAcceptedAliases(
            canonicalRoster,
            info.owner(),
            info.members(),
            party::displayUsername);
        // Links an unlinked or mismatched backend folder only if its owner is the native leader
        // and its members fit the roster.
        if (HoplitePartyRosterSync.canAdoptParty(
            linked,
            info.partyId(),
            ROSTER_AUTHORITY.fresh(now))
            && info.present()
            && !info.localOnly()
            && party.onCurrentNetwork()
            && info.owner().equalsIgnoreCase(party.displayUsername(canonicalLeader))
            && HoplitePartyRosterSync.containsFolderMembers(memberRoster, info.members())) {
            link(info.partyId());
            linked = info.partyId();
        }
        // True only when the snapshot is the linked, non-local folder on the current network.
        boolean tracked = info.present()
            && !info.localOnly()
            && info.partyId().equals(linked)
            && party.onCurrentNetwork();
        if (!info.localOnly() && info.present()) creationFailures = 0;

        boolean authoritativeRoster = ROSTER_AUTHORITY.fresh(now);
        // A paused cloud folder can be recovered by accepting an invitation that replaces it; this
        // only happens when no accept is already being tracked.
        boolean recoverPausedParty = party.onCurrentNetwork()
            && acceptedPartyId.isEmpty()
            && HoplitePartyRosterSync.canRecoverPausedParty(
            info.localOnly(),
            info.present(),
            info.status(),
            authoritativeRoster,
            party.displayUsername(canonicalLeader),
            info.owner());
        if (recoverPausedParty
            && !accepting
            && canonicalRoster.contains(self())) {
            acceptInvitation(true);
        }
        if (accepting) return;

        // Claims a coordinated folder whose ownership matches the native leader, then hands off to
        // the transfer path and ends this pass.
        if (acceptedPartyId.isEmpty()
            && backendPartyCallsAvailable(info)
            && party.onCurrentNetwork()
            && (linked.isBlank() || tracked)
            && HoplitePartyRosterSync.shouldClaimCoordinatedParty(
            canonicalLeader,
            localNames,
            info.owner(),
            info.members(),
            canonicalRoster,
            info.canCoordinate(),
            authoritativeRoster)) {
            if (linked.isBlank()) link(info.partyId());
            confirmLinkedTransfer(STATE.leader());
            return;
        }

        // A confirmed promotion away from self, or an ownership mismatch, starts a transfer to the
        // native leader.
        if (acceptedPartyId.isEmpty()
            && tracked
            && backendPartyCallsAvailable(info)
            && !transferInFlight
            && (confirmedTransfer
            || HoplitePartyRosterSync.shouldRepairFolderLeadership(
            party.displayUsername(canonicalLeader),
            localNames,
            info.owner(),
            info.members(),
            info.owned(),
            authoritativeRoster))) {
            confirmLinkedTransfer(STATE.leader());
            return;
        }

        // The accepted party is not in the snapshot yet; each retry forces a sync and waits 3
        // seconds. Once retries are refused, tracking is dropped.
        if (!acceptedPartyId.isEmpty() && !acceptedPartyId.equals(info.partyId())) {
            if (HoplitePartyRosterSync.shouldRetryAcceptedParty(
                acceptedLeader,
                acceptedPartyLookups,
                true)) {
                acceptedPartyLookups++;
                party.requestImmediateSync();
                nextAction = now + 3_000L;
                return;
            }
            HoplitePartyDiagnostics.decision(
                "stopped accepted folder recovery after three backend lookups");
            acceptedLeader = "";
            acceptedPartyId = "";
        }

        // With no cloud folder, a roster containing self tries to accept a hidden invitation.
        if ((info.localOnly() || !info.present()) && !accepting && canonicalRoster.contains(self())) acceptInvitation(false);
        if (accepting) return;

        // This branch runs when a cloud folder already exists or creation is not allowed; it is
        // used to keep the folder's members matched to the roster.
        if (!info.localOnly() && info.present()
            || !HoplitePartyRosterSync.canCreateParty(
            canonicalLeader,
            canonicalRoster,
            self(),
            SharingAuthService.get().snapshot().paid())) {
            if (info.canCoordinate() && party.onCurrentNetwork()) {
                // Membership edits need the tracked folder and a resolved native roster.
                if (!tracked || !party.nativeRosterResolved()) return;
                boolean unresolvedAliases = HoplitePartyRosterSync.hasUnresolvedAliases(
                    memberRoster,
                    info.owner(),
                    info.members());
                // Anyone already in the backend member list no longer needs invite attempts.
                for (String member : info.members()) {
                    FOLDER_INVITE_ATTEMPTS.remove(member.toLowerCase(Locale.ROOT));
                }
                // Removal requires a fresh roster with every alias resolved, and it also consults
                // confirmed departures.
                Optional<String> staleMember = HoplitePartyRosterSync.staleFolderMember(
                    memberRoster,
                    info.owner(),
                    info.members(),
                    ROSTER_AUTHORITY.fresh(now) && !unresolvedAliases,
                    CONFIRMED_DEPARTED_MEMBERS);
                if (staleMember.isPresent()) {
                    String name = staleMember.get();
                    pending = true;
                    long epoch = generation;
                    // After the generation check, this clears pending, waits a second, and
                    // completes any kick waiting on this name.
                    party.removeMemberFromFolder(name, result -> {
                        if (epoch != generation) return;
                        pending = false;
                        nextAction = System.currentTimeMillis() + 1_000L;
                        Removal removal = REMOVALS.remove(name.toLowerCase(Locale.ROOT));
                        if (removal != null) removal.callback().accept(result);
                    });
                    return;
                }
                // Unresolved aliases could make a present member look missing, so no invite goes
                // out.
                if (unresolvedAliases) return;
                Optional<String> missingMember = HoplitePartyRosterSync.missingFolderMember(
                    memberRoster,
                    info.owner(),
                    info.members(),
                    FOLDER_INVITED,
                    now,
                    FOLDER_INVITE_RETRY_MS);
                if (missingMember.isPresent()) {
                    String name = missingMember.get();
                    // Example: a first failed attempt with a retry delay d completes at time t,
                    // and the entry is then stored as t minus 60 s plus d, so it expires d after t
                    // instead of 60 s after.
                    int attempt = FOLDER_INVITE_ATTEMPTS.merge(name, 1, Integer::sum);
        FOLDER_INVITED.put(name, now);
        pending = true;
        long epoch = generation;
        party.inviteFolderOnly(name, result -> {
            if (epoch != generation) return;
            pending = false;
            long completedAt = System.currentTimeMillis();
            long retryDelay = HoplitePartyRosterSync.invitationRetryDelay(attempt);
            if (!result.successful()) {
                FOLDER_INVITED.put(
                    name,
                    completedAt - FOLDER_INVITE_RETRY_MS + retryDelay);
            }
            nextAction = completedAt + 1_000L;
            if (result.successful()) requestReconciliation();
        });
        return;
                }
            }
            return;
        }
        // Creation needs a waypoint manager; the new folder is owned by the canonical leader.
        if (WaypointsClient.waypointManager == null) return;
        pending = true;
        long epoch = generation;
        party.create(
            null,
            HoplitePartyRosterSync.initialFolderInvitees(canonicalLeader, self()),
            canonicalLeader,
            result -> {
            if (epoch != generation) return;
            pending = false;
            if (result.successful()) {
                PartySyncService.Info activated = party.snapshot();
                // Success counts only if the activated folder is cloud-backed and owned by the
                // leader; otherwise the attempt counts as a failure and backs off.
                if (!activated.localOnly()
                    && activated.owner().equalsIgnoreCase(canonicalLeader)) {
                    creationFailures = 0;
                    nextAction = System.currentTimeMillis() + 1_000L;
                    link(activated.partyId());
                    HoplitePartyDiagnostics.decision(
                        "Sponsored Party Folder activated for " + STATE.leader());
                } else {
                    creationFailures++;
                    nextAction = System.currentTimeMillis() + creationRetryDelay();
                    HoplitePartyDiagnostics.decision(
                        "Existing Party Folder belongs to a different Hoplite party");
                }
            } else {
                creationFailures++;
                nextAction = System.currentTimeMillis() + creationRetryDelay();
                HoplitePartyDiagnostics.decision(
                    "Party Folder creation delayed: " + result.error());
                party.requestImmediateSync();
            }
        });
    }

    /**
     * Answers a hidden party invitation only once the inviter is confirmed as leader and is in the
     * roster. With replacingCloudParty, only the exact owner account is accepted.
     */
    private static void acceptInvitation(boolean replacingCloudParty) {
        WaypointSharingService sharing = WaypointSharingService.get();
        String confirmedOwner = HoplitePartyRosterSync.confirmedInvitationOwner(
            STATE.leader(),
            STATE.acceptedInviter());
        String ownerAccount = PartySyncService.get().displayUsername(confirmedOwner);
        Set<String> localNames = selfAliases();
        boolean localMemberConfirmed = STATE.members().stream().anyMatch(localNames::contains);
        if (confirmedOwner.isEmpty()) {
            HoplitePartyDiagnostics.decision(
                "waiting to accept folder invitation: Hoplite leader is unknown");
            return;
        }
        if (!STATE.members().contains(confirmedOwner.toLowerCase(Locale.ROOT))) {
            HoplitePartyDiagnostics.decision(
                "waiting to accept folder invitation: confirmed owner is absent from roster");
            return;
        }

        // Only incoming PARTY invitations are candidates. The first candidate that matches is
        // answered and the loop returns.
        List<WaypointSharingService.Invitation> candidates = hiddenInvitations.stream()
            .filter(invite -> invite.incoming()
                && invite.type() == WaypointSharingService.InvitationType.PARTY)
            .toList();
        if (candidates.isEmpty()) {
            HoplitePartyDiagnostics.decision(
                "waiting to accept folder invitation: backend invitation is absent");
            return;
        }
        for (WaypointSharingService.Invitation invite : candidates) {
            if (replacingCloudParty && !invite.sender().equalsIgnoreCase(ownerAccount)) continue;
            if (!HoplitePartyRosterSync.invitationOwnerMatches(
                invite.sender(),
                ownerAccount,
                candidates.size(),
                localMemberConfirmed)) continue;
            HoplitePartyDiagnostics.decision(
                "accepting folder invitation from " + invite.sender());
            accepting = true;
            long epoch = generation;
            String leader = invite.sender();
            sharing.respondToInvitation(invite, true, result -> {
                if (epoch != generation) return;
                accepting = false;
                // Success or failure, tick waits 3 seconds before its next step.
                nextAction = System.currentTimeMillis() + 3_000L;
                if (result.successful()) {
                    HoplitePartyDiagnostics.decision(
                        "folder invitation accepted from " + leader);
                    acceptedLeader = leader;
                    acceptedPartyId = invite.id();
                    acceptedPartyLookups = 1;
                    // The accepted invitation is dropped from the hidden list so it is not
                    // answered twice.
                    hiddenInvitations = hiddenInvitations.stream()
                        .filter(value -> !value.id().equals(invite.id()))
                        .toList();
                    requestReconciliation();
                } else {
                    HoplitePartyDiagnostics.decision(
                        "folder invitation failed: " + result.error());
                }
            });
            return;
        }
    }

    /**
     * While enabled, incoming PARTY invitations are stored for automatic acceptance, and
     * verification ids are trimmed to those still present. If the player cannot accept yet and one
     * is unverified, a party check is queued at once. Every PARTY invitation is removed from the
     * returned list in both cases.
     */
    public static List<WaypointSharingService.Invitation> hideManagedInvitations(
        List<WaypointSharingService.Invitation> invitations) {
        if (!enabled()) {
            hiddenInvitations = List.of();
            return visibleInvitations(invitations);
        }
        hiddenInvitations = invitations.stream()
            .filter(invite -> invite.incoming()
                && invite.type() == WaypointSharingService.InvitationType.PARTY)
            .toList();
        HoplitePartyDiagnostics.invitations(hiddenInvitations);
        Set<String> currentIds = hiddenInvitations.stream()
            .map(WaypointSharingService.Invitation::id)
            .collect(Collectors.toSet());
        VERIFIED_PARTY_INVITATIONS.retainAll(currentIds);
        boolean localMemberConfirmed = STATE.members().stream().anyMatch(selfAliases()::contains);
        boolean readyToAccept = localMemberConfirmed
            && !HoplitePartyRosterSync.confirmedInvitationOwner(
            STATE.leader(),
            STATE.acceptedInviter()).isEmpty();
        if (!readyToAccept
            && hiddenInvitations.stream()
            .anyMatch(invite -> !VERIFIED_PARTY_INVITATIONS.contains(invite.id()))) {
            requestPartyCheck(0L);
        }
        return visibleInvitations(invitations);
    }

    /**
     * Keeps only invitations that are not PARTY type.
     */
    static List<WaypointSharingService.Invitation> visibleInvitations(
        List<WaypointSharingService.Invitation> invitations) {
        return invitations.stream()
            .filter(invite -> invite.type() != WaypointSharingService.InvitationType.PARTY)
            .toList();
    }

    public static boolean allowsInvitationResponse(
        WaypointSharingService.Invitation invitation,
        boolean accept) {
        return allowsInvitationResponse(invitation, accept, enabled());
    }

    /**
     * Declining is always allowed for a non-null invitation; accepting a PARTY invitation needs
     * management enabled.
     */
    static boolean allowsInvitationResponse(
        WaypointSharingService.Invitation invitation,
        boolean accept,
        boolean managed) {
        return invitation != null
            && (!accept
            || invitation.type() != WaypointSharingService.InvitationType.PARTY
            || managed);
    }

    /**
     * True for a local-only folder, or for a cloud folder whose id is the one linked to this
     * account.
     */
    public static boolean managesLinkedParty() {
        PartySyncService.Info info = PartySyncService.get().snapshot();
        return enabled()
            && info.present()
            && (info.localOnly() || info.partyId().equals(linkedPartyId()));
    }

    public static boolean canInviteLinkedParty() {
        if (!managesLinkedParty()) return false;
        return STATE.canInvite(selfAliases());
    }

    /**
     * A warp needs the mod allowed by server policy, an owned linked folder, local leadership, an
     * intact party and no pending transfer, leave or disband.
     */
    public static boolean canExecutePartyWarp() {
        return ServerFeaturePolicy.allowsMod()
            && managesLinkedParty()
            && PartySyncService.get().snapshot().owned()
            && selfAliases().contains(STATE.leader())
            && !nativeDepartureConfirmed
            && !transferInFlight
            && transferRequest == null
            && leaveRequest == null
            && disbandRequest == null;
    }

    public static void executePartyWarp() {
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg == null || !cfg.hopliteAllowPartyWarp) return;
        executeOwnPartyWarp();
    }

    /**
     * Returns false without sending anything when the checks fail or there is no connection.
     */
    public static boolean executeOwnPartyWarp() {
        Minecraft mc = Minecraft.getInstance();
        if (!canExecutePartyWarp() || mc.getConnection() == null) return false;
        mc.getConnection().sendCommand("p warp");
        return true;
    }

    /**
     * True only for a non-blank leader that is among the given local aliases.
     */
    static boolean canManageInvites(String leader, Set<String> localAliases) {
        return leader != null
            && !leader.isBlank()
            && localAliases != null
            && localAliases.contains(leader);
    }

    /**
     * Deferred to the client thread. It checks ownership, the folder id and the name format, then
     * records both invite times before sending the native invite.
     */
    public static void inviteLinkedPlayer(String partyId, String username) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;
        mc.execute(() -> {
            PartySyncService.Info info = PartySyncService.get().snapshot();
            if (!managesLinkedParty()
                || !info.owned()
                || !info.partyId().equals(partyId)
                || !STATE.canInvite(selfAliases())
                || mc.getConnection() == null
                || username == null
                || !username.matches("[A-Za-z0-9_]{3,16}")) return;
            long now = System.currentTimeMillis();
            String target = username.toLowerCase(Locale.ROOT);
            FOLDER_INVITED.put(target, now);
            INVITED.put(target, now);
            mc.getConnection().sendCommand("party invite " + username);
        });
    }

    /**
     * A false return tells the caller to take another path: the party is not managed, or the local
     * leader can use backend calls. True means the callback was completed here.
     */
    public static boolean inviteLinkedMember(
        String partyId,
        String username,
        Consumer<WaypointSharingService.Result<String>> callback) {
        PartySyncService.Info info = PartySyncService.get().snapshot();
        if (!managesLinkedParty() || !info.partyId().equals(partyId)) return false;
        if (selfAliases().contains(STATE.leader()) && backendPartyCallsAvailable(info)) {
            return false;
        }
        if (!canInviteLinkedParty()) {
            callback.accept(WaypointSharingService.Result.failure(
                "The Hoplite party host must enable /p allinvite before members can invite players."));
            return true;
        }
        String target = username == null ? "" : username.trim();
        if (!target.matches("[A-Za-z0-9_]{3,16}")
            || WaypointSharingService.isLocalUsername(target)) {
            callback.accept(WaypointSharingService.Result.failure("That player cannot be invited."));
            return true;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null) {
            callback.accept(WaypointSharingService.Result.failure("Connect to Hoplite before inviting players."));
            return true;
        }
        // The success callback fires as soon as the command is sent; it does not wait for the
        // invite to be accepted.
        INVITED.put(target.toLowerCase(Locale.ROOT), System.currentTimeMillis());
        mc.getConnection().sendCommand("party invite " + target);
        callback.accept(WaypointSharingService.Result.success(
            target + " was invited to the Hoplite party."));
        return true;
    }

    /**
     * Sends a native kick and records a 10-second Removal. False means the caller should handle it
     * instead, for example when the name is not in the roster.
     */
    public static boolean removeLinkedMember(
        String username,
        Consumer<WaypointSharingService.Result<String>> callback) {
        PartySyncService.Info info = PartySyncService.get().snapshot();
        if (!enabled() || !managesLinkedParty()) return false;
        if (!selfAliases().contains(STATE.leader())) {
            callback.accept(WaypointSharingService.Result.failure(
                "Only the confirmed Hoplite party leader can remove members."));
            return true;
        }
        String name = username.toLowerCase(Locale.ROOT);
        if (!STATE.members().contains(name)) return false;
        if (!username.matches("[A-Za-z0-9_]{3,16}")
            || name.equals(self())
            || REMOVALS.containsKey(name)) {
            callback.accept(WaypointSharingService.Result.failure("That member cannot be removed right now."));
            return true;
        }
        // If the player is a backend member, the pending kick is settled by tick's folder removal
        // rather than by the chat confirmation.
        boolean backendMember = backendPartyCallsAvailable(info)
            && info.members().stream()
            .anyMatch(member -> member.equalsIgnoreCase(username));
        REMOVALS.put(name, new Removal(
            System.currentTimeMillis() + 10_000L,
            backendMember,
            callback));
        Minecraft.getInstance().getConnection().sendCommand("party kick " + username);
        return true;
    }

    public static boolean transferLinkedOwnership(
        String username,
        Consumer<WaypointSharingService.Result<String>> callback) {
        PartySyncService.get().snapshot();
        if (!managesLinkedParty()) return false;
        if (!selfAliases().contains(STATE.leader())) {
            callback.accept(WaypointSharingService.Result.failure(
                "Only the confirmed Hoplite party leader can transfer ownership."));
            return true;
        }
        // The target must be a valid name, another roster member, and no transfer may be pending.
        // The promote command's confirmation arrives through systemMessage and
        // confirmLinkedTransfer.
        String target = username == null ? "" : username.trim();
        String key = target.toLowerCase(Locale.ROOT);
        if (!target.matches("[A-Za-z0-9_]{3,16}")
            || selfAliases().contains(key)
            || !STATE.members().contains(key)
            || transferRequest != null
            || transferInFlight
            || Minecraft.getInstance().getConnection() == null) {
            callback.accept(WaypointSharingService.Result.failure("That member cannot receive ownership right now."));
            return true;
        }
        transferRequest = new TransferRequest(
            key,
            System.currentTimeMillis() + 10_000L,
            callback);
        Minecraft.getInstance().getConnection().sendCommand("p promote " + target);
        return true;
    }

    /**
     * Only non-owners leave; the request is completed by confirmNativeDeparture or expires after
     * 10 seconds.
     */
    public static boolean leaveLinkedParty(Consumer<WaypointSharingService.Result<String>> callback) {
        PartySyncService.Info info = PartySyncService.get().snapshot();
        if (!enabled() || !info.present() || info.owned() || !managesLinkedParty()) {
            return false;
        }
        if (leaveRequest != null) {
            callback.accept(WaypointSharingService.Result.failure(
                "Leaving the Hoplite party is already in progress."));
            return true;
        }
        leaveRequest = new LeaveRequest(System.currentTimeMillis() + 10_000L, callback);
        Minecraft.getInstance().getConnection().sendCommand("party leave");
        return true;
    }

    /**
     * Only the confirmed local leader may disband; completion comes through confirmNativeDeparture
     * with disband true, or the deadline.
     */
    public static boolean disbandLinkedParty(Consumer<WaypointSharingService.Result<String>> callback) {
        PartySyncService.Info info = PartySyncService.get().snapshot();
        if (!enabled() || !info.present() || !managesLinkedParty()) {
            return false;
        }
        if (!selfAliases().contains(STATE.leader())) {
            callback.accept(WaypointSharingService.Result.failure(
                "Only the confirmed Hoplite party leader can disband the party."));
            return true;
        }
        if (disbandRequest != null) {
            callback.accept(WaypointSharingService.Result.failure(
                "Disbanding the Hoplite party is already in progress."));
            return true;
        }
        long now = System.currentTimeMillis();
        disbandRequest = new DisbandRequest(now + 10_000L, callback);
        Minecraft.getInstance().getConnection().sendCommand("party disband");
        return true;
    }

    /**
     * Tears down party tracking once per departure. Bumping the generation drops all in-flight
     * callbacks, then pending leave and disband callers get the backend result.
     */
    private static void confirmNativeDeparture(boolean disband) {
        awaitingFolderRoster = false;
        if (nativeDepartureConfirmed) return;
        nativeDepartureConfirmed = true;
        LeaveRequest leaving = leaveRequest;
        DisbandRequest disbanding = disbandRequest;
        leaveRequest = null;
        disbandRequest = null;
        generation++;
        pending = false;
        accepting = false;
        acceptedLeader = "";
        acceptedPartyId = "";
        acceptedPartyLookups = 0;
        linkedPartyConfirmed = false;
        confirmedPromotedLeader = "";
        creationFailures = 0;
        nextAction = 0L;
        partyCheckQueued = false;
        INVITED.clear();
        FOLDER_INVITED.clear();
        FOLDER_INVITE_ATTEMPTS.clear();
        CONFIRMED_DEPARTED_MEMBERS.clear();
        hiddenInvitations = List.of();
        VERIFIED_PARTY_INVITATIONS.clear();
        HopliteChatListScan.cancelParty();
        HopliteMenuScan.cancelPartyScan();
        failRemovals("The Hoplite party ended.");
        failLinkedTransfer("The Hoplite party ended.");
        // The link is cleared so that a later party is not taken for this one.
        if (!linkedPartyId().isBlank()) link("");
        PartySyncService.get().confirmNativePartyEnded(disband, result -> {
            if (leaving != null) leaving.callback.accept(result);
            if (disbanding != null) disbanding.callback.accept(result);
        });
    }

    /**
     * Skipped while the folder roster is awaited, while a transfer is running, or when the
     * promoted name is not a member. A pending request for a different target is failed.
     */
    private static void confirmLinkedTransfer(String promotedLeader) {
        if (awaitingFolderRoster) return;
        if (transferInFlight
            || promotedLeader == null
            || promotedLeader.isBlank()) return;
        PartySyncService.Info info = PartySyncService.get().snapshot();
        if (!managesLinkedParty()
            || STATE.members().stream()
            .noneMatch(member -> member.equalsIgnoreCase(promotedLeader))) return;

        TransferRequest request = transferRequest;
        if (request != null && !request.username.equalsIgnoreCase(promotedLeader)) {
            transferRequest = null;
            request.callback.accept(WaypointSharingService.Result.failure(
                "Hoplite promoted a different member. Refreshing Party Folder ownership."));
            request = null;
        }

        // Without backend calls, a matching request succeeds on the native promotion alone.
        if (!backendPartyCallsAvailable(info)) {
            if (request != null && transferRequest == request) {
                transferRequest = null;
                request.callback.accept(WaypointSharingService.Result.success(
                    promotedLeader + " now leads the Hoplite party."));
            }
            nextAction = 0L;
            requestReconciliation();
            return;
        }

        transferInFlight = true;
        TransferRequest matched = request;
        long epoch = generation;
        PartySyncService.get().transferFolderOwnership(
            PartySyncService.get().displayUsername(
                LocalPlayerIdentity.canonicalSelf(STATE.displayName(promotedLeader))),
            result -> {
            if (epoch != generation) return;
            transferInFlight = false;
            // Back off longer after a failed transfer before the next action.
            nextAction = System.currentTimeMillis() + (result.successful() ? 1_000 : 10_000);
            if (result.successful()) confirmedPromotedLeader = "";
            HoplitePartyDiagnostics.decision(result.successful()
                ? "Party Folder leadership transferred to " + promotedLeader
                : "Party Folder leadership transfer failed for "
                + promotedLeader + ": " + result.error());
            // Only the request that started this call is completed; an unrequested failure is
            // shown in chat instead.
            if (matched != null && transferRequest == matched) {
                transferRequest = null;
                matched.callback.accept(result);
            } else if (!result.successful()) {
                Minecraft mc = Minecraft.getInstance();
                ClientMessageCompat.chat(mc, Component.literal(result.error()));
            }
            requestReconciliation();
        });
    }

    /**
     * Backend party calls need a cloud folder that is active and allows coordination.
     */
    static boolean backendPartyCallsAvailable(PartySyncService.Info info) {
        return info != null
            && !info.localOnly()
            && info.active()
            && info.canCoordinate();
    }

    /**
     * Example: "Alex", "alex" and "ALEX" reconcile; a blank promotedLeader never does.
     */
    static boolean promotionReconciled(String promotedLeader, String nativeLeader,
        String cloudLeader) {
        return promotedLeader != null
            && !promotedLeader.isBlank()
            && promotedLeader.equalsIgnoreCase(nativeLeader)
            && promotedLeader.equalsIgnoreCase(cloudLeader);
    }

    /**
     * Stores the id per local account and as the single current id, then saves. Null is stored as
     * "".
     */
    private static void link(String id) {
        ModConfig cfg = WaypointsClient.getConfig();
        if (cfg == null) return;
        cfg.hopliteLinkedPartyIds.put(self(), id == null ? "" : id);
        cfg.hopliteLinkedPartyId = id == null ? "" : id;
        WaypointsClient.saveConfig();
    }

    /**
     * Reads only the per-account map; an absent entry or config yields "".
     */
    private static String linkedPartyId() {
        ModConfig cfg = WaypointsClient.getConfig();
        return cfg != null && cfg.hopliteLinkedPartyIds != null
            ? cfg.hopliteLinkedPartyIds.getOrDefault(self(), "") : "";
    }

    /**
     * Reacts to the backend reporting this linked folder gone. It is ignored if another cloud
     * folder is current or the native leader is not the reported owner; otherwise the shell is
     * cleared and an immediate roster check is queued.
     */
    public static void folderUnavailable(String partyId, String owner) {
        if (!enabled() || partyId == null || partyId.isBlank() || awaitingFolderRoster) return;
        PartySyncService party = PartySyncService.get();
        PartySyncService.Info info = party.snapshot();
        if (info.present() && !info.localOnly() && !partyId.equals(info.partyId())) return;
        if (!partyId.equals(linkedPartyId()) && !partyId.equals(info.partyId())) return;
        if (!STATE.leader().isBlank()
            && !LocalPlayerIdentity.canonicalSelf(STATE.leader()).equalsIgnoreCase(owner)) return;
        awaitingFolderRoster = true;
        ROSTER_AUTHORITY.invalidate();
        party.clearLocalShell();
        HopliteChatListScan.cancelParty();
        partyScanFailures = 0;
        requestPartyCheck(0L);
        HoplitePartyDiagnostics.decision(
            "Party Folder ended; verifying current Hoplite roster before restoring a folder");
    }

    private static void requestReconciliation() {
        PartySyncService.get().requestImmediateSync();
    }

    /**
     * True while an accepted invite's party is still awaited, up to three lookups.
     */
    public static boolean awaitingAcceptedParty() {
        return !acceptedLeader.isEmpty() && acceptedPartyLookups <= 3;
    }

    /**
     * The earliest pending request wins. Example: with a check queued at now+1500, a 750 ms
     * request moves it earlier, while a 15000 ms request leaves it unchanged.
     */
    private static void requestPartyCheck(long delayMs) {
        if (!enabled()) return;
        long requestedAt = System.currentTimeMillis() + Math.max(0L, delayMs);
        if (!partyCheckQueued || requestedAt < partyCheckAt) partyCheckAt = requestedAt;
        partyCheckQueued = true;
    }

    private static long creationRetryDelay() {
        return creationFailures <= 1 ? 60_000L : 300_000L;
    }

    /**
     * The map is copied and cleared before callbacks run, so a callback that starts a new removal
     * is not wiped.
     */
    private static void failRemovals(String message) {
        List<Removal> callbacks = List.copyOf(REMOVALS.values());
        REMOVALS.clear();
        callbacks.forEach(value ->
            value.callback().accept(WaypointSharingService.Result.failure(message)));
    }

    private static void failLinkedLeave(String message) {
        LeaveRequest request = leaveRequest;
        leaveRequest = null;
        if (request != null) {
            request.callback.accept(WaypointSharingService.Result.failure(message));
        }
    }

    private static void failLinkedDisband(String message) {
        DisbandRequest request = disbandRequest;
        disbandRequest = null;
        if (request != null) {
            request.callback.accept(WaypointSharingService.Result.failure(message));
        }
    }

    private static void failLinkedTransfer(String message) {
        TransferRequest request = transferRequest;
        transferRequest = null;
        transferInFlight = false;
        if (request != null) {
            request.callback.accept(WaypointSharingService.Result.failure(message));
        }
    }

    /**
     * Pending kick: its expiry time, whether the folder call will confirm it, and the caller to
     * notify.
     */
    private record Removal(
        long deadline,
        boolean backendMember,
        Consumer<WaypointSharingService.Result<String>> callback) {}

    private static final class LeaveRequest {
        private long deadline;
        private final Consumer<WaypointSharingService.Result<String>> callback;

        private LeaveRequest(
            long deadline, Consumer<WaypointSharingService.Result<String>> callback) {
            this.deadline = deadline;
            this.callback = callback;
        }
    }

    private static final class DisbandRequest {
        private long deadline;
        private final Consumer<WaypointSharingService.Result<String>> callback;

        private DisbandRequest(
            long deadline, Consumer<WaypointSharingService.Result<String>> callback) {
            this.deadline = deadline;
            this.callback = callback;
        }
    }

    private static final class TransferRequest {
        private final String username;
        private final long deadline;
        private final Consumer<WaypointSharingService.Result<String>> callback;

        private TransferRequest(
            String username,
            long deadline,
            Consumer<WaypointSharingService.Result<String>> callback) {
            this.username = username;
            this.deadline = deadline;
            this.callback = callback;
        }
    }
}
