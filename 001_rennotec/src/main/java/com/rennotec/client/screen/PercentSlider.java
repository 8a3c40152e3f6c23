/*
 * A slider for an integer percent that also offers a double-click inline text editor and a
 * shift-reset to a default. The base slider's 0 to 1 value is the single source of truth:
 * updateMessage and applyValue round it to a whole percent, and the setter only receives clamped
 * values. While inlineEditing is true, rendering, keys and drags go to the editor state. Enter, an
 * outside click or focus loss commits the edit; Escape discards it.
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

/**
 * Slider that displays and edits an integer percent (0–100). Forwards
 * the settable integer to a functional setter on each commit.
 */
@Environment(EnvType.CLIENT)
final class PercentSlider extends CompatSliderButton {
    private final IntConsumer setter;
    private final IntFunction<Component> label;
    /**
     * Displayed position, eased toward value each frame so the knob glides. value holds the real
     * setting.
     */
    private double animValue;
    /**
     * Target of shift-click and shift-drag resets, already clamped to 0 to 1.
     */
    private final double defaultValue01;
    private boolean inlineEditing;
    private String inlineText = "";
    /**
     * Caret index into inlineText, from 0 to its length.
     */
    private int inlineCaret;
    /**
     * When set, the next typed digit, Backspace or Delete replaces the whole text.
     */
    private boolean inlineSelectionAll;

    PercentSlider(int x, int y, int w, int h,
                  IntSupplier getter, IntConsumer setter, IntFunction<Component> label, int defaultPct) {
        // The getter is read twice, once for the label and once for the starting value, and both
        // reads are clamped to 0 to 100.
        super(x, y, w, h, label.apply(UiSliderUtil.clampPercent(getter.getAsInt())),
                UiSliderUtil.clampPercent(getter.getAsInt()) / 100.0);
        this.setter = setter;
        this.label = label;
        // Starts equal to value so the first frame shows no glide.
        this.animValue = this.value;
        this.defaultValue01 = UiSliderUtil.clampPercent(defaultPct) / 100.0;
    }

    protected void updateMessage() {
        // Rounds to a whole percent; for example, value 0.456 shows and sets 46.
        int pct = (int) Math.round(this.value * 100.0);
        this.setMessage(label.apply(UiSliderUtil.clampPercent(pct)));
    }

    protected void applyValue() {
        int pct = (int) Math.round(this.value * 100.0);
        this.setter.accept(UiSliderUtil.clampPercent(pct));
    }

    /** Set and propagate an integer percent directly (used by inline editor). */
    void setPercentDirect(int pct) {
        int clamped = UiSliderUtil.clampPercent(pct);
        // Writes value and calls applyValue but not updateMessage, so callers refresh the label
        // themselves.
        this.value = clamped / 100.0;
        applyValue();
    }

    @Override
    public void renderWidget(GuiGraphics gg, int mouseX, int mouseY, float delta) {
        // The label refreshes every frame from value, except while editing.
        if (!inlineEditing) updateMessage();
        if (inlineEditing) {
            // animValue is snapped to value during editing, so leaving the editor shows no glide
            // from a stale position.
            animValue = value;
            UiSliderUtil.renderInlineEdit(gg, getX(), getY(), getWidth(), getHeight(), inlineText, "%", inlineCaret, inlineSelectionAll, active, value, defaultValue01);
            return;
        }
        // Lerp factor per frame is 0.55 when hovered, else 0.3. Going from 0.2 toward 0.8, a
        // hovered knob reaches 0.53 after one frame.
        double speed = this.isHovered ? 0.55 : 0.3;
        animValue = Mth.lerp(speed, animValue, this.value);
        UiSliderUtil.renderSlider(gg, mouseX, mouseY, getX(), getY(), getWidth(), getHeight(), animValue, defaultValue01, getMessage(), active, isHovered);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean dbl) {
        // A left click outside the slider while editing commits the edit and consumes the click.
        if (event != null && inlineEditing && SdlInputCompat.legacyMouseButton(event) == 0 && !this.isMouseOver(event.x(), event.y())) {
            return commitInlineEdit();
        }
        // Clicks on the inline hotspot never reach the base slider: a double click opens the
        // editor and a single click is swallowed. Shift is excluded so that shift-click falls
        // through to the reset below.
        if (event != null && active && visible && SdlInputCompat.legacyMouseButton(event) == 0 && UiSliderUtil.sliderInlineHotspot(this, event.x(), event.y()) && !UiInputUtil.isShiftDown()) {
            if (dbl) {
                beginInlineEdit(Integer.toString(UiSliderUtil.clampPercent((int) Math.round(this.value * 100.0))));
            }
            return true;
        }
        // Shift-click anywhere on the slider resets to the default and pushes it to the setter
        // immediately.
        if (event != null && active && visible && SdlInputCompat.legacyMouseButton(event) == 0 && this.isMouseOver(event.x(), event.y()) && UiInputUtil.isShiftDown()) {
            this.value = defaultValue01;
            applyValue();
            updateMessage();
            return true;
        }
        return super.mouseClicked(event, dbl);
    }

    private void beginInlineEdit(String initial) {
        inlineEditing = true;
        // A null initial text is treated as empty.
        inlineText = initial != null ? initial : "";
        inlineCaret = inlineText.length();
        // Select-all on entry means the first digit typed replaces the prefilled percent.
        inlineSelectionAll = true;
        Minecraft mc = Minecraft.getInstance();
        // Focus moves to this widget on the current screen so key events reach keyPressed.
        if (mc != null && ClientScreenCompat.screen(mc) != null) ClientScreenCompat.screen(mc).setFocused(this);
        setFocused(true);
    }

    private boolean commitInlineEdit() {
        try {
            // Input is clamped, so 150 commits as 100. Unparseable text leaves the value unchanged
            // but still closes the editor.
            int v = UiSliderUtil.clampPercent(Integer.parseInt(inlineText.trim()));
            setPercentDirect(v);
            updateMessage();
        } catch (NumberFormatException ignored) {
        }
        inlineEditing = false;
        inlineSelectionAll = false;
        // inlineEditing is already false here, so the setFocused override passes straight to the
        // base instead of committing again.
        setFocused(false);
        return true;
    }

    @Override
    public void setFocused(boolean focused) {
        // Losing focus while editing commits rather than discards, and does not call the base
        // setFocused in that case.
        if (!focused && inlineEditing) {
            commitInlineEdit();
            return;
        }
        super.setFocused(focused);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (inlineEditing && event != null) {
            int k = event.key();
            // Key codes are SDL scancodes.
            // Enter / keypad Enter
            if (k == 40 || k == 88) return commitInlineEdit();
            // Escape
            if (k == 41) {
                // Escape closes the editor without applying inlineText.
                inlineEditing = false;
                inlineSelectionAll = false;
                setFocused(false);
                return true;
            }
            // Ctrl+A
            if (UiInputUtil.isCtrlDown() && k == 4) {
                inlineCaret = inlineText.length();
                inlineSelectionAll = true;
                return true;
            }
            // Left, Right, Home, End
            if (k == 80 || k == 79 || k == 74 || k == 77) {
                inlineSelectionAll = false;
                inlineCaret = UiSliderUtil.inlineEditMoveCaret(inlineText, inlineCaret, k);
                return true;
            }
            // Up, Down
            if (k == 82 || k == 81) {
                try {
                    // Up and Down step from the typed number, or from the current value if the
                    // field is blank, and the result is clamped. A number too large for int is
                    // ignored, but the key is still consumed.
                    int cur = inlineText.isBlank() ? UiSliderUtil.clampPercent((int) Math.round(this.value * 100.0)) : Integer.parseInt(inlineText.trim());
                    cur = UiSliderUtil.clampPercent(cur + (k == 82 ? 1 : -1));
                    inlineText = Integer.toString(cur);
                    inlineCaret = inlineText.length();
                    inlineSelectionAll = true;
                } catch (NumberFormatException ignored) {
                }
                return true;
            }
            // Backspace
            if (k == 42) {
                if (inlineSelectionAll) {
                    inlineText = "";
                    inlineCaret = 0;
                    inlineSelectionAll = false;
                } else if (inlineCaret > 0 && !inlineText.isEmpty()) {
                    // Removes the character before the caret and moves the caret back one.
                    inlineText = inlineText.substring(0, inlineCaret - 1) + inlineText.substring(inlineCaret);
                    inlineCaret--;
                }
                return true;
            }
            // Delete
            if (k == 76) {
                if (inlineSelectionAll) {
                    inlineText = "";
                    inlineCaret = 0;
                    inlineSelectionAll = false;
                } else if (inlineCaret < inlineText.length()) {
                    // Removes the character after the caret; the caret stays in place.
                    inlineText = inlineText.substring(0, inlineCaret) + inlineText.substring(inlineCaret + 1);
                }
                return true;
            }
            // A null result means the key inserts no text.
            String ins = UiSliderUtil.inlineNumberKeyText(k, false, false);
            if (ins != null) {
                if (inlineSelectionAll) {
                    inlineText = "";
                    inlineCaret = 0;
                    inlineSelectionAll = false;
                }
                // Inserts at the caret, or appends when the caret is at the end.
                if (inlineCaret < inlineText.length()) inlineText = inlineText.substring(0, inlineCaret) + ins + inlineText.substring(inlineCaret);
                else inlineText = inlineText + ins;
                inlineCaret += ins.length();
                return true;
            }
            // Any other key is consumed while editing so it never reaches the base slider.
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        // Drags are swallowed while the editor is open.
        if (inlineEditing) return true;
        // A shift-drag keeps pinning the value to the default instead of moving it.
        if (event != null && active && visible && SdlInputCompat.legacyMouseButton(event) == 0 && UiInputUtil.isShiftDown()) {
            this.value = defaultValue01;
            applyValue();
            updateMessage();
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }
}
