/*
 * Draws a settings switch whose state lives outside the widget. Each frame it reads the value
 * through the supplied getter, and a left click passes the inverted value to the setter. Rendering
 * eases a stored knob position toward that value and blends the track colour with it, while the
 * knob colour follows the value at once. Narration announces the value read from the getter.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.GuiCompat;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Restrained on/off state switch for settings rows.
 * <p>
 * The knob eases between its positions via {@link UiAnimations} and snaps
 * straight to the target when animations are disabled.
 * </p>
 */
@Environment(EnvType.CLIENT)
public final class UiToggle extends CompatAbstractWidget {

    private final BooleanSupplier getter;
    private final Consumer<Boolean> setter;

    /** Eased knob position 0 (off) .. 1 (on); NaN until first render. */
    private float anim = Float.NaN;

    public UiToggle(
            int x,
            int y,
            int w,
            int h,
            BooleanSupplier getter,
            Consumer<Boolean> setter) {

        super(x, y, w, h, Component.empty());
        this.getter = getter;
        this.setter = setter;
    }

    private boolean value() {
        // With no getter the toggle reads as off.
        return getter != null && getter.getAsBoolean();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only a left click inside an active, visible toggle flips it. The click is consumed even
        // without a setter, and all other input goes to the default handling.
        if (event != null
                && active
                && visible
                && event.button() == 0
                && isMouseOver(event.x(), event.y())) {
            if (setter != null) {
                setter.accept(!value());
            }
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        boolean on = value();

        float target = on ? 1f : 0f;
        // The NaN start snaps to the value on the first frame, so a toggle that opens already on
        // does not slide across.
        if (!Float.isFinite(anim)) {
            anim = target;
        } else if (!UiAnimations.enabled()) {
            anim = target;
        } else {
            // The step is a fixed fraction per frame, so the easing speed depends on the frame
            // rate: at 0.22, moving from 0 toward 1 reaches 0.22 after one frame and 0.39 after
            // the next.
            float speed = isHovered && active ? 0.35f : 0.22f;
            anim = Mth.lerp(speed, anim, target);
        }

        int trackOff = active ? 0x40181818 : 0x20101010;
        int trackOn = active ? 0xCC4C9AFF : 0x805D7188;
        int track = lerpArgb(trackOff, trackOn, anim);
        int border = (isHovered && active) ? 0x55FFFFFF : 0x30FFFFFF;
        int knob = active ? (on ? 0xFFEAF4FF : 0xFFE6E6E6) : 0xFF9AA6B2;

        guiGraphics.fill(x, y, x + w, y + h, track);
        GuiCompat.renderOutline(guiGraphics, x, y, w, h, border);

        int knobSize = knobSize(h);
        // The knob travels between 3 px insets at each end: for x = 0, w = 40 and h = 20, the 14
        // px knob moves from 3 to 23.
        int knobX = Math.round(Mth.lerp(anim, x + 3, x + w - knobSize - 3));
        int knobY = y + (h - knobSize) / 2;
        guiGraphics.fill(knobX, knobY, knobX + knobSize, knobY + knobSize, knob);
        GuiCompat.renderOutline(guiGraphics, knobX, knobY, knobSize, knobSize, 0x60FFFFFF);
    }

    /** The knob's side for a toggle of this height: 6 px less, at least 8 px. */
    static int knobSize(int height) {
        return Math.max(8, height - 6);
    }

    private static int lerpArgb(int a, int b, float t) {
        // Each channel is blended separately after clamping t; halfway between the active off and
        // on tracks, alpha 0x40 (64) and 0xCC (204) give 134.
        t = Mth.clamp(t, 0f, 1f);
        int aa = (a >>> 24) & 0xFF, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF, br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int alpha = Math.round(Mth.lerp(t, aa, ba));
        int r = Math.round(Mth.lerp(t, ar, br));
        int g = Math.round(Mth.lerp(t, ag, bg));
        int bl = Math.round(Mth.lerp(t, ab, bb));
        return (alpha << 24) | (r << 16) | (g << 8) | bl;
    }

    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        // The narration comes from the getter rather than the knob position, so it reports the new
        // state even while the knob is still moving.
        narrationElementOutput.add(NarratedElementType.TITLE, Component.literal(value() ? "Enabled" : "Disabled"));
    }
}
