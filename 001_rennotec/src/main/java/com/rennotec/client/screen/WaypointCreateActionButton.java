/*
 * Draws and handles one wide menu entry with an icon, a title line and a description line, and
 * runs its callback on a button-0 press. A press sets a pressed flag and the matching release
 * clears it; rendering combines that flag with hover state to pick colours. The ENCHANTED style
 * adds a moving purple gradient, glint on the icon and title, and twinkling sparkles. Every
 * animation takes its phase from the system clock on each frame, so no animation state is stored.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.SdlInputCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

final class WaypointCreateActionButton extends CompatAbstractWidget {
    enum VisualStyle {
        DEFAULT,
        ENCHANTED
    }

    private final Component description;
    private final Identifier icon;
    private final int textureSize;
    private final Runnable onPress;
    private final VisualStyle visualStyle;
    /**
     * Set on a button-0 press over the widget and cleared on any button-0 release, even one away
     * from the widget; only the background colour reads it, and only while hovered.
     */
    private boolean pressed;

    WaypointCreateActionButton(int x, int y, int width, int height, Component title, Component description,
            Identifier icon, int textureSize, Runnable onPress, VisualStyle visualStyle) {
        super(x, y, width, height, title);
        // A null description falls back to empty text and a null style to DEFAULT, and the texture
        // size is clamped to at least 1, so rendering and narration need no checks.
        this.description = description != null ? description : Component.empty();
        this.icon = icon;
        this.textureSize = Math.max(1, textureSize);
        this.onPress = onPress;
        this.visualStyle = visualStyle != null ? visualStyle : VisualStyle.DEFAULT;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The callback fires on press, not on release, and only for button index 0 while the
        // widget is active, visible and under the cursor; any other click goes to the superclass.
        if (event != null && active && visible
                && SdlInputCompat.legacyMouseButton(event) == 0
                && isMouseOver(event.x(), event.y())) {
            pressed = true;
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft != null) {
                playDownSound(minecraft.getSoundManager());
            }
            if (onPress != null) {
                onPress.run();
            }
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0) {
            pressed = false;
        }
        return super.mouseReleased(event);
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        int x = getX();
        int y = getY();
        int width = getWidth();
        int height = getHeight();
        // An inactive button never counts as hovered, so the highlights, gradient and sparkles
        // stay off while it is disabled.
        boolean hovered = active && isHovered;
        boolean enchanted = visualStyle == VisualStyle.ENCHANTED;
        int background = !active ? 0x20101010
                : pressed && hovered ? 0x883A5270
                        : enchanted && hovered ? 0x70312649
                                : hovered ? 0x70334355 : 0x70303030;
        int border = !active ? 0x30FFFFFF
                : enchanted && hovered ? 0xD09B68DA
                        : hovered ? 0x8069B0FF : 0x55FFFFFF;
        graphics.fill(x, y, x + width, y + height, background);
        if (enchanted && hovered) {
            renderAnimatedPurpleGradient(graphics, x, y, width, height);
        }
        GuiCompat.renderOutline(graphics, x, y, width, height, border);
        graphics.hLine(x + 1, x + width - 2, y + 1, 0x16FFFFFF);
        if (enchanted && hovered) {
            graphics.fill(x, y + 1, x + 2, y + height - 1, 0xFFC183FF);
        } else if (hovered) {
            graphics.fill(x, y + 1, x + 2, y + height - 1, 0xFF4C9AFF);
        }

        int iconSize = 18;
        int iconX = x + 10;
        // Centres the 18-pixel icon vertically; with a 40-pixel height the icon starts 11 pixels
        // below the top.
        int iconY = y + (height - iconSize) / 2;
        int iconTint = !active ? 0xFF5E6772
                : enchanted && hovered ? 0xFFB58AF0
                        : hovered ? 0xFF69B0FF : 0xFFBFC7D0;
        if (icon != null) {
            WaypointListRenderUtil.blitTintedScaledIcon(graphics, icon, iconX, iconY,
                    iconSize, iconSize, textureSize, iconTint);
            if (enchanted) {
                // Hovering strengthens the glint and shortens its cycle from 1800 ms to 1050 ms.
                float glintAlpha = hovered ? 1.45F : 1.0F;
                long glintPeriod = hovered ? 1050L : 1800L;
                UiIconEffects.renderEnchantmentGlint(graphics, icon, iconX, iconY,
                        iconSize, iconSize, textureSize, glintAlpha, glintPeriod);
            }
        }

        Font font = Minecraft.getInstance().font;
        // Text starts 10 pixels after the icon, 38 pixels from the left edge; the title sits 7
        // pixels and the description 22 pixels below the top.
        int textX = iconX + iconSize + 10;
        int titleColor = active ? 0xFFEAEAEA : 0xFF8FA0B3;
        int descriptionColor = active ? 0xFFBFC7D0 : 0xFF68727D;
        graphics.drawString(font, getMessage(), textX, y + 7, titleColor, false);
        if (enchanted) {
            UiIconEffects.renderEnchantmentGlintText(graphics, font, getMessage().getString(), textX, y + 7,
                    hovered ? 1.35F : 1.0F, hovered ? 1350L : 2400L);
        }
        graphics.drawString(font, description, textX, y + 22, descriptionColor, false);
        if (enchanted && hovered) {
            renderHoverSparkles(graphics, x, y, width, height);
        }
    }

    private static void renderAnimatedPurpleGradient(GuiGraphics graphics, int x, int y, int width, int height) {
        double phase = (System.currentTimeMillis() % 2600L) / 2600.0;
        int baseAlpha = 0x1B;
        int pulseAlpha = 0x1F;
        // Fills one-pixel columns across the inner width, leaving the outermost column on each
        // side and the top and bottom rows uncovered.
        for (int offset = 1; offset < width - 1; offset++) {
            double position = offset / (double) Math.max(1, width - 2);
            double firstWave = (Math.sin((position * 1.35 - phase) * Math.PI * 2.0) + 1.0) * 0.5;
            double secondWave = (Math.sin(((position * 0.70 + phase * 0.80 + 0.32) * Math.PI * 2.0)) + 1.0) * 0.5;
            // Each wave lies in 0..1 and the weights sum to 1, so blend does too; at 0 a column
            // gets alpha 0x1B and red 0x67, and at 1 alpha 0x3A and red 0x85.
            double blend = firstWave * 0.68 + secondWave * 0.32;
            int alpha = baseAlpha + (int) Math.round(blend * pulseAlpha);
            int red = 0x67 + (int) Math.round(blend * 0x1E);
            int green = 0x32 + (int) Math.round(blend * 0x12);
            int blue = 0x8B + (int) Math.round(blend * 0x2D);
            graphics.fill(x + offset, y + 1, x + offset + 1, y + height - 1,
                    (alpha << 24) | (red << 16) | (green << 8) | blue);
        }
    }

    private static void renderHoverSparkles(GuiGraphics graphics, int x, int y, int width, int height) {
        double phase = (System.currentTimeMillis() % 1800L) / 1800.0;
        int[] sparkleX = new int[] { 8, 20, 34, 48, 63, 77, 90, 97 };
        int[] sparkleY = new int[] { 9, 29, 14, 31, 10, 26, 16, 33 };
        for (int index = 0; index < sparkleX.length; index++) {
            // Subtracting x/118 from the phase staggers the sparkles so they light up one after
            // another from left to right.
            double twinkle = (Math.sin(((phase - sparkleX[index] / 118.0) * Math.PI * 2.0)) + 1.0) * 0.5;
            if (twinkle < 0.60) {
                continue;
            }
            // X values are percentages of the width minus 12, so on a 320-pixel button the sparkle
            // at 48 lands at round(308 × 0.48) = 148; Y is clamped to stay 3 pixels above the
            // bottom.
            int px = x + Math.round((width - 12) * sparkleX[index] / 100.0F);
            int py = y + Math.min(height - 3, sparkleY[index]);
            // Alpha rises from 0x16 at the 0.60 threshold to 0x5E at full twinkle, adding 0.40 ×
            // 0xB4 = 72.
            int alpha = 0x16 + (int) Math.round((twinkle - 0.60) * 0xB4);
            graphics.fill(px, py, px + 1, py + 1, (alpha << 24) | 0xE8DEFF);
            // Only even-indexed sparkles near their peak get two side pixels, at half the alpha
            // but never below 0x08.
            if (twinkle > 0.86 && index % 2 == 0) {
                int softAlpha = Math.max(0x08, alpha / 2);
                graphics.fill(px - 1, py, px, py + 1, (softAlpha << 24) | 0xC9A9FF);
                graphics.fill(px + 1, py, px + 2, py + 1, (softAlpha << 24) | 0xC9A9FF);
            }
        }
    }

    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
        output.add(NarratedElementType.HINT, description);
    }
}
