/*
 * Integer slider that maps a config value read through getter onto the inherited 0..1 value. It
 * writes clamped, step-snapped integers back through setter and eases a drawn knob toward the real
 * position each frame. A double click on the inline hotspot switches to text entry, whose text,
 * caret and select-all flag live in the inline fields. keyPressed edits that text, and
 * commitInlineEdit parses and applies it on a commit key, a click outside or loss of focus.
 * Shift-click or shift-drag resets to defaultValue.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.compat.CompatSliderButton;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

@Environment(EnvType.CLIENT)
final class RangedIntSlider extends CompatSliderButton {
    private final IntSupplier getter;
    final IntConsumer setter;
    final int min, max, step;
    private final IntFunction<Component> label;
    /**
     * Knob position actually drawn; it trails value so jumps animate instead of snapping.
     */
    private double animValue;
    /**
     * The default as a 0..1 fraction, computed once; used by the shift reset and passed to both
     * render paths.
     */
    private final double defaultValue01;
    private final int defaultValue;
    /**
     * While true, clicks, drags and keys go to the text editor, and the label is not refreshed
     * from config.
     */
    private boolean inlineEditing;
    private String inlineText = "";
    private int inlineCaret;
    /**
     * When set, the next typed character or delete key replaces the whole text instead of editing
     * at the caret.
     */
    private boolean inlineSelectionAll;

    RangedIntSlider(int x, int y, int width, int height, IntSupplier getter, IntConsumer setter, int min, int max, int step, IntFunction<Component> label, int defaultValue) {
        super(x, y, width, height, Component.empty(), 0.0);
        this.getter = getter;
        this.setter = setter;
        this.min = min;
        this.max = max;
        this.step = step;
        this.label = label;
        this.defaultValue = defaultValue;
        // The max(1.0, ...) divisor keeps min == max from dividing by zero; min 0, max 10, default
        // 5 gives 0.5, and a default of 20 clamps to 10, giving 1.0.
        this.defaultValue01 = (Mth.clamp(defaultValue, min, max) - min) / Math.max(1.0, max - min);
        // A null getter falls back to min, so the knob starts at the left end.
        int got = getter != null ? getter.getAsInt() : min;
        int knob = Mth.clamp(got, min, max);
        this.value = (knob - min) / Math.max(1.0, max - min);
        this.animValue = value;
        updateMessage();
    }

    void refreshFromConfig() { updateMessage(); }

    @Override
    protected void updateMessage() {
        // The knob uses the clamped value but the label gets the unclamped one, so an out-of-range
        // config value is shown as it is while the knob sits at the nearest end.
        int got = getter != null ? getter.getAsInt() : min;
        int knob = Mth.clamp(got, min, max);
        this.value = (knob - min) / Math.max(1.0, max - min);
        if (label != null) {
            setMessage(label.apply(got));
        } else {
            setMessage(Component.literal(Integer.toString(got)));
        }
    }

    @Override
    protected void applyValue() {
        // Converts the fraction back, rounds to the nearest multiple of step counted from zero,
        // then clamps; min 0, max 100, step 5, value 0.43 gives raw 43, round(8.6) = 9, so 45, and
        // value is reset to 0.45 so the knob snaps to the stored number.
        int raw = (int) Math.round(min + (max - min) * value);
        int stepped = step <= 1 ? raw : (int) Math.round(raw / (double) step) * step;
        int clamped = Mth.clamp(stepped, min, max);
        this.value = (clamped - min) / Math.max(1.0, max - min);
        if (setter != null) setter.accept(clamped);
        updateMessage();
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Re-reading every frame picks up config changes made elsewhere; it is skipped while
        // editing so the inline text is not disturbed.
        if (!inlineEditing) updateMessage();
        if (inlineEditing) {
            animValue = value;
            UiSliderUtil.renderInlineEdit(guiGraphics, getX(), getY(), getWidth(), getHeight(), inlineText, "", inlineCaret, inlineSelectionAll, active, value, defaultValue01);
        } else {
            // Each frame closes a fixed share of the remaining gap; from 0 toward 1 unhovered
            // gives 0.30, 0.51, 0.657, and hovering settles faster.
            double speed = isHovered ? 0.55 : 0.30;
            animValue = Mth.lerp(speed, animValue, value);
            UiSliderUtil.renderSlider(guiGraphics, mouseX, mouseY, getX(), getY(), getWidth(), getHeight(), animValue, defaultValue01, getMessage(), active, isHovered);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A left click outside while editing commits the text and reports the click as handled.
        if (event != null && inlineEditing && SdlInputCompat.legacyMouseButton(event) == 0 && !isMouseOver(event.x(), event.y())) {
            return commitInlineEdit();
        }
        // A plain left click on the hotspot is consumed so the knob does not move; only a double
        // click opens the editor, seeded with the current config value (min if getter is null).
        if (event != null && active && visible && SdlInputCompat.legacyMouseButton(event) == 0 && UiSliderUtil.sliderInlineHotspot(this, event.x(), event.y()) && !UiInputUtil.isShiftDown()) {
            if (doubleClick) {
                int initial = getter != null ? getter.getAsInt() : min;
                beginInlineEdit(Integer.toString(initial));
            }
            return true;
        }
        // Shift-click resets to the default; going through applyValue means the default is also
        // snapped to step and written through setter.
        if (event != null && active && visible && SdlInputCompat.legacyMouseButton(event) == 0 && isMouseOver(event.x(), event.y()) && UiInputUtil.isShiftDown()) {
            value = defaultValue01;
            applyValue();
            updateMessage();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Drags are swallowed while editing so the knob cannot move under the text.
        if (inlineEditing) return true;
        if (event != null && active && visible && SdlInputCompat.legacyMouseButton(event) == 0 && UiInputUtil.isShiftDown()) {
            value = defaultValue01;
            applyValue();
            updateMessage();
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    private void beginInlineEdit(String text) {
        this.inlineEditing = true;
        this.inlineText = text != null ? text : "";
        // The caret goes to the end and everything is selected, so typing replaces the seeded
        // number outright.
        this.inlineCaret = inlineText.length();
        this.inlineSelectionAll = true;
        Minecraft mc = Minecraft.getInstance();
        // Focusing this widget on the current screen routes key events here.
        if (mc != null && ClientScreenCompat.screen(mc) != null) ClientScreenCompat.screen(mc).setFocused(this);
        setFocused(true);
    }

    private boolean commitInlineEdit() {
        try {
            // Unparseable text, including empty text, lands in the catch: the config is left
            // untouched but the edit still ends.
            int v = Integer.parseInt(inlineText.trim());
            v = Mth.clamp(v, min, max);
            if (step > 1) {
                // Snapping can pass a bound, hence the second clamp: with max 13 and step 5, 13
                // rounds to 15 and is clamped back to 13.
                v = (int) Math.round(v / (double) step) * step;
                v = Mth.clamp(v, min, max);
            }
            if (setter != null) setter.accept(v);
            updateMessage();
        } catch (NumberFormatException ignored) {
        }
        // inlineEditing is cleared before setFocused(false), so the override below goes to super
        // instead of committing again.
        inlineEditing = false;
        inlineSelectionAll = false;
        setFocused(false);
        return true;
    }

    @Override
    public void setFocused(boolean focused) {
        // Losing focus while editing commits the typed value rather than dropping it.
        if (!focused && inlineEditing) {
            commitInlineEdit();
        } else {
            super.setFocused(focused);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!inlineEditing || event == null) return super.keyPressed(event);
        int key = event.key();
        // Keys 40 and 88 commit; key 41 ends editing without applying the text.
        if (key == 40 || key == 88) return commitInlineEdit();
        if (key == 41) {
            inlineEditing = false;
            inlineSelectionAll = false;
            setFocused(false);
            return true;
        }
        if (UiInputUtil.isCtrlDown() && key == 4) {
            inlineCaret = inlineText.length();
            inlineSelectionAll = true;
            return true;
        }
        // These four keys move the caret through UiSliderUtil and drop the selection.
        if (key == 80 || key == 79 || key == 74 || key == 77) {
            inlineSelectionAll = false;
            inlineCaret = UiSliderUtil.inlineEditMoveCaret(inlineText, inlineCaret, key);
            return true;
        }
        // Keys 82 and 81 step by max(1, step), clamped but not snapped to step multiples; blank
        // text starts from the config value or defaultValue. With min 0, max 10, step 3, text 9
        // and key 82, the result is 10.
        if (key == 82 || key == 81) {
            try {
                int current = inlineText.isBlank()
                        ? (getter != null ? getter.getAsInt() : defaultValue)
                        : Integer.parseInt(inlineText.trim());
                int delta = Math.max(1, step);
                current = Mth.clamp(current + (key == 82 ? delta : -delta), min, max);
                inlineText = Integer.toString(current);
                inlineCaret = inlineText.length();
                inlineSelectionAll = true;
            } catch (NumberFormatException ignored) {
            }
            return true;
        }
        // Key 76 removes the character after the caret and key 42 the one before; with everything
        // selected, either key clears the text.
        if (key == 76) {
            if (inlineSelectionAll) {
                inlineText = "";
                inlineCaret = 0;
                inlineSelectionAll = false;
            } else if (inlineCaret < inlineText.length()) {
                inlineText = inlineText.substring(0, inlineCaret) + inlineText.substring(inlineCaret + 1);
            }
            return true;
        }
        if (key == 42) {
            if (inlineSelectionAll) {
                inlineText = "";
                inlineCaret = 0;
                inlineSelectionAll = false;
            } else if (inlineCaret > 0 && !inlineText.isEmpty()) {
                inlineText = inlineText.substring(0, inlineCaret - 1) + inlineText.substring(inlineCaret);
                inlineCaret--;
            }
            return true;
        }
        // Passes whether the range reaches below zero; a null result means the key inserts
        // nothing.
        String s = UiSliderUtil.inlineNumberKeyText(key, false, min < 0);
        if (s != null) {
            if (inlineSelectionAll) {
                inlineText = "";
                inlineCaret = 0;
                inlineSelectionAll = false;
            }
            if (inlineCaret < inlineText.length()) {
                inlineText = inlineText.substring(0, inlineCaret) + s + inlineText.substring(inlineCaret);
            } else {
                inlineText = inlineText + s;
            }
            inlineCaret += s.length();
            return true;
        }
        // Other keys are still reported as handled while editing.
        return true;
    }
}
