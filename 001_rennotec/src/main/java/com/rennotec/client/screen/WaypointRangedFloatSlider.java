/*
 * Float slider widget that maps a stored value between min and max onto the 0..1 slider position,
 * snapping to a step, and offers three ways to enter a value. The getter and setter own the real
 * value. refresh and updateMessage re-read it, while applyValue, applyTypedValue and
 * commitInlineEdit write it back. A double left click on the upper band starts inline editing:
 * keyPressed edits inlineText, and a commit, focus loss or click outside writes it. A right click
 * opens a NumericInputScreen instead, and shift-click or shift-drag snaps to the default.
 * Rendering eases animValue toward value every frame.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.compat.CompatSliderButton;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.NumericKeyInput;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

final class WaypointRangedFloatSlider extends CompatSliderButton {

    /**
     * Source of truth for the value; read on construction, on refresh, every frame while not
     * editing, and when an editor opens.
     */
    private final Supplier<Float> getter;
    private final Consumer<Float> setter;
    private final float min;
    private final float max;
    /**
     * Always positive: the constructor replaces zero or negative steps with 0.5.
     */
    private final float step;
    private final Function<Float, Component> label;
    /**
     * When true, typed values skip range clamping and step snapping, and the label shows the
     * stored value even though the knob shows it clamped.
     */
    private final boolean allowTypedOutsideRange;
    /**
     * Default mapped to 0..1, or NaN when the default is not finite; NaN turns off the shift reset
     * and the default notch.
     */
    private final double defaultValue01;
    private final float defaultValue;
    /**
     * Knob position actually drawn; it trails value so the knob glides.
     */
    private double animValue;
    /**
     * Selects drawing without the row background, as used by renderWidget.
     */
    private boolean embeddedRow;
    private boolean inlineEditing;
    /**
     * Text of the inline editor; together with the caret index and the select-all flag below, it
     * is only meaningful while inlineEditing is true.
     */
    private String inlineText = "";
    private int inlineCaret;
    /**
     * When set, the next typed or deleted character replaces the whole text.
     */
    private boolean inlineSelectionAll;

    WaypointRangedFloatSlider(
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
        // Delegates with typed values kept inside the range.
        this(x, y, width, height, getter, setter, min, max, step, label, defaultValue, false);
    }

    WaypointRangedFloatSlider(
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
        float defaultValue,
        boolean allowTypedOutsideRange
    ) {
        super(x, y, width, height, Component.empty(), 0.0D);
        this.getter = getter;
        this.setter = setter;
        this.min = min;
        this.max = max;
        this.step = step <= 0.0F ? 0.5F : step;
        this.label = label;
        this.allowTypedOutsideRange = allowTypedOutsideRange;
        this.defaultValue = defaultValue;
        // Starting position comes from the stored value clamped into range, or min when the getter
        // returns null; e.g. min 0, max 10 and stored 12 gives value 1.0.
        float initial = clampOrMin(getter.get());
        this.value = (initial - this.min) / (this.max - this.min);
        this.animValue = this.value;
        // Example: min 0, max 10 and default 2.5 gives 0.25; the 0.0001 floor keeps this division
        // finite when max equals min.
        this.defaultValue01 = Float.isFinite(defaultValue) ? (clampOrMin(defaultValue) - this.min) / Math.max(0.0001F, this.max - this.min) : Double.NaN;
        this.updateMessage();
    }

    void setEmbeddedRow(boolean embeddedRow) {
        this.embeddedRow = embeddedRow;
    }

    boolean isEmbeddedRow() {
        return this.embeddedRow;
    }

    /**
     * Re-syncs knob, animation and label with the stored value without the glide; used after a
     * typed value is written.
     */
    void refresh() {
        float got = this.getter.get();
        float clamped = clampOrMin(got);
        this.value = (clamped - this.min) / (this.max - this.min);
        this.animValue = this.value;
        this.updateMessage();
    }

    protected void updateMessage() {
        // In this mode the label shows the stored value unrounded, even outside the range, and the
        // knob is re-derived from its clamped copy on every call.
        if (this.allowTypedOutsideRange) {
            float got = this.getter != null ? this.getter.get() : Float.NaN;
            float knob = clampOrMin(got);
            this.value = (knob - this.min) / (this.max - this.min);
            this.setMessage(this.label.apply(got));
            return;
        }
        // Otherwise the label shows the position converted back and snapped, so it matches what
        // applyValue would store.
        this.setMessage(this.label.apply(this.getRounded()));
    }

    /**
     * Writes the snapped value through the setter; in this class it is called after the shift
     * reset.
     */
    protected void applyValue() {
        this.setter.accept(this.getRounded());
        this.updateMessage();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A left click outside the widget while editing commits the typed text and consumes the
        // click.
        if (event != null && this.inlineEditing && SdlInputCompat.legacyMouseButton(event) == 0 && !this.isMouseOver(event.x(), event.y())) {
            return this.commitInlineEdit();
        }
        // A plain left click on the upper label band is consumed so it does not move the knob;
        // only a double click there starts inline editing, prefilled with the current value, or
        // empty when that is not finite.
        if (event != null && this.active && this.visible && SdlInputCompat.legacyMouseButton(event) == 0 && this.isSliderInlineHotspot(event.x(), event.y()) && !UiInputUtil.isShiftDown()) {
            if (doubleClick) {
                float got = this.getter != null ? this.getter.get() : Float.NaN;
                this.beginInlineEdit(Float.isFinite(got) ? this.inlineSliderText(got) : "");
            }
            return true;
        }
        // A right click anywhere on the widget opens the modal numeric editor.
        if (event != null && this.active && this.visible && SdlInputCompat.legacyMouseButton(event) == 1 && this.isMouseOver(event.x(), event.y())) {
            this.openNumericInput();
            return true;
        }
        // Shift plus left click jumps to the default, also inside the label band, because the band
        // branch above excludes shift.
        if (event != null && this.active && this.visible && SdlInputCompat.legacyMouseButton(event) == 0 && this.isMouseOver(event.x(), event.y()) && Double.isFinite(this.defaultValue01) && UiInputUtil.isShiftDown()) {
            this.value = this.defaultValue01;
            this.applyValue();
            return true;
        }
        // Remaining clicks, such as a plain left click on the track, go to the base slider.
        return super.mouseClicked(event, doubleClick);
    }

    private void openNumericInput() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) return;
        Screen parent = ClientScreenCompat.screen(minecraft);
        float got = this.getter != null ? this.getter.get() : Float.NaN;
        // Prefill uses three decimals in the root locale so the decimal separator is a dot; e.g.
        // 2.5 becomes 2.500.
        String initial = Float.isFinite(got) ? String.format(Locale.ROOT, "%.3f", got) : "";
        String defaultText = Float.isFinite(this.defaultValue) ? String.format(Locale.ROOT, "%.3f", this.defaultValue) : "";
        // The range check is passed only when out-of-range typing is not allowed; applyTypedValue
        // writes the accepted text.
        minecraft.setScreenAndShow(new NumericInputScreen(
            parent,
            Component.literal("Set Value"),
            Component.literal("Value"),
            initial,
            defaultText,
            false,
            NumericInputScreen.floatFilter(),
            this.allowTypedOutsideRange ? null : this::validateRange,
            this::applyTypedValue
        ));
    }

    /**
     * Returns null when the text is an accepted number and the error message otherwise; both
     * bounds are inclusive.
     */
    private String validateRange(String text) {
        try {
            float value = Float.parseFloat(text);
            if (!Float.isFinite(value)) return "Invalid number.";
            return value < this.min || value > this.max ? "Value outside allowed range." : null;
        } catch (NumberFormatException ignored) {
            return "Invalid number.";
        }
    }

    private String applyTypedValue(String text) {
        try {
            float raw = Float.parseFloat(text);
            if (!Float.isFinite(raw)) return "Invalid number.";
            // Unless out-of-range values are allowed, snaps to the nearest step and clamps; e.g.
            // step 0.5 turns 3.7 into 3.5.
            float next = this.allowTypedOutsideRange ? raw : this.clampOrMin(Math.round(raw / this.step) * this.step);
            this.setter.accept(next);
            // Re-reads so knob and label follow what the setter actually stored.
            this.refresh();
            return null;
        } catch (NumberFormatException ignored) {
            return "Invalid number.";
        }
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dragX, final double dragY) {
        // While editing, drags are swallowed so the knob stays put.
        if (this.inlineEditing) return true;
        // Holding shift while dragging keeps snapping to the default instead of following the
        // mouse.
        if (event != null && this.active && this.visible && SdlInputCompat.legacyMouseButton(event) == 0 && Double.isFinite(this.defaultValue01) && UiInputUtil.isShiftDown()) {
            this.value = this.defaultValue01;
            this.applyValue();
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public void renderWidget(final GuiGraphics guiGraphics, final int mouseX, final int mouseY, final float partialTick) {
        // The label is rebuilt every frame so changes made elsewhere show up; while editing it is
        // left alone.
        if (!this.inlineEditing) this.updateMessage();
        final double speed = this.isHovered ? 0.55D : 0.30D;
        // Eases animValue toward value by a fixed fraction per frame, faster when hovered; e.g.
        // moving from 0 toward 1 unhovered gives 0.3, then 0.51.
        this.animValue = Mth.lerp(speed, this.animValue, this.value);
        if (this.inlineEditing) {
            // During inline editing the knob jumps straight to value.
            this.animValue = this.value;
            renderUiSliderInlineEdit(guiGraphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.inlineText, this.inlineCaret, this.inlineSelectionAll, this.active, this.value, this.defaultValue01);
        } else if (this.embeddedRow) {
            renderUiSliderContents(guiGraphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.animValue, this.defaultValue01, this.getMessage(), this.active, this.isHovered);
        } else {
            renderUiSlider(guiGraphics, this.getX(), this.getY(), this.getWidth(), this.getHeight(), this.animValue, this.defaultValue01, this.getMessage(), this.active, this.isHovered);
        }
    }

    /**
     * True across the full width and down to height minus 10 pixels, but at least 10 pixels,
     * leaving the track near the bottom for dragging; e.g. a height of 20 covers the top 10
     * pixels.
     */
    private boolean isSliderInlineHotspot(double mouseX, double mouseY) {
        return mouseX >= this.getX()
            && mouseX <= this.getX() + this.getWidth()
            && mouseY >= this.getY()
            && mouseY <= this.getY() + Math.max(10, this.getHeight() - 10);
    }

    private String inlineSliderText(float value) {
        // Whole-number steps format without decimals and all others with two; e.g. 2.5 becomes
        // 2.50.
        return this.step >= 1.0F ? String.format(Locale.ROOT, "%.0f", value) : String.format(Locale.ROOT, "%.2f", value);
    }

    private void beginInlineEdit(String text) {
        this.inlineEditing = true;
        this.inlineText = text != null ? text : "";
        this.inlineCaret = this.inlineText.length();
        // Starts with everything selected so the first key replaces the prefill, and takes the
        // screen's focus so key events reach keyPressed.
        this.inlineSelectionAll = true;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && ClientScreenCompat.screen(minecraft) != null) {
            ClientScreenCompat.screen(minecraft).setFocused(this);
        }
        this.setFocused(true);
    }

    private boolean commitInlineEdit() {
        try {
            // Unparsable or non-finite text is dropped silently, but editing still ends below.
            float raw = Float.parseFloat(this.inlineText.trim());
            if (Float.isFinite(raw)) {
                float next = this.allowTypedOutsideRange ? raw : Mth.clamp(raw, this.min, this.max);
                // Clamp, snap, then clamp again, because snapping can leave the range; e.g. max 1
                // with step 0.4 turns 1 into 1.2, which is clamped back to 1.
                if (this.step > 0.0F) next = Math.round(next / this.step) * this.step;
                if (!this.allowTypedOutsideRange) next = Mth.clamp(next, this.min, this.max);
                if (this.setter != null) this.setter.accept(next);
                this.refresh();
            }
        } catch (NumberFormatException ignored) {
        }
        // Editing is cleared before setFocused(false); otherwise the override would call this
        // method again without end.
        this.inlineEditing = false;
        this.inlineSelectionAll = false;
        this.setFocused(false);
        return true;
    }

    @Override
    public void setFocused(boolean focused) {
        // Losing focus while editing commits the text; the base focus change then happens through
        // commitInlineEdit's own setFocused call.
        if (!focused && this.inlineEditing) this.commitInlineEdit();
        else super.setFocused(focused);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Outside inline editing, keys go to the base slider; while editing, every key is
        // consumed, even one with no action.
        if (!this.inlineEditing || event == null) return super.keyPressed(event);
        int key = event.key();
        // Key codes are SDL scancodes: Enter / keypad Enter
        if (key == 40 || key == 88) return this.commitInlineEdit();
        // Escape
        if (key == 41) {
            // Escape discards the text; editing is cleared first so the focus change below does
            // not commit.
            this.inlineEditing = false;
            this.inlineSelectionAll = false;
            this.setFocused(false);
            return true;
        }
        // Ctrl+A
        if (UiInputUtil.isCtrlDown() && key == 4) {
            // Only the flag selects; the caret just moves to the end.
            this.inlineCaret = this.inlineText.length();
            this.inlineSelectionAll = true;
            return true;
        }
        // Left / Right / Home / End
        if (key == 80 || key == 79 || key == 74 || key == 77) {
            this.inlineSelectionAll = false;
            this.inlineCaret = moveInlineCaret(this.inlineText, this.inlineCaret, key);
            return true;
        }
        // Up / Down
        if (key == 82 || key == 81) {
            this.adjustInlineValue(key);
            return true;
        }
        // Backspace
        if (key == 42) {
            this.deleteInlineCharacter(true);
            return true;
        }
        // Delete
        if (key == 76) {
            this.deleteInlineCharacter(false);
            return true;
        }
        // Other keys are mapped to characters. A minus is allowed only when negative values are
        // possible, and keys with no text insert nothing.
        String text = inlineNumberKeyText(key, true, this.allowTypedOutsideRange || this.min < 0.0F);
        if (text != null) this.insertInlineText(text);
        return true;
    }

    private void adjustInlineValue(int key) {
        try {
            // Blank text starts from the stored value, or from the default when there is no
            // getter; text that does not parse leaves the editor unchanged.
            float current = this.inlineText.isBlank() ? (this.getter != null ? this.getter.get() : this.defaultValue) : Float.parseFloat(this.inlineText.trim());
            float delta = this.step > 0.0F ? this.step : 0.1F;
            // Up adds one step and Down subtracts one; e.g. 2.50 with step 0.5 and Up gives 3.00.
            current += key == 82 ? delta : -delta;
            current = this.allowTypedOutsideRange ? current : Mth.clamp(current, this.min, this.max);
            this.inlineText = this.inlineSliderText(current);
            this.inlineCaret = this.inlineText.length();
            this.inlineSelectionAll = true;
        } catch (NumberFormatException ignored) {
        }
    }

    private void deleteInlineCharacter(boolean backwards) {
        // With everything selected, either delete key clears the whole text.
        if (this.inlineSelectionAll) {
            this.inlineText = "";
            this.inlineCaret = 0;
            this.inlineSelectionAll = false;
            return;
        }
        // Backspace removes the character before the caret and moves the caret back; Delete
        // removes the character after it and leaves the caret in place.
        if (backwards && this.inlineCaret > 0 && !this.inlineText.isEmpty()) {
            this.inlineText = this.inlineText.substring(0, this.inlineCaret - 1) + this.inlineText.substring(this.inlineCaret);
            this.inlineCaret -= 1;
        } else if (!backwards && this.inlineCaret < this.inlineText.length()) {
            this.inlineText = this.inlineText.substring(0, this.inlineCaret) + this.inlineText.substring(this.inlineCaret + 1);
        }
    }

    private void insertInlineText(String text) {
        // Typing over a full selection replaces the text.
        if (this.inlineSelectionAll) {
            this.inlineText = "";
            this.inlineCaret = 0;
            this.inlineSelectionAll = false;
        }
        // Inserts at the caret, or appends when the caret is at the end.
        this.inlineText = this.inlineCaret < this.inlineText.length()
            ? this.inlineText.substring(0, this.inlineCaret) + text + this.inlineText.substring(this.inlineCaret)
            : this.inlineText + text;
        this.inlineCaret += text.length();
    }

    private float getRounded() {
        // Maps the 0..1 position back onto the range, then snaps to the nearest step and clamps;
        // e.g. min 0, max 10, step 0.5 and position 0.37 gives 3.7, which is 7.4 steps, rounded to
        // 7, so 3.5.
        float raw = this.min + (float) this.value * (this.max - this.min);
        return this.clampOrMin(Math.round(raw / this.step) * this.step);
    }

    private float clampOrMin(Float value) {
        // Null becomes min before clamping.
        float candidate = value != null ? value : this.min;
        return Mth.clamp(candidate, this.min, this.max);
    }

    private static void renderUiSlider(GuiGraphics guiGraphics, int x, int y, int width, int height, double value, double defaultValue01, Component message, boolean active, boolean hovered) {
        // Full variant: draws the row background first, then the same contents the embedded
        // variant draws.
        UiStyle.drawRowBackground(guiGraphics, x, y, width, height, hovered, false, active);
        renderUiSliderContents(guiGraphics, x, y, width, height, value, defaultValue01, message, active, hovered);
    }

    private static void renderUiSliderContents(GuiGraphics guiGraphics, int x, int y, int width, int height, double value, double defaultValue01, Component message, boolean active, boolean hovered) {
        int padding = 10;
        int trackHeight = 3;
        // The track is inset 10 pixels on each side and sits 7 pixels above the bottom edge.
        int trackStart = x + padding;
        int trackEnd = x + width - padding;
        int trackY = y + height - 7;
        guiGraphics.fill(trackStart, trackY, trackEnd, trackY + trackHeight, active ? 0x30FFFFFF : 0x14FFFFFF);
        int knobWidth = 6;
        int knobHeight = 7;
        int knobHalf = knobWidth / 2;
        int centerMin = trackStart + knobHalf;
        int centerMax = trackEnd - knobHalf;
        // The knob centre is interpolated so the knob stays on the track, and Math.max keeps the
        // end from falling below the start on narrow widgets; e.g. x 0 and width 100 give centres
        // from 13 to 87, so 0.5 lands at 50.
        int centerX = (int) Math.round(Mth.lerp(Mth.clamp(value, 0.0D, 1.0D), centerMin, Math.max(centerMin, centerMax)));
        if (Double.isFinite(defaultValue01)) {
            // The default notch is a one-pixel line reaching 4 pixels above and below the track.
            int notchX = (int) Math.round(Mth.lerp(Mth.clamp(defaultValue01, 0.0D, 1.0D), centerMin, Math.max(centerMin, centerMax)));
            guiGraphics.fill(notchX, trackY - 4, notchX + 1, trackY + trackHeight + 4, active ? 0x80FFFFFF : 0x40FFFFFF);
        }
        int knobX = centerX - knobHalf;
        int knobY = trackY - 2;
        int fillX = knobX + knobWidth / 2;
        // The filled part of the track runs from its start to the knob centre.
        if (fillX > trackStart) guiGraphics.fill(trackStart, trackY, Math.min(fillX, trackEnd), trackY + trackHeight, active ? 0xFF4C9AFF : 0x204C9AFF);
        int knobColor = !active ? 0x40FFFFFF : hovered ? 0xFF69B0FF : 0xFF4C9AFF;
        guiGraphics.fill(knobX, knobY, knobX + knobWidth, knobY + knobHeight, knobColor);
        GuiCompat.renderOutline(guiGraphics, knobX, knobY, knobWidth, knobHeight, active ? 0x60FFFFFF : 0x20FFFFFF);
        // The label is centred near the top; the inline editor passes null so its text box takes
        // that place.
        if (message != null) {
            Font font = Minecraft.getInstance().font;
            guiGraphics.drawCenteredString(font, message, x + width / 2, y + 4, active ? 0xFFEAEAEA : 0xFF6C7A8B);
        }
    }

    private static void renderUiSliderInlineEdit(GuiGraphics guiGraphics, int x, int y, int width, int height, String value, int caret, boolean selectionAll, boolean active, double sliderValue, double defaultValue01) {
        // Track and knob are drawn in their inactive look, without a label, beneath the text box.
        renderUiSliderContents(guiGraphics, x, y, width, height, sliderValue, defaultValue01, null, false, false);
        Font font = Minecraft.getInstance().font;
        String raw = value != null ? value : "";
        // The box fits the text plus 12 pixels, never under 38 and otherwise at most the width
        // minus 32.
        int boxWidth = Mth.clamp(font.width(raw) + 12, 38, Math.max(38, width - 32));
        int boxHeight = Math.max(14, Math.min(16, height - 8));
        int boxX = x + Math.max(0, (width - boxWidth) / 2);
        int boxY = y + 2;
        guiGraphics.fill(boxX, boxY, boxX + boxWidth, boxY + boxHeight, active ? 0xB0101010 : 0x70101010);
        GuiCompat.renderOutline(guiGraphics, boxX, boxY, boxWidth, boxHeight, active ? 0xCC69B0FF : 0x60708090);
        int textX = boxX + Math.max(3, (boxWidth - font.width(raw)) / 2);
        int textY = boxY + Math.max(0, (boxHeight - font.lineHeight) / 2);
        // Select-all is shown as a highlight behind the text.
        if (selectionAll && !raw.isEmpty()) {
            int selectionWidth = Math.min(boxWidth - 10, font.width(raw));
            guiGraphics.fill(textX - 1, textY - 1, textX + selectionWidth + 1, textY + font.lineHeight, 0x904C8FD8);
        }
        guiGraphics.drawString(font, Component.literal(raw), textX, textY, active ? 0xFFFFFFFF : 0xFFB8C4D0, false);
        // The caret blinks with a 450 ms half period and is hidden while all text is selected; it
        // is a bar inside the text and an underline at the end.
        if (((System.currentTimeMillis() / 450L) % 2L) == 0 && !selectionAll) {
            int clampedCaret = Mth.clamp(caret, 0, raw.length());
            int caretX = textX + font.width(raw.substring(0, clampedCaret));
            if (clampedCaret < raw.length()) {
                guiGraphics.fill(caretX, textY - 1, caretX + 1, textY + font.lineHeight, 0xFFFFFFFF);
            } else {
                guiGraphics.fill(caretX, textY + font.lineHeight, caretX + Math.max(4, font.width("_")), textY + font.lineHeight + 1, 0xFFFFFFFF);
            }
        }
    }

    private static int moveInlineCaret(String value, int caret, int key) {
        int length = value != null ? value.length() : 0;
        // Home
        if (key == 74) return 0;
        // End
        if (key == 77) return length;
        // Left
        if (key == 80) return Math.max(0, caret - 1);
        // Right
        if (key == 79) return Math.min(length, caret + 1);
        // Any other key leaves the caret in place, clamped into the text.
        return Mth.clamp(caret, 0, length);
    }

    private static String inlineNumberKeyText(int key, boolean allowDecimal, boolean allowMinus) {
        String text = NumericKeyInput.text(key);
        // Returns null for a decimal point or minus that is not allowed, so nothing is inserted.
        if ((!allowDecimal && ".".equals(text)) || (!allowMinus && "-".equals(text))) return null;
        return text;
    }
}
