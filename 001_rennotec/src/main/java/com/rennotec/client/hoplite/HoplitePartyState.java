/*
 * Party state is inferred from public chat system messages and from full roster lists. It holds
 * members as lowercase keys with their display casing, the leader, the accepted inviter, the
 * all-invite flag and per-member disconnect deadlines. acceptSystemMessage normalizes a message
 * and tries the patterns in a fixed order; the first one that matches updates the state and
 * returns. acceptPartyRoster replaces membership and leadership wholesale. offlineRevision is
 * bumped whenever the disconnect display data changes, so a caller can detect change by comparing
 * revisions. The static helpers classify messages and commands with the same patterns but never
 * touch instance state.
 */
package com.rennotec.client.hoplite;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Candidate native Hoplite party state.
 */
public final class HoplitePartyState {
    /** Five-minute display window after a disconnect notice. */
    private static final long OFFLINE_GRACE_MS = 5L * 60L * 1000L;

    /**
     * Every pattern is anchored to the whole normalized message, so NAME's capture is the
     * username; INVITED holds two such groups, one per wording.
     */
    private static final String NAME = "([A-Za-z0-9_]{1,16})";
    private static final Pattern JOIN = Pattern.compile("^" + NAME + " has joined the party!$");
    /** Matches both wordings of an outgoing invitation notice. */
    private static final Pattern INVITED = Pattern.compile("^(?:You invited "
            + NAME + " to the party!|" + NAME + " has been invited to your party!)$");
    /**
     * Covers "was kicked from", "has left", and "has been kicked from the party" followed by "!",
     * " for", or " for being offline for too long!".
     */
    private static final Pattern REMOVE = Pattern.compile("^" + NAME
            + " (?:(?:was kicked from|has left) the party!|has been kicked from the party"
            + "(?:!| for(?: being offline for too long!)?))$");
    private static final Pattern ACCEPT = Pattern.compile("^You accepted " + NAME + "'s party invite!$");
    /**
     * The leader suffix is optional, so "X has been promoted to the party" also matches.
     */
    private static final Pattern PROMOTE = Pattern.compile("^" + NAME + " has been promoted to the party(?: leader!)?$");
    private static final Pattern DISBAND = Pattern.compile("^" + NAME + " has disbanded the party!$");
    /** Only Hoplite's public network-presence notices may start the disconnect timeout. */
    private static final Pattern DISCONNECT =
            Pattern.compile("^" + NAME + " has disconnected from the network!.*$");
    /**
     * "to " and "the " are each optional, and trailing text is allowed after "network!".
     */
    private static final Pattern RECONNECT =
            Pattern.compile("^" + NAME + " has (?:reconnected|rejoined) (?:to )?(?:the )?network!.*$");
    /** Friend online notices also clear a pending disconnect. */
    private static final Pattern FRIEND_ONLINE =
            Pattern.compile("^Your friend " + NAME + " is now Online\\.$");
    /** Both known wordings of the all-invite toggle. */
    private static final Pattern ALL_INVITE_ON = Pattern.compile(
            "^Party members (?:can now|are now allowed to) invite(?: players(?: to the party)?)?!?$");
    private static final Pattern ALL_INVITE_OFF = Pattern.compile(
            "^Party members (?:can no longer|are no longer allowed to) invite(?: players(?: to the party)?)?!?$");

    /**
     * members and memberNames share lowercase keys and are added to or removed from together;
     * memberNames keeps the casing seen most recently.
     */
    private final Set<String> members = new LinkedHashSet<>();
    private final Map<String, String> memberNames = new LinkedHashMap<>();
    /** Display deadlines per member after a disconnect notice. */
    private final Map<String, Long> offlineUntil = new LinkedHashMap<>();
    /** Usernames with a public disconnect notice and no later public return notice. */
    private final Set<String> confirmedDisconnected = new LinkedHashSet<>();
    /**
     * Both hold lowercase keys, and an empty string means unknown.
     */
    private String leader = "";
    private String acceptedInviter = "";
    /**
     * Set once a message or roster confirms the state, including a confirmed empty party; cleared
     * by reset and by a local identity change.
     */
    private boolean known;
    private boolean allInviteEnabled;
    private long offlineRevision;

    /**
     * A null online value means presence is unknown.
     */
    public record Member(String username, boolean leader, Boolean online) {
        public Member(String username, boolean leader) { this(username, leader, null); }
    }

    public void acceptSystemMessage(String rawMessage, String localUsername) {
        acceptSystemMessage(rawMessage, localUsername, System.currentTimeMillis());
    }

    /** Applies a public Hoplite system message. */
    void acceptSystemMessage(String rawMessage, String localUsername, long observedAt) {
        String message = normalize(rawMessage);
        // An invalid local name yields an empty string, which disables the local-member additions
        // below.
        String local = username(localUsername).toLowerCase(Locale.ROOT);
        if (confirmsLocalIdentityChange(message)) {
            // A nick change alters the local name, so leader and inviter must be confirmed again.
            leader = ""; acceptedInviter = ""; known = false;
            return;
        }
        // The toggles return early, so they never alter membership.
        if (ALL_INVITE_ON.matcher(message).matches()) { allInviteEnabled = true; return; }
        if (ALL_INVITE_OFF.matcher(message).matches()) { allInviteEnabled = false; return; }

        // After reset, known is set to true, which records a confirmed empty party rather than an
        // unknown one.
        if (message.equals("You have left the party!") || message.equals("You are not in a party!")) {
            reset();
            known = true;
            return;
        }
        if (message.equals("You are not the leader of this party!")) {
            // Hoplite denied an owner action, so leadership is no longer known.
            leader = "";
            return;
        }
        Matcher disconnect = DISCONNECT.matcher(message);
        if (disconnect.matches()) {
            // The deadline is the observation time plus the five-minute grace window.
            markOffline(disconnect.group(1), observedAt);
            return;
        }
        Matcher reconnect = RECONNECT.matcher(message);
        if (reconnect.matches()) {
            markOnline(reconnect.group(1));
            return;
        }
        Matcher friend = FRIEND_ONLINE.matcher(message);
        if (friend.matches()) {
            markOnline(friend.group(1));
            return;
        }

        Matcher accepted = ACCEPT.matcher(message);
        if (accepted.matches()) {
            // Resetting first drops the previous party; the inviter and the local player become
            // members, while the leader stays unknown.
            reset();
            acceptedInviter = key(accepted.group(1));
            rememberMember(accepted.group(1));
            if (!local.isEmpty()) rememberMember(localUsername);
            known = true;
            return;
        }

        Matcher joined = JOIN.matcher(message);
        if (joined.matches()) {
            rememberMember(joined.group(1));
            // A join also clears any pending disconnect for that member.
            markOnline(joined.group(1));
            known = true;
            return;
        }

        Matcher removed = REMOVE.matcher(message);
        if (removed.matches()) {
            String username = key(removed.group(1));
            // If the removed name is the local player, the party is gone, so it is reset but
            // marked as known.
            if (username.equals(local)) {
                reset();
                known = true;
            } else {
                members.remove(username);
                memberNames.remove(username);
                boolean displayChanged = offlineUntil.remove(username) != null
                        | confirmedDisconnected.remove(username);
                if (displayChanged) offlineRevision++;
                if (leader.equals(username)) leader = "";
            }
            return;
        }

        Matcher promoted = PROMOTE.matcher(message);
        if (promoted.matches()) {
            leader = key(promoted.group(1));
            rememberMember(promoted.group(1));
            if (!local.isEmpty()) rememberMember(localUsername);
            known = true;
            return;
        }

        Matcher disbanded = DISBAND.matcher(message);
        if (disbanded.matches()) {
            // Any disband notice resets the state, whoever disbanded.
            reset();
            known = true;
        }
    }

    /** Replaces the roster from Hoplite's party list; a null roster is ignored. */
    public void acceptPartyRoster(List<Member> roster) {
        if (roster == null) return;
        members.clear();
        memberNames.clear();
        leader = "";
        int leaderCount = 0;
        for (Member member : roster) {
            if (member == null) continue;
            // Entries whose name does not parse as a valid username are skipped.
            String username = key(username(member.username()));
            if (username.isEmpty()) continue;
            members.add(username);
            memberNames.put(username, username(member.username()));
            // Only an explicit true clears a pending disconnect; false and null leave it in place.
            if (Boolean.TRUE.equals(member.online())) markOnline(member.username());
            if (member.leader()) {
                leader = username;
                leaderCount++;
            }
        }
        // Disconnect data for names no longer in the roster is dropped; | makes both removeIf
        // calls run.
        boolean displayChanged = offlineUntil.keySet().removeIf(name -> !members.contains(name))
                | confirmedDisconnected.removeIf(name -> !members.contains(name));
        if (displayChanged) offlineRevision++;
        // Zero or several flagged leaders leave leadership unknown.
        if (leaderCount != 1) leader = "";
        if (members.isEmpty()) allInviteEnabled = false;
        known = true;
    }

    public String leader() { return leader; }

    /** Display name with the casing Hoplite reported for the member. */
    public String displayName(String nameOrKey) {
        String current = username(nameOrKey);
        // Unknown names are returned as parsed, which is an empty string when the input is not a
        // valid username.
        return memberNames.getOrDefault(key(current), current);
    }
    public String acceptedInviter() { return acceptedInviter; }
    /**
     * A fresh copy is wrapped, so later roster changes do not show through.
     */
    public Set<String> members() { return Collections.unmodifiableSet(new LinkedHashSet<>(members)); }

    /** Member names with Hoplite's casing. */
    public List<String> memberNames() { return List.copyOf(memberNames.values()); }
    public boolean known() { return known; }
    public boolean allInviteEnabled() { return allInviteEnabled; }

    /** Display deadline for a disconnected member, or 0 when there is none. */
    public long offlineUntil(String username) {
        return offlineUntil.getOrDefault(key(username), 0L);
    }

    /** True only when this exact username had an unrefuted public Hoplite disconnect notice. */
    public boolean disconnectConfirmed(String username) {
        return confirmedDisconnected.contains(key(username));
    }

    /** Clears a pending disconnect when the username is seen online after the notice. */
    public void observeConnected(String rawUsername, long observedAt) {
        String username = key(rawUsername);
        Long deadline = offlineUntil.get(username);
        // deadline minus the grace window is the notice time, so only a sighting strictly after
        // the notice clears it; for a notice at 1000, an observation at 1000 keeps the disconnect
        // and one at 1001 clears it.
        if (deadline != null && observedAt > 0L && observedAt > deadline - OFFLINE_GRACE_MS) {
            markOnline(username);
        }
    }

    /** Incremented whenever the offline state changes. */
    long offlineRevision() { return offlineRevision; }

    public boolean canInvite(Set<String> localUserKeys) {
        // The local player must be a known member, and either the leader or in a party where
        // all-invite is enabled.
        if (!known || localUserKeys == null || Collections.disjoint(members, localUserKeys)) return false;
        return localUserKeys.contains(leader) || allInviteEnabled;
    }

    /**
     * Marks the local player as leader when its own join is seen before any leader or
     * accepted invitation is known.
     */
    void confirmLocalLeadership(String username, Set<String> localUserKeys, String localUsername) {
        String key = key(username(username));
        if (leader.isEmpty()
                && acceptedInviter.isEmpty()
                && !key.isEmpty()
                && localUserKeys != null
                && localUserKeys.contains(key)) {
            leader = key;
            rememberMember(username);
            String local = key(username(localUsername));
            if (!local.isEmpty()) rememberMember(localUsername);
            known = true;
        }
    }

    public void reset() {
        members.clear();
        memberNames.clear();
        offlineUntil.clear();
        confirmedDisconnected.clear();
        // The revision is bumped even when nothing was tracked, so any display keyed to it
        // refreshes.
        offlineRevision++;
        leader = "";
        acceptedInviter = "";
        known = false;
        allInviteEnabled = false;
    }

    public static String normalize(String raw) {
        if (raw == null) return "";
        StringBuilder stripped = new StringBuilder();
        boolean skipColor = false;
        // Code point 167 starts a formatting code, so it and the code point after it are dropped;
        // private-use characters are dropped too.
        for (int cp : raw.codePoints().toArray()) {
            if (skipColor) {
                skipColor = false;
            } else if (cp == 167) {
                skipColor = true;
            } else if (Character.getType(cp) != Character.PRIVATE_USE) {
                stripped.appendCodePoint(cp);
            }
        }
        // (?U) makes \s match Unicode whitespace, so runs of any spaces collapse to one; for
        // example, "§aBob  left" becomes "Bob left".
        return stripped.toString().replaceAll("(?U)\\s+", " ").trim();
    }

    static boolean confirmsPartyEnded(String rawMessage) {
        String message = normalize(rawMessage);
        // These are the notices that acceptSystemMessage answers with a reset and known set to
        // true, apart from a local removal.
        return message.equals("You have left the party!")
                || message.equals("You are not in a party!")
                || DISBAND.matcher(message).matches();
    }

    static boolean confirmsDisband(String rawMessage) {
        return DISBAND.matcher(normalize(rawMessage)).matches();
    }

    static boolean confirmsLeaderPromotion(String rawMessage) {
        return PROMOTE.matcher(normalize(rawMessage)).matches();
    }

    static boolean confirmsLocalIdentityChange(String rawMessage) {
        String message = normalize(rawMessage);
        return message.equals("You are now nicked. Hover over this message for details.")
                || message.equals("You are no longer nicked.");
    }

    static String promotedLeader(String rawMessage) {
        Matcher promoted = PROMOTE.matcher(normalize(rawMessage));
        return promoted.matches() ? key(promoted.group(1)) : "";
    }

    static String joinedMember(String rawMessage) {
        Matcher joined = JOIN.matcher(normalize(rawMessage));
        return joined.matches() ? key(joined.group(1)) : "";
    }

    static String invitedPlayer(String rawMessage) {
        Matcher invited = INVITED.matcher(normalize(rawMessage));
        if (!invited.matches()) return "";
        // Group 1 comes from the first wording and group 2 from the second; exactly one of them is
        // non-null after a match.
        return key(invited.group(1) != null ? invited.group(1) : invited.group(2));
    }

    static String removedMember(String rawMessage) {
        Matcher removed = REMOVE.matcher(normalize(rawMessage));
        return removed.matches() ? key(removed.group(1)) : "";
    }

    /** Party commands whose effect must be confirmed by a roster check. */
    static boolean requiresRosterVerification(String rawCommand) {
        // Case and a leading slash are ignored; for example, "/P kick Bob" splits into
        // ["p","kick","bob"] and gives true, while "/party" alone gives false.
        String command = rawCommand == null ? "" : rawCommand.trim().toLowerCase(Locale.ROOT);
        if (command.startsWith("/")) command = command.substring(1);
        String[] parts = command.split("\\s+");
        if (parts.length < 2 || !(parts[0].equals("party") || parts[0].equals("p"))) return false;
        return switch (parts[1]) {
            case "join", "accept", "remove", "kick", "leave", "transfer", "promote", "disband" -> true;
            default -> false;
        };
    }

    public static String username(String colouredTabName) {
        // The trailing "(Nicked)" marker, then any leading bracketed tags, are stripped; for
        // example, "[VIP] Steve (Nicked)" gives "Steve", and anything that is not a valid username
        // gives an empty string.
        String name = normalize(colouredTabName)
                .replaceFirst("(?i)\\s*\\(Nicked\\)$", "")
                .trim();
        name = name.replaceFirst("^(?:\\[[^\\]]+\\]\\s*)+", "");
        return name.matches("[A-Za-z0-9_]{1,16}") ? name : "";
    }

    private static String key(String username) {
        // Callers pass parsed or matched names; a null argument would throw.
        return username.toLowerCase(Locale.ROOT);
    }

    private void rememberMember(String rawUsername) {
        String username = username(rawUsername);
        String key = key(username);
        // Invalid names are ignored, and a later sighting overwrites the stored casing.
        if (key.isEmpty()) return;
        members.add(key);
        memberNames.put(key, username);
    }

    private void markOffline(String rawUsername, long observedAt) {
        String username = key(username(rawUsername));
        if (username.isEmpty()) return;
        rememberMember(rawUsername);
        boolean displayChanged = confirmedDisconnected.add(username);
        long deadline = observedAt + OFFLINE_GRACE_MS;
        Long previousDeadline = offlineUntil.put(username, deadline);
        // A repeated notice with the same time and an existing confirmation leaves the revision
        // unchanged, while a new time bumps it.
        displayChanged |= previousDeadline == null || previousDeadline != deadline;
        if (displayChanged) offlineRevision++;
    }

    private void markOnline(String rawUsername) {
        String username = key(username(rawUsername));
        if (username.isEmpty()) return;
        // The revision is bumped only if a deadline or a confirmation was actually removed.
        boolean displayChanged = offlineUntil.remove(username) != null
                | confirmedDisconnected.remove(username);
        if (displayChanged) offlineRevision++;
    }
}
