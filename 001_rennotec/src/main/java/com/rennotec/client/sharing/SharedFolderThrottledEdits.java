/*
 * Keeps, for each folder id, a baseline revision and snapshot so that edits held back by
 * throttling can be merged with a newer remote snapshot. failed marks an id as throttled on a
 * throttling error, and settled clears that mark. rebase merges only while the id is throttled and
 * the baseline revision matches. unresolved reports a throttled id whose baseline no longer
 * matches.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class SharedFolderThrottledEdits {
    private final Map<String, Baseline> baselines = new HashMap<>();
    private final Set<String> throttled = new HashSet<>();
    private final Set<String> notified = new HashSet<>();

    void clear() {
        baselines.clear();
        throttled.clear();
        notified.clear();
    }

    void remove(String id) {
        baselines.remove(id);
        throttled.remove(id);
        notified.remove(id);
    }

    void retain(Set<String> ids) {
        baselines.keySet().retainAll(ids);
        throttled.retainAll(ids);
        notified.retainAll(ids);
    }

    void settled(String id) {
        throttled.remove(id);
        notified.remove(id);
    }

    void throttled(String id) {
        throttled.add(id);
    }

    boolean failed(String id, Throwable error) {
        if (error == null || !SharingRetryBackoff.isThrottled(error)) return false;
        throttled(id);
        return true;
    }

    void acknowledged(String id, long revision, JsonObject snapshot) {
        // The deep copy keeps later changes to the caller's snapshot out of the stored baseline.
        baselines.put(id, new Baseline(revision, snapshot.deepCopy()));
    }

    void observed(String id, long revision, JsonObject snapshot) {
        Baseline baseline = baselines.get(id);
        // A baseline is replaced only when the revision differs, so a pending rebase keeps the
        // snapshot first recorded for that revision.
        if (baseline == null || baseline.revision() != revision) {
            acknowledged(id, revision, snapshot);
        }
    }

    JsonObject rebase(String id, long revision, JsonObject local, JsonObject remote) {
        Baseline baseline = baselines.get(id);
        if (!throttled.contains(id) || baseline == null || baseline.revision() != revision) {
            return null;
        }
        return PartyEditRebase.merge(baseline.snapshot(), local, remote);
    }

    boolean unresolved(String id, long revision, Runnable notify) {
        Baseline baseline = baselines.get(id);
        if (!throttled.contains(id) || (baseline != null && baseline.revision() == revision)) {
            return false;
        }
        // notified.add returns false for an id already in the set, so notify runs once per id
        // until settled, remove or clear empties it.
        if (notified.add(id)) notify.run();
        return true;
    }

    private record Baseline(long revision, JsonObject snapshot) {}
}
