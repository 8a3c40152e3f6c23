/*
 * Shows a clickable banner above the settings content while preset invitations are pending. Left
 * click or key activation opens the label stylist page. add records the invitation count and
 * reserves room for the banner. tick rebuilds the screen whenever that count changes, so the
 * banner appears or disappears. Each frame, rendering takes a fresh snapshot and details only the
 * first request.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.sharing.PresetInvitations;
import com.rennotec.client.sharing.PresetSharingService;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class SettingsPresetInvitation extends CompatAbstractWidget {
    private final SettingsScreen screen;

    private SettingsPresetInvitation(SettingsScreen screen, int y) {
        super(screen.panelLeft + 8, y, screen.panelWidth - 16, 32,
                Component.literal("Preset invitation. Open rennoTec presets to review."));
        this.screen = screen;
    }

    /**
     * The count is stored even when the banner is skipped, so tick compares against the latest
     * value. The banner is also hidden in the popup label editor or while the embedded preset
     * library shows.
     */
    static void add(SettingsScreen screen) {
        screen.presetInvitationCount = PresetInvitations.get().count();
        if (screen.presetInvitationCount == 0 || screen.popupLabelEditor
                || SettingsPageRouter.showingEmbeddedPresetLibrary(screen)) return;
        SettingsPresetInvitation banner = new SettingsPresetInvitation(screen, screen.contentTop);
        screen.addSettingsWidget(banner);
        screen.fixedWidgets.add(banner);
        // Moves content below the 32-pixel banner plus a 6-pixel gap.
        screen.contentTop += 38;
    }

    static void tick(SettingsScreen screen) {
        // Like add, this is skipped in the label editor, so invitations arriving or expiring never
        // rebuild the editor.
        if (!screen.popupLabelEditor && screen.presetInvitationCount != PresetInvitations.get().count()) screen.init();
    }

    /**
     * Clears the search and resets the scroll before init, so the rebuilt screen opens at the top
     * of the stylist page.
     */
    private void open() {
        screen.searchState.updateQuery("", 0);
        screen.page = SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST;
        screen.forceComposerStylist = false;
        screen.contentScroll = 0;
        screen.init();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event != null && event.button() == 0 && isMouseOver(event.x(), event.y())) {
            open();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (UiKeyActivation.canActivate(this, event)) {
            open();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        List<PresetSharingService.Request> requests = PresetInvitations.get().snapshot();
        // The list can become empty between rebuilds, so this guards get(0).
        if (requests.isEmpty()) return;
        PresetSharingService.Request first = requests.get(0);
        Font font = screen.screenFont();
        graphics.fill(getX(), getY(), getX() + width, getY() + height,
                isHoveredOrFocused() ? 0xFF26394A : 0xFF1A2936);
        GuiCompat.renderOutline(graphics, getX(), getY(), width, height, 0xFF527FA1);
        // With one request the sender is named; with three requests the title reads "3 preset
        // invitations".
        String title = requests.size() == 1
                ? first.sender() + " sent you a preset"
                : requests.size() + " preset invitations";
        graphics.drawString(font, font.plainSubstrByWidth(title, width - 16),
                getX() + 8, getY() + 5, 0xFFEAEAEA, false);
        String detail = "Review in rennoTec presets  ·  "
                + PresetInvitations.get().remainingSeconds(first.id()) + "s left";
        graphics.drawString(font, font.plainSubstrByWidth(detail, width - 16),
                getX() + 8, getY() + 18, 0xFFAACDE6, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
