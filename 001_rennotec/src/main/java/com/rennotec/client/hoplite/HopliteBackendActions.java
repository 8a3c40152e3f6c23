/*
 * Tracks backend request attempts per string key, such as invite keys, within one party context
 * and availability revision. A caller gates a request with begin, which reserves an attempt and
 * issues a ticket. It reports the outcome through finished with that ticket, so stale replies are
 * dropped. settled records a key as done without a request. select must run whenever the context
 * or availability may have changed, so attempts from an old context never carry over.
 */
package com.rennotec.client.hoplite;

import com.rennotec.client.sharing.PartySyncService;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class HopliteBackendActions {
    /**
     * Per-key budget: once count reaches 3, ready refuses until select, forgetInvite or clear
     * drops the entry.
     */
    static final int MAX_ATTEMPTS = 3;
    private final Map<String, Attempt> attempts = new HashMap<>();
    private Object context;
    private long availabilityRevision;
    /**
     * Shared by begin and settled and pre-incremented, so issued tickets start at 1 and ticket 0
     * can mean "none".
     */
    private long requestSequence;

    /**
     * If the context is unequal, all attempts are dropped. For the same context with a new
     * revision, finished failures are removed so they start fresh, while successes and in-flight
     * requests are kept.
     */
    void select(Object nextContext, long nextAvailabilityRevision) {
        if (!Objects.equals(context, nextContext)) {
            context = nextContext;
            attempts.clear();
        } else if (availabilityRevision != nextAvailabilityRevision) {
            // For example, a non-retryable failure is settled but unsuccessful, so it is removed
            // here and the next begin for that key succeeds with count 0.
            attempts.entrySet().removeIf(entry -> !entry.getValue().successful && !entry.getValue().pending);
            // In-flight requests can't be dropped without losing their ticket, so they are flagged
            // and finished restarts their budget if they fail.
            attempts.values().stream()
                    .filter(attempt -> attempt.pending)
                    .forEach(attempt -> attempt.availabilityChanged = true);
        }
        availabilityRevision = nextAvailabilityRevision;
    }

    boolean begin(String key, long now) {
        // The entry is created even when begin returns false. A fresh entry has count 0 and
        // retryAt 0, so it is ready whenever now is at least 0.
        Attempt attempt = attempts.computeIfAbsent(key, ignored -> new Attempt());
        if (!ready(attempt, now)) return false;
        attempt.count++;
        attempt.pending = true;
        attempt.ticket = ++requestSequence;
        return true;
    }

    long ticket(String key) {
        Attempt attempt = attempts.get(key);
        return attempt == null ? 0L : attempt.ticket;
    }

    boolean finished(String key, long ticket, boolean successful, boolean retryable, long now, long retryDelay) {
        Attempt attempt = attempts.get(key);
        // Rejects replies for unknown keys, for a ticket of 0, and for a ticket replaced by a
        // later begin or settled call.
        if (attempt == null || !attempt.pending || ticket == 0L || attempt.ticket != ticket) return false;
        attempt.pending = false;
        attempt.successful = successful;
        // A retryable failure stays unsettled, so begin can try again after retryAt until count
        // reaches MAX_ATTEMPTS.
        attempt.settled = successful || !retryable;
        if (!successful && attempt.availabilityChanged) {
            // Availability changed while the request was in flight, so the attempt budget restarts.
            attempt.count = 0;
            attempt.settled = false;
        }
        attempt.availabilityChanged = false;
        // A negative delay is clamped, so the key becomes ready again at once.
        attempt.retryAt = now + Math.max(0L, retryDelay);
        return true;
    }

    /**
     * The fresh ticket makes any in-flight reply for this key stale, so its finished call returns
     * false.
     */
    void settled(String key) {
        Attempt attempt = attempts.computeIfAbsent(key, ignored -> new Attempt());
        attempt.pending = false;
        attempt.settled = true;
        attempt.successful = true;
        attempt.ticket = ++requestSequence;
    }

    int count(String key) {
        Attempt attempt = attempts.get(key);
        return attempt == null ? 0 : attempt.count;
    }

    /**
     * Returns invite keys that are not ready: pending, settled, out of attempts, or waiting for
     * retryAt. Each name is returned as stored in the key, which inviteKey lowercases.
     */
    Set<String> unavailableInvitees(long now) {
        return attempts.entrySet().stream()
                .filter(entry -> entry.getKey().startsWith("invite:"))
                .filter(entry -> !ready(entry.getValue(), now))
                .map(entry -> entry.getKey().substring("invite:".length()))
                .collect(Collectors.toSet());
    }

    void forgetInvite(String username) {
        attempts.remove(inviteKey(username));
    }

    static String inviteKey(String username) {
        return "invite:" + username.toLowerCase(Locale.ROOT);
    }

    /**
     * requestSequence is kept, so tickets stay unique across clears.
     */
    void clear() {
        attempts.clear();
        context = null;
    }

    private static boolean ready(Attempt attempt, long now) {
        return !attempt.pending && !attempt.settled
                && attempt.count < MAX_ATTEMPTS
                && now >= attempt.retryAt;
    }

    static Object context(PartySyncService.Info party, String leader, Set<String> nativeMembers,
                          String token, boolean paid) {
        // The collections are copied, so the record holds its own snapshot. select compares this
        // record field by field through its generated equals.
        return new Context(party.partyId(), party.owner(), List.copyOf(party.members()), party.status(),
                party.localOnly(), party.canCoordinate(), Map.copyOf(party.memberPaid()),
                Map.copyOf(party.memberConnected()), leader, Set.copyOf(nativeMembers), token, paid);
    }

    @Environment(EnvType.CLIENT)
    private record Context(String partyId, String owner, List<String> members, String status, boolean localOnly,
                           boolean canCoordinate, Map<String, Boolean> paidMembers, Map<String, Boolean> connectedMembers,
                           String leader, Set<String> nativeMembers, String token, boolean paid) {}

    @Environment(EnvType.CLIENT)
    private static final class Attempt {
        int count;
        long retryAt;
        long ticket;
        boolean pending;
        boolean settled;
        boolean successful;
        boolean availabilityChanged;
    }
}
