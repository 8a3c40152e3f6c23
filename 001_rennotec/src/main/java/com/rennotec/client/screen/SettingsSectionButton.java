/*
 * Draws and handles a full-width clickable row that heads a collapsible settings section. It shows
 * the header text, an expand or collapse marker and, while expanded, a divider line, and it runs
 * the supplied toggle callback on a left click or an activation key. Its position comes from the
 * screen's panel and the header's y. Hit-testing is limited to the screen's content band.
 * refreshMessage rebuilds the narrated label from the section's current expanded state.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

@Environment(EnvType.CLIENT)
final class SettingsSectionButton extends CompatAbstractWidget {
    static final int TOP_OFFSET = 5;
    static final int HEIGHT = 17;

    static final int DIVIDER_OFFSET = TOP_OFFSET + 10;

    static final int BODY_OFFSET = 20;

    private final SettingsScreen screen;
    private final SettingsHeader header;
    private final SettingsSectionState state;
    private final Runnable toggle;

    SettingsSectionButton(SettingsScreen screen, SettingsHeader header,
            SettingsSectionState state, Runnable toggle) {
        // The row is inset 9 px from the panel's left edge and sits TOP_OFFSET above the header's
        // y. Its width is clamped to at least 1, so a panel 18 px wide or narrower still gets a
        // valid widget (a panelWidth of 10 gives width 1).
        super(screen.panelLeft + 9, header.y - TOP_OFFSET,
                Math.max(1, screen.panelWidth - 18), HEIGHT, Component.empty());
        this.screen = screen;
        this.header = header;
        this.state = state;
        this.toggle = toggle;
    }

    void refreshMessage() {
        setMessage(Component.literal((state.expanded() ? "Collapse " : "Expand ")
                + header.text));
    }

    @Override
    public boolean isMouseOver(double mx, double my) {
        // The pointer must lie in the half-open band [contentTop, contentBottom) as well as inside
        // the widget bounds. Rows scrolled outside that band then neither hover nor take clicks.
        return my >= screen.contentTop && my < screen.contentBottom
                && super.isMouseOver(mx, my);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean consumed) {
        // Only the left button (index 0) toggles. Any other case returns false, so the click stays
        // available to other widgets.
        if (event == null || !active || !visible
                || event.button() != 0
                || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        toggle.run();
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only Enter, keypad Enter and Space toggle, and only while isFocused() is true. Any other
        // key goes to the superclass handler.
        if (event == null || !active || !visible || !isFocused()
                || !UiKeyActivation.isActivation(event)) {
            return super.keyPressed(event);
        }
        toggle.run();
        return true;
    }

    @Override
    public void renderWidget(GuiGraphics context, int mx, int my, float delta) {
        int l = getX();
        int t = getY();
        int r = l + getWidth();
        boolean hovered = isMouseOver(mx, my);
        if (hovered) {
            context.fill(l, t, r, t + getHeight(), 0x1fffffff);
        }
        Font font = screen.screenFont();
        String marker = state.expanded() ? "v" : ">";
        // The marker is right-aligned 5 px in from the row's right edge. The title is cut to
        // markerX - l - 14, clamped at 0: with l = 10 and markerX = 200 it gets 176 px.
        int markerX = r - font.width(marker) - 5;
        Component title = Component.literal(font.plainSubstrByWidth(
                header.text, Math.max(0, markerX - l - 14)));
        // An underline marks headers that have a target page.
        if (header.targetPage() != null) title = title.copy()
                .withStyle(ChatFormatting.UNDERLINE);
        context.drawString(font, title, l + 5, t + 5, header.color(), false);
        context.drawString(font, Component.literal(marker), markerX, t + 5,
                hovered ? 0xffeaeaea : 0xffb8b8b8, false);
        if (state.expanded()) {
            // The divider lies TOP_OFFSET + DIVIDER_OFFSET = 20 px below the row top, just past
            // the 17 px row height.
            int y = t + TOP_OFFSET + DIVIDER_OFFSET;
            context.fill(l + 5, y, r - 5, y + 1, 0x31ffffff);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
