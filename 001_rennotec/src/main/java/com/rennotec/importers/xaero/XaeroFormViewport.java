/*
 * Shifts form widgets by a scroll offset kept between 0 and maxScroll, based on each widget's
 * unscrolled Y. A widget whose row does not fit fully between top and bottom is hidden, and all
 * widgets are disabled while busy.
 */
package com.rennotec.importers.xaero;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;

/**
 * Scroll state for the import form.
 */
final class XaeroFormViewport {
    record Entry(AbstractWidget widget, int originalY, boolean enabled, int rowY, int rowHeight) {
    }

    final List<Entry> entries = new ArrayList<>();
    int top;
    int bottom;
    int contentBottom;
    int scroll;

    /**
     * scroll and contentBottom survive a reset; the next apply clamps scroll against the new
     * bounds.
     */
    void reset(int viewportTop, int viewportBottom) {
        entries.clear();
        top = viewportTop;
        bottom = viewportBottom;
    }

    void add(AbstractWidget widget) {
        add(widget, widget.getY(), widget.getHeight());
    }

    void add(AbstractWidget widget, int rowY, int rowHeight) {
        // Records the widget's Y and active state at this moment, so the widget must be added
        // before any apply has moved or disabled it.
        entries.add(new Entry(widget, widget.getY(), widget.active, rowY, rowHeight));
    }

    int maxScroll() {
        // E.g. contentBottom 300 and bottom 200 give 100; content shorter than the viewport gives
        // 0.
        return Math.max(0, contentBottom - bottom);
    }

    void apply(boolean busy) {
        scroll = Math.max(0, Math.min(maxScroll(), scroll));
        for (Entry entry : entries) {
            AbstractWidget widget = entry.widget();
            widget.setY(entry.originalY() - scroll);
            // A row that sticks partly out of the viewport is hidden entirely, not clipped.
            widget.visible = containsRow(entry.rowY() - scroll, entry.rowHeight(), top, bottom);
            widget.active = entry.enabled() && !busy;
        }
    }

    void reveal(int entryIndex, boolean busy) {
        if (entryIndex < 0 || entryIndex >= entries.size()) {
            return;
        }
        Entry entry = entries.get(entryIndex);
        // Scrolls up until the row's top meets top, or down until its bottom meets bottom; e.g.
        // top 50, bottom 200 and scroll 0 with a row at 210 and height 20 give scroll 30.
        if (entry.rowY() < top + scroll) {
            scroll = entry.rowY() - top;
        }
        if (entry.rowY() + entry.rowHeight() > bottom + scroll) {
            scroll = entry.rowY() + entry.rowHeight() - bottom;
        }
        apply(busy);
    }

    static boolean containsRow(int y, int height, int top, int bottom) {
        return y >= top && y + height <= bottom;
    }
}
