package com.rennotec.client.compat;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.MouseButtonEvent;

/**
 * Mouse buttons in the legacy numbering the mod compares against and stores in key bindings: 0
 * left, 1 right, 2 middle.
 */
public final class SdlInputCompat {
    private SdlInputCompat() {
    }

    /**
     * A null event gives -1, so no real button matches.
     */
    public static int legacyMouseButton(MouseButtonEvent event) {
        return event != null ? event.button() : -1;
    }

    /**
     * The mouse key for a legacy button number, as stored in a key binding.
     */
    public static InputConstants.Key mouseKey(int legacyButton) {
        return InputConstants.Type.MOUSE.getOrCreate(legacyButton);
    }
}
