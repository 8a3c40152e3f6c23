/*
 * Lets each folder waypoint own one keyboard key that opens or closes that folder in the waypoint
 * menu navigation. bindFolder stores the normalized key name on the folder and takes it away from
 * any other folder that had it. tick reads each bound key and toggles a folder only when its key
 * goes from up to down. Edge detection rests on the shared heldFolderIds set, which rebinding,
 * open screens and a missing player or level clear, so a held key needs a new press. After any
 * toggle, tick runs the save callback and then the change callback.
 */
package com.rennotec.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.compat.GLFW26;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * Key-down handling for the optional per-folder menu-navigation keybinds.
 */
public final class FolderNavigationKeybindService {
    /**
     * Folders whose key was seen down on the last tick; a folder toggles only when it is newly
     * added here, so holding a key toggles once.
     */
    private static final Set<String> heldFolderIds = new HashSet<>();
    /**
     * Scratch set rebuilt on each tick with the folders that carry a keybind, used to prune stale
     * entries from heldFolderIds.
     */
    private static final Set<String> activeFolderIds = new HashSet<>();

    private FolderNavigationKeybindService() {
    }

    /**
     * Accepts only known keyboard keys with a positive code, so mouse buttons and unknown keys are
     * never bound.
     */
    public static boolean isKeyboardBindable(InputConstants.Key key) {
        return key != null
            && key.getType() == InputConstants.Type.KEYBOARD
            && !KeyInputService.isUnknown(key)
            && key.getValue() > 0;
    }

    public static String normalizedKeyName(InputConstants.Key key) {
        return isKeyboardBindable(key) ? KeyInputService.keyName(key) : null;
    }

    public static Component displayLabel(String savedName) {
        return KeyInputService.displayLabel(savedName);
    }

    public static boolean bindFolder(WaypointManager manager, Waypoint folder, InputConstants.Key key) {
        if (manager == null || folder == null || folder.getType() != Waypoint.Type.FOLDER) {
            return false;
        }
        String normalized = normalizedKeyName(key);
        String previous = folder.getFolderNavigationKeybind();
        boolean changed = false;

        // A key that cannot be bound clears the folder's binding, so passing null unbinds; the
        // result reports whether a binding was actually cleared.
        if (normalized == null) {
            if (folder.hasFolderNavigationKeybind()) {
                folder.clearFolderNavigationKeybind();
                changed = true;
            }
            heldFolderIds.remove(folder.getId());
            return changed;
        }

        for (Waypoint other : manager.getWaypoints()) {
            if (other != null && other != folder && other.getType() == Waypoint.Type.FOLDER
                && normalized.equals(other.getFolderNavigationKeybind())) {
                // Exclusive ownership prevents one keypress from sending the menu to several folders.
                other.clearFolderNavigationKeybind();
                heldFolderIds.remove(other.getId());
                changed = true;
            }
        }

        if (!normalized.equals(previous)) {
            folder.setFolderNavigationKeybind(normalized);
            // Rebinding must require a fresh press; otherwise a key held through the change
            // can immediately toggle the waypoint that just adopted it.
            heldFolderIds.remove(folder.getId());
            changed = true;
        }
        return changed;
    }

    public static void tick(Minecraft client, WaypointManager manager,
                            WaypointMenuNavigation.State navigation,
                            Runnable save, Runnable notifyChanged,
                            Consumer<Component> feedback) {
        // Without a client, player, level or window, held state is dropped so keys already down
        // when play resumes need a fresh press.
        if (client == null || manager == null || navigation == null
            || client.player == null || client.level == null || client.getWindow() == null) {
            heldFolderIds.clear();
            return;
        }
        if (ClientScreenCompat.screen(client) != null) {
            // Pressing keybinds while a GUI has focus belongs to that GUI. Forget the edge
            // state so the same held key cannot suddenly toggle a waypoint when the GUI closes.
            heldFolderIds.clear();
            return;
        }

        activeFolderIds.clear();
        boolean changed = false;
        for (Waypoint folder : manager.getWaypoints()) {
            if (folder == null || folder.getType() != Waypoint.Type.FOLDER
                || !folder.hasFolderNavigationKeybind()) {
                continue;
            }

            String folderId = folder.getId();
            activeFolderIds.add(folderId);
            boolean down = isDown(client, folder.getFolderNavigationKeybind());
            if (!down) {
                heldFolderIds.remove(folderId);
                continue;
            }

            // add returns true only on the first tick of a press. A toggle that changes nothing
            // still leaves the folder held, so it is not retried until the key is released.
            if (heldFolderIds.add(folderId)) {
                ToggleResult result = toggleFolderScope(navigation, manager, folderId);
                if (!result.changed()) {
                    continue;
                }
                changed = true;
                if (feedback != null && result.feedback() != null) {
                    feedback.accept(result.feedback());
                }
            }
        }
        // Drop held state for folders that no longer carry a keybind.
        heldFolderIds.retainAll(activeFolderIds);

        // Save and notify run once per tick, after all folders are handled, not once per toggle.
        if (changed) {
            if (save != null) {
                save.run();
            }
            if (notifyChanged != null) {
                notifyChanged.run();
            }
        }
    }

    private static ToggleResult toggleFolderScope(WaypointMenuNavigation.State navigation,
                                                  WaypointManager manager,
                                                  String folderId) {
        if (navigation == null || manager == null || folderId == null || folderId.isBlank()) {
            return ToggleResult.UNCHANGED;
        }
        Waypoint folder = manager.getById(folderId);
        if (folder == null || folder.getType() != Waypoint.Type.FOLDER) {
            return ToggleResult.UNCHANGED;
        }

        // The stack is copied so the outcome can be judged by stack equality rather than by which
        // branch ran.
        List<WaypointMenuNavigation.Entry> before = List.copyOf(navigation.stack());
        // Pressing the key of the folder that is already the active scope closes it by going back
        // one level, or to the root when there is nothing to go back to.
        boolean minimizing = navigation.activeType() == WaypointMenuNavigation.ScopeType.FOLDER
            && folderId.equals(navigation.activeId());
        if (minimizing) {
            if (navigation.canGoBack()) {
                navigation.goBack();
            } else {
                navigation.resetToRoot();
            }
        } else {
            // Reuse the regular navigation path for entering the folder.
            navigation.enterFolder(folderId, manager);
        }

        boolean changed = !before.equals(navigation.stack());
        if (!changed) {
            return ToggleResult.UNCHANGED;
        }
        return new ToggleResult(true,
            Component.literal((minimizing ? "Minimizing " : "Maximizing ") + quote(folder.getName())));
    }

    private static String quote(String value) {
        // Null or blank names become "Folder", so feedback reads as Maximizing "Folder" rather
        // than an empty quote.
        String safe = value != null ? value.trim() : "";
        if (safe.isBlank()) safe = "Folder";
        return "\"" + safe + "\"";
    }

    private static boolean isDown(Minecraft client, String saved) {
        InputConstants.Key key = KeyInputService.keyFromName(saved);
        if (!isKeyboardBindable(key)) {
            return false;
        }
        // InputConstants.isKeyDown is tried first; if it throws anything, the key is polled
        // through GLFW26 on the window handle, and any failure there reads as not pressed.
        try {
            return InputConstants.isKeyDown(key.getValue());
        } catch (Throwable ignored) {
            try {
                return GLFW26.glfwGetKey(client.getWindow().handle(), key.getValue()) == GLFW.GLFW_PRESS;
            } catch (Throwable ignoredToo) {
                return false;
            }
        }
    }

    private record ToggleResult(boolean changed, Component feedback) {
        /**
         * Shared result for every no-op path, carrying no feedback.
         */
        private static final ToggleResult UNCHANGED = new ToggleResult(false, null);
    }
}
