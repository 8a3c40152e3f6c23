/*
 * Keeps undo and redo history for a LabelComposition as deep copies, using a composition's Gson
 * JSON as a key to tell whether anything changed. A baseline copy holds the last recorded state,
 * and recordIfChanged pushes that baseline onto the undo stack when the current JSON differs.
 * beginTransaction and endTransaction turn a run of edits into one entry and block recordIfChanged
 * in between. undo and redo swap copies between the stacks and reset the baseline to the state
 * they return, so the restore is not recorded as a new edit.
 */
package com.rennotec.client.screen;

import com.google.gson.Gson;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;

import java.util.ArrayDeque;
import java.util.Deque;

final class SettingsComposerUndoModel {
    private final Gson gson = new Gson();
    private final int limit;

    private final Deque<LabelComposition> undoStack = new ArrayDeque<>();
    private final Deque<LabelComposition> redoStack = new ArrayDeque<>();

    private LabelComposition baseline;
    private String baselineKey = "";

    private boolean transactionActive;
    private LabelComposition transactionBefore;
    private String transactionBeforeKey = "";

    SettingsComposerUndoModel(int limit) {
        // A limit below 1 is raised to 1, so at least one undo step is kept.
        this.limit = Math.max(1, limit);
    }

    void reset() {
        undoStack.clear();
        redoStack.clear();
        baseline = null;
        baselineKey = "";
        cancelTransaction();
    }

    void beginTransaction(LabelComposition comp) {
        if (comp == null || transactionActive) return;
        ensureBaseline(comp);
        transactionActive = true;
        transactionBefore = LabelCompositions.deepCopy(comp);
        transactionBeforeKey = snapshotKey(comp);
    }

    /**
     * The transaction is cleared before any check, so even an early return leaves none active. If
     * nothing changed, only the baseline is refreshed; otherwise the state captured at begin
     * becomes a single undo entry and redo history is dropped.
     */
    void endTransaction(LabelComposition comp) {
        if (!transactionActive) return;

        LabelComposition before = transactionBefore;
        String beforeKey = transactionBeforeKey;
        cancelTransaction();
        if (comp == null || before == null || beforeKey == null || beforeKey.isEmpty()) return;

        String currentKey = snapshotKey(comp);
        if (currentKey.equals(beforeKey)) {
            baseline = LabelCompositions.deepCopy(comp);
            baselineKey = currentKey;
            return;
        }

        pushUndo(before);
        redoStack.clear();
        baseline = LabelCompositions.deepCopy(comp);
        baselineKey = currentKey;
    }

    void cancelTransaction() {
        transactionActive = false;
        transactionBefore = null;
        transactionBeforeKey = "";
    }

    /**
     * Sets the baseline only when none exists; a null composition clears it.
     */
    void ensureBaseline(LabelComposition comp) {
        if (comp == null) {
            baseline = null;
            baselineKey = "";
            return;
        }
        String key = snapshotKey(comp);
        if (baseline == null || baselineKey == null || baselineKey.isEmpty()) {
            baseline = LabelCompositions.deepCopy(comp);
            baselineKey = key;
        }
    }

    void recordIfChanged(LabelComposition comp) {
        if (comp == null || transactionActive) return;
        ensureBaseline(comp);
        String currentKey = snapshotKey(comp);
        if (currentKey.equals(baselineKey)) return;
        // A new edit clears redo, because redo entries branch from an older state.
        pushUndo(baseline);
        redoStack.clear();
        baseline = LabelCompositions.deepCopy(comp);
        baselineKey = currentKey;
    }

    /**
     * Returns null and leaves both stacks unchanged when there is nothing to undo. Otherwise a
     * copy of the current composition goes on the redo stack and the caller gets a fresh copy of
     * the popped state.
     */
    LabelComposition undo(LabelComposition currentComposition) {
        if (currentComposition == null) return null;
        cancelTransaction();
        ensureBaseline(currentComposition);
        if (undoStack.isEmpty()) return null;

        LabelComposition current = LabelCompositions.deepCopy(currentComposition);
        LabelComposition previous = undoStack.pop();
        redoStack.push(current);
        LabelComposition next = LabelCompositions.deepCopy(previous);
        baseline = LabelCompositions.deepCopy(next);
        baselineKey = snapshotKey(next);
        return next;
    }

    LabelComposition redo(LabelComposition currentComposition) {
        if (currentComposition == null) return null;
        cancelTransaction();
        ensureBaseline(currentComposition);
        if (redoStack.isEmpty()) return null;

        LabelComposition current = LabelCompositions.deepCopy(currentComposition);
        LabelComposition next = redoStack.pop();
        // Redo pushes through pushUndo, so the undo limit applies here too.
        pushUndo(current);
        LabelComposition applied = LabelCompositions.deepCopy(next);
        baseline = LabelCompositions.deepCopy(applied);
        baselineKey = snapshotKey(applied);
        return applied;
    }

    String snapshotKey(LabelComposition comp) {
        return comp == null ? "" : gson.toJson(comp);
    }

    /**
     * push adds at the head, so removeLast discards the oldest entries once the size exceeds the
     * limit; with limit 2 and three pushes, the first one is dropped.
     */
    private void pushUndo(LabelComposition comp) {
        if (comp == null) return;
        undoStack.push(LabelCompositions.deepCopy(comp));
        while (undoStack.size() > limit) undoStack.removeLast();
    }
}
