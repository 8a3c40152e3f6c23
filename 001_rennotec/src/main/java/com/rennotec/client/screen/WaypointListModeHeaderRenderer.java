/*
 * Builds and draws the heading of the details panel. state decides from the selection whether the
 * heading shows, whether it is in create mode, and which title and hint it carries. render draws
 * the bold title, an optional hint line and a bottom separator.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

final class WaypointListModeHeaderRenderer {
    private WaypointListModeHeaderRenderer() {}

    record State(boolean visible, boolean createMode, String title, String helperText) {}

    static State state(int selectedCount, EditCollection bulkCollection, Waypoint selected, boolean partyFolder) {
        // When several items are selected and there is no bulk collection, the header is hidden
        // entirely.
        if (selectedCount > 1 && bulkCollection == null) return new State(false, false, "", "");
        boolean createMode = selected == null && bulkCollection == null;
        String title = createMode ? "Create waypoint" : editTitle(bulkCollection, selected, partyFolder);
        // Hint precedence is create mode, then bulk edit, then party folder, then the default.
        String helperText = createMode
                ? "Fill details then press Create"
                : bulkCollection != null ? "Changes apply to all selected items"
                : partyFolder ? "Party roster follows your Hoplite party"
                : "Changes save automatically";
        return new State(true, createMode, title, helperText);
    }

    private static String editTitle(EditCollection bulkCollection, Waypoint waypoint, boolean partyFolder) {
        if (bulkCollection != null) return "Edit " + bulkCollection.pluralLabel;
        if (waypoint == null) return "Edit waypoint";
        // For folders, the party check comes before the shared check.
        return switch (waypoint.getType()) {
            case NORMAL -> "Edit waypoint";
            case CLUMP -> "Edit clump";
            case GROUP -> "Edit group";
            case FOLDER -> partyFolder ? "Edit Party Folder" : SharedFolderVisuals.isSharedFolder(waypoint) ? "Edit Shared Folder" : "Edit folder";
        };
    }

    static void render(GuiGraphics guiGraphics, Font font, int detailsLeft, int detailsWidth, int modeHintY,
                       int modeHintHeight, boolean createMode, String title, String helperText, boolean titleOnly) {
        // Create mode and edit mode use different title colors.
        int titleColor = createMode ? 0xFF4C9AFF : 0xFFC98A3D;
        int subtitleColor = 0xFF8FA0B3;
        int separatorColor = 0x35FFFFFF;

        int x = detailsLeft;
        int y = modeHintY;
        int padX = 10;
        int titleX = x + padX;
        int titleY = y + 3;
        Component titleComponent = Component.literal(title).withStyle(Style.EMPTY.withBold(true));
        guiGraphics.drawString(font, titleComponent, titleX, titleY, titleColor, false);
        // The hint needs room for two lines plus 6 pixels. With a line height of 9, the area must
        // be at least 24 pixels tall.
        if (!titleOnly && helperText != null && !helperText.isBlank() && modeHintHeight >= font.lineHeight * 2 + 6) {
            int subtitleY = titleY + font.lineHeight + 4;
            guiGraphics.drawString(font, Component.literal(helperText), titleX, subtitleY, subtitleColor, false);
        }

        // The separator is the last pixel row of the header area and spans the full panel width.
        int sepY = y + modeHintHeight - 1;
        guiGraphics.fill(x, sepY, x + detailsWidth, sepY + 1, separatorColor);
    }
}
