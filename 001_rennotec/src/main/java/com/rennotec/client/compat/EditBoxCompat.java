/*
 * Null-tolerant edit box setters. Centering applies whenever a box is given, but a null filter is
 * ignored, so the box keeps whatever filter it already had.
 */
package com.rennotec.client.compat;

import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.components.EditBox;

@Environment(EnvType.CLIENT)
public final class EditBoxCompat {
    private EditBoxCompat() {}

    public static void setCentered(EditBox box, boolean centered) {
        if (box == null) return;
        box.setCentered(centered);
    }

    public static void setFilter(EditBox box, Predicate<String> filter) {
        if (box != null && filter != null) box.setFilter(filter);
    }
}
