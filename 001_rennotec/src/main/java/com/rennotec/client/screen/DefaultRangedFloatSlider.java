/*
 * A slider that edits a float within a caller-given min and max, optionally snapped to a step,
 * through getter and setter callbacks where null means "use the default". Positions are 0..1
 * fractions of the range. Dividing by the span is guarded by a floor of 0.0001, so min equal to
 * max does not divide by zero. Dragging snaps and stores the value in applyValue, and
 * updateMessage re-reads the getter to set the label and position. Shift-click or shift-drag
 * stores null, and double-clicking the hotspot opens a text editor that commits on confirm, on an
 * outside click or on focus loss.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.compat.CompatSliderButton;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

@Environment(EnvType.CLIENT)
final class DefaultRangedFloatSlider extends CompatSliderButton {
    private final Supplier<Float> getter;
    private final Consumer<Float> setter;
    private final float min;
    private final float max;
    private final float step;
    private final Function<Float, Component> label;

    /**
     * Clamped into the range at construction, so a default outside min..max still gives a reset
     * position within 0..1.
     */
    private final float defaultValue;
    /**
     * Example: min 0, max 2 and default 0.5 give 0.25.
     */
    private final double defaultValue01;
    /**
     * Drawn position, eased toward value every frame except while the editor is open.
     */
    private double animValue;
    private boolean inlineEditing;
    private String inlineText = "";
    private int inlineCaret;
    private boolean inlineSelectionAll;

    DefaultRangedFloatSlider(
            int x,
            int y,
            int width,
            int height,
            Supplier<Float> getter,
            Consumer<Float> setter,
            float min,
            float max,
            float step,
            Function<Float, Component> label,
            float defaultValue
    ) {
        super(x, y, width, height, Component.empty(), 0.0D);
        this.getter = getter;
        this.setter = setter;
        this.min = min;
        this.max = max;
        this.step = step;
        this.label = label;
        this.defaultValue = Mth.clamp(defaultValue, min, max);
        this.defaultValue01 = (this.defaultValue - min) / Math.max(0.0001F, max - min);
        float shown = shownValue();
        // The stored value is clamped before conversion, so the initial position stays within
        // 0..1.
        this.value = (shown - min) / Math.max(0.0001F, max - min);
        this.animValue = this.value;
        this.updateMessage();
    }

    private float shownValue() {
        Float got = getter != null ? getter.get() : null;
        // A null or non-finite stored value (NaN or infinity) shows the default rather than being
        // clamped.
        return got == null || !Float.isFinite(got) ? this.defaultValue : Mth.clamp(got, min, max);
    }

    private void resetToDefault() {
        // Stores null rather than the default number, marking the setting as unset.
        if (setter != null) setter.accept(null);
        this.value = this.defaultValue01;
        this.animValue = this.value;
        this.updateMessage();
    }

    @Override
    protected void updateMessage() {
        float shown = shownValue();
        this.value = (shown - min) / Math.max(0.0001F, max - min);
        // Without a label function, the value is shown with one decimal place, using Locale.ROOT
        // so the separator is always a dot.
        this.setMessage(label != null ? label.apply(shown) : Component.literal(String.format(Locale.ROOT, "%.1f", shown)));
    }

    @Override
    protected void applyValue() {
        float raw = (float) (min + (max - min) * this.value);
        // Example: min 0, max 2, step 0.25 and position 0.37 give raw 0.74, then 2.96 steps,
        // rounded to 3, giving 0.75. A step of zero or less disables snapping.
        float stepped = step <= 0.0F ? raw : Math.round(raw / step) * step;
        float clamped = Mth.clamp(stepped, min, max);
        // Writes the snapped position back so the slider sits exactly on the step.
        this.value = (clamped - min) / Math.max(0.0001F, max - min);
        if (setter != null) setter.accept(clamped);
        this.updateMessage();
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (inlineEditing) {
            this.animValue = this.value;
            UiSliderUtil.renderInlineEdit(guiGraphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), inlineText, "", inlineCaret, inlineSelectionAll, this.active, this.value, this.defaultValue01);
        } else {
            double speed = this.isHovered ? 0.55D : 0.30D;
            // Hovered sliders ease at 0.55 per frame and others at 0.30, so hovering makes the
            // knob catch up faster.
            this.animValue = Mth.lerp(speed, this.animValue, this.value);
            UiSliderUtil.renderSlider(guiGraphics, mouseX, mouseY, this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.animValue, this.defaultValue01, this.getMessage(), this.active, this.isHovered);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // While editing, a primary click outside the widget commits the text.
        if (event != null && inlineEditing && SdlInputCompat.legacyMouseButton(event) == 0 && !isMouseOver(event.x(), event.y())) return commitInlineEdit();
        // A plain click on the hotspot is consumed without moving the slider; a double-click opens
        // the editor with the shown value formatted to two decimals using Locale.ROOT, which
        // Float.parseFloat can read back.
        if (event != null && this.active && this.visible && SdlInputCompat.legacyMouseButton(event) == 0 && UiSliderUtil.sliderInlineHotspot(this, event.x(), event.y()) && !UiInputUtil.isShiftDown()) { if (doubleClick) beginInlineEdit(String.format(Locale.ROOT, "%.2f", shownValue())); return true; }
        if (event != null
                && this.active
                && this.visible
                && SdlInputCompat.legacyMouseButton(event) == 0
                && this.isMouseOver(event.x(), event.y())
                && UiInputUtil.isShiftDown()) {
            resetToDefault();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Shift plus primary-button drag resets to the default instead of dragging.
        if (event != null
                && this.active
                && this.visible
                && SdlInputCompat.legacyMouseButton(event) == 0
                && UiInputUtil.isShiftDown()) {
            resetToDefault();
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    /**
     * Focuses this widget on the current screen so keys reach it; setFocused(true) is passed to
     * the superclass unchanged.
     */
    private void beginInlineEdit(String text) { inlineEditing = true; inlineText = text == null ? "" : text; inlineCaret = inlineText.length(); inlineSelectionAll = true; Minecraft mc = Minecraft.getInstance(); if (mc != null && ClientScreenCompat.screen(mc) != null) ClientScreenCompat.screen(mc).setFocused(this); setFocused(true); }
    /**
     * Blank text resets to the default. Unparsable or non-finite input leaves the stored value
     * alone, and valid input is snapped, clamped and stored. The editing flag is cleared before
     * setFocused(false) so the override does not commit twice.
     */
    private boolean commitInlineEdit() { try { String s = inlineText == null ? "" : inlineText.trim(); if (s.isBlank()) resetToDefault(); else { float v = Float.parseFloat(s); if (Float.isFinite(v)) { float stepped = step <= 0.0F ? v : Math.round(v / step) * step; float next = Mth.clamp(stepped, min, max); if (setter != null) setter.accept(next); this.updateMessage(); this.animValue = this.value; } } } catch (NumberFormatException ignored) { } inlineEditing = false; inlineSelectionAll = false; setFocused(false); return true; }
    /**
     * Losing focus mid-edit commits the typed text instead of discarding it.
     */
    @Override public void setFocused(boolean focused) { if (!focused && inlineEditing) commitInlineEdit(); else super.setFocused(focused); }
    /**
     * Every key is consumed while editing. Keys 40 and 88 commit, 41 closes without storing, Ctrl
     * with key 4 selects all, and keys 80, 79, 74 and 77 move the caret. Keys 82 and 81 step the
     * typed or shown value by step, or by 0.05 when step is zero or less, clamp it and rewrite it
     * with two decimals. Key 42 deletes before the caret and 76 after it. The text helper is also
     * told whether the range includes negatives.
     */
    @Override public boolean keyPressed(KeyEvent event) { if (inlineEditing && event != null) { int key = event.key(); if (key == 40 || key == 88) return commitInlineEdit(); if (key == 41) { inlineEditing = false; inlineSelectionAll = false; setFocused(false); return true; } if (UiInputUtil.isCtrlDown() && key == 4) { inlineCaret = inlineText.length(); inlineSelectionAll = true; return true; } if (key == 80 || key == 79 || key == 74 || key == 77) { inlineSelectionAll = false; inlineCaret = UiSliderUtil.inlineEditMoveCaret(inlineText, inlineCaret, key); return true; } if (key == 82 || key == 81) { try { float current = inlineText.isBlank() ? shownValue() : Float.parseFloat(inlineText.trim()); float delta = step > 0.0F ? step : 0.05F; current = Mth.clamp(current + (key == 82 ? delta : -delta), min, max); inlineText = String.format(Locale.ROOT, "%.2f", current); inlineCaret = inlineText.length(); inlineSelectionAll = true; } catch (NumberFormatException ignored) { } return true; } if (key == 42) { if (inlineSelectionAll) { inlineText = ""; inlineCaret = 0; inlineSelectionAll = false; } else if (inlineCaret > 0 && !inlineText.isEmpty()) { inlineText = inlineText.substring(0, inlineCaret - 1) + inlineText.substring(inlineCaret); inlineCaret--; } return true; } if (key == 76) { if (inlineSelectionAll) { inlineText = ""; inlineCaret = 0; inlineSelectionAll = false; } else if (inlineCaret < inlineText.length()) inlineText = inlineText.substring(0, inlineCaret) + inlineText.substring(inlineCaret + 1); return true; } String s = UiSliderUtil.inlineNumberKeyText(key, true, min < 0.0F); if (s != null) { if (inlineSelectionAll) { inlineText = ""; inlineCaret = 0; inlineSelectionAll = false; } inlineText = inlineText.substring(0, inlineCaret) + s + inlineText.substring(inlineCaret); inlineCaret += s.length(); return true; } return true; } return super.keyPressed(event); }
}
