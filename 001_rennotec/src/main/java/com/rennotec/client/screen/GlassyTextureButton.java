/*
 * Draws a button with a translucent fill, a one-pixel border and a centred texture tinted by
 * state, and runs a callback on a left click. The press handler sets pressedVisual, and the render
 * method reads it with field_22762 to pick darker colours until a left release reaches
 * method_25406. setVerticalClip limits which click heights count, so buttons outside a visible
 * band cannot fire; clearVerticalClip restores the unbounded range. The texture is fetched from
 * the supplier on every render, so the icon can change without rebuilding the button.
 */
package com.rennotec.client.screen;

import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_6381;
import net.minecraft.class_6382;

@Environment(EnvType.CLIENT)
public final class GlassyTextureButton extends class_339 {
    private final Runnable onPress;
    private final Supplier<class_2960> textureSupplier;
    private final int textureSize;
    private final int iconPadding;
    private boolean pressedVisual;
    private boolean accentSquare;
    /**
     * With MIN_VALUE and MAX_VALUE as bounds, the clip test passes for every y until
     * setVerticalClip narrows it.
     */
    private int clipTop = Integer.MIN_VALUE;
    private int clipBottom = Integer.MAX_VALUE;

    public GlassyTextureButton(
            int x, int y, int w, int h,
            class_2561 accessibleLabel,
            Supplier<class_2960> textureSupplier,
            int textureSize,
            int iconPadding,
            Runnable onPress
    ) {
        // A null label is replaced with the result of method_43473, so the superclass never
        // receives null.
        super(x, y, w, h, accessibleLabel != null ? accessibleLabel : class_2561.method_43473());
        this.onPress = onPress;
        this.textureSupplier = textureSupplier;
        // The draw size is clamped to at least 1 and the padding to at least 0, so negative
        // arguments cannot reach rendering.
        this.textureSize = Math.max(1, textureSize);
        this.iconPadding = Math.max(0, iconPadding);
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public GlassyTextureButton withAccentSquare() {
        this.accentSquare = true;
        return this;
    }

    public boolean prefersSquareControl() {
        return accentSquare;
    }

    /**
     * Both bounds are inclusive and are compared only with the mouse y. If top is greater than
     * bottom, no click passes.
     */
    public void setVerticalClip(int top, int bottom) {
        this.clipTop = top;
        this.clipBottom = bottom;
    }

    public void clearVerticalClip() {
        this.clipTop = Integer.MIN_VALUE;
        this.clipBottom = Integer.MAX_VALUE;
    }

    @Override
    public boolean method_25402(class_11909 event, boolean doubleClick) {
        // Left clicks only count when inside the button and within the vertical clip range
        if (event != null && this.field_22763 && this.field_22764 && event.method_74245() == 0
                && this.method_25405(event.comp_4798(), event.comp_4799())
                && event.comp_4799() >= this.clipTop && event.comp_4799() <= this.clipBottom) {
            // Stays true until a left-button release reaches method_25406, which keeps the pressed
            // colours on while the button is held.
            this.pressedVisual = true;
            class_310 mc = class_310.method_1551();
            if (mc != null) {
                this.method_25354(mc.method_1483());
            }
            if (this.onPress != null) {
                this.onPress.run();
            }
            return true;
        }
        // Clicks with other buttons, or clicks outside the bounds or the clip range, are passed to
        // the superclass.
        return super.method_25402(event, doubleClick);
    }

    @Override
    public boolean method_25406(class_11909 event) {
        if (event != null && event.method_74245() == 0) {
            this.pressedVisual = false;
        }
        return super.method_25406(event);
    }

    @Override
    protected void method_48579(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        int x = this.method_46426();
        int y = this.method_46427();
        int w = this.method_25368();
        int h = this.method_25364();

        int bg;
        int border;
        // This branch is checked first, so an enabled accent button never uses the ordinary blue
        // palette. A disabled accent button falls through to the muted colours.
        if (accentSquare && this.field_22763) {
            bg = this.pressedVisual && this.field_22762 ? 0x802A88E8 : this.field_22762 ? 0x66396FB3 : 0x402B5F9F;
            border = 0xFF4DA3FF;
        } else if (!this.field_22763) {
            bg = 0x18000000;
            border = 0x28FFFFFF;
        } else if (this.pressedVisual && this.field_22762) {
            bg = 0x370104FF;
            border = 0xFF4C9AFF;
        } else if (this.field_22762) {
            bg = 0x2A0107FF;
            border = 0xFF4C9AFF;
        } else {
            bg = 0x18000000;
            border = 0x28FFFFFF;
        }
        graphics.method_25294(x, y, x + w, y + h, bg);
        graphics.method_73198(x, y, w, h, border);
        // Draws a faint highlight along the top inner edge; when the button is pressed, the next
        // two calls draw darker lines over the top and left edges.
        graphics.method_51738(x + 1, x + w - 2, y + 1, 0x16FFFFFF);

        if (this.pressedVisual && this.field_22762) {
            graphics.method_51738(x + 1, x + w - 2, y + 1, 0x24000000);
            graphics.method_51742(x + 1, y + 1, y + h - 2, 0x24000000);
        }

        class_2960 tex = this.textureSupplier != null ? this.textureSupplier.get() : null;
        if (tex != null) {
            int drawSize = this.textureSize;
            // The icon is centred on the button: with w=20 and a size of 16, ix is x+2. A texture
            // larger than the button gives a negative offset and spills past the edges.
            int ix = x + (w - drawSize) / 2;
            int iy = y + (h - drawSize) / 2;

            int tint = (accentSquare && this.field_22763)
                    ? 0xFFEAF6FF
                    : !this.field_22763
                    ? 0xFF5E6772
                    : this.field_22762 ? 0xFF4C9AFF : 0xFF8A93A0;
            // The translate lets the blit draw at 0,0 and still land at ix,iy; the matching pop
            // restores the matrix for later widgets.
            graphics.method_51448().pushMatrix();
            graphics.method_51448().translate(ix, iy);
            graphics.method_25291(
                    class_10799.field_56883,
                    tex,
                    0, 0,
                    0.0f, 0.0f,
                    this.textureSize, this.textureSize,
                    this.textureSize, this.textureSize,
                    tint
            );
            graphics.method_51448().popMatrix();
        }
    }

    @Override
    protected void method_47399(class_6382 output) {
        // Passes the button's message to the narration output under the field_33788 part.
        output.method_37034(class_6381.field_33788, this.method_25369());
    }
}
