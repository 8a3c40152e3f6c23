/*
 * Builds the close and settings icon buttons at the window's top-right and stores them on the
 * screen's fields. The badge and tooltip helpers later read those fields, so they do nothing until
 * addCloseButton has run.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatId;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.sharing.PresetInvitations;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class WaypointListWindowControls {
    private static final Identifier CLOSE_ICON = CompatId.of("rennotec", "textures/gui/icons/world_map_close.png");

    private WaypointListWindowControls() {
    }

    static void addCloseButton(WaypointListScreen screen) {
        // Both fields are cleared first so a map list panel, which returns early, or a rebuild
        // leaves no stale button for the render helpers.
        screen.windowCloseButton = null;
        screen.windowSettingsButton = null;
        if (screen instanceof WaypointMapListPanel) {
            return;
        }

        // With width 18 and an offset of 24 from the right edge, the button keeps a 6-pixel
        // margin.
        UiTextureButton close = new UiTextureButton(
            screen.windowLeft + screen.windowWidth - 24,
            screen.windowTop + 3,
            18,
            18,
            Component.literal("Close rennoTec"),
            () -> CLOSE_ICON,
            16,
            0,
            screen::closeScreen
        ).withStrongChrome();
        screen.windowCloseButton = close;
        screen.addWaypointWidget(close);

        // Map-editor-only windows get no settings button, so no badge is ever drawn there.
        if (screen.mapEditorOnly) {
            return;
        }

        // The button sits 24 pixels left of the close button, leaving a 6-pixel gap between the
        // two 18-pixel buttons.
        UiTextureButton settings = new UiTextureButton(
            close.getX() - 24,
            close.getY(),
            18,
            18,
            Component.literal("Settings"),
            () -> SettingsNavigationModel.sidebarIconFor(SettingsScreen.Page.GENERAL),
            16,
            0,
            () -> {
                // Pending config is flushed first so the settings screen opens with current
                // values, and this screen is passed as its parent.
                WaypointListTickController.flushPendingConfig(screen);
                screen.client().setScreen(new SettingsScreen(screen));
            }
        ).withStrongChrome();
        screen.windowSettingsButton = settings;
        screen.addWaypointWidget(settings);
    }

    static void renderBadge(WaypointListScreen screen, GuiGraphics graphics) {
        UiTextureButton settings = screen.windowSettingsButton;
        int count = PresetInvitations.get().count();
        if (settings == null || !settings.visible || count == 0) {
            return;
        }

        String label = Integer.toString(count);
        // The badge is at least 10 pixels wide; for w=10 and a button at x=100, it spans 93 to 103
        // and is 11 pixels tall.
        int w = Math.max(10, screen.screenFont().width(label) + 4);
        int x = settings.getX() - w + 3;
        int y = settings.getY() - 1;
        graphics.fill(x, y, x + w, y + 11, 0xFFC43D48);
        graphics.drawCenteredString(screen.screenFont(), label, x + w / 2, y + 1, 0xFFFFFFFF);
    }

    static void renderTooltip(
        WaypointListScreen screen,
        GuiGraphics graphics,
        int logicalMouseX,
        int logicalMouseY,
        int screenMouseX,
        int screenMouseY
    ) {
        UiTextureButton close = screen.windowCloseButton;
        // Hit-testing uses logical mouse coordinates, while the tooltip is drawn at the screen
        // coordinates.
        if (close != null && close.visible && close.isMouseOver(logicalMouseX, logicalMouseY)) {
            GuiCompat.tooltip(graphics, Component.literal("Close rennoTec"), screenMouseX, screenMouseY);
        }

        UiTextureButton settings = screen.windowSettingsButton;
        if (settings != null && settings.visible && settings.isMouseOver(logicalMouseX, logicalMouseY)) {
            GuiCompat.tooltip(graphics, Component.literal("Settings"), screenMouseX, screenMouseY);
        }
    }
}
