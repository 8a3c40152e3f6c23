/*
 * Pairs a widget with a supplier that decides whether it should be active; a null supplier means
 * always active.
 */
package com.rennotec.client.screen;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.components.AbstractWidget;

final class DynamicActiveBinding {
    final AbstractWidget widget;
    final BooleanSupplier activeSupplier;

    DynamicActiveBinding(AbstractWidget widget, BooleanSupplier activeSupplier) {
        this.widget = widget;
        this.activeSupplier = activeSupplier;
    }

    boolean active() {
        return activeSupplier == null || activeSupplier.getAsBoolean();
    }
}
