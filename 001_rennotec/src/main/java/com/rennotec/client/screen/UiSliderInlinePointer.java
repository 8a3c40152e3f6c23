/*
 * Records whether a button-0 click arrived during inline editing, consuming it and committing the
 * edit when it misses the slider's inline hotspot.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.SdlInputCompat;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;

final class UiSliderInlinePointer {
    private boolean suppressDrag;

    boolean mouseClicked(AbstractWidget widget, MouseButtonEvent event, boolean editing, Runnable commit) {
        if (event == null) return false;
        // The flag stays set until the next click and is what blocksDrag reports.
        suppressDrag = editing && SdlInputCompat.legacyMouseButton(event) == 0;
        if (!suppressDrag) return false;
        // The click is consumed whether or not it hits the hotspot.
        if (!UiSliderUtil.sliderInlineHotspot(widget, event.x(), event.y())) commit.run();
        return true;
    }

    boolean blocksDrag() {
        return suppressDrag;
    }
}
