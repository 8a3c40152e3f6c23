/*
 * Builds the modal listing what can be created from the waypoint list, with full-width action rows
 * stacked 45 pixels apart under a subtitle and divider. Which rows are enabled depends on the
 * list's navigation scope, and no navigation counts as root. Every row's callback goes through
 * runOnWaypointList. That method closes this modal back to its parent and runs the chosen
 * waypoint-list method either before or after the close.
 */
package com.rennotec.client.screen;

import com.rennotec.client.WaypointMenuNavigation;
import com.rennotec.client.compat.CompatId;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class WaypointCreateMenuScreen extends ScaledModalScreen {
    private static final int ACTION_HEIGHT = 40;
    private static final int ACTION_GAP = 5;
    private static final Identifier WAYPOINT_ICON = icon("nav_waypoints.png");
    private static final Identifier FOLDER_ICON = icon("folder_closed.png");
    private static final Identifier GROUP_ICON = icon("open_menu.png");
    private static final Identifier TEMPLATE_ICON = icon("import.png");
    private static final Identifier CLOSE_ICON = icon("close.png");

    /**
     * The screen whose methods the rows call; it is also passed as the parent, which
     * runOnWaypointList checks before running anything.
     */
    private final WaypointListScreen waypointList;

    WaypointCreateMenuScreen(WaypointListScreen waypointList) {
        super(waypointList, Component.literal("Create"), 340, 320, 320);
        this.waypointList = waypointList;
    }

    @Override
    protected void initModal() {
        int x = panelX + padding;
        int width = panelWidth - padding * 2;
        // Rows start 50 pixels below the panel top, just under the divider drawn at 46.
        int y = panelY + 50;
        addCloseButton();

        addAction(x, y, width, "Create Waypoint", "Place a waypoint at the selected location.", WAYPOINT_ICON, 16,
                () -> waypointList.enterCreateMode(true), true, true);
        y += ACTION_HEIGHT + ACTION_GAP;
        // Folders and groups can be made at root or inside a folder, but shared folders only at
        // root.
        boolean rootScope = waypointList.nav() == null
                || waypointList.nav().activeType() == WaypointMenuNavigation.ScopeType.ROOT;
        boolean folderScope = waypointList.nav() != null
                && waypointList.nav().activeType() == WaypointMenuNavigation.ScopeType.FOLDER;
        addAction(x, y, width, "New Folder", "Organize waypoints inside a folder.", FOLDER_ICON, 16,
                waypointList::createFolderFromContext, rootScope || folderScope, false);
        y += ACTION_HEIGHT + ACTION_GAP;
        addSharedFolderEntry(x, y, width, rootScope);
        y += ACTION_HEIGHT + ACTION_GAP;
        addAction(x, y, width, "Create Group", "Organize nearby waypoints into a collapsible group.", GROUP_ICON, 16,
                waypointList::createGroupFromContext, rootScope || folderScope, false);
        y += ACTION_HEIGHT + ACTION_GAP;
        addAction(x, y, width, "Use Template", "Create from a saved waypoint template.", TEMPLATE_ICON, 16,
                waypointList::openTemplatePicker, true, false);

        // Cancel only closes the modal and runs no action.
        addFooterButton("Cancel", this::closeToParent);
    }

    private void addCloseButton() {
        // Puts the 16-pixel close icon 20 pixels in from the panel's right edge and 4 pixels below
        // its top.
        addModalWidget(new UiTextureButton(panelX + panelWidth - 20, panelY + 4, 16, 16,
                Component.literal("Close"), () -> CLOSE_ICON, 10, 3, this::closeToParent)
                .withIconTint(() -> 0xFFBFC7D0));
    }

    private void addFooterButton(String label, Runnable action) {
        int buttonWidth = 90;
        // Anchors the 90-pixel button to the panel's bottom-right corner, inside the padding.
        addModalWidget(new UiButton(panelX + panelWidth - padding - buttonWidth,
                panelY + panelHeight - padding - buttonHeight, buttonWidth, buttonHeight,
                Component.literal(label), action));
    }

    @Override
    protected void renderModalContent(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        graphics.drawString(font, Component.literal("Choose what to create"), panelX + padding, panelY + 32,
                0xFFBFC7D0, false);
        graphics.hLine(panelX + padding, panelX + panelWidth - padding - 1, panelY + 46, 0x30FFFFFF);
        // The lower divider sits 6 pixels above the footer button.
        graphics.hLine(panelX + padding, panelX + panelWidth - padding - 1,
                panelY + panelHeight - padding - buttonHeight - 6, 0x30FFFFFF);
    }

    private void addAction(int x, int y, int width, String label, String description, Identifier icon,
            int textureSize, Runnable action, boolean active, boolean runBeforeClose) {
        WaypointCreateActionButton button = new WaypointCreateActionButton(x, y, width, ACTION_HEIGHT,
                Component.literal(label), Component.literal(description), icon, textureSize, () ->
                runOnWaypointList(action, runBeforeClose), WaypointCreateActionButton.VisualStyle.DEFAULT);
        button.active = active;
        addModalWidget(button);
    }

    private void addSharedFolderEntry(int x, int y, int width, boolean active) {
        WaypointCreateActionButton button = new WaypointCreateActionButton(x, y, width, ACTION_HEIGHT,
                Component.literal("New Shared Folder"),
                Component.literal("Keep a folder live with other players."),
                FOLDER_ICON, 16, () -> runOnWaypointList(waypointList::createSharedFolderFromContext, false),
                WaypointCreateActionButton.VisualStyle.ENCHANTED);
        button.active = active;
        addModalWidget(button);
    }

    private static Identifier icon(String fileName) {
        // Icons resolve under the rennotec namespace at textures/gui/icons/.
        return CompatId.of("rennotec", "textures/gui/icons/" + fileName);
    }

    private void runOnWaypointList(Runnable action, boolean runBeforeClose) {
        // The parent is read once before closing, so both checks use the same value.
        Screen parentScreen = this.parent;
        // Actions run only when this modal's parent is the waypoint list; with runBeforeClose the
        // action runs while this modal is still open, otherwise after closeToParent returns.
        if (runBeforeClose && action != null && parentScreen == waypointList) {
            action.run();
        }
        closeToParent();
        if (!runBeforeClose && action != null && parentScreen == waypointList) {
            action.run();
        }
    }
}
