/*
 * Static rules reconcile the party roster seen in game (the native roster) with a shared folder's
 * member list, and decide when invitations, retries, claims and repairs should happen. The class
 * holds no state, so each method's result depends only on its arguments. Names are compared
 * case-insensitively, either with equalsIgnoreCase or by lowercasing with Locale.ROOT. Many
 * methods look names up in roster sets by their lowercased form, so those sets must already hold
 * lowercase keys, while folder member lists may use any casing.
 */
package com.rennotec.client.hoplite;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

/** Pure Hoplite roster and invitation reconciliation rules. */
final class HoplitePartyRosterSync {
    private HoplitePartyRosterSync() {}

    /**
     * A non-blank leader wins; otherwise the accepted inviter is returned unchanged, even when it
     * is null or blank.
     */
    static String confirmedInvitationOwner(String leader, String acceptedInviter) {
        return leader != null && !leader.isBlank() ? leader : acceptedInviter;
    }

    static boolean shouldEnd(
            boolean rosterEmpty,
            boolean partyWasConfirmed,
            boolean invitePending
    ) {
        // An empty roster ends a confirmed party at once, but an unconfirmed one only once no
        // invite is pending; for example, empty, unconfirmed and pending gives false, so the party
        // keeps waiting.
        return rosterEmpty && (partyWasConfirmed || !invitePending);
    }

    static boolean canCreateParty(
            String leader,
            Set<String> confirmedRoster,
            String authenticatedUsername,
            boolean sharedFolderSupported
    ) {
        // The null and blank checks come first so that toLowerCase is never called on a null
        // leader. The roster must be non-null and hold lowercase keys, because both lookups use
        // lowercased names.
        return sharedFolderSupported
                && leader != null
                && !leader.isBlank()
                && authenticatedUsername != null
                && confirmedRoster.contains(leader.toLowerCase(Locale.ROOT))
                && confirmedRoster.contains(authenticatedUsername.toLowerCase(Locale.ROOT));
    }

    static List<String> initialFolderInvitees(String leader, String authenticatedUsername) {
        // The leader is invited only when it is known and is not the local user; a null
        // authenticatedUsername makes equalsIgnoreCase false, so the leader is still invited.
        return leader != null
                && !leader.isBlank()
                && !leader.equalsIgnoreCase(authenticatedUsername)
                ? List.of(leader)
                : List.of();
    }

    static boolean containsFolderMembers(
            Set<String> canonicalRoster,
            List<String> folderMembers
    ) {
        // An empty member list gives true, because allMatch holds vacuously.
        return folderMembers.stream()
                .allMatch(username -> canonicalRoster.contains(username.toLowerCase(Locale.ROOT)));
    }

    static boolean hasUnresolvedAliases(
            Set<String> nativeRoster,
            String owner,
            List<String> acceptedKeys
    ) {
        // Both parts must hold: some accepted key is missing from the roster, and some roster name
        // other than the owner has no accepted key. For example, roster {a,b,c}, owner a and
        // accepted [b,d] gives true, because d is missing and c is unaccounted for; accepted [b]
        // gives false.
        return !containsFolderMembers(nativeRoster, acceptedKeys) && nativeRoster.stream()
                .anyMatch(name -> !name.equalsIgnoreCase(owner)
                        && acceptedKeys.stream().noneMatch(name::equalsIgnoreCase));
    }

    static Set<String> reconcileAcceptedAliases(
            Set<String> nativeRoster,
            String owner,
            List<String> acceptedKeys,
            UnaryOperator<String> display
    ) {
        // The owner always counts as accepted; owner must be non-null, or toLowerCase throws.
        Set<String> accepted = new HashSet<>();
        acceptedKeys.forEach(key -> accepted.add(key.toLowerCase(Locale.ROOT)));
        accepted.add(owner.toLowerCase(Locale.ROOT));
        Set<String> result = new LinkedHashSet<>();
        for (String name : nativeRoster) {
            // Each roster name is mapped through display before lookup; a match is stored as its
            // lowercase key, and any other name is kept as it was. For example, "bob" shown as
            // "Bob" and accepted as "bob" becomes "bob".
            String key = display.apply(name).toLowerCase(Locale.ROOT);
            result.add(accepted.contains(key) ? key : name);
        }
        // Set.copyOf returns an unmodifiable set whose iteration order is unspecified, so the
        // LinkedHashSet ordering is not kept.
        return Set.copyOf(result);
    }

    static boolean canAdoptParty(
            String ownerKey,
            String authenticatedKey,
            boolean complete
    ) {
        // Because && binds tighter than ||, a blank owner always allows adoption; otherwise the
        // owner must differ from the local key and the party must be complete.
        return ownerKey.isBlank() || !ownerKey.equals(authenticatedKey) && complete;
    }

    static long invitationRetryDelay(int attemptNumber) {
        // The shift is clamped to 0..3, so the delay is 10s for attempt 1 or lower, 20s for
        // attempt 2, 40s for attempt 3, and 80s capped to 60s from attempt 4 on.
        return Math.min(60_000L, 10_000L << Math.min(3, Math.max(0, attemptNumber - 1)));
    }

    static boolean hasRecentInvite(
            Map<String, Long> attempts,
            long now,
            long cooldown
    ) {
        // An empty map gives false; a timestamp later than now gives a negative difference, which
        // also counts as recent.
        return attempts.values().stream().anyMatch(attemptedAt -> now - attemptedAt < cooldown);
    }

    /** Replaces the local player's aliases in the roster with the authenticated key. */
    static Set<String> canonicalRoster(
            Set<String> nativeRoster,
            Set<String> authenticatedAccountKeys,
            String authenticatedKey
    ) {
        // The roster is copied, so the caller's set is left unchanged.
        Set<String> result = new LinkedHashSet<>(nativeRoster);
        String key = authenticatedKey == null ? "" : authenticatedKey.toLowerCase(Locale.ROOT);
        boolean aliasReplaced = authenticatedAccountKeys != null
                && result.removeIf(authenticatedAccountKeys::contains);
        if (aliasReplaced && !key.isBlank()) {
            result.add(key);
        }
        return Set.copyOf(result);
    }

    static boolean canRecoverPausedParty(
            boolean localOnly,
            boolean present,
            String policy,
            boolean nativePartyKnown,
            String nativeOwnerKey,
            String cachedOwnerKey
    ) {
        // A null cached owner counts as different, because equalsIgnoreCase(null) is false.
        return !localOnly
                && present
                && "access_paused".equals(policy)
                && nativePartyKnown
                && nativeOwnerKey != null
                && !nativeOwnerKey.isBlank()
                && !nativeOwnerKey.equalsIgnoreCase(cachedOwnerKey);
    }

    static boolean confirmedTransferAway(
            String nativeOwner,
            String firstNativeMember,
            String secondNativeMember
    ) {
        // The transfer counts only when the owner is the second member and not the first; for
        // example, owner "bob" with members "alice" then "bob" gives true.
        return nativeOwner != null
                && secondNativeMember != null
                && !nativeOwner.isBlank()
                && nativeOwner.equalsIgnoreCase(secondNativeMember)
                && !nativeOwner.equalsIgnoreCase(firstNativeMember);
    }

    /** Repairs only an observable cached leader. */
    static boolean shouldRepairFolderLeadership(
            String nativeOwner,
            Set<String> authenticatedUserKeys,
            String cachedOwner,
            List<String> cachedMembers,
            boolean localLeaderTransferring,
            boolean authoritativeRoster
    ) {
        // Repair needs a transfer in progress, an authoritative roster, and a non-blank native
        // owner that is neither a local account nor the cached owner.
        if (!localLeaderTransferring || !authoritativeRoster || nativeOwner == null || nativeOwner.isBlank()
                || authenticatedUserKeys == null
                || authenticatedUserKeys.contains(nativeOwner.toLowerCase(Locale.ROOT))
                || nativeOwner.equalsIgnoreCase(cachedOwner)) {
            return false;
        }
        // The new owner must also appear among the cached members, so leadership is repaired only
        // toward a known folder member.
        return cachedMembers != null && cachedMembers.stream().anyMatch(nativeOwner::equalsIgnoreCase);
    }

    /** Claims only a cached party whose members all appear in the native roster led by the local player. */
    static boolean shouldClaimCoordinatedParty(
            String nativeOwner,
            Set<String> authenticatedUserKeys,
            String cachedOwner,
            List<String> cachedMembers,
            Set<String> nativeMembers,
            boolean canCoordinate,
            boolean authoritativeRoster
    ) {
        // Here the native owner must be a local account, which is the opposite of the repair rule
        // above; authenticatedUserKeys must hold lowercase keys.
        if (!canCoordinate || !authoritativeRoster || nativeOwner == null || nativeOwner.isBlank()
                || authenticatedUserKeys == null
                || !authenticatedUserKeys.contains(nativeOwner.toLowerCase(Locale.ROOT))
                || nativeOwner.equalsIgnoreCase(cachedOwner)
                || cachedMembers == null
                || nativeMembers == null) {
            return false;
        }
        // Cached names are lowercased so that they can be compared with nativeMembers, which must
        // hold lowercase keys.
        Set<String> cached = cachedMembers.stream()
                .map(member -> member.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        return cached.contains(nativeOwner.toLowerCase(Locale.ROOT))
                && nativeMembers.containsAll(cached);
    }

    /** Whether another roster lookup should follow an accepted invite; at most three are scheduled. */
    static boolean shouldRetryAcceptedParty(
            String acceptedInviter,
            int retriesScheduled,
            boolean sharedFolderSupported
    ) {
        return sharedFolderSupported
                && acceptedInviter != null
                && !acceptedInviter.isBlank()
                && retriesScheduled < 3;
    }

    static boolean invitationOwnerMatches(
            String messageOwner,
            String confirmedOwner,
            int confirmedMemberCount,
            boolean localMemberConfirmed
    ) {
        // With a single confirmed member who is the local player, any non-null message owner is
        // accepted; otherwise it must match the confirmed owner, ignoring case.
        return messageOwner != null
                && (messageOwner.equalsIgnoreCase(confirmedOwner)
                || confirmedMemberCount == 1 && localMemberConfirmed);
    }

    static Optional<String> staleFolderMember(
            Set<String> nativeMembers,
            String owner,
            List<String> folderMembers,
            boolean nativeRosterAuthoritative
    ) {
        // An empty confirmed set means that a non-authoritative roster never yields a stale
        // member.
        return staleFolderMember(
                nativeMembers,
                owner,
                folderMembers,
                nativeRosterAuthoritative,
                Set.of());
    }

    static Optional<String> staleFolderMember(
            Set<String> nativeMembers,
            String owner,
            List<String> folderMembers,
            boolean nativeRosterAuthoritative,
            Set<String> confirmedStaleKeys
    ) {
        // Returns the first stale member in folder list order; for example, folder [Owner, Ann]
        // with a native roster lacking "ann" yields Ann when the roster is authoritative or "ann"
        // is confirmed stale.
        return folderMembers.stream()
                .filter(member -> !member.equalsIgnoreCase(owner))
                .filter(member -> !nativeMembers.contains(member.toLowerCase(Locale.ROOT)))
                .filter(member -> nativeRosterAuthoritative
                        || confirmedStaleKeys.contains(member.toLowerCase(Locale.ROOT)))
                .findFirst();
    }

    static Optional<String> missingFolderMember(
            Set<String> nativeMembers,
            String authenticatedUsername,
            List<String> folderMembers,
            Map<String, Long> invitationAttempts,
            long now,
            long retryDelay
    ) {
        // Members come in the set's iteration order; a member never invited defaults to time 0, so
        // it qualifies once now is at least retryDelay, and the attempt map must use lowercase
        // keys.
        return nativeMembers.stream()
                .filter(member -> !member.equalsIgnoreCase(authenticatedUsername))
                .filter(member -> folderMembers.stream().noneMatch(member::equalsIgnoreCase))
                .filter(member -> now - invitationAttempts.getOrDefault(member.toLowerCase(Locale.ROOT), 0L)
                        >= retryDelay)
                .findFirst();
    }
}
