/*
 * Lets the user rebind each preset's waypoint-creation key from the library screen. Capture mode
 * is the screen's editingPresetKeyMapping field: a row's keybind tile sets it, and label then
 * shows a prompt for that mapping. The next key press, key release or mouse click writes the
 * binding through WaypointsClient, clears the field and reruns init so the row labels refresh.
 */
package com.rennotec.client.screen;

import com.mojang.blaze3d.platform.InputConstants;
import com.rennotec.WaypointsClient;
import com.rennotec.client.compat.SdlInputCompat;
import com.rennotec.client.label.preset.LabelPreset;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Preset library keybind capture/rebinding using {@link WaypointsClient} and SDL key helpers.
 */
final class PresetLibraryKeybindController {

    private PresetLibraryKeybindController() {
    }

    /**
     * Looks the mapping up by preset id. A missing preset or id gives null, which is passed on to
     * getKeybindDisplayLabel. The mapping under capture shows the prompt instead.
     */
    static Component label(PresetLibraryScreen screen, LabelPreset preset) {
        KeyMapping mapping = preset != null && preset.id != null
                ? WaypointsClient.getPresetCreateWaypointKey(preset.id)
                : null;
        if (mapping != null && mapping == screen.editingPresetKeyMapping) {
            return Component.literal("> Press key <");
        }
        return WaypointsClient.getKeybindDisplayLabel(mapping);
    }

    /**
     * Returns false when nothing is being captured, so the screen handles the key as usual. Key
     * code 41 clears the binding by passing null. A key that does not resolve leaves the binding
     * unchanged, but capture still ends.
     */
    static boolean handleKeyPressed(PresetLibraryScreen screen, KeyEvent event) {
        if (event == null || screen.editingPresetKeyMapping == null) {
            return false;
        }
        KeyMapping mapping = screen.editingPresetKeyMapping;
        if (event.key() == 41) {
            WaypointsClient.rebindKeyMapping(mapping, null);
        } else {
            InputConstants.Key key = WaypointsClient.resolveInputKey(event);
            if (key != null) {
                WaypointsClient.rebindKeyMapping(mapping, key);
            }
        }
        screen.editingPresetKeyMapping = null;
        screen.init();
        return true;
    }

    /**
     * During capture every release is consumed. Capture ends only when the released key resolves,
     * and that key becomes the binding.
     */
    static boolean handleKeyReleased(PresetLibraryScreen screen, KeyEvent event) {
        if (event == null || screen == null || screen.editingPresetKeyMapping == null) {
            return false;
        }
        InputConstants.Key key = WaypointsClient.resolveInputKey(event);
        if (key != null) {
            WaypointsClient.rebindKeyMapping(screen.editingPresetKeyMapping, key);
            screen.editingPresetKeyMapping = null;
            screen.init();
        }
        return true;
    }

    /**
     * During capture any mouse button becomes the binding. The event is first reduced to a legacy
     * button number and then turned into a mouse key.
     */
    static boolean handleMouseClicked(PresetLibraryScreen screen, MouseButtonEvent event) {
        if (event == null || screen == null || screen.editingPresetKeyMapping == null) {
            return false;
        }
        WaypointsClient.rebindKeyMapping(
                screen.editingPresetKeyMapping,
                SdlInputCompat.mouseKey(SdlInputCompat.legacyMouseButton(event)));
        screen.editingPresetKeyMapping = null;
        screen.init();
        return true;
    }
}
