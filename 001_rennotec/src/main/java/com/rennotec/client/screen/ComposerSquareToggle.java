/*
 * Toggles a boolean that lives elsewhere: a left click sends the negated getter value to the
 * setter, and each frame the look is drawn from the getter again, so the widget keeps no state and
 * shows outside changes at once. The drawn box is a square with side min(width, height), centred
 * in the widget's bounds.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Square toggle button. Stays perfectly square — empty when off, filled square when on, thin
 * outline always.
 */
@Environment(EnvType.CLIENT)
final class ComposerSquareToggle extends CompatAbstractWidget {
    private final BooleanSupplier getter;
    private final Consumer<Boolean> setter;

    ComposerSquareToggle(int x, int y, int width, int height, BooleanSupplier getter, Consumer<Boolean> setter) {
        super(x, y, width, height, Component.empty());
        this.getter = getter;
        this.setter = setter;
    }

    /**
     * A null getter reads as off, so the box draws empty and a click sends true to the setter.
     */
    private boolean value() {
        return getter != null && getter.getAsBoolean();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only a left click (legacy button 0) inside the bounds of an active, visible widget
        // toggles; any other event goes to the superclass.
        if (event != null && active && visible && SdlInputCompat.legacyMouseButton(event) == 0
                && isMouseOver(event.x(), event.y())) {
            // The click is consumed even with a null setter, so nothing else handles it.
            if (setter != null) setter.accept(!value());
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        boolean on = value();
        int x = getX();
        int y = getY();
        int size = Math.min(getWidth(), getHeight());
        // Centring example: a 40 x 20 widget gives size 20, so the box sits 10 px in horizontally
        // and 0 px vertically.
        int boxX = x + Math.max(0, (getWidth() - size) / 2);
        int boxY = y + Math.max(0, (getHeight() - size) / 2);
        int border = on ? 0xFF4C9AFF : 0xFF777777;
        // Hover only lightens the grey border while the box is off; when on, the border stays the
        // accent colour.
        if (!on && isHovered && active) border = 0xFFA0A0A0;
        g.fill(boxX, boxY, boxX + size, boxY + size, 0xFF1B1B1B);
        GuiCompat.renderOutline(g, boxX, boxY, size, size, border);
        // The fill is inset 2 px on each side, leaving a dark ring between the outline and the
        // fill.
        if (on) g.fill(boxX + 2, boxY + 2, boxX + size - 2, boxY + size - 2, 0xFF4C9AFF);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        // no label — the box is self-explanatory
    }
}
