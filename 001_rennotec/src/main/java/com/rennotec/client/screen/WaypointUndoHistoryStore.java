/*
 * Keeps undo and redo stacks in a static map so they outlive one screen instance, with one pair
 * for each world and dimension key. persistCurrent stores copies of the caller's stacks under the
 * current key. loadCurrentIfNeeded refills the caller's stacks from that entry only while the
 * caller's loaded flag is false.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

final class WaypointUndoHistoryStore {
    private static final Map<String, UndoHistory> HISTORY_BY_CONTEXT = new HashMap<>();

    private WaypointUndoHistoryStore() {
    }

    static UndoHistory loadCurrent() {
        return HISTORY_BY_CONTEXT.get(contextKey());
    }

    /**
     * Returns true on every path. When nothing is stored for the current context, the caller's
     * stacks are left untouched rather than cleared.
     */
    static boolean loadCurrentIfNeeded(
            boolean loaded,
            ArrayDeque<UndoState> undoStack,
            ArrayDeque<UndoState> redoStack) {
        if (loaded) {
            return true;
        }
        UndoHistory history = loadCurrent();
        if (history == null) {
            return true;
        }
        undoStack.clear();
        redoStack.clear();
        if (history.undoStack != null) {
            undoStack.addAll(history.undoStack);
        }
        if (history.redoStack != null) {
            redoStack.addAll(history.redoStack);
        }
        return true;
    }

    static void persistCurrent(ArrayDeque<UndoState> undoStack, ArrayDeque<UndoState> redoStack) {
        // When both stacks are null or empty the entry is dropped, so an emptied history does not
        // linger in the map.
        if ((undoStack == null || undoStack.isEmpty()) && (redoStack == null || redoStack.isEmpty())) {
            HISTORY_BY_CONTEXT.remove(contextKey());
            return;
        }
        // New deques are stored, so later pushes and pops on the caller's stacks do not change the
        // saved history. The UndoState elements themselves are shared, not copied.
        HISTORY_BY_CONTEXT.put(
                contextKey(),
                new UndoHistory(
                        new ArrayDeque<>(undoStack != null ? undoStack : new ArrayDeque<>()),
                        new ArrayDeque<>(redoStack != null ? redoStack : new ArrayDeque<>())));
    }

    private static String contextKey() {
        String worldId = WaypointsClient.getCurrentWorldId();
        String dimId = WaypointsClient.getActiveDimensionId();
        // Null or blank ids fall back to defaults; with neither a world nor a dimension the key is
        // unknown|minecraft:overworld.
        String world = worldId == null || worldId.isBlank() ? "unknown" : worldId;
        String dimension = dimId == null || dimId.isBlank() ? "minecraft:overworld" : dimId;
        return world + "|" + dimension;
    }
}
