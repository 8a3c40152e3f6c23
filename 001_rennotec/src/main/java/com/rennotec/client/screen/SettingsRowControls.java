/*
 * Builds the rows of the settings panel. Each public method checks the row against the screen's
 * search filter and emits any pending search headers. It then gets label and control positions
 * from SettingsContentLayout, creates or places the row's widgets, and adds the row's text through
 * SettingsContentRows. The rows share state on the SettingsScreen instance, notably the
 * searchRowTextAllowed flag, which is raised only around each row's text call. In search mode the
 * controls are re-centred inside a result card and a jump target is recorded; otherwise a row
 * whose label matches the jump highlight sets the highlight bounds. Every method returns the y at
 * which the next row starts, so callers pass y from one call to the next.
 */
package com.rennotec.client.screen;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

final class SettingsRowControls {
    private SettingsRowControls() {
    }

    /**
     * Centres a control of height controlH within a search result card of height rowHeight whose
     * top lies searchCardTopInset above y. For rowHeight 40 and controlH 20 the control sits 10
     * below that card top. If the control is taller than the row, the offset is clamped to 0
     * instead of going negative.
     */
    private static int searchControlY(int y, int rowHeight, int controlH) {
        return y - SettingsRowTextRenderer.searchCardTopInset() + Math.max(0, (rowHeight - controlH) / 2);
    }

    /**
     * Label colour is light when enabled; when disabled it takes the same muted blue-grey that
     * enabled descriptions use.
     */
    private static int rowLabelColor(boolean enabled) {
        return enabled ? 0xFFEAEAEA : 0xFF8FA0B3;
    }

    /**
     * Description colour, one step dimmer than the label in each state.
     */
    private static int rowDescriptionColor(boolean enabled) {
        return enabled ? 0xFF8FA0B3 : 0xFF687486;
    }

    /**
     * Wraps a fixed flag so the boolean overloads can share the supplier-based implementations.
     */
    private static BooleanSupplier enabledSupplier(boolean enabled) {
        return () -> enabled;
    }

    /**
     * A null supplier counts as enabled, so callers may omit it.
     */
    private static boolean enabledNow(BooleanSupplier enabledSupplier) {
        return enabledSupplier == null || enabledSupplier.getAsBoolean();
    }

    /**
     * Plain-text row with any control. It passes no styled components, so the text goes through
     * the plain path, which is the one that honours labelAction.
     */
    static int addSettingRow(SettingsScreen screen, int y, int rowH, int rowGap,
                             String label, String description, AbstractWidget control,
                             Runnable labelAction) {
        return addSettingRow(screen, y, rowH, rowGap, label, description, null, null, control, labelAction);
    }

    /**
     * Shared body for control rows. The control's earlier bounds are overwritten here, so callers
     * may build it at any position and size. Its height becomes at least rowH.
     */
    private static int addSettingRow(SettingsScreen screen, int y, int rowH, int rowGap,
                             String label, String description,
                             Component labelComponent, Component descriptionComponent,
                             AbstractWidget control, Runnable labelAction) {
        // A row that fails the search filter adds no widgets or text and takes no vertical space,
        // so y comes back unchanged.
        if (!screen.matchesSearchRow(label, description)) return y;
        // Section headers still waiting for a matching row are emitted first, which may move y
        // down.
        y = screen.flushSearchHeaders(y);
        // In search mode the control gets its own preferred width, seeded with the standard width.
        // Outside search every row uses the same control column width, so controls line up.
        int controlW = screen.searchFilterMode
                ? SettingsContentRows.preferredSearchControlWidth(screen,
                        control,
                        SettingsContentRows.controlWidthForRows(screen))
                : SettingsContentRows.controlWidthForRows(screen);
        SettingsContentLayout.RowLayout layout = SettingsContentLayout.rowLayout(screen.searchFilterMode,
                screen.panelLeft(), screen.panelRight(), screen.panelWidth(),
                controlW, true);
        // The control is never shorter than the row; with a null control only the text row
        // remains.
        int controlH = control != null ? Math.max(rowH, control.getHeight()) : rowH;
        if (control != null) {
            // Initial position is the row top; the stacked and search branches below may move it.
            control.setX(layout.controlX());
            control.setY(y);
            control.setWidth(layout.controlW());
            CompatWidget.setHeight(control, controlH);
            screen.addSettingsWidget(control);
        }
        // The text model drops text in search mode unless this flag is set, so it is raised for
        // this one call and lowered right after.
        screen.searchRowTextAllowed = true;
        // extra is the height the label and description need beyond rowH. Styled text is used when
        // either component is given, and that path takes no labelAction.
        int extra = labelComponent == null && descriptionComponent == null
                ? SettingsContentRows.addRowText(screen, y, label, description,
                        layout.innerX(), layout.labelW(), rowH, labelAction)
                : SettingsContentRows.addStyledRowText(screen, y, label, description, labelComponent, descriptionComponent,
                        layout.innerX(), layout.labelW(), rowH);
        screen.searchRowTextAllowed = false;
        // Side-by-side layout: the row is as tall as the taller of the text row and the control,
        // plus the text overflow.
        int rowHeight = Math.max(rowH, controlH) + extra;
        // Stacked layout puts the control under the text with a 4-pixel gap, and the row grows to
        // the control's bottom. With y 100, rowH 20, extra 10 and controlH 20, the control goes to
        // 134 and rowHeight becomes 54.
        if (layout.stackControl()) {
            int controlY = y + rowH + extra + 4;
            if (control != null) control.setY(controlY);
            rowHeight = controlY + controlH - y;
        }
        // Search results centre the control within the card and register a jump target over the
        // label area, tagged with the current section meta line.
        if (screen.searchFilterMode) {
            if (control != null) {
                control.setY(searchControlY(y, rowHeight, controlH));
            }
            String meta = screen.currentSearchMetaLine();
            screen.addSearchJumpTarget(meta, label, layout.innerX(), y, layout.labelW(), rowHeight);
        } else if (screen.matchesJumpHighlight(label)) {
            screen.setJumpHighlightBounds(layout.innerX() - 6, y - 3,
                    Math.max(1, layout.controlX() + controlW - layout.innerX() + 12), rowHeight + 6);
        }
        // A clickable label target is added only outside search and only when a font exists to
        // measure the label. It sits 2 below the row top and is 13 tall. Its width is the label
        // text width capped at labelW but never under 18, so a null label gets 18.
        if (!screen.searchFilterMode && labelAction != null && screen.screenFont() != null) {
            screen.addRowActionTarget(new RowActionTarget(layout.innerX(), y + 2,
                    Math.max(18, Math.min(layout.labelW(), screen.screenFont().width(label != null ? label : ""))), 13, labelAction));
        }
        // The next row starts after this row's height, the caller's gap and the screen's extra
        // spacing for search results.
        return y + rowHeight + rowGap + screen.searchResultExtraGap();
    }

    static int addKeybindRow(SettingsScreen screen, int y, int rowH, int rowGap,
                             String label, String description, KeyMapping mapping,
                             Runnable labelAction) {
        // The button shows the mapping's current binding and starts capture on click. The 0, 0, 10
        // bounds are placeholders that addSettingRow replaces.
        UiButton button = new UiButton(0, 0, 10, rowH,
                SettingsKeybindCaptureController.label(screen, mapping),
                () -> SettingsKeybindCaptureController.begin(screen, mapping));
        // Without a mapping the button is inactive and its tip asks for a restart. With a mapping,
        // the button is recorded in keybindButtons under that mapping.
        button.active = mapping != null;
        if (mapping != null) {
            screen.keybindButtons.put(mapping, button);
            screen.putTip(button, "Click, then press a key or mouse button to bind it.",
                    "Press Esc while rebinding to clear it to Unbound.");
        } else {
            screen.putTip(button, "Restart Minecraft to register this preset keybind.");
        }
        return addSettingRow(screen, y, rowH, rowGap, label, description, button, labelAction);
    }

    /**
     * Same button setup as addKeybindRow, but the label and description come from styled
     * components and there is no label action.
     */
    static int addStyledKeybindRow(SettingsScreen screen, int y, int rowH, int rowGap,
                             String label, String description,
                             Component labelComponent, Component descriptionComponent,
                             KeyMapping mapping) {
        UiButton button = new UiButton(0, 0, 10, rowH,
                SettingsKeybindCaptureController.label(screen, mapping),
                () -> SettingsKeybindCaptureController.begin(screen, mapping));
        button.active = mapping != null;
        if (mapping != null) {
            screen.keybindButtons.put(mapping, button);
            screen.putTip(button, "Click, then press a key or mouse button to bind it.",
                    "Press Esc while rebinding to clear it to Unbound.");
        } else {
            screen.putTip(button, "Restart Minecraft to register this preset keybind.");
        }
        return addSettingRow(screen, y, rowH, rowGap, label, description, labelComponent, descriptionComponent, button, null);
    }

    static int addToggleRow(SettingsScreen screen, int y, int rowH, int rowGap,
                            String label, String description, BooleanSupplier getter,
                            Consumer<Boolean> setter, boolean enabled) {
        return addToggleRow(screen, y, rowH, rowGap, label, description, getter, setter, enabledSupplier(enabled));
    }

    /**
     * Toggle row. The toggle's active state is set once from enabledSupplier and the supplier is
     * also registered through bindContentWidgetActive.
     */
    static int addToggleRow(SettingsScreen screen, int y, int rowH, int rowGap,
                            String label, String description, BooleanSupplier getter,
                            Consumer<Boolean> setter, BooleanSupplier enabledSupplier) {
        if (!screen.matchesSearchRow(label, description)) return y;
        y = screen.flushSearchHeaders(y);
        // Read once: this value sets both the toggle's starting active state and the text colours
        // for this build of the row.
        boolean enabled = enabledNow(enabledSupplier);
        // The toggle is at least 42 wide and 14 tall. For rowH 20 that gives 42 by 18; for rowH 24
        // it gives 48 by 22.
        int toggleW = Math.max(42, rowH * 2);
        int toggleH = Math.max(14, rowH - 2);
        // In search mode only the toggle's own width is requested; otherwise the request is at
        // least the shared control column width.
        int controlW = screen.searchFilterMode ? toggleW : Math.max(toggleW, SettingsContentRows.controlWidthForRows(screen));
        SettingsContentLayout.RowLayout layout = SettingsContentLayout.rowLayout(screen.searchFilterMode, screen.panelLeft(), screen.panelRight(), screen.panelWidth(), controlW, true);
        // Vertically centred in the rowH band: for rowH 20 and toggleH 18 the top is y + 1.
        UiToggle toggle = new UiToggle(layout.controlX(), y + (rowH - toggleH) / 2,
                toggleW, toggleH, getter, setter);
        toggle.active = enabled;
        screen.addSettingsWidget(toggle);
        SettingsContentRows.bindContentWidgetActive(screen, toggle, enabledSupplier);
        screen.searchRowTextAllowed = true;
        int extra = SettingsContentRows.addRowText(screen, y, label, description, layout.innerX(), layout.labelW(),
                rowLabelColor(enabled), rowDescriptionColor(enabled), rowH);
        screen.searchRowTextAllowed = false;
        int rowHeight = rowH + extra;
        // Stacked layout moves the toggle below the text with a 4-pixel gap, still centred in its
        // own rowH band, and the row extends to the toggle's bottom.
        if (layout.stackControl()) {
            toggle.setY(y + rowH + extra + 4 + (rowH - toggleH) / 2);
            rowHeight = toggle.getY() + toggleH - y;
        }
        if (screen.searchFilterMode) {
            toggle.setY(searchControlY(y, rowHeight, toggleH));
            String meta = screen.currentSearchMetaLine();
            screen.addSearchJumpTarget(meta, label, layout.innerX(), y, layout.labelW(), rowHeight);
        } else if (screen.matchesJumpHighlight(label)) {
            // Unlike the plain control row, this box spans to the laid-out control width, not the
            // requested one.
            screen.setJumpHighlightBounds(layout.innerX() - 6, y - 3,
                    Math.max(1, layout.controlX() + layout.controlW() - layout.innerX() + 12), rowHeight + 6);
        }
        return y + rowHeight + rowGap + screen.searchResultExtraGap();
    }

    static int addToggleRowWithButton(SettingsScreen screen, int y, int rowH, int rowGap,
                             String label, String description, BooleanSupplier getter,
                             Consumer<Boolean> setter, boolean enabled,
                             String buttonLabel, Runnable buttonAction) {
        return addToggleRowWithButton(screen, y, rowH, rowGap, label, description, getter, setter,
                enabledSupplier(enabled), buttonLabel, buttonAction);
    }

    /**
     * Toggle with a companion button that is active only while the row is enabled and the toggle
     * reads on. There is no stacked placement here; both controls stay on the row's first line.
     */
    static int addToggleRowWithButton(SettingsScreen screen, int y, int rowH, int rowGap,
                             String label, String description, BooleanSupplier getter,
                             Consumer<Boolean> setter, BooleanSupplier enabledSupplier,
                             String buttonLabel, Runnable buttonAction) {
        if (!screen.matchesSearchRow(label, description)) return y;
        y = screen.flushSearchHeaders(y);
        boolean enabled = enabledNow(enabledSupplier);
        int toggleW = Math.max(42, rowH * 2);
        int toggleH = Math.max(14, rowH - 2);
        // Requested button width in search mode is the caption width plus 34, kept between 92 and
        // 164; without a font, 48 is assumed, giving 92. Outside search it is a fixed 74.
        int preferredButtonW = screen.searchFilterMode
                ? Math.max(92, Math.min(164, (screen.screenFont() != null
                        ? screen.screenFont().width(Component.literal(buttonLabel != null ? buttonLabel : "Edit")) : 48) + 34))
                : 74;
        // The control area holds the toggle, a gap (12 in search, 8 otherwise) and the button.
        // Outside search it is at least the shared column width; with rowH 20 that minimum is 42 +
        // 8 + 74 = 124.
        int controlW = screen.searchFilterMode
                ? toggleW + 12 + preferredButtonW
                : Math.max(SettingsContentRows.controlWidthForRows(screen), toggleW + 8 + preferredButtonW);
        SettingsContentLayout.RowLayout layout = SettingsContentLayout.rowLayout(screen.searchFilterMode, screen.panelLeft(), screen.panelRight(), screen.panelWidth(), controlW, false);
        // The button starts after the toggle and the gap and fills the rest of the control area,
        // clamped to 54..96. With controlX 300, controlW 124 and toggleW 42, buttonX is 350 and
        // buttonW is 74.
        int buttonX = layout.controlX() + toggleW + (screen.searchFilterMode ? 12 : 8);
        int buttonW = Math.max(54, Math.min(96, layout.controlX() + layout.controlW() - buttonX));
        // The toggle's setter is built before the button exists. This one-slot holder lets the
        // lambda reach the button once it is assigned, and the null check covers any call made
        // before then.
        UiButton[] buttonRef = new UiButton[1];
        UiToggle toggle = new UiToggle(layout.controlX(), y + (rowH - toggleH) / 2,
                toggleW, toggleH, getter, v -> {
                    if (setter != null) setter.accept(v);
                    UiButton linkedButton = buttonRef[0];
                    if (linkedButton != null) {
                        // After the setter runs, the button becomes active only if the row is
                        // enabled and the toggle is on. The toggle state is read from getter when
                        // present, else taken from the new value v.
                        boolean linkedActive = enabledNow(enabledSupplier)
                                && (getter != null ? getter.getAsBoolean() : v);
                        SettingsContentRows.setContentWidgetActive(screen, linkedButton, linkedActive);
                    }
                });
        toggle.active = enabled;
        screen.addSettingsWidget(toggle);
        SettingsContentRows.bindContentWidgetActive(screen, toggle, enabledSupplier);
        // A null caption falls back to Edit and a null action to a no-op.
        UiButton btn = new UiButton(buttonX, y, buttonW, rowH,
                Component.literal(buttonLabel != null ? buttonLabel : "Edit"),
                buttonAction != null ? buttonAction : () -> {});
        // Same rule as the setter callback, except that a null getter counts as on. It is also
        // registered through bindContentWidgetActive for this button.
        BooleanSupplier buttonEnabled = () -> enabledNow(enabledSupplier) && (getter == null || getter.getAsBoolean());
        btn.active = buttonEnabled.getAsBoolean();
        buttonRef[0] = btn;
        screen.addSettingsWidget(btn);
        SettingsContentRows.bindContentWidgetActive(screen, btn, buttonEnabled);
        screen.searchRowTextAllowed = true;
        // The text gets no label action but does receive enabledSupplier.
        int extra = SettingsContentRows.addRowText(screen, y, label, description, layout.innerX(), layout.labelW(),
                rowLabelColor(enabled), rowDescriptionColor(enabled), rowH, null, enabledSupplier);
        screen.searchRowTextAllowed = false;
        int rowHeight = rowH + extra;
        if (screen.searchFilterMode) {
            // The two controls are centred as one rowH-tall band in the card, with the toggle
            // centred inside that band.
            int centeredY = searchControlY(y, rowHeight, rowH);
            toggle.setY(centeredY + (rowH - toggleH) / 2);
            btn.setY(centeredY);
            String meta = screen.currentSearchMetaLine();
            screen.addSearchJumpTarget(meta, label, layout.innerX(), y, layout.labelW(), rowHeight);
        } else if (screen.matchesJumpHighlight(label)) {
            screen.setJumpHighlightBounds(layout.innerX() - 6, y - 3,
                    Math.max(1, layout.controlX() + layout.controlW() - layout.innerX() + 12), rowHeight + 6);
        }
        // Equal to y + rowHeight + rowGap + the search gap, since rowHeight is rowH + extra.
        return y + rowH + rowGap + extra + screen.searchResultExtraGap();
    }

    /**
     * A toggle row with a Preview button beside it, active while the toggle is on.
     */
    static int addToggleRowWithPreview(SettingsScreen screen, int y, int rowH, int rowGap,
                             String label, String description, BooleanSupplier getter,
                             Consumer<Boolean> setter, Runnable previewAction) {
        // Passes a constant true enabled flag, so only the toggle state decides whether Preview is
        // active.
        return addToggleRowWithButton(screen, y, rowH, rowGap, label, description, getter, setter,
                true, "Preview", previewAction);
    }

    static int addToggleRowWithKeybindButton(SettingsScreen screen, int y, int rowH, int rowGap,
                             String label, String description, BooleanSupplier getter,
                             Consumer<Boolean> setter, boolean enabled, KeyMapping mapping) {
        return addToggleRowWithKeybindButton(screen, y, rowH, rowGap, label, description, getter, setter,
                enabledSupplier(enabled), mapping);
    }

    static int addToggleRowWithKeybindButton(SettingsScreen screen, int y, int rowH, int rowGap,
                             String label, String description, BooleanSupplier getter,
                             Consumer<Boolean> setter, BooleanSupplier enabledSupplier,
                             KeyMapping mapping) {
        if (!screen.matchesSearchRow(label, description)) return y;
        y = screen.flushSearchHeaders(y);
        boolean enabled = enabledNow(enabledSupplier);
        int toggleW = Math.max(42, rowH * 2);
        int toggleH = Math.max(14, rowH - 2);
        // Search results omit the keybind button and show a toggle-only card instead.
        if (screen.searchFilterMode) {
            return addSearchToggleOnlyRow(screen, y, rowH, rowGap, label, description,
                    getter, setter, enabledSupplier, toggleW, toggleH);
        }
        // Same width rules as the non-search branch of addToggleRowWithButton: a 74-wide button
        // request and at least the shared column width.
        int preferredButtonW = 74;
        int controlW = Math.max(SettingsContentRows.controlWidthForRows(screen), toggleW + 8 + preferredButtonW);
        SettingsContentLayout.RowLayout layout = SettingsContentLayout.rowLayout(screen.searchFilterMode, screen.panelLeft(), screen.panelRight(), screen.panelWidth(), controlW, false);
        int buttonX = layout.controlX() + toggleW + (screen.searchFilterMode ? 12 : 8);
        int buttonW = Math.max(54, Math.min(96, layout.controlX() + layout.controlW() - buttonX));
        UiToggle toggle = new UiToggle(layout.controlX(), y + (rowH - toggleH) / 2,
                toggleW, toggleH, getter, setter);
        toggle.active = enabled;
        screen.addSettingsWidget(toggle);
        SettingsContentRows.bindContentWidgetActive(screen, toggle, enabledSupplier);
        UiButton btn = new UiButton(buttonX, y, buttonW, rowH,
                SettingsKeybindCaptureController.label(screen, mapping),
                () -> SettingsKeybindCaptureController.begin(screen, mapping));
        screen.keybindButtons.put(mapping, btn);
        // Unlike addToggleRowWithButton, this button's active state follows enabledSupplier only,
        // not the toggle's value.
        btn.active = enabled;
        screen.addSettingsWidget(btn);
        SettingsContentRows.bindContentWidgetActive(screen, btn, enabledSupplier);
        screen.putTip(btn, "Click, then press a key or mouse button to bind it.",
                "Press Esc while rebinding to clear it to Unbound.");
        screen.searchRowTextAllowed = true;
        int extra = SettingsContentRows.addRowText(screen, y, label, description, layout.innerX(), layout.labelW(),
                rowLabelColor(enabled), rowDescriptionColor(enabled), rowH, null, enabledSupplier);
        screen.searchRowTextAllowed = false;
        int rowHeight = rowH + extra;
        if (screen.searchFilterMode) {
            int centeredY = searchControlY(y, rowHeight, rowH);
            toggle.setY(centeredY + (rowH - toggleH) / 2);
            btn.setY(centeredY);
            String meta = screen.currentSearchMetaLine();
            screen.addSearchJumpTarget(meta, label, layout.innerX(), y, layout.labelW(), rowHeight);
        } else if (screen.matchesJumpHighlight(label)) {
            screen.setJumpHighlightBounds(layout.innerX() - 6, y - 3,
                    Math.max(1, layout.controlX() + layout.controlW() - layout.innerX() + 12), rowHeight + 6);
        }
        return y + rowH + rowGap + extra + screen.searchResultExtraGap();
    }

    /**
     * Search-only variant: it lays out a card with room for just the toggle, centres the toggle in
     * the card and registers the jump target. It never sets highlight bounds.
     */
    private static int addSearchToggleOnlyRow(SettingsScreen screen, int y, int rowH, int rowGap,
                             String label, String description, BooleanSupplier getter,
                             Consumer<Boolean> setter, BooleanSupplier enabledSupplier,
                             int toggleW, int toggleH) {
        boolean enabled = enabledNow(enabledSupplier);
        // The last argument is false here, as in the other toggle-with-button rows, whereas the
        // plain and single-toggle rows pass true.
        SettingsContentLayout.RowLayout layout = SettingsContentLayout.rowLayout(true, screen.panelLeft(), screen.panelRight(), screen.panelWidth(), toggleW, false);
        UiToggle toggle = new UiToggle(layout.controlX(), y + (rowH - toggleH) / 2,
                toggleW, toggleH, getter, setter);
        toggle.active = enabled;
        screen.addSettingsWidget(toggle);
        SettingsContentRows.bindContentWidgetActive(screen, toggle, enabledSupplier);
        screen.searchRowTextAllowed = true;
        int extra = SettingsContentRows.addRowText(screen, y, label, description, layout.innerX(), layout.labelW(),
                rowLabelColor(enabled), rowDescriptionColor(enabled), rowH, null, enabledSupplier);
        screen.searchRowTextAllowed = false;
        int rowHeight = rowH + extra;
        toggle.setY(searchControlY(y, rowHeight, toggleH));
        String meta = screen.currentSearchMetaLine();
        screen.addSearchJumpTarget(meta, label, layout.innerX(), y, layout.labelW(), rowHeight);
        return y + rowHeight + rowGap + screen.searchResultExtraGap();
    }

}
