/*
 * Fills the properties panel of a disabled layer with a text-only notice box and an "Enable"
 * button placed inside the bottom of that box. Both widgets go to addWidget and
 * registerScrollWidget, and the returned y sits below the box plus rowGap.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class SettingsComposerDisabledLayerControls {
    private SettingsComposerDisabledLayerControls() {}

    static int add(
            int y,
            int rowH,
            int rowGap,
            int panelX,
            int panelW,
            String kindLabel,
            Runnable enableAction,
            Consumer<AbstractWidget> addWidget,
            Consumer<AbstractWidget> registerScrollWidget) {
        int x = panelX + 12;
        // A 12-pixel inset on each side; the width stays at least 1 for very narrow panels.
        int w = Math.max(1, panelW - 24);
        // The box is at least 72 tall; rowH 20 gives max(72, 78) = 78.
        int h = Math.max(72, rowH * 3 + 18);
        AbstractWidget notice = new CompatAbstractWidget(x, y, w, h, Component.empty()) {
            @Override
            public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                // Position is read at render time, so any later change to the widget's x or y
                // moves the text with it.
                int bx = this.getX();
                int by = this.getY();
                int bw = this.getWidth();
                Font font = Minecraft.getInstance().font;
                String label = "Enable this layer to edit its properties.";
                int textY = by + 14;
                g.drawCenteredString(font, Component.literal(label), bx + bw / 2, textY, 0xFFB8C4D0);
            }

            @Override
            protected void updateWidgetNarration(NarrationElementOutput out) {
            }
        };
        // Inactive, so the notice ignores clicks.
        notice.active = false;
        addWidget.accept(notice);
        registerScrollWidget.accept(notice);
        UiButton enable = new UiButton(
                0, 0, 10, rowH, Component.literal("Enable " + kindLabel),
                enableAction, false, UiButton.Style.PRIMARY);
        // The button width is the box width minus 32, kept between 96 and 160: w = 200 gives 160
        // and w = 100 gives 96. It is centred and sits 12 pixels above the box bottom.
        int buttonW = Math.min(160, Math.max(96, w - 32));
        enable.setX(x + (w - buttonW) / 2);
        enable.setY(y + h - rowH - 12);
        enable.setWidth(buttonW);
        CompatWidget.setHeight(enable, rowH);
        addWidget.accept(enable);
        registerScrollWidget.accept(enable);
        // The button lies inside the box, so only h counts toward the next y.
        return y + h + rowGap;
    }
}
