/*
 * Sets a widget's height and does nothing when the widget is null.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.components.AbstractWidget;

final class CompatWidget {
    private CompatWidget() {
    }

    static void setHeight(AbstractWidget widget, int height) {
        if (widget != null) widget.setHeight(height);
    }
}
