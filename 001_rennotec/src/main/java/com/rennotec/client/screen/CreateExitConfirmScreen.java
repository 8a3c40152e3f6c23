/*
 * Shows a modal confirmation over the waypoint list screen that either returns to that screen or
 * closes the whole waypoint menu. The modal lays itself out in a reduced coordinate space. init
 * divides the GUI size by the menu scale, render scales the pose up by the same factor, and each
 * mouse handler divides incoming coordinates by it, so hit-testing matches what is drawn. Escape
 * and the Close button run the same steps: the menu-close hook, clearing the screen, then
 * scheduling a cursor regrab. Continue editing and onClose return to the parent through the popup
 * host.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.compat.CompatScreen;
import com.rennotec.client.compat.GuiCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Shown when the user leaves mid-create. Offers two buttons:
 *
 * <ul>
 *   <li><b>Continue editing</b> — return to the parent screen.</li>
 *   <li><b>Close</b> (danger style) — close the menu without saving.</li>
 * </ul>
 */
final class CreateExitConfirmScreen extends CompatScreen {
    private static final int PANEL_W = 420;
    private static final int PANEL_H = 176;
    private static final int HEADER_H = 24;
    private static final int PAD = 12;

    private final WaypointListScreen parent;

    private float screenScale = 1.0f;
    private int panelX, panelY, panelW, panelH;
    private int buttonGroupTop;

    CreateExitConfirmScreen(WaypointListScreen parent) {
        super(Component.literal("Waypoint not created"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Clearing the widgets first means repeated init calls do not stack duplicate buttons.
        clearWidgets();
        Minecraft mc = Minecraft.getInstance();
        int actualW = mc.getWindow().getGuiScaledWidth();
        int actualH = mc.getWindow().getGuiScaledHeight();
        screenScale = WaypointListScreen.computeMenuScreenScale(mc, WaypointsClient.getConfig(), actualW, actualH);
        // The logical size is the GUI-scaled size divided by screenScale, never below 1; e.g. a
        // width of 960 at scale 1.5 gives 640.
        width = Math.max(1, Math.round(actualW / screenScale));
        height = Math.max(1, Math.round(actualH / screenScale));

        // The panel aims for 420x176 and shrinks to 48 px less than the screen, but not below
        // 280x160; e.g. width 400 gives min(420, max(280, 352)) = 352.
        panelW = Math.min(PANEL_W, Math.max(280, width - 48));
        panelH = Math.min(PANEL_H, Math.max(160, height - 48));
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;

        int btnH = 20;
        int gap = 6;
        int btnW = panelW - PAD * 2;
        int btnX = panelX + PAD;
        // Anchor the two buttons to the bottom of the panel.
        int buttonsH = btnH * 2 + gap;
        // Kept as a field because render uses it to bound the body text; with panelH 176 it sits
        // 12 + 46 = 58 px above the panel bottom.
        buttonGroupTop = panelY + panelH - PAD - buttonsH;
        int btnY = buttonGroupTop;

        UiButton cont = new UiButton(btnX, btnY, btnW, btnH,
                Component.literal("Continue editing"),
                this::closeToParent, true);
        addRenderableWidget(cont);

        UiButton close = new UiButton(btnX, btnY + btnH + gap, btnW, btnH,
                Component.literal("Close"),
                () -> {
                    if (mc != null) {
                        // The close hook runs while this screen is still current, then the screen
                        // is cleared and a cursor regrab is scheduled.
                        WaypointsClient.onWaypointMenuClosed(mc);
                        mc.setScreenAndShow(null);
                        WaypointsClient.scheduleWaylandCursorRegrab(mc);
                    }
                },
                true, UiButton.Style.DANGER);
        addRenderableWidget(close);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape from the confirm closes the whole menu instead of returning
        // to the composer.
        if (event != null && event.key() == 41) {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null) {
                WaypointsClient.onWaypointMenuClosed(mc);
                mc.setScreenAndShow(null);
                WaypointsClient.scheduleWaylandCursorRegrab(mc);
            }
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float delta) {
        // The mouse position is converted into the unscaled layout space so widget hover checks
        // match the scaled pose below.
        mouseX = Math.round(mouseX / screenScale);
        mouseY = Math.round(mouseY / screenScale);
        GuiCompat.pose(guiGraphics).pushMatrix();
        GuiCompat.pose(guiGraphics).scale(screenScale, screenScale);
        // When the modal is hosted as a popup, the scrim is skipped and the header fill is drawn
        // more opaque instead.
        if (!ScreenPopupHost.isRenderingHostedPopup())
            guiGraphics.fill(0, 0, width, height, 0x8C000000); // 55% scrim

        // Panel
        UiStyle.drawPanelContainer(guiGraphics, panelX, panelY, panelW, panelH);

        // Header
        guiGraphics.fill(panelX, panelY, panelX + panelW, panelY + HEADER_H,
                ScreenPopupHost.isRenderingHostedPopup() ? 0xF0202020 : 0x80202020);
        int titleY = panelY + Math.max(0, (HEADER_H - font.lineHeight) / 2);
        guiGraphics.drawCenteredString(font, title, panelX + panelW / 2, titleY, 0xFFE6E6E6);

        // Body copy — two lines centred between the header and the buttons.
        int bodyTop = panelY + HEADER_H + 10;
        // bodyBottom is never above bodyTop, so a short panel shrinks the body area to zero height
        // rather than to a negative one.
        int bodyBottom = Math.max(bodyTop, buttonGroupTop - 10);
        int lineGap = 2;
        int totalTextH = font.lineHeight * 2 + lineGap;
        // The two lines are centred in the body gap; e.g. 9 px lines make 20 px of text, so a 60
        // px gap starts the text 20 px down.
        int ty = bodyTop + Math.max(0, (bodyBottom - bodyTop - totalTextH) / 2);
        guiGraphics.drawCenteredString(font,
                Component.literal("You didn't finish creating your waypoint."),
                panelX + panelW / 2, ty, 0xFFB0B0B0);
        ty += font.lineHeight + lineGap;
        guiGraphics.drawCenteredString(font,
                Component.literal("What would you like to do?"),
                panelX + panelW / 2, ty, 0xFFB0B0B0);

        // Widgets render inside the pushed scale, using the converted mouse position.
        super.render(guiGraphics, mouseX, mouseY, delta);
        GuiCompat.pose(guiGraphics).popMatrix();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event != null) {
            // The event is rebuilt with divided coordinates and the original button info, so the
            // widget bounds set in init line up with the click.
            event = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (event != null) {
            event = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        }
        // Drag deltas are divided as well, so they move in the same logical units as the position.
        return super.mouseDragged(event, dragX / screenScale, dragY / screenScale);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event != null) {
            event = new MouseButtonEvent(event.x() / screenScale, event.y() / screenScale, event.buttonInfo());
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Only the pointer position is scaled here; the scroll amounts are passed through
        // unchanged.
        return super.mouseScrolled(mouseX / screenScale, mouseY / screenScale, deltaX, deltaY);
    }

    @Override
    public void onClose() {
        // Unlike the Escape handling in keyPressed, onClose goes back to the parent screen.
        closeToParent();
    }

    private void closeToParent() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null) {
            ScreenPopupHost.closeTo(parent);
        }
    }
}
