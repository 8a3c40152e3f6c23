/*
 * Static helpers for the slider widgets in this package. renderSlider draws the track, the fill up
 * to the knob, an optional default-value notch, the knob and an optional centred label.
 * renderInlineEdit reuses it as a dimmed backdrop and draws a numeric text box with selection and
 * a blinking caret on top. The other helpers move the caret and filter key presses for that box,
 * and sliderInlineHotspot hit-tests the widget area above the bottom strip where the track is
 * drawn.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.NumericKeyInput;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

final class UiSliderUtil {
    /**
     * RGB accent colour; each use ORs in 0xFF000000 so it is always drawn fully opaque.
     */
    private static final int ACCENT = -11756801;

    private UiSliderUtil() {
    }

    /**
     * Delegates the range rule to UiConfigValues.percent so sliders and stored config clamp
     * percentages the same way.
     */
    static int clampPercent(int value) {
        return UiConfigValues.percent(value);
    }

    /**
     * Layers are drawn in order: track, notch, fill, knob, outline, label, so later ones overdraw
     * earlier ones. Both value and defaultValue01 are fractions and are clamped to 0..1 before
     * use.
     */
    static void renderSlider(GuiGraphics guiGraphics, int mouseX, int mouseY, int x, int y, int w, int h, double value, double defaultValue01, Component message, boolean active, boolean hovered) {
        int pad = 8;
        int trackH = 3;
        // The track is inset 8 px from each side and sits 7 px above the widget's bottom edge,
        // leaving the upper part for the label.
        int trackX0 = x + pad;
        int trackX1 = x + w - pad;
        int trackY = y + h - 7;
        int trackBg = active ? 0x66383838 : 0x30303030;
        guiGraphics.fill(trackX0, trackY, trackX1, trackY + trackH, trackBg);

        int knobW = 6;
        int knobH = 7;
        int knobHalf = knobW / 2;
        double clampedValue = Mth.clamp(value, 0.0D, 1.0D);
        int centerMin = trackX0 + knobHalf;
        int centerMax = trackX1 - knobHalf;
        // The knob centre travels between centerMin and centerMax so the knob never sticks out
        // past the track. Example: x=0, w=100 gives track 8..92 and centres 11..89, so value 0.5
        // gives centerX 50 and knobX 47. When the widget is too narrow (w=20 gives centres 11..9),
        // Math.max pins the end to centerMin so lerp never runs backwards.
        int centerX = (int) Math.round(Mth.lerp(clampedValue, centerMin, Math.max(centerMin, centerMax)));
        // Passing NaN or an infinite default hides the notch. The notch is drawn before the fill,
        // so on the filled side only its parts above and below the track stay visible.
        if (Double.isFinite(defaultValue01)) {
            int notchX = (int) Math.round(Mth.lerp(Mth.clamp(defaultValue01, 0.0D, 1.0D), centerMin, Math.max(centerMin, centerMax)));
            guiGraphics.fill(notchX, trackY - 4, notchX + 1, trackY + trackH + 4, active ? 0x80FFFFFF : 0x40808080);
        }
        int knobX = centerX - knobHalf;
        int knobY = trackY - 2;
        int fillX = knobX + knobW / 2;
        // fillX equals the knob centre, so nothing is filled when the knob sits at the very start.
        // The fill is also capped at the track end.
        if (fillX > trackX0) {
            int fill = active ? (0xFF000000 | ACCENT) : 0x40305078;
            guiGraphics.fill(trackX0, trackY, Math.min(fillX, trackX1), trackY + trackH, fill);
        }
        int knob = !active ? 0x605A626B : hovered ? 0xFF73BCFF : (0xFF000000 | ACCENT);
        guiGraphics.fill(knobX, knobY, knobX + knobW, knobY + knobH, knob);
        GuiCompat.renderOutline(guiGraphics, knobX, knobY, knobW, knobH, active ? 0xCC9FD5FF : 0x40808080);

        if (message != null) {
            int color = active ? 0xFFEAEAEA : 0xFF6C7A8B;
            Font font = Minecraft.getInstance().font;
            guiGraphics.drawCenteredString(font, message, x + w / 2, y + 4, color);
        }
    }

    /**
     * The slider underneath is always drawn inactive and without a label, so the edit box is what
     * the user sees. caret is an index into value; suffix is shown after the text but never
     * selected or walked by the caret.
     */
    static void renderInlineEdit(GuiGraphics guiGraphics, int x, int y, int w, int h, String value, String suffix, int caret, boolean selectionAll, boolean active, double sliderValue, double defaultValue01) {
        Font font = Minecraft.getInstance().font;
        String raw = value != null ? value : "";
        String s = suffix != null ? suffix : "";
        renderSlider(guiGraphics, 0, 0, x, y, w, h, sliderValue, defaultValue01, null, false, false);

        // Box width is text width plus 12, clamped between 38 and w-32 (but at least 38). Example:
        // w=150 with text 20 px wide gives 32, raised to 38, and bx = x+56. Height stays within
        // 14..16, so h=20 gives 14.
        int bw = Mth.clamp(font.width(raw + s) + 12, 38, Math.max(38, w - 32));
        int bh = Math.max(14, Math.min(16, h - 8));
        int bx = x + Math.max(0, (w - bw) / 2);
        int by = y + 2;
        guiGraphics.fill(bx, by, bx + bw, by + bh, active ? 0xB0101010 : 0x70101010);
        GuiCompat.renderOutline(guiGraphics, bx, by, bw, bh, active ? 0xCC69B0FF : 0x60708090);

        int textX = bx + Math.max(3, (bw - font.width(raw + s)) / 2);
        int textY = by + Math.max(0, (bh - font.lineHeight) / 2);
        // The highlight covers only the raw number, not the suffix, and is capped at bw-10 so it
        // stays inside the box.
        if (selectionAll && !raw.isEmpty()) {
            int sw = Math.min(bw - 10, font.width(raw));
            guiGraphics.fill(textX - 1, textY - 1, textX + sw + 1, textY + font.lineHeight, 0x904C8FD8);
        }
        guiGraphics.drawString(font, Component.literal(raw + s), textX, textY, active ? 0xFFFFFFFF : 0xFFB8C4D0, false);

        // The caret alternates visible and hidden every 450 ms from the wall clock, and it is
        // hidden while everything is selected.
        boolean showCaret = (System.currentTimeMillis() / 450L) % 2L == 0L;
        if (showCaret && !selectionAll) {
            int clampedCaret = Mth.clamp(caret, 0, raw.length());
            int caretX = textX + font.width(raw.substring(0, clampedCaret));
            // Inside the text the caret is a vertical bar; at the end it becomes an underline at
            // least 4 px wide.
            if (clampedCaret < raw.length()) {
                guiGraphics.fill(caretX, textY - 1, caretX + 1, textY + font.lineHeight, 0xFFFFFFFF);
            } else {
                int endX = caretX + Math.max(4, font.width("_"));
                guiGraphics.fill(caretX, textY + font.lineHeight, endX, textY + font.lineHeight + 1, 0xFFFFFFFF);
            }
        }
    }

    /**
     * A null value counts as length 0. Moving left only floors at 0 and moving right only caps at
     * len.
     */
    static int inlineEditMoveCaret(String value, int caret, int key) {
        int len = value != null ? value.length() : 0;
        // Home, End, Left and Right key codes
        if (key == 74) {
            return 0;
        }
        if (key == 77) {
            return len;
        }
        if (key == 80) {
            return Math.max(0, caret - 1);
        }
        if (key == 79) {
            return Math.min(len, caret + 1);
        }
        // Any other key returns the caret clamped into 0..len.
        return Mth.clamp(caret, 0, len);
    }

    static String inlineNumberKeyText(int key, boolean allowDecimal, boolean allowMinus) {
        String text = NumericKeyInput.text(key);
        // Null tells the caller to ignore the key when a decimal point or minus sign is not
        // allowed; any other text from NumericKeyInput passes through unchanged.
        if ((!allowDecimal && ".".equals(text)) || (!allowMinus && "-".equals(text))) {
            return null;
        }
        return text;
    }

    /**
     * Bounds are inclusive, and the vertical range stops 10 px above the bottom (but stays at
     * least 10 px tall), which leaves the track strip for normal dragging. Example: y=0, h=20
     * accepts mouseY 0..10.
     */
    static boolean sliderInlineHotspot(AbstractWidget widget, double mouseX, double mouseY) {
        return widget != null
                && mouseX >= widget.getX()
                && mouseX <= widget.getX() + widget.getWidth()
                && mouseY >= widget.getY()
                && mouseY <= widget.getY() + Math.max(10, widget.getHeight() - 10);
    }
}
