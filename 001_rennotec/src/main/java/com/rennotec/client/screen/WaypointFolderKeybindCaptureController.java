/*
 * Runs a one-key capture mode that binds or clears the navigation key of the selected folder. The
 * mode is the screen's folderKeybindCaptureActive flag: begin sets it, and while it is set
 * handleKey and handleChar report input as consumed; complete or cancel clears it. Each state
 * change clears the folder keybind row's message.
 */
package com.rennotec.client.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.rennotec.WaypointsClient;
import com.rennotec.client.FolderNavigationKeybindService;
import com.rennotec.client.Waypoint;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** Captures the next key pressed as the selected folder's navigation keybind. */
final class WaypointFolderKeybindCaptureController {
    private WaypointFolderKeybindCaptureController() {
    }

    static boolean active(WaypointListScreen screen) {
        return screen != null && screen.folderKeybindCaptureActive;
    }

    /**
     * Only a selected, unlocked folder can start capture, and text focus is dropped first.
     */
    static void begin(WaypointListScreen screen) {
        if (screen == null
                || screen.selected == null
                || screen.selected.getType() != Waypoint.Type.FOLDER
                || screen.isSelectedLockedIncludingContainers()) {
            return;
        }
        screen.clearTextInputFocus();
        screen.folderKeybindCaptureActive = true;
        refresh(screen);
    }

    static void cancel(WaypointListScreen screen) {
        if (screen == null) {
            return;
        }
        screen.folderKeybindCaptureActive = false;
        refresh(screen);
    }

    static boolean handleKey(WaypointListScreen screen, KeyEvent event) {
        if (!active(screen)) {
            return false;
        }
        // A null event ends capture without touching the binding, yet still counts as handled.
        if (event == null) {
            cancel(screen);
            return true;
        }

        int keyCode = event.key();
        // These key codes clear the binding instead of setting it.
        if (keyCode == 41
                || keyCode == 42
                || keyCode == 76) {
            complete(screen, null);
            return true;
        }

        InputConstants.Key key = WaypointsClient.resolveInputKey(event);
        // A non-keyboard key shows a hint and leaves capture active, so another key can be
        // pressed.
        if (!FolderNavigationKeybindService.isKeyboardBindable(key)) {
            screen.showStatusToast("Use a keyboard key for folder navigation.");
            return true;
        }
        complete(screen, key);
        return true;
    }

    static boolean handleChar(WaypointListScreen screen) {
        return active(screen);
    }

    /**
     * Selection and lock are checked again here; if either fails, capture is cancelled without
     * binding.
     */
    private static void complete(WaypointListScreen screen, InputConstants.Key key) {
        if (screen == null || screen.selected == null || screen.selected.getType() != Waypoint.Type.FOLDER) {
            cancel(screen);
            return;
        }
        if (screen.isSelectedLockedIncludingContainers()) {
            cancel(screen);
            return;
        }

        // Undo state is pushed before binding. Capture ends whether or not the binding changed,
        // and saving and the toast happen only on a change.
        screen.pushUndoState();
        boolean changed = FolderNavigationKeybindService.bindFolder(WaypointsClient.waypointManager, screen.selected, key);
        screen.folderKeybindCaptureActive = false;
        if (changed) {
            WaypointsClient.saveWaypoints();
            screen.showStatusToast(key == null
                    ? "Folder keybind cleared."
                    : "Folder keybind set to "
                            + FolderNavigationKeybindService.displayLabel(screen.selected.getFolderNavigationKeybind()).getString()
                            + ".");
        }
        screen.updateActionButtons();
        refresh(screen);
    }

    private static void refresh(WaypointListScreen screen) {
        if (screen == null || screen.folderKeybindRow == null) {
            return;
        }
        screen.folderKeybindRow.setMessage(Component.empty());
    }
}
