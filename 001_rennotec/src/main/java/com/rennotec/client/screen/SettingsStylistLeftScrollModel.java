/*
 * Virtual scrolling for the stylist's left column. registerWidget stores each widget's unscrolled
 * y and its intended visible and active state, and grows the content bottom. updatePositions
 * clamps the scroll, shifts every registered widget, and hides and disables widgets outside the
 * viewport without losing their intended state. It also returns the shifted y values of the HSV
 * square and hue bar, which are positioned apart from the widgets.
 */
package com.rennotec.client.screen;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.AbstractWidget;

final class SettingsStylistLeftScrollModel {
    private SettingsStylistLeftScrollModel() {
    }

    record UpdateResult(double scroll, int hsvSquareY, int hsvHueY) {
    }

    static int registerWidget(
        AbstractWidget widget,
        List<AbstractWidget> widgets,
        Map<AbstractWidget, Integer> baseYByWidget,
        Map<AbstractWidget, Boolean> desiredVisible,
        Map<AbstractWidget, Boolean> desiredActive,
        int contentBottom
    ) {
        // A null widget is skipped and the content bottom is returned unchanged.
        if (widget == null) {
            return contentBottom;
        }
        widgets.add(widget);
        // Must be called while the widget is still at its unscrolled position, since this y
        // becomes its base.
        baseYByWidget.put(widget, widget.getY());
        desiredVisible.put(widget, widget.visible);
        desiredActive.put(widget, widget.active);
        return Math.max(contentBottom, widget.getY() + widget.getHeight());
    }

    static UpdateResult updatePositions(
        List<AbstractWidget> widgets,
        Map<AbstractWidget, Integer> baseYByWidget,
        Map<AbstractWidget, Boolean> desiredVisible,
        Map<AbstractWidget, Boolean> desiredActive,
        double scroll,
        int scrollTop,
        int scrollBottom,
        int contentBottom,
        int hsvSquareBaseY,
        int hsvHueBaseY
    ) {
        // Example: scrollTop 40, scrollBottom 240 and contentBottom 400 give a 200-pixel viewport,
        // 360 pixels of content and a maximum scroll of 160.
        int viewportH = scrollBottom - scrollTop;
        int contentH = Math.max(0, contentBottom - scrollTop);
        double maxScroll = Math.max(0.0, contentH - viewportH);
        scroll = UiListViewport.clampPixelScroll(scroll, maxScroll);

        for (AbstractWidget widget : widgets) {
            Integer baseY = baseYByWidget.get(widget);
            if (baseY == null) continue;
            int newY = (int) Math.round(baseY - scroll);
            widget.setY(newY);

            // Widgets that are only partly inside the viewport still count as visible.
            boolean inViewport = (newY + widget.getHeight()) >= scrollTop && newY <= scrollBottom;
            // Unregistered widgets fall back to their current flags.
            boolean desired = desiredVisible.getOrDefault(widget, widget.visible);
            boolean desiredIsActive = desiredActive.getOrDefault(widget, widget.active);
            widget.visible = desired && inViewport;
            widget.active = desiredIsActive && inViewport;
        }

        return new UpdateResult(
            scroll,
            (int) Math.round(hsvSquareBaseY - scroll),
            (int) Math.round(hsvHueBaseY - scroll)
        );
    }
}
