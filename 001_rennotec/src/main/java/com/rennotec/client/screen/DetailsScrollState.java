/*
 * Keeps the widgets of a scrolling panel, each with its unscrolled Y, the visible and active flags
 * other code wants, and a column tag, then moves and clips them for a scroll offset. The maps are
 * keyed by identity, so each widget instance has its own entry. applyScrollPositions overwrites
 * visible and active with clipped values. So snapshotDesiredState must run after code changes
 * those flags and before the next apply, or the clipped values become the desired ones.
 */
package com.rennotec.client.screen;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.components.AbstractWidget;

final class DetailsScrollState {
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private final Map<AbstractWidget, Integer> baseY = new IdentityHashMap<>();
    private final Map<AbstractWidget, Boolean> desiredVisible = new IdentityHashMap<>();
    private final Map<AbstractWidget, Boolean> desiredActive = new IdentityHashMap<>();
    private final Map<AbstractWidget, DetailsColumn> columns = new IdentityHashMap<>();

    boolean isEmpty() {
        return widgets.isEmpty();
    }

    List<AbstractWidget> widgets() {
        return widgets;
    }

    void clear() {
        widgets.clear();
        baseY.clear();
        desiredVisible.clear();
        desiredActive.clear();
        columns.clear();
    }

    /**
     * Null widgets are ignored and a null column becomes LABEL; adding the same widget twice lists
     * it twice, while its map entries are replaced.
     */
    void add(AbstractWidget widget, DetailsColumn column, int initialBaseY) {
        if (widget == null) return;
        widgets.add(widget);
        columns.put(widget, column != null ? column : DetailsColumn.LABEL);
        baseY.put(widget, initialBaseY);
        desiredVisible.put(widget, widget.visible);
        desiredActive.put(widget, widget.active);
    }

    void snapshotDesiredState() {
        for (AbstractWidget widget : widgets) {
            desiredVisible.put(widget, widget.visible);
            desiredActive.put(widget, widget.active);
        }
    }

    DetailsColumn column(AbstractWidget widget) {
        return columns.getOrDefault(widget, DetailsColumn.LABEL);
    }

    void putBaseY(AbstractWidget widget, int y) {
        baseY.put(widget, y);
    }

    Integer baseY(AbstractWidget widget) {
        return baseY.get(widget);
    }

    int baseYOr(AbstractWidget widget, int fallback) {
        return baseY.getOrDefault(widget, fallback);
    }

    boolean desiredVisible(AbstractWidget widget) {
        return desiredVisible.getOrDefault(widget, widget.visible);
    }

    boolean desiredActive(AbstractWidget widget) {
        return desiredActive.getOrDefault(widget, widget.active);
    }

    /**
     * Example: base 300 and scroll 120.4 give y 180. A widget counts as in view when any part
     * overlaps the viewport, and one without a base Y is left untouched.
     */
    void applyScrollPositions(double scroll, int viewportTop, int viewportBottom) {
        if (widgets.isEmpty()) return;
        for (AbstractWidget widget : widgets) {
            Integer base = baseY.get(widget);
            if (base == null) continue;
            int y = (int) Math.round(base - scroll);
            widget.setY(y);
            boolean inViewport = y + widget.getHeight() >= viewportTop && y <= viewportBottom;
            widget.visible = desiredVisible(widget) && inViewport;
            widget.active = desiredActive(widget) && inViewport;
        }
    }
}
