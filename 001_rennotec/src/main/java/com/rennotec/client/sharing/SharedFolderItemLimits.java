/*
 * Enforces a 100-item cap on shared-folder snapshots, where the count is the length of the
 * snapshot's items array. An instance remembers the last remote count seen per folder id and which
 * folders have already had a rejection reported. observe and accepted record counts, canPublish
 * checks a new snapshot against them, and retain and clear prune both sets together.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Item limit for shared folders, with the last known remote count per folder. */
public final class SharedFolderItemLimits {
    public static final int MAX_ITEMS = 100;
    public static final String SUMMARY = "Limit: 100 items, including the root folder and groups.";
    public static final String HELP = "100 items including the root, subfolders and groups. "
            + "Clumps count as one. Existing larger folders can shrink without losing their contents.";
    public static final String ERROR = "Shared folders allow 100 items, including folders and groups. "
            + "Remove items to share or sync; your local copy is kept.";

    private final Map<String, Integer> remoteCounts = new HashMap<>();
    private final Set<String> notified = new HashSet<>();

    public static int count(JsonObject snapshot) {
        // A null snapshot, a missing items key or a non-array items value counts as 0, which
        // canCreate rejects.
        return snapshot != null && snapshot.has("items") && snapshot.get("items").isJsonArray()
                ? snapshot.getAsJsonArray("items").size() : 0;
    }

    public static boolean canCreate(int count) {
        return count > 0 && count <= MAX_ITEMS;
    }

    /** Accepts counts within the limit, or oversized folders that shrink. */
    public static boolean canUpdate(int previousCount, int nextCount) {
        // Example: a folder that had 150 items may publish 120, because it is shrinking, but not
        // 150 or 160. Any count from 1 to 100 is allowed regardless of history.
        return canCreate(nextCount)
                || (nextCount > MAX_ITEMS && nextCount < previousCount);
    }

    void observe(String folderId, JsonObject snapshot) {
        remoteCounts.put(folderId, count(snapshot));
    }

    boolean canPublish(String folderId, JsonObject snapshot) {
        // A folder never observed is treated as having 0 items before, so it must fit within the
        // limit.
        return canUpdate(remoteCounts.getOrDefault(folderId, 0), count(snapshot));
    }

    /**
     * True only the first time for a folder, until accepted or clear resets it, so a rejection is
     * reported once.
     */
    boolean firstRejection(String folderId) { return notified.add(folderId); }

    void accepted(String folderId, JsonObject snapshot) {
        observe(folderId, snapshot);
        notified.remove(folderId);
    }

    void clear() {
        remoteCounts.clear();
        notified.clear();
    }

    void retain(Set<String> folderIds) {
        remoteCounts.keySet().retainAll(folderIds);
        notified.retainAll(folderIds);
    }
}
