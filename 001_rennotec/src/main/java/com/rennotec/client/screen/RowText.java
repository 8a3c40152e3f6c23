/*
 * Immutable description of one text row: position, width, box height, plain and component forms of
 * label and description, meta text, colours, an optional action and an optional enabled check. The
 * two shorter constructors chain to the full one, passing null for whatever they omit.
 */
package com.rennotec.client.screen;

import java.util.function.BooleanSupplier;

import net.minecraft.network.chat.Component;

final class RowText {
    final int y;
    final String label;
    final String description;
    final Component labelComponent;
    final Component descriptionComponent;
    final String meta;
    final int boxHeight;
    final int x;
    final int w;
    final int labelColor;
    final int descColor;
    final Runnable action;
    final BooleanSupplier enabledSupplier;

    /**
     * Plain-string form: both components and the enabled check are null.
     */
    RowText(int y, String label, String description, String meta, int boxHeight, int x, int w,
            int labelColor, int descColor, Runnable action) {
        this(y, label, description, null, null, meta, boxHeight, x, w, labelColor, descColor, action, null);
    }

    RowText(int y, String label, String description, Component labelComponent, Component descriptionComponent,
            String meta, int boxHeight, int x, int w,
            int labelColor, int descColor, Runnable action) {
        this(y, label, description, labelComponent, descriptionComponent, meta, boxHeight, x, w,
                labelColor, descColor, action, null);
    }

    RowText(int y, String label, String description, Component labelComponent, Component descriptionComponent,
            String meta, int boxHeight, int x, int w,
            int labelColor, int descColor, Runnable action, BooleanSupplier enabledSupplier) {
        this.y = y;
        this.label = label;
        this.description = description;
        this.labelComponent = labelComponent;
        this.descriptionComponent = descriptionComponent;
        this.meta = meta;
        this.boxHeight = boxHeight;
        this.x = x;
        this.w = w;
        this.labelColor = labelColor;
        this.descColor = descColor;
        this.action = action;
        this.enabledSupplier = enabledSupplier;
    }

    /**
     * A null supplier means the row is always enabled; otherwise the supplier is asked on every
     * call, so the result can change without rebuilding the row.
     */
    boolean enabled() {
        return enabledSupplier == null || enabledSupplier.getAsBoolean();
    }
}
