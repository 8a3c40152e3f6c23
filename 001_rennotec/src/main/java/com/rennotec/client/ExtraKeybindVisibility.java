/*
 * Filters the key mappings shown in the controls list, hiding the mod's two extra keys while
 * extras are off.
 */
package com.rennotec.client;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;

public final class ExtraKeybindVisibility {
    private ExtraKeybindVisibility() {}

    public static KeyMapping[] forControls(KeyMapping[] mappings, ModConfig config) {
        // With extras on, the same array is returned without filtering.
        if (ExtraFeatures.enabled(config)) return mappings;
        return Arrays.stream(mappings)
                .filter(mapping -> !isExtra(mapping.getName()))
                .toArray(KeyMapping[]::new);
    }

    private static boolean isExtra(String name) {
        return "key.rennotec.toggle_sneak".equals(name)
                || "key.rennotec.sign_gui_popup_toggle".equals(name);
    }
}
