/*
 * Builds the settings search field. Its width depends on whether a query is active. It then gets a
 * clear button when supported, an 80-character limit, the current query as text, a hint, text
 * colours, and the responder that receives each edit.
 */
package com.rennotec.client.screen;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

final class SettingsSearchBoxFactory {
    private SettingsSearchBoxFactory() {}

    static EditBox create(
        Font font,
        int panelLeft,
        int panelTop,
        int panelWidth,
        String query,
        Consumer<String> responder
    ) {
        boolean activeQuery = query != null && !SettingsSearchUtil.normalizeQuery(query).isEmpty();
        // Reserve more room on the right while a query is active.
        int maxSearchW = activeQuery ? Math.max(260, panelWidth - 300) : Math.max(260, panelWidth - 130);
        // The width is 72% of the panel, clamped between 260 and the cap. For a 600-wide panel
        // with no query, the cap is 470 and the width is 432. With a query the cap drops to 300,
        // so the width is 300.
        int searchW = Math.min(maxSearchW, Math.max(260, Math.round(panelWidth * 0.72f)));
        int searchX = panelLeft + 14;
        EditBox searchBox = SearchEditBoxFactory.create(
            font,
            searchX,
            panelTop - 1,
            searchW,
            18,
            Component.literal("Settings search"),
            30,
            26
        );
        // The clear button is added only when the shared factory returned an OffsetEditBox.
        if (searchBox instanceof OffsetEditBox offset) offset.withClearButton();
        searchBox.setMaxLength(80);
        searchBox.setValue(query != null ? query : "");
        searchBox.setHint(Component.literal("Search settings..."));
        searchBox.setTextColor(0xFFEAEAEA);
        searchBox.setTextColorUneditable(0xFF8FA0B3);
        searchBox.setResponder(responder);
        return searchBox;
    }
}
