/*
 * A slider that edits an integer percent through caller-supplied getter and setter callbacks. The
 * callbacks own the stored number, and a negative stored value means "use the default". Dragging
 * converts the slider fraction to a percent in applyValue, and updateMessage then re-reads the
 * getter so the label and position follow what was stored. Shift-click or shift-drag clears the
 * value back to the default. Double-clicking the inline hotspot opens a text editor, which
 * keyPressed drives and commitInlineEdit closes.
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
final class DefaultPercentSlider extends CompatSliderButton {
    /**
     * Read on every label refresh; a negative result means no explicit value is set, so the
     * default percent is shown instead.
     */
    private final IntSupplier getter;
    private final IntSupplier defaultValue;
    private final IntConsumer setter;
    private final IntFunction<Component> label;

    /**
     * Position actually drawn, eased toward value each frame so jumps animate rather than snap.
     */
    private double animValue;
    /**
     * Default as a 0..1 fraction, passed to both renderers and used directly as the slider
     * position on reset.
     */
    private final double defaultValue01;
    private boolean inlineEditing;
    /**
     * Inline editor buffer; the caret is an index into it, and while the selection flag is set the
     * next typed character or deletion replaces the whole text.
     */
    private String inlineText = "";
    private int inlineCaret;
    private boolean inlineSelectionAll;

    DefaultPercentSlider(
            int x,
            int y,
            int width,
            int height,
            IntSupplier getter,
            IntSupplier defaultValue,
            IntConsumer setter,
            IntFunction<Component> label
    ) {
        super(x, y, width, height, Component.empty(), 0.0D);
        this.getter = getter;
        this.defaultValue = defaultValue;
        this.setter = setter;
        this.label = label;
        int shown = shownPercent();
        // Seeds the slider position from the stored value before the first draw, and starts the
        // eased position equal to it so nothing animates in.
        this.value = Mth.clamp(shown / 100.0D, 0.0D, 1.0D);
        this.animValue = this.value;
        this.defaultValue01 = shownDefaultPercent() / 100.0D;
        this.updateMessage();
    }

    private int shownDefaultPercent() {
        // With no default supplier the default is 50 percent, which puts the reset position at
        // 0.5.
        return defaultValue != null ? UiSliderUtil.clampPercent(defaultValue.getAsInt()) : 50;
    }

    private int shownPercent() {
        int v = getter != null ? getter.getAsInt() : -1;
        // Any negative stored value is treated as "unset" rather than clamped, so the default is
        // shown.
        return v < 0 ? shownDefaultPercent() : UiSliderUtil.clampPercent(v);
    }

    private void resetToDefault() {
        // Stores -1 rather than the default number, so later default changes still apply while the
        // setting stays unset.
        if (setter != null) setter.accept(-1);
        this.value = this.defaultValue01;
        this.animValue = this.value;
        this.updateMessage();
    }

    @Override
    protected void updateMessage() {
        int shown = shownPercent();
        // Recomputing value from the getter keeps the slider in step with what the setter actually
        // accepted.
        this.value = Mth.clamp(shown / 100.0D, 0.0D, 1.0D);
        // A null label function falls back to a fixed "Opacity" text.
        this.setMessage(label != null ? label.apply(shown) : Component.literal("Opacity"));
    }

    @Override
    protected void applyValue() {
        // Example: a position of 0.374 gives round(37.4) = 37, which is sent to the setter.
        int v = (int) Math.round(this.value * 100.0D);
        v = UiSliderUtil.clampPercent(v);
        if (setter != null) setter.accept(v);
        this.updateMessage();
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Shift held while dragging with the primary button resets instead of moving the slider.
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

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (inlineEditing) {
            this.animValue = this.value;
            UiSliderUtil.renderInlineEdit(guiGraphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), inlineText, "%", inlineCaret, inlineSelectionAll, this.active, this.value, this.defaultValue01);
        } else {
            // Eases faster while hovered; for example, from 0.2 toward 0.6 at 0.55 gives 0.2 +
            // 0.55 * 0.4 = 0.42 in one frame.
            double speed = this.isHovered ? 0.55D : 0.30D;
            this.animValue = Mth.lerp(speed, this.animValue, this.value);
            UiSliderUtil.renderSlider(guiGraphics, mouseX, mouseY, this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.animValue, this.defaultValue01, this.getMessage(), this.active, this.isHovered);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A primary click outside the widget while editing commits the typed text.
        if (event != null && inlineEditing && SdlInputCompat.legacyMouseButton(event) == 0 && !isMouseOver(event.x(), event.y())) return commitInlineEdit();
        // A plain click on the hotspot is swallowed so it does not move the slider; a double-click
        // opens the editor holding the current percent, fully selected. With shift held, the click
        // falls through to the reset below.
        if (event != null && this.active && this.visible && SdlInputCompat.legacyMouseButton(event) == 0 && UiSliderUtil.sliderInlineHotspot(this, event.x(), event.y()) && !UiInputUtil.isShiftDown()) { if (doubleClick) beginInlineEdit(Integer.toString(shownPercent())); return true; }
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

    /**
     * Makes the current screen focus this widget so key events reach it; setFocused(true) goes
     * straight to the superclass because only losing focus triggers a commit.
     */
    private void beginInlineEdit(String text) { inlineEditing = true; inlineText = text == null ? "" : text; inlineCaret = inlineText.length(); inlineSelectionAll = true; Minecraft mc = Minecraft.getInstance(); if (mc != null && ClientScreenCompat.screen(mc) != null) ClientScreenCompat.screen(mc).setFocused(this); setFocused(true); }
    /**
     * Blank text resets to the default, and unparsable text just closes the editor with the value
     * unchanged. inlineEditing is cleared before setFocused(false), otherwise the override would
     * call back into this method.
     */
    private boolean commitInlineEdit() { try { String s = inlineText == null ? "" : inlineText.trim(); if (s.isBlank()) resetToDefault(); else { int v = UiSliderUtil.clampPercent(Integer.parseInt(s)); if (setter != null) setter.accept(v); this.value = v / 100.0D; this.animValue = this.value; this.updateMessage(); } } catch (NumberFormatException ignored) { } inlineEditing = false; inlineSelectionAll = false; setFocused(false); return true; }
    /**
     * Losing focus while editing commits the text instead of silently dropping it.
     */
    @Override public void setFocused(boolean focused) { if (!focused && inlineEditing) commitInlineEdit(); else super.setFocused(focused); }
    /**
     * While editing, every key is consumed. Keys 40 and 88 commit, and 41 closes without
     * committing. Ctrl with key 4 selects all, and keys 80, 79, 74 and 77 move the caret through
     * the helper and drop the selection. Keys 82 and 81 add or subtract one from the typed or
     * shown percent, so "37" becomes "38", fully selected. Key 42 deletes before the caret and 76
     * after it, or clears everything if selected. Other keys insert the helper's text at the
     * caret, replacing a selection.
     */
    @Override public boolean keyPressed(KeyEvent event) { if (inlineEditing && event != null) { int key = event.key(); if (key == 40 || key == 88) return commitInlineEdit(); if (key == 41) { inlineEditing = false; inlineSelectionAll = false; setFocused(false); return true; } if (UiInputUtil.isCtrlDown() && key == 4) { inlineCaret = inlineText.length(); inlineSelectionAll = true; return true; } if (key == 80 || key == 79 || key == 74 || key == 77) { inlineSelectionAll = false; inlineCaret = UiSliderUtil.inlineEditMoveCaret(inlineText, inlineCaret, key); return true; } if (key == 82 || key == 81) { try { int current = inlineText.isBlank() ? shownPercent() : Integer.parseInt(inlineText.trim()); current = UiSliderUtil.clampPercent(current + (key == 82 ? 1 : -1)); inlineText = Integer.toString(current); inlineCaret = inlineText.length(); inlineSelectionAll = true; } catch (NumberFormatException ignored) { } return true; } if (key == 42) { if (inlineSelectionAll) { inlineText = ""; inlineCaret = 0; inlineSelectionAll = false; } else if (inlineCaret > 0 && !inlineText.isEmpty()) { inlineText = inlineText.substring(0, inlineCaret - 1) + inlineText.substring(inlineCaret); inlineCaret--; } return true; } if (key == 76) { if (inlineSelectionAll) { inlineText = ""; inlineCaret = 0; inlineSelectionAll = false; } else if (inlineCaret < inlineText.length()) inlineText = inlineText.substring(0, inlineCaret) + inlineText.substring(inlineCaret + 1); return true; } String s = UiSliderUtil.inlineNumberKeyText(key, false, false); if (s != null) { if (inlineSelectionAll) { inlineText = ""; inlineCaret = 0; inlineSelectionAll = false; } inlineText = inlineText.substring(0, inlineCaret) + s + inlineText.substring(inlineCaret); inlineCaret += s.length(); return true; } return true; } return super.keyPressed(event); }
}
