/*
 * Opens native open and save dialogs and returns the chosen path as a string, or null when the
 * dialog is cancelled. The patterns buffer of filter strings comes from the caller.
 */
package com.rennotec.client.compat;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.PointerBuffer;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/** Thin wrapper around LWJGL's tinyfd native file dialogs. */
@Environment(EnvType.CLIENT)
public final class NativeFileDialogCompat {
    private NativeFileDialogCompat() {}

    /**
     * With multiple true, tinyfd returns all chosen paths in one string separated by '|'.
     */
    public static String open(String title, String initialPath, PointerBuffer patterns, String description,
            boolean multiple) {
        return TinyFileDialogs.tinyfd_openFileDialog(title, initialPath, patterns, description, multiple);
    }

    public static String save(String title, String initialPath, PointerBuffer patterns, String description) {
        return TinyFileDialogs.tinyfd_saveFileDialog(title, initialPath, patterns, description);
    }
}
