/*
 * Keeps menu UI state for each context key in three static maps: folded group ids, folded folder
 * ids and a navigation State. The getters fall back to an empty set for unknown keys. The fold
 * setters store a copy, or drop the key when given nothing. applyLoadedState overwrites all three
 * from a storage result, and clearAll empties them. Navigation state is created lazily by
 * menuNavigation, while allowsWaypoint and sanitizeMenuNavigation only peek. A context that never
 * navigated therefore allows every waypoint and is not touched by sanitizing.
 */
package com.rennotec.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WaypointMenuContextStore {
    /**
     * Values are mutable HashSets built by the setters, so a set returned for a stored key is that
     * stored set itself.
     */
    private static final Map<String, Set<String>> FOLDED_GROUP_IDS_BY_CONTEXT = new HashMap<>();
    private static final Map<String, Set<String>> FOLDED_FOLDER_IDS_BY_CONTEXT = new HashMap<>();
    private static final Map<String, WaypointMenuNavigation.State> WAYPOINT_MENU_NAV_BY_CONTEXT = new HashMap<>();

    private WaypointMenuContextStore() {}

    /**
     * An unknown key yields the immutable empty set, so callers cannot add to it to create an
     * entry; they must go through setFoldedGroupIds.
     */
    public static Set<String> foldedGroupIds(String key) {
        return FOLDED_GROUP_IDS_BY_CONTEXT.getOrDefault(key, Collections.emptySet());
    }

    public static Set<String> foldedFolderIds(String key) {
        return FOLDED_FOLDER_IDS_BY_CONTEXT.getOrDefault(key, Collections.emptySet());
    }

    public static WaypointMenuNavigation.State menuNavigation(String key) {
        // Creates and stores an empty State on first use, so later peeks for this key see a
        // non-null state.
        return WAYPOINT_MENU_NAV_BY_CONTEXT.computeIfAbsent(key, ignored -> new WaypointMenuNavigation.State());
    }

    /**
     * Returns null for a key that has no state, without creating one.
     */
    public static WaypointMenuNavigation.State peekMenuNavigation(String key) {
        return WAYPOINT_MENU_NAV_BY_CONTEXT.get(key);
    }

    /**
     * Replaces the stack through State.setStack, which also clears that context's forward history.
     */
    public static void setMenuNavigation(String key, List<WaypointMenuNavigation.Entry> stack) {
        menuNavigation(key).setStack(stack);
    }

    public static boolean allowsWaypoint(String key, WaypointManager manager, String waypointId) {
        if (waypointId == null) {
            return false;
        }
        WaypointMenuNavigation.State state = peekMenuNavigation(key);
        // No state, or an empty stack, means the root scope, where every non-null id is allowed.
        if (state == null || state.stack().isEmpty()) {
            return true;
        }
        return state.allowsWaypoint(manager, waypointId);
    }

    /**
     * Does nothing for a context that has no state yet; otherwise State.sanitize rebuilds the
     * stack in place against the manager.
     */
    public static void sanitizeMenuNavigation(String key, WaypointManager manager) {
        WaypointMenuNavigation.State state = peekMenuNavigation(key);
        if (state == null) {
            return;
        }
        boolean changed = state.sanitize(manager);
        if (changed) {
            WAYPOINT_MENU_NAV_BY_CONTEXT.put(key, state);
        }
    }

    public static void setFoldedGroupIds(String key, Set<String> foldedIds) {
        // Removing the key instead of storing an empty set makes foldedGroupIds fall back to the
        // shared empty set.
        if (foldedIds == null || foldedIds.isEmpty()) {
            FOLDED_GROUP_IDS_BY_CONTEXT.remove(key);
        } else {
            FOLDED_GROUP_IDS_BY_CONTEXT.put(key, new HashSet<>(foldedIds));
        }
    }

    public static void setFoldedFolderIds(String key, Set<String> foldedIds) {
        if (foldedIds == null || foldedIds.isEmpty()) {
            FOLDED_FOLDER_IDS_BY_CONTEXT.remove(key);
        } else {
            FOLDED_FOLDER_IDS_BY_CONTEXT.put(key, new HashSet<>(foldedIds));
        }
    }

    /**
     * A null result, or a null field in it, clears that part of the state. The navigation State is
     * always replaced by a new one, so any forward history for the key is lost.
     */
    public static void applyLoadedState(String key, WaypointStorage.LoadResult loaded) {
        Set<String> groups = loaded != null && loaded.foldedGroupIds() != null
                ? new HashSet<>(loaded.foldedGroupIds()) : Collections.emptySet();
        Set<String> folders = loaded != null && loaded.foldedFolderIds() != null
                ? new HashSet<>(loaded.foldedFolderIds()) : Collections.emptySet();
        List<WaypointMenuNavigation.Entry> navStack = loaded != null && loaded.waypointMenuNavStack() != null
                ? new ArrayList<>(loaded.waypointMenuNavStack()) : Collections.emptyList();
        setFoldedGroupIds(key, groups);
        setFoldedFolderIds(key, folders);
        // Entries from storage are taken as they are, apart from nulls and ROOT entries; they are
        // not checked against a manager until sanitizeMenuNavigation runs.
        WaypointMenuNavigation.State nav = new WaypointMenuNavigation.State();
        nav.setStack(navStack);
        WAYPOINT_MENU_NAV_BY_CONTEXT.put(key, nav);
    }

    public static void clearAll() {
        FOLDED_GROUP_IDS_BY_CONTEXT.clear();
        FOLDED_FOLDER_IDS_BY_CONTEXT.clear();
        WAYPOINT_MENU_NAV_BY_CONTEXT.clear();
    }
}
