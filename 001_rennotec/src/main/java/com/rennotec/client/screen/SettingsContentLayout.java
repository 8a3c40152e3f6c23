/*
 * Computes settings content geometry and drives scrolling through two maps: each scrollable
 * widget's unscrolled y and its active state before scrolling. captureBaseY fills both maps after
 * widgets are built, and applyContentScroll then moves widgets from those base values and derives
 * visibility and activity, so it must follow a capture. Header and row-action hit tests subtract
 * the same scroll offset. Other helpers size row columns and controls, and input can be run with
 * scrollable widgets briefly disabled when the pointer is outside the content band.
 */
package com.rennotec.client.screen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.ToIntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;

/** Content row geometry and scroll clipping used by SettingsScreen rendering/input. */
final class SettingsContentLayout {
    private SettingsContentLayout() {}

    /**
     * Clears and refills both maps with each widget whose top is at or below contentTop and that
     * is not fixed; fixed widgets and those above the band never move with scroll. Reads the
     * current y as the base, so it must run before any scroll is applied.
     */
    static void captureBaseY(Iterable<? extends GuiEventListener> children,
                             Collection<AbstractWidget> fixedWidgets,
                             Map<AbstractWidget, Integer> contentBaseY,
                             Map<AbstractWidget, Boolean> contentBaseActive,
                             int contentTop) {
        contentBaseY.clear();
        contentBaseActive.clear();
        for (GuiEventListener child : children) {
            if (!(child instanceof AbstractWidget widget)) {
                continue;
            }
            int y = widget.getY();
            if (y >= contentTop && !fixedWidgets.contains(widget)) {
                contentBaseY.put(widget, y);
                contentBaseActive.put(widget, widget.active);
            }
        }
    }

    /**
     * Also rewrites the stored base state for a scrolling widget; otherwise the next
     * applyContentScroll would bring back the old state.
     */
    static void setWidgetActive(AbstractWidget widget,
                                boolean active,
                                Map<AbstractWidget, Boolean> contentBaseActive) {
        if (widget == null) {
            return;
        }
        widget.active = active;
        if (contentBaseActive.containsKey(widget)) {
            contentBaseActive.put(widget, active);
        }
    }

    /**
     * Finds the lowest bottom edge among base widget positions, text rows and headers (a header
     * counts as 9 pixels of text plus 2), subtracts the view height and adds 8 pixels of slack.
     * Example: top 40, bottom 240 gives a view of 200; a lowest edge at 400 gives content 360 and
     * a maximum scroll of 360 - 200 + 8 = 168. Content fitting well inside the view gives 0.
     */
    static int contentMaxScroll(Map<AbstractWidget, Integer> contentBaseY,
                                List<RowText> rowTexts,
                                List<SettingsHeader> headers,
                                int contentTop,
                                int contentBottom,
                                ToIntFunction<RowText> rowTextHeight) {
        int viewH = Math.max(1, contentBottom - contentTop);
        int maxY = contentTop;
        for (Map.Entry<AbstractWidget, Integer> entry : contentBaseY.entrySet()) {
            AbstractWidget widget = entry.getKey();
            int by = entry.getValue();
            maxY = Math.max(maxY, by + widget.getHeight());
        }
        for (RowText row : rowTexts) {
            int rowBottom = row.y + rowTextHeight.applyAsInt(row);
            maxY = Math.max(maxY, rowBottom);
        }
        for (SettingsHeader header : headers) {
            maxY = Math.max(maxY, header.y + 9 + 2);
        }
        int contentH = Math.max(0, maxY - contentTop);
        return Math.max(0, contentH - viewH + 8);
    }

    /**
     * Like the scroll bound but reads each non-fixed widget's current y rather than its base y,
     * and starts from floorY, so the result is never above floorY.
     */
    static int currentBuiltBottom(int floorY,
                                  List<RowText> rowTexts,
                                  List<SettingsHeader> headers,
                                  Iterable<? extends GuiEventListener> children,
                                  Collection<AbstractWidget> fixedWidgets,
                                  ToIntFunction<RowText> rowTextHeight) {
        int maxY = floorY;
        for (RowText row : rowTexts) {
            maxY = Math.max(maxY, row.y + rowTextHeight.applyAsInt(row));
        }
        for (SettingsHeader header : headers) {
            maxY = Math.max(maxY, header.y + 9 + 2);
        }
        for (GuiEventListener child : children) {
            if (!(child instanceof AbstractWidget widget) || fixedWidgets.contains(widget)) {
                continue;
            }
            maxY = Math.max(maxY, widget.getY() + widget.getHeight());
        }
        return maxY;
    }

    /**
     * Moves each captured widget to its base y minus the scroll offset. A widget stays visible if
     * any part overlaps the band and is active only when visible and active in its base state; a
     * widget missing from the base-active map counts as active.
     */
    static void applyContentScroll(Map<AbstractWidget, Integer> contentBaseY,
                                   Map<AbstractWidget, Boolean> contentBaseActive,
                                   Map<AbstractWidget, Integer> stylistLeftScrollBaseYByWidget,
                                   boolean searchActive,
                                   SettingsScreen.Page page,
                                   int contentScroll,
                                   int contentTop,
                                   int contentBottom) {
        for (Map.Entry<AbstractWidget, Integer> entry : contentBaseY.entrySet()) {
            AbstractWidget widget = entry.getKey();
            // On the stylist page, outside search, widgets in the left-column map are skipped here
            // and keep their own positions.
            if (!searchActive
                    && page == SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST
                    && stylistLeftScrollBaseYByWidget.containsKey(widget)) {
                continue;
            }
            int by = entry.getValue();
            int ny = by - contentScroll;
            widget.setY(ny);
            boolean visible = ny + widget.getHeight() >= contentTop && ny <= contentBottom;
            widget.visible = visible;
            boolean baseActive = contentBaseActive.getOrDefault(widget, true);
            widget.active = visible && baseActive;
        }
    }

    /**
     * Returns the first header with a target page whose scrolled top lies inside the content band
     * and whose text box holds the mouse. The box starts 14 pixels right of panelLeft, is as wide
     * as the text and 9 pixels high, with inclusive edges.
     */
    static SettingsHeader clickableHeaderAt(List<SettingsHeader> headers,
                                            Font font,
                                            int mouseX,
                                            int mouseY,
                                            int contentScroll,
                                            int contentTop,
                                            int contentBottom,
                                            int panelLeft) {
        if (headers == null || headers.isEmpty() || font == null) {
            return null;
        }
        for (SettingsHeader header : headers) {
            if (header.targetPage() == null) {
                continue;
            }
            int yy = header.y - contentScroll;
            if (yy < contentTop || yy > contentBottom) {
                continue;
            }
            int x = panelLeft + 14;
            int w = font.width(header.text());
            int h = 9;
            if (mouseX >= x && mouseX <= x + w && mouseY >= yy && mouseY <= yy + h) {
                return header;
            }
        }
        return null;
    }

    /**
     * Unlike headers, a target is tested if any part of it overlaps the band; edges are inclusive
     * and the first match in list order wins.
     */
    static RowActionTarget rowActionTargetAt(List<RowActionTarget> targets,
                                             int mouseX,
                                             int mouseY,
                                             int contentScroll,
                                             int contentTop,
                                             int contentBottom) {
        if (targets == null || targets.isEmpty()) {
            return null;
        }
        for (RowActionTarget target : targets) {
            int yy = target.y() - contentScroll;
            if (yy + target.h() < contentTop || yy > contentBottom) {
                continue;
            }
            if (mouseX >= target.x()
                    && mouseX <= target.x() + target.w()
                    && mouseY >= yy
                    && mouseY <= yy + target.h()) {
                return target;
            }
        }
        return null;
    }

    /**
     * Outside search mode the fallback comes back unchanged. Sliders, checked first, and controls
     * whose class name contains dropdown get 240 to 320; a UiButton gets its text width plus 34
     * clamped to 132 to 220, so text 60 wide gives 132; other controls get 164 to 220.
     */
    static int preferredSearchControlWidth(Font font, AbstractWidget control, int fallback, boolean searchFilterMode) {
        if (!searchFilterMode || control == null) {
            return fallback;
        }
        String className = control.getClass().getSimpleName();
        if (control instanceof AbstractSliderButton) {
            return Math.min(320, Math.max(240, fallback));
        }
        if (className != null && className.toLowerCase(Locale.ROOT).contains("dropdown")) {
            return Math.min(320, Math.max(240, fallback));
        }
        if (control instanceof UiButton button) {
            int textW = font != null ? font.width(button.getMessage()) : 80;
            return Math.min(220, Math.max(132, textW + 34));
        }
        return Math.min(220, Math.max(164, fallback));
    }

    /**
     * Takes 34 percent of the panel width less 28 pixels, rounded and clamped to 160 to 260; a 600
     * wide panel gives 572 * 0.34, about 194.
     */
    static int controlWidthForRows(int panelWidth) {
        int innerW = Math.max(1, panelWidth - 28);
        return Math.min(260, Math.max(160, (int) Math.round(innerW * 0.34)));
    }

    /**
     * Splits a row into label and control columns. Example without search: left 0, right 600,
     * width 600, control 194 gives pad 14, inner width 572, gap 12; no stacking since 572 is not
     * below 366; label width 366, control at 392, ending at 586, exactly the right inner edge. In
     * search mode the control is pinned to the right pad and the label takes the rest, at least
     * 160.
     */
    static RowLayout rowLayout(boolean searchFilterMode,
                               int panelLeft,
                               int panelRight,
                               int panelWidth,
                               int controlWidth,
                               boolean allowStack) {
        int pad = searchFilterMode ? 40 : 14;
        int innerX = panelLeft + pad;
        int innerW = Math.max(1, panelWidth - pad * 2);
        int gap = searchFilterMode ? 18 : 12;
        boolean stackControl = allowStack && !searchFilterMode && innerW < controlWidth + gap + 160;
        int resolvedControlW = controlWidth;
        int labelW;
        int controlX;
        if (searchFilterMode) {
            controlX = panelRight - pad - resolvedControlW;
            labelW = Math.max(160, controlX - innerX - gap);
        } else {
            labelW = Math.min(380, Math.max(200, innerW - controlWidth - gap));
            controlX = innerX + labelW + gap;
        }
        // A control passing the right inner edge is pulled back and the label shrinks to fit, down
        // to 0.
        if (controlX + controlWidth > panelRight - pad) {
            controlX = panelRight - pad - controlWidth;
            labelW = Math.max(0, controlX - innerX - gap);
        }
        // Stacking, allowed only outside search, gives the label the full inner width and puts the
        // control at the inner left, no wider than the inner width.
        if (stackControl) {
            labelW = innerW;
            resolvedControlW = Math.min(controlWidth, innerW);
            controlX = innerX;
        }
        return new RowLayout(pad, innerX, innerW, gap, labelW, controlX, resolvedControlW, stackControl);
    }

    /**
     * Scales linearly with width against 520 pixels, clamped to 0.75 to 1; 390 gives 0.75, 600
     * gives 1, and a non-positive width gives 1.
     */
    static float uiScale(int screenWidth) {
        if (screenWidth <= 0) {
            return 1.0F;
        }
        float t = screenWidth / 520.0F;
        return Math.max(0.75F, Math.min(1.0F, t));
    }

    /**
     * Both sc helpers return their argument as is.
     */
    static int scFloor(int value) {
        return value;
    }

    static int scCeil(int value) {
        return value;
    }

    /**
     * Runs the action directly when mouseY is inside the content band. Otherwise each non-null
     * scrollable widget is made inactive for the call, so none can take an event aimed outside the
     * band, and the finally block restores every earlier state even if the action throws. A null
     * action returns false.
     */
    static boolean runWithScrollableWidgetsDisabledIfOutside(Collection<AbstractWidget> scrollableWidgets,
                                                             double mouseY,
                                                             int contentTop,
                                                             int contentBottom,
                                                             BooleanSupplier action) {
        if (action == null) {
            return false;
        }
        if (mouseY >= contentTop && mouseY <= contentBottom) {
            return action.getAsBoolean();
        }
        ArrayList<AbstractWidget> disabled = new ArrayList<>();
        ArrayList<Boolean> previousActive = new ArrayList<>();
        if (scrollableWidgets != null) {
            for (AbstractWidget widget : scrollableWidgets) {
                if (widget == null) {
                    continue;
                }
                disabled.add(widget);
                previousActive.add(widget.active);
                widget.active = false;
            }
        }
        try {
            return action.getAsBoolean();
        } finally {
            for (int i = 0; i < disabled.size(); i++) {
                disabled.get(i).active = previousActive.get(i);
            }
        }
    }

    /**
     * Resolved row geometry; controlW can be narrower than the requested width when stacked, and
     * stackControl tells whether label and control start at the same x.
     */
    record RowLayout(int pad,
                     int innerX,
                     int innerW,
                     int gap,
                     int labelW,
                     int controlX,
                     int controlW,
                     boolean stackControl) {}
}
