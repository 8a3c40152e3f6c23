/*
 * Static helpers that SettingsScreen uses to build its scrollable settings content and keep widget
 * state in step; each takes the screen and hands its fields to SettingsContentLayout,
 * SettingsRowControls, SettingsRowTextModel or SettingsRowTextRenderer. Row builders take a y and
 * return the next y, so callers chain them down the page. In search filter mode, headers and
 * spacers leave y unchanged. Active flags combine the captured base state with supplier bindings
 * that updateDynamicContentActive re-evaluates. Scroll bounds come from the captured base Y
 * positions, the row texts and the headers.
 */
package com.rennotec.client.screen;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

final class SettingsContentRows {
    private SettingsContentRows() {
    }

    /**
     * Gives SettingsContentLayout.captureBaseY the screen's children, its fixedWidgets and
     * contentTop, together with the contentBaseY and contentBaseActive maps that the later scroll,
     * bounds and active-state helpers read.
     */
    static void captureContentBaseY(SettingsScreen screen) {
        SettingsContentLayout.captureBaseY(screen.children(), screen.fixedWidgets, screen.contentBaseY, screen.contentBaseActive, screen.contentTop);
    }

    static void setContentWidgetActive(SettingsScreen screen, AbstractWidget widget, boolean active) {
        SettingsContentLayout.setWidgetActive(widget, active, screen.contentBaseActive);
    }

    /**
     * Silently ignores a null screen, widget or supplier. The binding is stored for later
     * re-evaluation and is also applied once right away, so the widget starts in the right state.
     */
    static void bindContentWidgetActive(SettingsScreen screen, AbstractWidget widget, BooleanSupplier activeSupplier) {
        if (screen == null || widget == null || activeSupplier == null) return;
        screen.dynamicActiveBindings.add(new DynamicActiveBinding(widget, activeSupplier));
        boolean active = activeSupplier.getAsBoolean();
        // A hidden widget is never made active, whatever the supplier says.
        widget.active = widget.visible && active;
        // Only widgets already captured get their base flag overwritten, so binding a widget adds
        // no new entry to contentBaseActive.
        if (screen.contentBaseActive.containsKey(widget)) {
            screen.contentBaseActive.put(widget, active);
        }
    }

    /**
     * Re-runs every stored binding and skips null bindings or bindings without a widget. For
     * example, a visible widget whose supplier now returns false becomes inactive, and its base
     * entry, if present, becomes false.
     */
    static void updateDynamicContentActive(SettingsScreen screen) {
        if (screen == null || screen.dynamicActiveBindings.isEmpty()) return;
        for (DynamicActiveBinding binding : screen.dynamicActiveBindings) {
            if (binding == null || binding.widget == null) {
                continue;
            }
            boolean active = binding.active();
            // Keeps the stored base flag in step with the supplier, since contentBaseActive is
            // also passed to applyContentScroll.
            if (screen.contentBaseActive.containsKey(binding.widget)) {
                screen.contentBaseActive.put(binding.widget, active);
            }
            binding.widget.active = binding.widget.visible && active;
        }
    }

    /**
     * The maximum scroll is worked out from the captured base Y positions, rowTexts and headers
     * inside contentTop..contentBottom, with each row's boxHeight as its height. Stylist row texts
     * are not passed in.
     */
    static void recomputeContentScrollBounds(SettingsScreen screen) {
        screen.contentMaxScroll = SettingsContentLayout.contentMaxScroll(
                screen.contentBaseY,
                screen.rowTexts,
                screen.headers,
                screen.contentTop,
                screen.contentBottom,
                row -> row.boxHeight
        );
        // The current scroll is passed through UiListViewport.clampPixelScroll against the new
        // maximum, so a scroll left over from longer content is brought back into range.
        screen.contentScroll = UiListViewport.clampPixelScroll(screen.contentScroll, screen.contentMaxScroll);
    }

    /**
     * Besides the base positions and flags, this passes the stylist left-column base Y map,
     * whether search is active, the current page and the scroll offset with the content bounds.
     */
    static void applyContentScroll(SettingsScreen screen) {
        SettingsContentLayout.applyContentScroll(
                screen.contentBaseY,
                screen.contentBaseActive,
                screen.stylistLeftScrollBaseYByWidget,
                screen.isSearchActive(),
                screen.page,
                screen.contentScroll,
                screen.contentTop,
                screen.contentBottom
        );
    }

    /**
     * The section name is always recorded, and also feeds searchIndexSection while indexing. In
     * filter mode it becomes the pending search header and takes no space. Otherwise a header with
     * no link target is added at y, and y advances by 16; for example, y=40 gives a header at 40
     * and a next row at 56.
     */
    static int addHeader(SettingsScreen screen, int y, String text) {
        screen.currentSectionHeader = text;
        if (screen.searchIndexingMode) {
            screen.searchIndexSection = text;
        }
        if (screen.searchFilterMode) {
            // Keep section context without rendering standalone section header rows in Search.
            screen.pendingSearchSectionHeader = text;
            return y;
        }
        screen.headers.add(new SettingsHeader(y, text, null, 0xFF4C9AFF));
        return y + 16;
    }

    /**
     * Same flow as addHeader, but the stored header carries targetPage as its link target.
     */
    static int addHeaderLink(SettingsScreen screen, int y, String text, SettingsScreen.Page targetPage) {
        screen.currentSectionHeader = text;
        if (screen.searchIndexingMode) {
            screen.searchIndexSection = text;
        }
        if (screen.searchFilterMode) {
            // Keep section context without rendering standalone section header rows in Search.
            screen.pendingSearchSectionHeader = text;
            return y;
        }
        screen.headers.add(new SettingsHeader(y, text, targetPage, 0xFF4C9AFF));
        return y + 16;
    }

    /**
     * A null screen is treated as not filtering. Negative gaps count as zero, so y=100 with gap -5
     * stays 100, while gap 8 gives 108.
     */
    static int addSectionSpacer(SettingsScreen screen, int y, int gap) {
        if (screen != null && screen.searchFilterMode) {
            return y;
        }
        return y + Math.max(0, gap);
    }

    /**
     * Width is derived only from panelWidth.
     */
    static int controlWidthForRows(SettingsScreen screen) {
        return SettingsContentLayout.controlWidthForRows(screen.panelWidth);
    }

    /**
     * The screen font and the filter-mode flag are passed along, and fallback is what the layout
     * helper is given when it cannot use the control.
     */
    static int preferredSearchControlWidth(SettingsScreen screen, AbstractWidget control, int fallback) {
        return SettingsContentLayout.preferredSearchControlWidth(screen.screenFont(), control, fallback, screen.searchFilterMode);
    }

    /**
     * Convenience overload with no label action.
     */
    static int addSettingRow(SettingsScreen screen, int y, int rowH, int rowGap, String label, String description, AbstractWidget control) {
        return addSettingRow(screen, y, rowH, rowGap, label, description, control, null);
    }

    static int addSettingRow(SettingsScreen screen, int y, int rowH, int rowGap, String label, String description, AbstractWidget control, Runnable labelAction) {
        return SettingsRowControls.addSettingRow(screen, y, rowH, rowGap, label, description, control, labelAction);
    }

    /**
     * Convenience overload with no label action.
     */
    static int addKeybindRow(SettingsScreen screen, int y, int rowH, int rowGap, String label, String description, KeyMapping mapping) {
        return addKeybindRow(screen, y, rowH, rowGap, label, description, mapping, null);
    }

    static int addKeybindRow(SettingsScreen screen, int y, int rowH, int rowGap, String label, String description, KeyMapping mapping, Runnable labelAction) {
        return SettingsRowControls.addKeybindRow(screen, y, rowH, rowGap, label, description, mapping, labelAction);
    }

    static int addStyledKeybindRow(SettingsScreen screen, int y, int rowH, int rowGap, String label, String description, Component labelComponent, Component descriptionComponent, KeyMapping mapping) {
        return SettingsRowControls.addStyledKeybindRow(screen, y, rowH, rowGap, label, description, labelComponent, descriptionComponent, mapping);
    }

    /**
     * The enabled state is a fixed boolean here; the overload below takes a supplier instead.
     */
    static int addToggleRow(SettingsScreen screen, int y, int rowH, int rowGap, String label, String description, BooleanSupplier getter, Consumer<Boolean> setter, boolean enabled) {
        return SettingsRowControls.addToggleRow(screen, y, rowH, rowGap, label, description, getter, setter, enabled);
    }

    static int addToggleRow(SettingsScreen screen, int y, int rowH, int rowGap, String label, String description, BooleanSupplier getter, Consumer<Boolean> setter, BooleanSupplier enabledSupplier) {
        return SettingsRowControls.addToggleRow(screen, y, rowH, rowGap, label, description, getter, setter, enabledSupplier);
    }

    /**
     * The enabled state is a fixed boolean here; the next overload takes a supplier instead.
     */
    static int addToggleRowWithButton(SettingsScreen screen, int y, int rowH, int rowGap, String label, String description, BooleanSupplier getter, Consumer<Boolean> setter, boolean enabled, String buttonLabel, Runnable buttonAction) {
        return SettingsRowControls.addToggleRowWithButton(screen, y, rowH, rowGap, label, description, getter, setter, enabled, buttonLabel, buttonAction);
    }

    static int addToggleRowWithButton(SettingsScreen screen, int y, int rowH, int rowGap, String label, String description, BooleanSupplier getter, Consumer<Boolean> setter, BooleanSupplier enabledSupplier, String buttonLabel, Runnable buttonAction) {
        return SettingsRowControls.addToggleRowWithButton(screen, y, rowH, rowGap, label, description, getter, setter, enabledSupplier, buttonLabel, buttonAction);
    }

    /**
     * The enabled state is a fixed boolean here; the next overload takes a supplier instead.
     */
    static int addToggleRowWithKeybindButton(SettingsScreen screen, int y, int rowH, int rowGap, String label, String description, BooleanSupplier getter, Consumer<Boolean> setter, boolean enabled, KeyMapping mapping) {
        return SettingsRowControls.addToggleRowWithKeybindButton(screen, y, rowH, rowGap, label, description, getter, setter, enabled, mapping);
    }

    static int addToggleRowWithKeybindButton(SettingsScreen screen, int y, int rowH, int rowGap, String label, String description, BooleanSupplier getter, Consumer<Boolean> setter, BooleanSupplier enabledSupplier, KeyMapping mapping) {
        return SettingsRowControls.addToggleRowWithKeybindButton(screen, y, rowH, rowGap, label, description, getter, setter, enabledSupplier, mapping);
    }

    /**
     * Uses the default label colour 0xFFEAEAEA and description colour 0xFF8FA0B3, with no click
     * action.
     */
    static int addRowText(SettingsScreen screen, int y, String label, String description, int x, int w, int rowH) {
        return addRowText(screen, y, label, description, x, w, 0xFFEAEAEA, 0xFF8FA0B3, rowH, null);
    }

    /**
     * Custom colours, no click action.
     */
    static int addRowText(SettingsScreen screen, int y, String label, String description, int x, int w, int labelColor, int descColor, int rowH) {
        return addRowText(screen, y, label, description, x, w, labelColor, descColor, rowH, null);
    }

    /**
     * Default colours with a click action.
     */
    static int addRowText(SettingsScreen screen, int y, String label, String description, int x, int w, int rowH, Runnable action) {
        return addRowText(screen, y, label, description, x, w, 0xFFEAEAEA, 0xFF8FA0B3, rowH, action);
    }

    /**
     * No enabled supplier.
     */
    static int addRowText(SettingsScreen screen, int y, String label, String description, int x, int w, int labelColor, int descColor, int rowH, Runnable action) {
        return addRowText(screen, y, label, description, x, w, labelColor, descColor, rowH, action, null);
    }

    /**
     * Every addRowText overload ends here. The row goes into rowTexts with the screen font, both
     * search flags, and callbacks for the current search meta line and for recording a search
     * entry. The returned y is whatever SettingsRowTextModel.add yields.
     */
    static int addRowText(SettingsScreen screen, int y, String label, String description, int x, int w, int labelColor, int descColor, int rowH, Runnable action, BooleanSupplier enabledSupplier) {
        return SettingsRowTextModel.add(
                screen.rowTexts,
                screen.screenFont(),
                screen.searchFilterMode,
                screen.searchRowTextAllowed,
                screen::currentSearchMetaLine,
                screen::recordSearchEntry,
                y, label, description, x, w, labelColor, descColor, rowH, action, enabledSupplier
        );
    }

    /**
     * Styled variant: Component label and description are passed alongside the plain strings, with
     * the default colours and no action.
     */
    static int addStyledRowText(SettingsScreen screen, int y, String label, String description, Component labelComponent, Component descriptionComponent, int x, int w, int rowH) {
        return SettingsRowTextModel.addStyled(
                screen.rowTexts,
                screen.screenFont(),
                screen.searchFilterMode,
                screen.searchRowTextAllowed,
                screen::currentSearchMetaLine,
                screen::recordSearchEntry,
                y, label, description, labelComponent, descriptionComponent, x, w, 0xFFEAEAEA, 0xFF8FA0B3, rowH, null
        );
    }

    /**
     * Fixed row height of 20; the returned y is discarded.
     */
    static void addRowText(SettingsScreen screen, int y, String label, String description, int x, int w) {
        addRowText(screen, y, label, description, x, w, 20);
    }

    /**
     * Custom colours at row height 20; the returned y is discarded.
     */
    static void addRowText(SettingsScreen screen, int y, String label, String description, int x, int w, int labelColor, int descColor) {
        addRowText(screen, y, label, description, x, w, labelColor, descColor, 20);
    }

    /**
     * Goes to stylistRowTexts rather than rowTexts, so these rows do not affect
     * recomputeContentScrollBounds or renderRowTextsWrapped.
     */
    static int addStylistRowText(SettingsScreen screen, int y, String label, String description, int x, int w, int rowH) {
        return SettingsRowTextModel.add(
                screen.stylistRowTexts,
                screen.screenFont(),
                screen.searchFilterMode,
                screen.searchRowTextAllowed,
                screen::currentSearchMetaLine,
                screen::recordSearchEntry,
                y, label, description, x, w, 0xFFEAEAEA, 0xFF8FA0B3, rowH, null
        );
    }

    /**
     * Row height 20; the returned y is discarded.
     */
    static void addStylistRowText(SettingsScreen screen, int y, String label, String description, int x, int w) {
        addStylistRowText(screen, y, label, description, x, w, 20);
    }

    /**
     * Draws rowTexts offset by contentScroll within the content bounds, with result-card geometry
     * for search. For each row, the lambda asks SettingsSearchInteractionCoordinator for a search
     * jump target.
     */
    static void renderRowTextsWrapped(SettingsScreen screen, GuiGraphics guiGraphics) {
        SettingsRowTextRenderer.renderWrapped(
                guiGraphics,
                screen.screenFont(),
                screen.rowTexts,
                screen.contentScroll,
                screen.contentTop,
                screen.contentBottom,
                screen.isSearchActive(),
                screen.resultCardX(),
                screen.resultCardW(),
                row -> SettingsSearchInteractionCoordinator.findSearchJumpTargetForRow(screen, row)
        );
    }

    /**
     * The key set of contentBaseY, meaning the captured content widgets, is what the layout helper
     * treats as scrollable when mouseY lies outside contentTop..contentBottom. The boolean it
     * returns is passed straight back.
     */
    static boolean runWithScrollableWidgetsDisabledIfOutside(SettingsScreen screen, double mouseY, BooleanSupplier action) {
        return SettingsContentLayout.runWithScrollableWidgetsDisabledIfOutside(
                screen.contentBaseY.keySet(),
                mouseY,
                screen.contentTop,
                screen.contentBottom,
                action
        );
    }
}
