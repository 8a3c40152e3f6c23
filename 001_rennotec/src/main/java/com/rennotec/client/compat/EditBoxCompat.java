package com.rennotec.client.compat;

import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_342;

@Environment(EnvType.CLIENT)
public final class EditBoxCompat {
    private EditBoxCompat() {}

    /**
     * A null box is ignored.
     */
    public static void setCentered(class_342 box, boolean centered) {
        if (box == null) return;
        box.method_71502(centered);
    }

    /**
     * A null box or null filter leaves the current filter unchanged.
     */
    public static void setFilter(class_342 box, Predicate<String> filter) {
        if (box != null && filter != null) box.method_1890(filter);
    }
}
