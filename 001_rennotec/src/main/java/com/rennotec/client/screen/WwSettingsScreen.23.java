package com.rennotec.client.screen;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_437;

/**
 * Settings screen whose stylist left panel scrolls widgets by shifting each from a recorded base
 * Y, and whose search mode lists matching rows as jump targets.
 */
@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {

    @Environment(EnvType.CLIENT)
    private record SearchJumpTarget(Page page, String section, String label, int x, int y, int w, int h) {}

    private Page page = Page.GENERAL;
    private final List<SearchJumpTarget> searchJumpTargets = new ArrayList<>();

    private int panelLeft;
    private int panelWidth;
    private int panelRight;
    private boolean searchFilterMode;
    private boolean searchRowTextAllowed;
    private String currentSectionHeader;
    private int jumpHighlightBaseX = -1;
    private int jumpHighlightBaseY = -1;
    private int jumpHighlightW;
    private int jumpHighlightH;
    private int stylistLeftX;
    private int stylistLeftY;
    private int stylistLeftW;
    private int stylistLeftH;
    private boolean stylistCompactRows;
    private int stylistRowLabelX;
    private int stylistRowLabelW;
    private int stylistRowControlX;
    private int stylistHsvSquareY;
    private int stylistHsvHueY;
    private double stylistLeftScroll;
    private int stylistLeftScrollTop;
    private int stylistLeftScrollBottom;
    private int stylistLeftScrollContentBottom;
    private int stylistHsvSquareBaseY;
    private int stylistHsvHueBaseY;
    private final List<class_339> stylistLeftScrollWidgets = new ArrayList<>();
    private final Map<class_339, Integer> stylistLeftScrollBaseYByWidget = new IdentityHashMap<>();
    private final Map<class_339, Boolean> stylistLeftScrollDesiredVisible = new IdentityHashMap<>();
    private final Map<class_339, Boolean> stylistLeftScrollDesiredActive = new IdentityHashMap<>();
    private int composerPropsPanelX;
    private int composerPropsPanelY;
    private int composerPropsPanelW;
    private int composerPropsPanelH;

    private int addStylistToggleRow(int y, int rowH, int rowGap, int labelX, int labelW, int controlX, int controlW,
                                   String label, String description,
                                   BooleanSupplier getter, Consumer<Boolean> setter, boolean enabled) {
        // A row that fails the search filter adds nothing and takes no vertical space, so y is
        // returned unchanged.
        if (!matchesSearchRow(label, description)) return y;
        // Headers are flushed only once a row matches, and y continues from what that call
        // returns.
        y = flushSearchHeaders(y);
        if (searchFilterMode) {
            int pad = 20;
            int innerX = panelLeft + pad;
            int innerW = Math.max(1, panelWidth - pad * 2);
            int toggleW = Math.max(42, rowH * 2);
            int toggleH = Math.max(14, rowH - 2);
            int gap = 18;
            // The label width is clamped to 200..420. For example, panelWidth 600 and rowH 20 give
            // innerW 560, toggleW 42 and 560-42-18=500, so the width is 420.
            int searchLabelW = Math.min(420, Math.max(200, innerW - toggleW - gap));
            int searchControlX = innerX + searchLabelW + gap;
            // If a 200-wide label would push the toggle past the right padding, the toggle is
            // pinned there and the label shrinks, possibly to 0.
            if (searchControlX + toggleW > panelRight - pad) {
                searchControlX = panelRight - pad - toggleW;
                searchLabelW = Math.max(0, searchControlX - innerX - gap);
            }

            GlassyToggle toggle = new GlassyToggle(searchControlX, y + (rowH - toggleH) / 2, toggleW, toggleH, getter, setter);
            // This is set before registering because registration snapshots it as the widget's
            // desired active state.
            toggle.field_22763 = enabled;
            this.method_37063(toggle);
            registerStylistLeftScrollWidget(toggle);

            // The flag is true only for the duration of the row text call and is reset straight
            // after.
            searchRowTextAllowed = true;
            int extra = addStylistRowText(y, label, description, innerX, searchLabelW, rowH);
            searchRowTextAllowed = false;
            int rowHeight = rowH + extra;
            // The text height is known only now, so the toggle is re-centred on the full row
            // height.
            toggle.method_46419(y + Math.max(0, (rowHeight - toggleH) / 2));

            String meta = currentSearchMetaLine();
            int targetY = y + searchTitleOffset(meta, searchLabelW);
            // The target height is 13 when field_22793 is set, otherwise rowH, with a width of at
            // least 18.
            searchJumpTargets.add(new SearchJumpTarget(page, currentSectionHeader, label, innerX, targetY, Math.max(18, searchLabelW), field_22793 != null ? 13 : rowH));
            return y + rowHeight + rowGap + searchResultExtraGap();
        }
        if (stylistCompactRows) {
            int toggleW = Math.max(42, rowH * 2);
            int toggleH = Math.max(14, rowH - 2);
            String meta = currentSearchMetaLine();
            searchRowTextAllowed = true;
            int extra = addStylistRowText(y, label, description, stylistRowLabelX, stylistRowLabelW, rowH);
            searchRowTextAllowed = false;
            int textBlockHeight = rowH + extra;
            // Compact rows place the toggle below the text block.
            int compactControlY = y + textBlockHeight + 4;
            GlassyToggle toggle = new GlassyToggle(
                stylistRowControlX,
                compactControlY + (rowH - toggleH) / 2,
                toggleW,
                toggleH,
                getter,
                setter
            );
            toggle.field_22763 = enabled;
            this.method_37063(toggle);
            registerStylistLeftScrollWidget(toggle);
            int rowHeight = (compactControlY + rowH) - y;

            if (searchFilterMode) {
                int targetY = y + searchTitleOffset(meta, stylistRowLabelW);
                searchJumpTargets.add(new SearchJumpTarget(
                    page,
                    currentSectionHeader,
                    label,
                    stylistRowLabelX,
                    targetY,
                    Math.max(18, stylistRowLabelW),
                    field_22793 != null ? 13 : rowH
                ));
            } else if (matchesJumpHighlight(label)) {
                // The highlight box reaches 6 px left and 3 px above the label and spans to 6 px
                // past the toggle's right edge.
                jumpHighlightBaseX = stylistRowLabelX - 6;
                jumpHighlightBaseY = y - 3;
                jumpHighlightW = Math.max(1, (stylistRowControlX + toggleW) - stylistRowLabelX + 12);
                jumpHighlightH = rowHeight + 6;
            }
            return compactControlY + rowH + rowGap + searchResultExtraGap();
        } else {
            int toggleW = Math.max(42, rowH * 2);
            int toggleH = Math.max(14, rowH - 2);
            GlassyToggle toggle = new GlassyToggle(controlX, y + (rowH - toggleH) / 2, toggleW, toggleH, getter, setter);
            toggle.field_22763 = enabled;
            this.method_37063(toggle);
            registerStylistLeftScrollWidget(toggle);

            searchRowTextAllowed = true;
            int extra = addStylistRowText(y, label, description, labelX, labelW, rowH);
            searchRowTextAllowed = false;
            int rowHeight = rowH + extra;
            if (searchFilterMode) {
                toggle.method_46419(y + Math.max(0, (rowHeight - toggleH) / 2));
                String meta = currentSearchMetaLine();
                int targetY = y + searchTitleOffset(meta, labelW);
                searchJumpTargets.add(new SearchJumpTarget(page, currentSectionHeader, label, labelX, targetY, Math.max(18, labelW), field_22793 != null ? 13 : rowH));
            } else if (matchesJumpHighlight(label)) {
                jumpHighlightBaseX = labelX - 6;
                jumpHighlightBaseY = y - 3;
                jumpHighlightW = Math.max(1, (controlX + toggleW) - labelX + 12);
                jumpHighlightH = rowHeight + 6;
            }

            return y + rowH + rowGap + extra + searchResultExtraGap();
        }
    }

    /**
     * Widgets are keyed by identity. The base Y and the visible/active flags recorded here are the
     * values scrolling restores from.
     */
    private void registerStylistLeftScrollWidget(class_339 widget) {
        if (widget == null) return;
        stylistLeftScrollWidgets.add(widget);
        stylistLeftScrollBaseYByWidget.put(widget, widget.method_46427());
        stylistLeftScrollDesiredVisible.put(widget, widget.field_22764);
        stylistLeftScrollDesiredActive.put(widget, widget.field_22763);
        // The content bottom only grows, taking the lowest widget bottom seen.
        stylistLeftScrollContentBottom = Math.max(stylistLeftScrollContentBottom, widget.method_46427() + widget.method_25364());
    }

    private void updateStylistLeftScrollPositions() {
        int viewportH = stylistLeftScrollBottom - stylistLeftScrollTop;
        int contentH = Math.max(0, stylistLeftScrollContentBottom - stylistLeftScrollTop);
        // Scroll is clamped to 0..maxScroll. For example, top 100, bottom 300 and content bottom
        // 450 give viewport 200, content 350 and maxScroll 150.
        double maxScroll = Math.max(0, contentH - viewportH);
        stylistLeftScroll = class_3532.method_15350(stylistLeftScroll, 0.0, maxScroll);

        for (class_339 widget : stylistLeftScrollWidgets) {
            Integer baseY = stylistLeftScrollBaseYByWidget.get(widget);
            if (baseY == null) continue;
            int yy = (int) Math.round(baseY - stylistLeftScroll);
            widget.method_46419(yy);

            // Widgets scrolled out of the viewport are hidden and disabled.
            boolean inViewport = yy + widget.method_25364() >= stylistLeftScrollTop && yy <= stylistLeftScrollBottom;
            boolean desiredVisible = stylistLeftScrollDesiredVisible.getOrDefault(widget, widget.field_22764);
            boolean desiredActive = stylistLeftScrollDesiredActive.getOrDefault(widget, widget.field_22763);
            // Scrolling back into view restores only the desired state, so it never revives a
            // widget that was hidden or disabled.
            widget.field_22764 = desiredVisible && inViewport;
            widget.field_22763 = desiredActive && inViewport;
        }

        // The HSV square and hue bar are drawn rather than registered, so they are shifted by the
        // same scroll here.
        stylistHsvSquareY = (int) Math.round(stylistHsvSquareBaseY - stylistLeftScroll);
        stylistHsvHueY = (int) Math.round(stylistHsvHueBaseY - stylistLeftScroll);
    }

    private boolean isMouseOverStylistLeftPanel(double mouseX, double mouseY) {
        // The hit area extends 6 px left, right and above the panel, but not below it.
        int x0 = stylistLeftX - 6;
        int y0 = stylistLeftY - 6;
        int x1 = stylistLeftX + stylistLeftW + 6;
        int y1 = stylistLeftY + stylistLeftH;
        return mouseX >= x0 && mouseX <= x1 && mouseY >= y0 && mouseY <= y1;
    }

    private boolean isMouseOverComposerPropsPanel(double mouseX, double mouseY) {
        int x0 = composerPropsPanelX - 6;
        int y0 = composerPropsPanelY - 6;
        int x1 = composerPropsPanelX + composerPropsPanelW + 6;
        int y1 = composerPropsPanelY + composerPropsPanelH;
        return mouseX >= x0 && mouseX <= x1 && mouseY >= y0 && mouseY <= y1;
    }
}
