/*
 * Draws a translucent button with an optional 16-pixel icon and a one-line label, and runs a
 * callback when pressed. The icon id and the label are read from suppliers on every render, so the
 * button shows current state without being rebuilt. A press accepted by method_25402 sets
 * pressedVisual and method_25406 clears it; method_48579 reads that flag together with field_22762
 * to darken the face.
 */
package com.rennotec.client.screen;

import com.rennotec.client.WaypointIcons;

import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

/**
 * Frosted-glass styled clickable button with an icon + label.
 */
@Environment(EnvType.CLIENT)
public final class GlassyIconButton extends class_339 {

    /**
     * Runs during press handling, before method_25402 returns true; when it is null, a press only
     * changes the visuals.
     */
    private final Runnable onPress;
    private final Supplier<String> iconIdSupplier;
    private final Supplier<class_2561> labelSupplier;
    private boolean pressedVisual = false;

    public GlassyIconButton(int x, int y, int w, int h, Runnable onPress, Supplier<String> iconIdSupplier, Supplier<class_2561> labelSupplier) {
        // The stored message is empty because the visible label and the narration text both come
        // from labelSupplier.
        super(x, y, w, h, class_2561.method_43473());
        this.onPress = onPress;
        this.iconIdSupplier = iconIdSupplier;
        this.labelSupplier = labelSupplier;
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // A click is consumed here only if it is non-null, method_74245() returns 0, it lands
        // inside the bounds and both field_22763 and field_22764 are set; any other click falls
        // through to the superclass.
        if (click != null && this.field_22763 && this.field_22764 && click.method_74245() == 0 && this.method_25405(click.comp_4798(), click.comp_4799())) {
            this.pressedVisual = true;
            if (this.onPress != null) this.onPress.run();
            return true;
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (click != null && click.method_74245() == 0) this.pressedVisual = false;
        return super.method_25406(click);
    }

    @Override
    protected void method_48579(class_332 graphics, int mouseX, int mouseY, float delta) {
        int x = this.method_46426();
        int y = this.method_46427();
        int w = this.method_25368();
        int h = this.method_25364();

        int bgColor;
        // Picks one of four fills, and an unset field_22763 overrides every other state. The
        // pressed shade needs both pressedVisual and field_22762, so a held press that has moved
        // off the button gets the plain fill.
        if (!this.field_22763) bgColor = 0x20101010;
        else if (this.pressedVisual && this.field_22762) bgColor = 0x60202020;
        else if (this.field_22762) bgColor = 0x50222222;
        else bgColor = 0x40181818;

        int borderColor = (this.field_22762 && this.field_22763) ? 0x55ffffff : 0x30ffffff;

        graphics.method_25294(x, y, x + w, y + h, bgColor);
        graphics.method_73198(x, y, w, h, borderColor);

        int accent = 0x16ffffff;
        graphics.method_51738(x + 1, x + w - 2, y + 1, accent);
        // The dark top and left lines give an inset look only while the button is pressed and
        // field_22762 still holds.
        if (this.pressedVisual && this.field_22762) {
            graphics.method_51738(x + 1, x + w - 2, y + 1, 0x24000000);
            graphics.method_51742(x + 1, y + 1, y + h - 2, 0x24000000);
        }

        // Icon
        String iconId = this.iconIdSupplier == null ? null : this.iconIdSupplier.get();
        int iconSize = 16;
        int ix = x + 6;
        // Centres the icon vertically; with h = 20, iy is y + 2.
        int iy = y + (h - iconSize) / 2;
        if (iconId != null && !iconId.isBlank()) {
            // Any failure while drawing the icon is swallowed, so the label still draws.
            try {
                WaypointIcons.renderIcon(graphics, iconId, ix, iy);
            } catch (Throwable ignored) {}
        }

        // Label
        class_310 mc = class_310.method_1551();
        class_2561 msg = this.labelSupplier == null ? class_2561.method_43473() : this.labelSupplier.get();
        String str = msg == null ? "" : msg.getString();
        int tx = ix + iconSize + 2;
        // This is the label's room between the icon and a 6-pixel right margin, and it is never
        // negative. With w = 100, tx is x + 24 and maxW is 70.
        int maxW = Math.max(0, (x + w) - 6 - tx);
        String ellipsis = "…";
        // The label is truncated only when the ellipsis itself fits: the text is cut to maxW minus
        // the ellipsis width and the ellipsis is appended. Otherwise the full string is drawn and
        // may overflow.
        if (mc.field_1772.method_1727(str) > maxW && maxW > mc.field_1772.method_1727(ellipsis)) {
            str = mc.field_1772.method_27523(str, maxW - mc.field_1772.method_1727(ellipsis)) + ellipsis;
        }
        int ty = y + Math.max(0, (h - mc.field_1772.field_2000) / 2);
        int textColor = this.field_22763 ? 0xffeaeaea : 0xff8fa0b3;
        graphics.method_51439(mc.field_1772, class_2561.method_43470(str), tx, ty, textColor, false);
    }

    @Override
    protected void method_47399(class_6382 narration) {
        class_2561 msg = this.labelSupplier == null ? class_2561.method_43473() : this.labelSupplier.get();
        // Falls back to empty text when labelSupplier is missing or returns null.
        narration.method_37034(class_6381.field_33788, msg != null ? msg : class_2561.method_43473());
    }
}
