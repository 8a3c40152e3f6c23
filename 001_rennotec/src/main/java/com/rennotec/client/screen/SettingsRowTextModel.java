/*
 * Turns a row's label and description into a RowText entry and reports how much taller than rowH
 * the row must be. All four entry points funnel into the last addStyled, with any missing
 * components, action or enabled supplier passed as null. Callers supply the screen's search state
 * and callbacks instead of the screen itself, and use the returned extra height to size the row
 * and place its controls.
 */
package com.rennotec.client.screen;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

final class SettingsRowTextModel {
    private SettingsRowTextModel() {
    }

    /**
     * Plain-text entry with no enabled supplier.
     */
    static int add(List<RowText> rows, Font font, boolean searchFilterMode, boolean searchRowTextAllowed,
                   Supplier<String> currentSearchMetaLine, BiConsumer<String, String> recordSearchEntry,
                   int y, String label, String description, int x, int w, int labelColor, int descColor,
                   int rowH, Runnable action) {
        return add(rows, font, searchFilterMode, searchRowTextAllowed, currentSearchMetaLine, recordSearchEntry,
                y, label, description, x, w, labelColor, descColor, rowH, action, null);
    }

    /**
     * Plain-text entry with an enabled supplier; both styled components are null.
     */
    static int add(List<RowText> rows, Font font, boolean searchFilterMode, boolean searchRowTextAllowed,
                   Supplier<String> currentSearchMetaLine, BiConsumer<String, String> recordSearchEntry,
                   int y, String label, String description, int x, int w, int labelColor, int descColor,
                   int rowH, Runnable action, BooleanSupplier enabledSupplier) {
        return addStyled(rows, font, searchFilterMode, searchRowTextAllowed, currentSearchMetaLine, recordSearchEntry,
                y, label, description, null, null, x, w, labelColor, descColor, rowH, action, enabledSupplier);
    }

    /**
     * Styled entry without an enabled supplier.
     */
    static int addStyled(List<RowText> rows, Font font, boolean searchFilterMode, boolean searchRowTextAllowed,
                         Supplier<String> currentSearchMetaLine, BiConsumer<String, String> recordSearchEntry,
                         int y, String label, String description,
                         Component labelComponent, Component descriptionComponent, int x, int w, int labelColor, int descColor,
                         int rowH, Runnable action) {
        return addStyled(rows, font, searchFilterMode, searchRowTextAllowed, currentSearchMetaLine, recordSearchEntry,
                y, label, description, labelComponent, descriptionComponent, x, w, labelColor, descColor, rowH, action, null);
    }

    static int addStyled(List<RowText> rows, Font font, boolean searchFilterMode, boolean searchRowTextAllowed,
                         Supplier<String> currentSearchMetaLine, BiConsumer<String, String> recordSearchEntry,
                         int y, String label, String description,
                         Component labelComponent, Component descriptionComponent, int x, int w, int labelColor, int descColor,
                         int rowH, Runnable action, BooleanSupplier enabledSupplier) {
        // A null label becomes empty and a blank description is dropped, so sizing and the search
        // record never see a blank description.
        if (label == null) label = "";
        if (description != null && description.isBlank()) description = null;
        // In search mode, text is accepted only while the caller has raised searchRowTextAllowed.
        // Otherwise nothing is recorded or added and the row gets no extra height.
        if (searchFilterMode && !searchRowTextAllowed) return 0;
        // Each accepted row is recorded for search before any sizing.
        recordSearchEntry.accept(label, description);
        int width = Math.max(0, w);
        String meta = currentSearchMetaLine.get();
        // Height is measured from the styled description when given, otherwise from the plain
        // text.
        Component descForHeight = descriptionComponent != null ? descriptionComponent
                : description != null ? Component.literal(description) : null;
        // Search cards wrap text at a card text width computed from the meta line and the row
        // width.
        int extra = SettingsRowTextRenderer.extraHeight(font, meta,
                descForHeight,
                searchFilterMode ? SettingsRowTextRenderer.searchCardTextWidth(meta, width) : width, rowH);
        if (searchFilterMode) {
            // Search cards have a minimum total height, 48 with a meta line and 34 without, plus
            // vertical padding on top. For rowH 20 with a meta line and a renderer extra of 0,
            // extra becomes 28 plus the padding.
            int minHeight = meta != null && !meta.isBlank() ? 48 : 34;
            extra = Math.max(extra, Math.max(0, minHeight - rowH));
            extra += SettingsRowTextRenderer.searchCardVerticalPadding();
        }
        // The stored height is the full row, rowH plus extra, while only extra is returned.
        rows.add(new RowText(y, label, description, labelComponent, descriptionComponent, meta, rowH + extra, x, width, labelColor, descColor, action, enabledSupplier));
        return extra;
    }
}
