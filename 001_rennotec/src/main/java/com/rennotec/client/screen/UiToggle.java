package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.GuiCompat;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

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

        super(x, y, w, h, class_2561.method_43473());
        this.getter = getter;
        this.setter = setter;
    }

    private boolean value() {
        // A null getter reads as off.
        return getter != null && getter.getAsBoolean();
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Toggles only on button 0, inside bounds, while active and visible. The click is consumed
        // even without a setter.
        if (event != null
                && field_22763
                && field_22764
                && event.method_74245() == 0
                && method_25405(event.comp_4798(), event.comp_4799())) {
            if (setter != null) {
                // Flips the value read from the getter, not the animated knob position.
                setter.accept(!value());
            }
            return true;
        }
        return super.method_25402(event, doubleClick);
    }

    public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = method_46426();
        int y = method_46427();
        int w = method_25368();
        int h = method_25364();
        boolean on = value();

        float target = on ? 1f : 0f;
        // The first render snaps to the current value, so the knob does not animate in from off.
        if (!Float.isFinite(anim)) {
            anim = target;
        } else if (!UiAnimations.enabled()) {
            anim = target;
        } else {
            // Each frame closes this fraction of the gap to the target. A hovered, active toggle
            // moves faster.
            float speed = field_22762 && field_22763 ? 0.35f : 0.22f;
            anim = class_3532.method_16439(speed, anim, target);
        }

        int trackOff = field_22763 ? 0x40181818 : 0x20101010;
        int trackOn = field_22763 ? 0xCC4C9AFF : 0x805D7188;
        // Track colour follows the knob position, not the raw on/off value.
        int track = lerpArgb(trackOff, trackOn, anim);
        int border = (field_22762 && field_22763) ? 0x55FFFFFF : 0x30FFFFFF;
        int knob = field_22763 ? (on ? 0xFFEAF4FF : 0xFFE6E6E6) : 0xFF9AA6B2;

        guiGraphics.method_25294(x, y, x + w, y + h, track);
        GuiCompat.renderOutline(guiGraphics, x, y, w, h, border);

        // Knob is at least 8 px with a 3 px inset. For h = 20 the knob is 14 px and travels from x
        // + 3 to x + w - 17.
        int knobSize = Math.max(8, h - 6);
        int knobX = Math.round(class_3532.method_16439(anim, x + 3, x + w - knobSize - 3));
        int knobY = y + (h - knobSize) / 2;
        guiGraphics.method_25294(knobX, knobY, knobX + knobSize, knobY + knobSize, knob);
        GuiCompat.renderOutline(guiGraphics, knobX, knobY, knobSize, knobSize, 0x60FFFFFF);
    }

    private static int lerpArgb(int a, int b, float t) {
        // Clamping keeps the channels within 0..255, so they cannot spill into each other.
        t = class_3532.method_15363(t, 0f, 1f);
        // Alpha uses >>> so a set top bit does not sign-extend. The other channels are masked
        // after >>.
        int aa = (a >>> 24) & 0xFF, ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int ba = (b >>> 24) & 0xFF, br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int alpha = Math.round(class_3532.method_16439(t, aa, ba));
        int r = Math.round(class_3532.method_16439(t, ar, br));
        int g = Math.round(class_3532.method_16439(t, ag, bg));
        int bl = Math.round(class_3532.method_16439(t, ab, bb));
        return (alpha << 24) | (r << 16) | (g << 8) | bl;
    }

    protected void method_47399(class_6382 narrationElementOutput) {
        // Narration reports only the state.
        narrationElementOutput.method_37034(class_6381.field_33788, class_2561.method_43470(value() ? "Enabled" : "Disabled"));
    }
}
