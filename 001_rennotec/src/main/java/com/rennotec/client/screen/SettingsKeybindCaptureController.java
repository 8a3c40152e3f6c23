/*
 * Captures a new key for one KeyMapping on the settings screen. The mapping being edited lives in
 * screen.editingKeyMapping, and its non-null value is what makes capture active. begin sets it and
 * relabels the buttons of the previous and new mappings. handleKey and handleKeyReleased finish
 * through complete, which rebinds the mapping, clears the state and relabels every keybind button.
 */
package com.rennotec.client.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.rennotec.WaypointsClient;

import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

final class SettingsKeybindCaptureController {
    private SettingsKeybindCaptureController() {
    }

    static boolean active(SettingsScreen screen) {
        return screen != null && screen.editingKeyMapping != null;
    }

    static void begin(SettingsScreen screen, KeyMapping mapping) {
        if (screen == null || mapping == null) return;
        KeyMapping previous = screen.editingKeyMapping;
        // Focus is dropped and the search box unfocused so neither holds focus while a key is
        // awaited.
        screen.setFocused(null);
        EditBox searchBox = screen.settingsSearchBox;
        if (searchBox != null) searchBox.setFocused(false);
        screen.editingKeyMapping = mapping;
        screen.editingKeybindPage = screen.page;
        // The state is set first, so the previous mapping's button shows its normal label again
        // and only the new one shows the prompt.
        updateButton(screen, previous);
        updateButton(screen, mapping);
    }

    static void cancel(SettingsScreen screen, boolean refreshButton) {
        if (screen == null) return;
        KeyMapping previous = screen.editingKeyMapping;
        screen.editingKeyMapping = null;
        screen.editingKeybindPage = null;
        // complete passes false here because it relabels all buttons afterwards.
        if (refreshButton) updateButton(screen, previous);
    }

    static void complete(SettingsScreen screen, InputConstants.Key key) {
        if (screen == null) return;
        KeyMapping mapping = screen.editingKeyMapping;
        if (mapping == null) return;
        // key is null on the Escape path.
        WaypointsClient.rebindKeyMapping(mapping, key);
        cancel(screen, false);
        refreshButtons(screen);
    }

    static boolean handleKey(SettingsScreen screen, KeyEvent event) {
        // Key code 41 (Escape) unbinds the mapping.
        if (event != null && event.key() == 41) {
            complete(screen, null);
            return true;
        }
        // If no key resolves, capture stays active but the event is still consumed.
        InputConstants.Key key = WaypointsClient.resolveInputKey(event);
        if (key != null) complete(screen, key);
        return true;
    }

    static boolean handleKeyReleased(SettingsScreen screen, KeyEvent event) {
        // A key release can also finish capture.
        InputConstants.Key key = WaypointsClient.resolveInputKey(event);
        if (key != null) complete(screen, key);
        return true;
    }

    static Component label(SettingsScreen screen, KeyMapping mapping) {
        if (mapping != null && screen != null && mapping == screen.editingKeyMapping) return Component.literal("> Press key <");
        return WaypointsClient.getKeybindDisplayLabel(mapping);
    }

    private static void updateButton(SettingsScreen screen, KeyMapping mapping) {
        if (screen == null || mapping == null) return;
        UiButton button = screen.keybindButtons.get(mapping);
        if (button != null) button.setMessage(label(screen, mapping));
    }

    private static void refreshButtons(SettingsScreen screen) {
        if (screen == null) return;
        for (Map.Entry<KeyMapping, UiButton> entry : screen.keybindButtons.entrySet()) {
            KeyMapping mapping = entry.getKey();
            UiButton button = entry.getValue();
            if (mapping != null && button != null) button.setMessage(label(screen, mapping));
        }
    }
}
