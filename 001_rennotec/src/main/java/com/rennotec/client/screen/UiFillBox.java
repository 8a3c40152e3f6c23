/*
 * A square checkbox widget that keeps no state of its own: each call to value() reads the supplied
 * getter, a left click over the widget passes the negated value to the setter, and every frame
 * redraws from the getter. The box therefore always shows whatever the owner reports after the
 * setter runs.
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

@Environment(EnvType.CLIENT)
public class UiFillBox extends CompatAbstractWidget {

    private final BooleanSupplier getter;
    private final Consumer<Boolean> setter;

    public UiFillBox(int x, int y, int w, int h, BooleanSupplier getter, Consumer<Boolean> setter) {
        super(x, y, w, h, Component.empty());
        this.getter = getter;
        this.setter = setter;
    }

    /**
     * A null getter reads as false, so such a box renders off and a click sends true.
     */
    private boolean value() {
        return getter != null && getter.getAsBoolean();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event == null || !active || !visible) return super.mouseClicked(event, doubleClick);

        if (SdlInputCompat.legacyMouseButton(event) == 0 && isMouseOver(event.x(), event.y())) {
            if (setter != null) setter.accept(!value());
            return true;
        }

        return super.mouseClicked(event, doubleClick);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        boolean on = value();
        int x = getX(), y = getY();
        // The box is a square of the shorter side, centred in the widget bounds; e.g. a 20×12
        // widget gets a 12-px square shifted 4 px right.
        int size = Math.min(getWidth(), getHeight());
        int px = x + Math.max(0, (getWidth() - size) / 2);
        int py = y + Math.max(0, (getHeight() - size) / 2);

        int bg = 0xFF1B1B1B;
        int border = on ? 0xFF4C9AFF : 0xFF777777;

        // Hover lightens the border only while the box is off and active; when on, it keeps the
        // accent border.
        if (!on && isHovered && active) {
            border = 0xFFA0A0A0;
        }

        g.fill(px, py, px + size, py + size, bg);
        GuiCompat.renderOutline(g, px, py, size, size, border);

        if (on) {
            g.fill(px + 2, py + 2, px + size - 2, py + size - 2, 0xFF4C9AFF);
        }
    }
}
