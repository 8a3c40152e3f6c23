/*
 * Holds the push, undo and redo rules for a pair of ArrayDeque stacks whose head is the newest
 * state. The caller passes in its current state and applies whatever state comes back.
 * updateEditCapture tracks whether an edit under one key has already been captured.
 */
package com.rennotec.client.screen;

import java.util.ArrayDeque;
import java.util.Objects;

final class WaypointUndoStackModel {
    private WaypointUndoStackModel() {
    }

    /**
     * Puts the state on the head and trims the oldest states from the tail. Any new push clears
     * the redo stack. Null arguments leave both stacks unchanged.
     */
    static void push(
            ArrayDeque<UndoState> undoStack,
            ArrayDeque<UndoState> redoStack,
            UndoState state,
            int limit) {
        if (state == null || undoStack == null || redoStack == null) {
            return;
        }
        undoStack.push(state);
        // A negative limit counts as 0 and empties the stack. With a limit of 3 and 3 states held,
        // a push briefly makes 4, and removeLast then drops the oldest.
        while (undoStack.size() > Math.max(limit, 0)) {
            undoStack.removeLast();
        }
        redoStack.clear();
    }

    /**
     * A null key is treated as an empty string. A change of key resets captured to false, while
     * the same key keeps the earlier flag.
     */
    static EditCaptureState updateEditCapture(String currentKey, boolean captured, String nextKey) {
        String key = nextKey != null ? nextKey : "";
        if (!Objects.equals(currentKey, key)) {
            return new EditCaptureState(key, false);
        }
        return new EditCaptureState(currentKey, captured);
    }

    /**
     * Returns null and leaves both stacks alone when there is nothing to undo. Otherwise the
     * current state moves to redo before the undo head is popped.
     */
    static UndoState undoTarget(
            ArrayDeque<UndoState> undoStack,
            ArrayDeque<UndoState> redoStack,
            UndoState current) {
        if (undoStack.isEmpty()) {
            return null;
        }
        redoStack.push(current);
        return undoStack.pop();
    }

    static UndoState redoTarget(
            ArrayDeque<UndoState> undoStack,
            ArrayDeque<UndoState> redoStack,
            UndoState current,
            int limit) {
        if (redoStack.isEmpty()) {
            return null;
        }
        undoStack.push(current);
        while (undoStack.size() > Math.max(limit, 0)) {
            undoStack.removeLast();
        }
        return redoStack.pop();
    }

    record EditCaptureState(String key, boolean captured) {
    }
}
