package com.rennotec.client.screen;

import java.util.ArrayDeque;

/** Holds the undo and redo stacks of screen snapshots. */
final class UndoHistory {
    final ArrayDeque<UndoState> undoStack;
    final ArrayDeque<UndoState> redoStack;

    /**
     * The stacks are stored as passed, so the caller and this object share them.
     */
    UndoHistory(ArrayDeque<UndoState> undoStack, ArrayDeque<UndoState> redoStack) {
        this.undoStack = undoStack;
        this.redoStack = redoStack;
    }
}
