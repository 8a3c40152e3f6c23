/*
 * Records when each invitation id was first seen in the inbox, which fixes its deadline at that
 * time plus LIFETIME_MS, two minutes. update merges a fresh inbox listing into the active set,
 * expire removes active entries past their deadline, and dismiss keeps an id from becoming active
 * again. revision counts changes to the active set so callers can spot them. deadlines exports the
 * first-seen times for persistence, and the restoring constructor seeds them so deadlines survive
 * a restart.
 */
package com.rennotec.client.sharing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** First-observed deadlines keep expiry independent from response latency and process restarts. */
final class PresetInvitationState {
    static final long LIFETIME_MS = 120_000L;

    private final Map<String, Long> firstSeen = new HashMap<>();
    private final Set<String> dismissed = new HashSet<>();
    private final Map<String, PresetSharingService.Request> active = new LinkedHashMap<>();
    private long revision;

    PresetInvitationState() {
    }

    PresetInvitationState(Map<String, Long> restored) {
        firstSeen.putAll(restored);
    }

    Map<String, Long> deadlines() {
        return Map.copyOf(firstSeen);
    }

    List<PresetSharingService.Request> update(List<PresetSharingService.Request> inbox, long now) {
        List<PresetSharingService.Request> added = new ArrayList<>();
        Set<String> observed = new HashSet<>();
        for (PresetSharingService.Request item : inbox) {
            observed.add(item.id());
            if (dismissed.contains(item.id())) continue;
            // computeIfAbsent keeps the earliest time, so a restored or already seen id keeps its
            // original deadline.
            long first = firstSeen.computeIfAbsent(item.id(), ignored -> now);
            if (active.containsKey(item.id())) continue;
            active.put(item.id(), item);
            // An item already past its lifetime is made active but not reported as new, so it
            // never triggers a notification; for example, one restored as first seen 130000 ms
            // ago. expire removes it on the next call.
            if (now - first < LIFETIME_MS) added.add(item);
            revision++;
        }
        // Invitations no longer in the inbox are dismissed.
        for (String id : List.copyOf(active.keySet())) {
            if (!observed.contains(id)) dismiss(id);
        }
        // After the loop above every active id is in observed, so its timestamp survives;
        // timestamps of vanished ids are dropped so the persisted map does not grow.
        firstSeen.keySet().retainAll(observed);
        return List.copyOf(added);
    }

    List<PresetSharingService.Request> expire(long now) {
        List<PresetSharingService.Request> expired = new ArrayList<>();
        for (PresetSharingService.Request item : List.copyOf(active.values())) {
            // get cannot return null here, because every active id got a timestamp in update and
            // keeps it there.
            if (now - firstSeen.get(item.id()) < LIFETIME_MS) continue;
            expired.add(item);
            dismiss(item.id());
        }
        return List.copyOf(expired);
    }

    void dismiss(String id) {
        dismissed.add(id);
        if (active.remove(id) != null) revision++;
    }

    List<PresetSharingService.Request> snapshot() {
        return List.copyOf(active.values());
    }

    long revision() {
        return revision;
    }

    int remainingSeconds(String id, long now) {
        if (!active.containsKey(id)) return 0;
        // Rounds up to whole seconds: 119500 ms elapsed gives (500 + 999) / 1000 = 1. At 121000
        // ms, (-1000 + 999) / 1000 truncates to 0, and max keeps the result from going negative.
        return (int) Math.max(0, (LIFETIME_MS - (now - firstSeen.get(id)) + 999) / 1000);
    }
}
