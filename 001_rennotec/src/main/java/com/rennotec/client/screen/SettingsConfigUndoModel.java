/*
 * Keeps undo and redo stacks of full config JSON snapshots, one history per SettingsScreen held in
 * a weak map, so a history is dropped once its screen is no longer reachable. Callers push the
 * config before a change; undo and redo swap the live config with a stored snapshot and rebuild
 * the screen.
 */
package com.rennotec.client.screen;

import com.rennotec.client.BlockModelHighlightGeometry;
import com.rennotec.client.ConfigStorage;
import com.rennotec.client.ModConfig;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.WeakHashMap;

/** Per-screen config undo/redo history kept as JSON snapshots. */
final class SettingsConfigUndoModel {
    private static final int DEFAULT_LIMIT = 80;
    private static final Map<SettingsScreen, SettingsConfigUndoModel> BY_SCREEN = new WeakHashMap<>();

    private final int limit;
    private final Deque<String> undoStack = new ArrayDeque<>();
    private final Deque<String> redoStack = new ArrayDeque<>();

    SettingsConfigUndoModel(int limit) {
        // A limit below 1 is raised to 1, so at least one step is kept.
        this.limit = Math.max(1, limit);
    }

    static void push(SettingsScreen screen, ModConfig cfg) {
        model(screen).push(cfg);
    }

    static boolean undo(SettingsScreen screen) {
        return restore(screen, model(screen).undo(com.rennotec.WaypointsClient.getConfig()));
    }

    static boolean redo(SettingsScreen screen) {
        return restore(screen, model(screen).redo(com.rennotec.WaypointsClient.getConfig()));
    }

    void push(ModConfig cfg) {
        String snapshot = snapshot(cfg);
        if (snapshot == null || snapshot.isBlank()) {
            return;
        }
        // Snapshots go on the front; with the limit of 80, the 81st push drops the oldest from the
        // back. Every accepted push clears redo, since those states follow an older history.
        undoStack.push(snapshot);
        while (undoStack.size() > limit) {
            undoStack.removeLast();
        }
        redoStack.clear();
    }

    ModConfig undo(ModConfig current) {
        if (undoStack.isEmpty()) {
            return null;
        }
        // The current config is saved to the opposite stack before the target is parsed, so undo
        // then redo returns to where it started; a blank current snapshot is not saved.
        String target = undoStack.pop();
        String currentSnapshot = snapshot(current);
        if (currentSnapshot != null && !currentSnapshot.isBlank()) {
            redoStack.push(currentSnapshot);
        }
        return ConfigStorage.fromJson(target);
    }

    ModConfig redo(ModConfig current) {
        if (redoStack.isEmpty()) {
            return null;
        }
        String target = redoStack.pop();
        String currentSnapshot = snapshot(current);
        if (currentSnapshot != null && !currentSnapshot.isBlank()) {
            undoStack.push(currentSnapshot);
        }
        return ConfigStorage.fromJson(target);
    }

    private static String snapshot(ModConfig cfg) {
        return ConfigStorage.toJson(cfg);
    }

    private static SettingsConfigUndoModel model(SettingsScreen screen) {
        return BY_SCREEN.computeIfAbsent(screen, ignored -> new SettingsConfigUndoModel(DEFAULT_LIMIT));
    }

    private static boolean restore(SettingsScreen screen, ModConfig cfg) {
        if (screen == null || cfg == null) {
            return false;
        }
        ModConfig current = com.rennotec.WaypointsClient.getConfig();
        // Compared before applyConfig, since afterwards the live config already holds the new
        // value; a useBlockModel change clears the air-shape cache and saves the waypoints.
        boolean blockModelChanged = current != null && current.useBlockModel != cfg.useBlockModel;
        com.rennotec.WaypointsClient.applyConfig(cfg);
        if (blockModelChanged) {
            BlockModelHighlightGeometry.clearLastAirShapeCache();
            com.rennotec.WaypointsClient.saveWaypoints();
        }
        // init rebuilds the screen's widgets from the restored config.
        screen.init();
        return true;
    }
}
