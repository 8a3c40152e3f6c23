/*
 * Detects changes to the waypoint data behind the list by polling. Callers use isCheckDue and
 * nextCheckAt to space checks 250 ms apart, and evaluateChecked compares a fresh hash with the
 * stored one. compute folds into one 64-bit value each non-null waypoint's fields, its group and
 * folder ids, its clump member positions and its group or folder member lists. A change in any of
 * those values, or in their order, changes the hash.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ClumpData;
import com.rennotec.client.FolderData;
import com.rennotec.client.GroupData;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointManager;

import java.util.List;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;

/**
 * Stable state hashing for live waypoint-list refresh detection.
 */
final class WaypointListLiveHash {
    private static final long REFRESH_CHECK_INTERVAL_MS = 250L;
    /**
     * Sentinel for "nothing stored yet". The first check adopts the current hash without asking
     * for a refresh.
     */
    private static final long UNINITIALIZED_HASH = Long.MIN_VALUE;

    private WaypointListLiveHash() {
    }

    static boolean isCheckDue(long now, long nextCheckAtMs) {
        return now >= nextCheckAtMs;
    }

    static long nextCheckAt(long now) {
        return now + REFRESH_CHECK_INTERVAL_MS;
    }

    /**
     * The supplier runs on every call. A changed hash replaces the stored one and requests a
     * refresh, so each change is reported once.
     */
    static RefreshDecision evaluateChecked(long liveRefreshHash, LongSupplier currentHashSupplier) {
        long currentHash = currentHashSupplier.getAsLong();
        if (liveRefreshHash == UNINITIALIZED_HASH) {
            return new RefreshDecision(currentHash, false);
        }
        if (currentHash == liveRefreshHash) {
            return new RefreshDecision(liveRefreshHash, false);
        }
        return new RefreshDecision(currentHash, true);
    }

    static long compute(WaypointManager manager) {
        if (manager == null) return 0L;

        long hash = 0xcbf29ce484222325L;
        for (Waypoint waypoint : manager.getWaypoints()) {
            if (waypoint == null) continue;

            hash = mix(hash, waypoint.getId());
            // Enums add their ordinal, or -1 when null, and booleans add 1 or 0.
            hash = mix(hash, waypoint.getType() != null ? waypoint.getType().ordinal() : -1L);
            hash = mix(hash, waypoint.getName());
            hash = mix(hash, waypoint.getColor());
            hash = mix(hash, waypoint.getX());
            hash = mix(hash, waypoint.getY());
            hash = mix(hash, waypoint.getZ());
            hash = mix(hash, waypoint.getIconId());
            hash = mix(hash, waypoint.isHidden() ? 1L : 0L);
            hash = mix(hash, waypoint.isLocked() ? 1L : 0L);
            hash = mix(hash, waypoint.getDisplayMode() != null ? waypoint.getDisplayMode().ordinal() : -1L);
            hash = mix(hash, waypoint.getLabelType() != null ? waypoint.getLabelType().ordinal() : -1L);
            hash = mix(hash, waypoint.getIconLabelMode() != null ? waypoint.getIconLabelMode().ordinal() : -1L);

            String id = waypoint.getId();
            hash = mix(hash, manager.getGroupIdForWaypoint(id));
            hash = mix(hash, manager.getFolderIdForWaypoint(id));

            ClumpData clump = manager.getClumpData(id);
            if (clump != null) {
                hash = mix(hash, clump.size());
                for (BlockPos pos : clump.getMembersByPos().keySet()) {
                    if (pos == null) continue;
                    hash = mix(hash, pos.getX());
                    hash = mix(hash, pos.getY());
                    hash = mix(hash, pos.getZ());
                }
            }

            GroupData group = manager.getGroupData(id);
            if (group != null) {
                // The marker strings keep group and folder member lists apart, so the same ids
                // listed under each give different hashes.
                hash = mix(hash, "group-members");
                hash = mixOrderedIds(hash, group.getMemberIds());
            }

            FolderData folder = manager.getFolderData(id);
            if (folder != null) {
                hash = mix(hash, "folder-members");
                hash = mixOrderedIds(hash, folder.getMemberIds());
            }
        }
        return hash;
    }

    /**
     * Strings are mixed character by character with no separator, so mixing the size first is what
     * tells ["ab"] apart from ["a","b"].
     */
    private static long mixOrderedIds(long hash, List<String> ids) {
        long out = mix(hash, ids != null ? ids.size() : 0L);
        if (ids == null) return out;

        for (String id : ids) {
            out = mix(out, id);
        }
        return out;
    }

    private static long mix(long hash, String value) {
        // A null string takes its own fixed step, so it still changes the hash, whereas an empty
        // string leaves the hash as it was.
        if (value == null) return (hash ^ 0x9e3779b97f4a7c15L) * 0x100000001b3L;

        long out = hash;
        for (int i = 0; i < value.length(); i++) {
            out ^= value.charAt(i);
            out *= 0x100000001b3L;
        }
        return out;
    }

    /**
     * Xor, then multiply by a fixed constant. The same values mixed in another order give a
     * different result.
     */
    private static long mix(long hash, long value) {
        long out = hash ^ value;
        out *= 0x100000001b3L;
        return out;
    }

    /**
     * Outcome of one check: the hash to store for the next comparison and whether the list must
     * refresh.
     */
    static final class RefreshDecision {
        private final long liveRefreshHash;
        private final boolean refreshNeeded;

        private RefreshDecision(long liveRefreshHash, boolean refreshNeeded) {
            this.liveRefreshHash = liveRefreshHash;
            this.refreshNeeded = refreshNeeded;
        }

        long liveRefreshHash() {
            return liveRefreshHash;
        }

        boolean refreshNeeded() {
            return refreshNeeded;
        }
    }
}
