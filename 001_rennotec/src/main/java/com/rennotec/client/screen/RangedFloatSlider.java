/*
 * Slider widget bound to a float through a getter and setter, mapping the value into the base
 * slider's 0..1 position and back. On each render, updateMessage reads the getter and repositions
 * the knob, so changes made elsewhere show up; applyValue turns a drag position into a stepped,
 * clamped float and passes it to the setter. Left clicks are handled in a fixed order: commit an
 * open inline edit, open the inline text editor on a double click in the hotspot, reset to the
 * default on shift-click, or start a drag. Shift-reset and drags are wrapped in undo transactions
 * on the active screen, and a drag's transaction is closed on mouse release. While inline editing
 * is on, keyPressed takes every key to edit the typed text until it is committed or cancelled.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.compat.CompatSliderButton;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.Locale;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

@Environment(EnvType.CLIENT)
final class RangedFloatSlider extends CompatSliderButton {
    private final java.util.function.Supplier<Float> getter;
    final Consumer<Float> setter;
    final float min;
    final float max;
    final float step;
    private final java.util.function.Function<Float, Component> label;
    /**
     * When true, typed or arrow-stepped values may leave min..max; dragging always stays in range
     * because applyValue clamps.
     */
    final boolean allowTypedOutsideRange;
    /**
     * Displayed knob position, eased toward value each frame so the knob glides instead of
     * jumping.
     */
    private double animValue;
    /**
     * The default as a 0..1 position, or NaN when the default is not finite, which turns off
     * shift-reset; for example min 0, max 2 and default 0.5 give 0.25.
     */
    private final double defaultValue01;
    /**
     * True while the getter reports a non-finite value, in which case the knob sits at the default
     * position.
     */
    private boolean defaultState;
    private final float defaultValue;
    /**
     * Optional hooks that run when a left press starts a drag on the slider and on every left
     * release delivered to it.
     */
    private Runnable onPressStart;
    private Runnable onRelease;

    /**
     * Returns this so it can be chained onto the constructor call.
     */
    public RangedFloatSlider withLifecycle(Runnable onPressStart, Runnable onRelease) {
        this.onPressStart = onPressStart;
        this.onRelease = onRelease;
        return this;
    }

    /**
     * Inline editor state: the text typed so far, a caret index into it, and whether the whole
     * text is selected so that the next edit replaces it.
     */
    private boolean inlineEditing;
    private String inlineText = "";
    private int inlineCaret;
    private boolean inlineSelectionAll;

    RangedFloatSlider(
            int x,
            int y,
            int width,
            int height,
            java.util.function.Supplier<Float> getter,
            Consumer<Float> setter,
            float min,
            float max,
            float step,
            java.util.function.Function<Float, Component> label,
            float defaultValue) {
        // With this constructor, typed values are always clamped to the range.
        this(x, y, width, height, getter, setter, min, max, step, label, defaultValue, false);
    }

    RangedFloatSlider(
            int x,
            int y,
            int width,
            int height,
            java.util.function.Supplier<Float> getter,
            Consumer<Float> setter,
            float min,
            float max,
            float step,
            java.util.function.Function<Float, Component> label,
            float defaultValue,
            boolean allowTypedOutsideRange) {
        super(x, y, width, height, Component.empty(), 0.0);
        this.getter = getter;
        this.setter = setter;
        this.min = min;
        this.max = max;
        this.step = step;
        this.label = label;
        this.allowTypedOutsideRange = allowTypedOutsideRange;
        this.defaultValue = defaultValue;
        // The 0.0001 floor keeps a zero-width range from dividing by zero.
        this.defaultValue01 = Float.isFinite(defaultValue) ? (Mth.clamp(defaultValue, min, max) - min) / Math.max(0.0001f, (max - min)) : Double.NaN;
        updateMessage();
        this.animValue = this.value;
    }

    @Override
    protected void updateMessage() {
        // A missing getter or a non-finite reading puts the slider in default state, with the knob
        // at the default position when that is finite and the label asked to format NaN.
        float v = getter != null ? getter.get() : Float.NaN;
        defaultState = !Float.isFinite(v);
        if (defaultState) {
            if (Double.isFinite(defaultValue01)) this.value = defaultValue01;
            setMessage(label.apply(Float.NaN));
        } else {
            float clamped = Mth.clamp(v, min, max);
            // Falls back to the range midpoint if clamping produced a non-finite number.
            if (!Float.isFinite(clamped)) clamped = (min + max) / 2F;
            float denom = Math.max(0.0001f, (max - min));
            this.value = (clamped - min) / denom;
            // The label receives the raw reading rather than the clamped one, so an out-of-range
            // value that was typed in is shown as stored.
            setMessage(label.apply(v));
        }
    }

    @Override
    protected void applyValue() {
        defaultState = false;
        // Example with min 0, max 1 and step 0.1: position 0.537 gives 0.537, which rounds to 5
        // steps = 0.5, and the knob is moved back to 0.5 so it snaps to the step.
        float v = (float) (min + (max - min) * this.value);
        if (step > 0F) v = Math.round(v / step) * step;
        v = Mth.clamp(v, min, max);
        float denom = Math.max(0.0001f, (max - min));
        this.value = (v - min) / denom;
        setter.accept(v);
        // Reads back through the getter so the label and knob reflect what the setter actually
        // stored.
        updateMessage();
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Refreshing from the getter is skipped while editing so the typed text is not disturbed.
        if (!inlineEditing) updateMessage();
        if (inlineEditing) {
            // The knob snaps to the value while editing, so easing starts from there once editing
            // ends.
            this.animValue = this.value;
            UiSliderUtil.renderInlineEdit(guiGraphics, getX(), getY(), getWidth(), getHeight(), inlineText, "", inlineCaret, inlineSelectionAll, active, this.value, defaultValue01);
        } else {
            // Example: unhovered, with anim 0 and value 1, the knob reaches 0.30 after one frame
            // and 0.51 after two.
            double speed = isHovered ? 0.55 : 0.30;
            this.animValue = Mth.lerp(speed, this.animValue, this.value);
            UiSliderUtil.renderSlider(guiGraphics, mouseX, mouseY, getX(), getY(), getWidth(), getHeight(), this.animValue, defaultValue01, getMessage(), active, isHovered);
        }
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        // A left click outside the slider ends an open inline edit by committing its text, and the
        // click is consumed.
        if (event != null && inlineEditing && SdlInputCompat.legacyMouseButton(event) == 0 && !isMouseOver(event.x(), event.y())) {
            return commitInlineEdit();
        }
        // Clicks in the inline hotspot are consumed without starting a drag; only a double click
        // opens the editor, prefilled with the value to two decimals, or empty when unset.
        if (event != null && active && visible && SdlInputCompat.legacyMouseButton(event) == 0
                && UiSliderUtil.sliderInlineHotspot(this, event.x(), event.y())
                && !UiInputUtil.isShiftDown()) {
            if (doubleClick) {
                float v = getter != null ? getter.get() : Float.NaN;
                beginInlineEdit(Float.isFinite(v) ? String.format(Locale.ROOT, "%.2f", v) : "");
            }
            return true;
        }
        // Shift-click jumps to the default as one undoable step, with the transaction opened and
        // closed around the change.
        if (event != null && active && visible && SdlInputCompat.legacyMouseButton(event) == 0 && isMouseOver(event.x(), event.y()) && Double.isFinite(defaultValue01) && UiInputUtil.isShiftDown()) {
            SettingsComposerChangeCoordinator.beginUndoTransactionForActiveScreen();
            this.value = defaultValue01;
            applyValue();
            updateMessage();
            SettingsComposerChangeCoordinator.endUndoTransactionForActiveScreen();
            return true;
        }
        // The transaction opened here stays open through the drag and is closed in mouseReleased.
        if (event != null && active && visible && SdlInputCompat.legacyMouseButton(event) == 0 && isMouseOver(event.x(), event.y())) {
            // Start drag session
            SettingsComposerChangeCoordinator.beginUndoTransactionForActiveScreen();
            if (onPressStart != null) onPressStart.run();
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(net.minecraft.client.input.MouseButtonEvent event) {
        boolean res = super.mouseReleased(event);
        // The release hook and the end of the transaction run on any left release delivered here,
        // after the base handler has finished.
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0 && onRelease != null) onRelease.run();
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0) SettingsComposerChangeCoordinator.endUndoTransactionForActiveScreen();
        return res;
    }

    /**
     * Starts with the whole text selected so the first typed digit replaces the prefilled value;
     * focusing this widget on the current screen sends the following key presses to keyPressed.
     */
    private void beginInlineEdit(String text) {
        inlineEditing = true;
        inlineText = text != null ? text : "";
        inlineCaret = inlineText.length();
        inlineSelectionAll = true;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && ClientScreenCompat.screen(mc) != null) ClientScreenCompat.screen(mc).setFocused(this);
        setFocused(true);
    }

    /**
     * Unparseable or non-finite text leaves the value untouched, and either way editing ends and
     * focus is dropped. Example with min 0, max 1 and step 0.25: "0.9" clamps to 0.9 and rounds to
     * 4 steps = 1.0. With allowTypedOutsideRange, "3.1" rounds to 3.0 and is kept.
     */
    private boolean commitInlineEdit() {
        try {
            float v = Float.parseFloat(inlineText.trim());
            if (Float.isFinite(v)) {
                float next = allowTypedOutsideRange ? v : Mth.clamp(v, min, max);
                if (step > 0F) next = Math.round(next / step) * step;
                // The second clamp catches rounding that lands past a bound; with max 0.9 and step
                // 0.25, "0.9" rounds to 1.0 and is pulled back to 0.9.
                if (!allowTypedOutsideRange) next = Mth.clamp(next, min, max);
                if (setter != null) setter.accept(next);
                updateMessage();
            }
        } catch (NumberFormatException ignored) {
        }
        // inlineEditing is cleared before setFocused(false), so the override below passes the call
        // to the base class instead of committing a second time.
        inlineEditing = false;
        inlineSelectionAll = false;
        setFocused(false);
        return true;
    }

    @Override
    public void setFocused(boolean focused) {
        // Losing focus while editing commits the typed text instead of discarding it.
        if (!focused && inlineEditing) commitInlineEdit();
        else super.setFocused(focused);
    }

    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        if (inlineEditing && event != null) {
            // Key codes are SDL scancodes
            int key = event.key();
            // Enter, keypad Enter
            if (key == 40 || key == 88) return commitInlineEdit();
            // Escape
            if (key == 41) {
                // Drops the typed text without calling the setter.
                inlineEditing = false;
                inlineSelectionAll = false;
                setFocused(false);
                return true;
            }
            // Ctrl+A
            if (UiInputUtil.isCtrlDown() && key == 4) {
                // Select-all is only a flag; the caret is parked at the end of the text.
                inlineCaret = inlineText.length();
                inlineSelectionAll = true;
                return true;
            }
            // Left, Right, Home, End
            if (key == 80 || key == 79 || key == 74 || key == 77) {
                inlineSelectionAll = false;
                // These keys clear the select-all flag before moving the caret.
                inlineCaret = UiSliderUtil.inlineEditMoveCaret(inlineText, inlineCaret, key);
                return true;
            }
            // Up, Down
            if (key == 82 || key == 81) {
                try {
                    // Blank text steps from the current value, or from the default when there is
                    // no getter. Example: "0.40" with step 0.1 and the up key becomes "0.50",
                    // selected so that the next digit replaces it.
                    float v = inlineText.isBlank() ? (getter != null ? getter.get() : defaultValue) : Float.parseFloat(inlineText.trim());
                    float delta = step > 0F ? step : 0.05F;
                    v += key == 82 ? delta : -delta;
                    if (!allowTypedOutsideRange) v = Mth.clamp(v, min, max);
                    inlineText = String.format(Locale.ROOT, "%.2f", v);
                    inlineCaret = inlineText.length();
                    inlineSelectionAll = true;
                } catch (NumberFormatException ignored) {
                }
                // Unparseable text is left as it is, but the key is still consumed.
                return true;
            }
            // Backspace
            if (key == 42) {
                // With everything selected, either deletion key empties the text.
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
            // Delete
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
            // Maps the key to text that may be inserted; the third argument is true when typed
            // values may leave the range or when the range reaches below zero.
            String typed = UiSliderUtil.inlineNumberKeyText(key, true, this.allowTypedOutsideRange || min < 0F);
            if (typed != null) {
                if (inlineSelectionAll) {
                    inlineText = "";
                    inlineCaret = 0;
                    inlineSelectionAll = false;
                }
                if (inlineCaret < inlineText.length()) inlineText = inlineText.substring(0, inlineCaret) + typed + inlineText.substring(inlineCaret);
                else inlineText += typed;
                inlineCaret += typed.length();
            }
            // Every other key is swallowed while editing so it cannot reach the base slider's
            // keyboard handling.
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseDragged(net.minecraft.client.input.MouseButtonEvent event, double dragX, double dragY) {
        // Drags are ignored while the editor is open.
        if (inlineEditing) return true;
        // Holding shift during a drag keeps snapping the value to the default instead of following
        // the mouse.
        if (event != null && active && visible && SdlInputCompat.legacyMouseButton(event) == 0 && Double.isFinite(defaultValue01) && UiInputUtil.isShiftDown()) {
            SettingsComposerChangeCoordinator.beginUndoTransactionForActiveScreen();
            this.value = defaultValue01;
            applyValue();
            updateMessage();
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }
}
