/*
 * Tracks, for each root id, whether the set of saved items reachable from it has changed since it
 * was last handled. observe() indexes the saved JSON by id, walks each root's members into a
 * snapshot, and marks a root dirty when that snapshot or the appearance value differs from the
 * previous call. Callers check pending(), then call consumed() once a root is handled; unknown()
 * forces every stored root back to pending.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class SharedFolderDirtyTracker {
    private final Map<String, Map<String, JsonElement>> previous = new HashMap<>();
    private final Set<String> dirty = new HashSet<>();
    /**
     * Roots consumed while no snapshot exists, so they stop counting as pending until the next
     * observation.
     */
    private final Set<String> settled = new HashSet<>();
    private JsonElement appearance;

    void clear() {
        previous.clear();
        dirty.clear();
        settled.clear();
        appearance = null;
    }

    /**
     * Marks every known root dirty and forgets the stored snapshots, so all
     * roots are pending until the next observation.
     */
    void unknown() {
        dirty.addAll(previous.keySet());
        previous.clear();
        settled.clear();
    }

    void changed(String root) {
        dirty.add(root);
    }

    /**
     * Example: right after unknown(), a root has no snapshot and no settled entry, so it stays
     * pending until observed or consumed.
     */
    boolean pending(String root) {
        return dirty.contains(root)
                || (!previous.containsKey(root) && !settled.contains(root));
    }

    void consumed(String root) {
        dirty.remove(root);
        settled.add(root);
    }

    void observe(JsonObject saved, Set<String> roots, JsonElement appearance) {
        Map<String, JsonElement> items = new HashMap<>();
        // If both arrays hold the same id, the "v11Clumps" entry replaces the "items" one.
        for (String key : new String[]{"items", "v11Clumps"}) {
            if (saved.has(key)) {
                for (JsonElement value : saved.getAsJsonArray(key)) {
                    if (value.isJsonObject() && value.getAsJsonObject().has("id")) {
                        items.put(value.getAsJsonObject().get("id").getAsString(), value);
                    }
                }
            }
        }
        // A change in appearance marks every root in this call dirty, even roots whose trees are
        // unchanged.
        boolean appearanceChanged = !Objects.equals(this.appearance, appearance);
        this.appearance = appearance;
        for (String root : roots) {
            Map<String, JsonElement> tree = descendants(root, items);
            // A root seen for the first time has no snapshot, so the comparison with null fails
            // and it becomes dirty.
            if (appearanceChanged || !tree.equals(previous.get(root))) {
                dirty.add(root);
            }
            previous.put(root, tree);
        }
        // Roots absent from this call lose all tracked state.
        previous.keySet().retainAll(roots);
        dirty.retainAll(roots);
        settled.retainAll(roots);
    }

    private static Map<String, JsonElement> descendants(String root,
                                                        Map<String, JsonElement> items) {
        Map<String, JsonElement> tree = new HashMap<>();
        Set<String> seen = new HashSet<>();
        ArrayDeque<String> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            String id = queue.removeFirst();
            // Skips ids already visited, so cyclic or repeated members end the walk instead of
            // looping.
            if (!seen.add(id)) {
                continue;
            }
            JsonElement item = items.get(id);
            // Ids with no saved item are skipped, so an unknown root yields an empty tree.
            if (item == null) {
                continue;
            }
            tree.put(id, item);
            JsonObject object = item.getAsJsonObject();
            if (object.has("members")) {
                for (JsonElement member : object.getAsJsonArray("members")) {
                    queue.add(member.getAsString());
                }
            }
        }
        return tree;
    }
}
