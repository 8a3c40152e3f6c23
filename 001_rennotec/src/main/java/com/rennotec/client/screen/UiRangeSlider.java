/*
 * Two-handle numeric range widget whose pair of values is read through the start and end suppliers
 * and written back as a pair through one BiConsumer, so the widget keeps no value state of its
 * own. Values map onto the track reversed: larger values sit further left, and the start handle is
 * kept at or above the end handle. A press on the track picks the nearer handle and drags it. A
 * press on one of the two value boxes above the track opens an inline text editor, which takes
 * keys until Enter, focus loss or an outside click commits it, or Escape drops it.
 */
package com.rennotec.client.screen;

import com.rennotec.client.compat.ClientScreenCompat;
import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.compat.GuiCompat;
import com.rennotec.client.compat.NumericKeyInput;
import com.rennotec.client.compat.SdlInputCompat;

import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class UiRangeSlider extends CompatAbstractWidget {
    private final float min;
    /**
     * Upper end of the track before it widens; the constructor keeps it at least 0.001 above min
     * so toT and fromT never divide by zero.
     */
    private final float baseMax;
    /**
     * Zero means no snapping; the constructor turns a negative step into zero.
     */
    private final float step;
    /**
     * Shapes the value-to-position curve; the constructor turns a non-positive exponent into 1, a
     * linear track.
     */
    private final float exponent;
    private final Supplier<Float> startGetter;
    private final Supplier<Float> endGetter;
    private final BiConsumer<Float, Float> setter;
    private final Supplier<Component> messageSupplier;
    private final Supplier<Float> defaultStartGetter;
    private final Supplier<Float> defaultEndGetter;

    private boolean pressedVisual;
    /**
     * Set on a button-0 press over the track and cleared on release; while it is non-null, drags
     * move this handle and its knob is drawn hot.
     */
    private Handle draggingHandle;

    private enum Handle {
        START,
        END
    }

    /**
     * Which value box is being typed into, or null when no edit is open; most key and mouse
     * handling branches on it.
     */
    private Handle editingHandle;
    private String inlineText = "";
    /**
     * Caret index into inlineText, from 0 to its length.
     */
    private int inlineCaret;
    /**
     * True right after an edit opens or the value is stepped; the next typed character, Backspace
     * or Delete then replaces the whole text.
     */
    private boolean inlineSelectionAll;
    /**
     * Eased pixel positions of the two knobs; they snap to their targets on the first render and
     * are lerped toward them afterwards.
     */
    private double animStartX;
    private double animEndX;
    private boolean animInitialized;

    public UiRangeSlider(
        int x,
        int y,
        int w,
        int h,
        float min,
        float max,
        float step,
        float exponent,
        Supplier<Float> startGetter,
        Supplier<Float> endGetter,
        BiConsumer<Float, Float> setter,
        Supplier<Component> messageSupplier
    ) {
        // Builds the slider without default suppliers.
        this(x, y, w, h, min, max, step, exponent, startGetter, endGetter, setter, messageSupplier, null, null);
    }

    public UiRangeSlider(
        int x,
        int y,
        int w,
        int h,
        float min,
        float max,
        float step,
        float exponent,
        Supplier<Float> startGetter,
        Supplier<Float> endGetter,
        BiConsumer<Float, Float> setter,
        Supplier<Component> messageSupplier,
        Supplier<Float> defaultStartGetter,
        Supplier<Float> defaultEndGetter
    ) {
        super(x, y, w, h, Component.empty());
        this.min = min;
        this.baseMax = Math.max(min + 0.001F, max);
        this.step = Math.max(0.0F, step);
        this.exponent = exponent > 0.0F ? exponent : 1.0F;
        this.startGetter = Objects.requireNonNull(startGetter, "startGetter");
        this.endGetter = Objects.requireNonNull(endGetter, "endGetter");
        this.setter = Objects.requireNonNull(setter, "setter");
        this.messageSupplier = messageSupplier;
        this.defaultStartGetter = defaultStartGetter;
        this.defaultEndGetter = defaultEndGetter;
    }

    /**
     * Null from the supplier reads as 0, and sanitizeValue then lifts it to min, so callers always
     * get a finite value at or above min.
     */
    private float getStart() {
        Float v = startGetter.get();
        return sanitizeValue(v != null ? v : 0.0F);
    }

    private float getEnd() {
        Float v = endGetter.get();
        return sanitizeValue(v != null ? v : 0.0F);
    }

    /**
     * Only a lower bound is applied here; values above baseMax pass through unchanged.
     */
    private float sanitizeValue(float v) {
        if (!Float.isFinite(v)) {
            return min;
        }
        return Math.max(min, v);
    }

    /**
     * The track widens to reach whichever stored value is larger, so a value typed beyond baseMax
     * still gets a handle inside the track instead of pinning at its edge.
     */
    private float sliderMax() {
        return Math.max(baseMax, Math.max(getStart(), getEnd()));
    }

    private float clampToSlider(float v) {
        return Mth.clamp(sanitizeValue(v), min, sliderMax());
    }

    /**
     * Snaps to the nearest multiple of step counted from zero, not from min: with step 0.5, 2.3
     * gives round(4.6) = 5, which becomes 2.5.
     */
    private float roundStep(float v) {
        if (step <= 0.0F) {
            return v;
        }
        return Math.round(v / step) * step;
    }

    /**
     * Normalises to 0..1 and applies the inverse power, so fromT undoes it inside the range. With
     * min 0, max 100 and exponent 2, v = 25 gives 0.25 and then t = 0.5; fromT(0.5) squares back
     * to 0.25, which is 25.
     */
    private float toT(float v) {
        float max = sliderMax();
        float vv = Mth.clamp((v - min) / (max - min), 0.0F, 1.0F);
        if (exponent == 1.0F) {
            return vv;
        }
        return (float) Math.pow(vv, 1.0 / exponent);
    }

    private float fromT(float t) {
        float max = sliderMax();
        float tt = Mth.clamp(t, 0.0F, 1.0F);
        if (exponent != 1.0F) {
            tt = (float) Math.pow(tt, exponent);
        }
        return min + tt * (max - min);
    }

    private int trackX() {
        return getX() + 8;
    }

    /**
     * The track is inset 8 pixels on each side, and its width stays at least 1 for very narrow
     * widgets.
     */
    private int trackW() {
        return Math.max(1, getWidth() - 16);
    }

    /**
     * Uses 1 - t, so min lands at the right end and the slider max at the left. For a widget 116
     * wide, trackW is 100, and t = 0.5 puts the handle 58 pixels from the widget's left edge.
     */
    private int handleXForValue(float v) {
        float t = toT(v);
        return trackX() + Math.round((1.0F - t) * trackW());
    }

    /**
     * Inverse of handleXForValue: the mouse x becomes a reversed fraction of the track and then a
     * value, which is clamped to min..sliderMax before step rounding.
     */
    private float valueForMouse(double mx) {
        double t = 1.0 - ((mx - trackX()) / Math.max(1.0, trackW()));
        float v = fromT((float) t);
        return roundStep(clampToSlider(v));
    }

    /**
     * Compares pixel distances to the target handle positions, not to the eased ones that are
     * drawn.
     */
    private Handle pickHandle(double mx) {
        int sx = handleXForValue(getStart());
        int ex = handleXForValue(getEnd());
        double ds = Math.abs(mx - sx);
        double de = Math.abs(mx - ex);
        // Equal distance, e.g. both handles on the same pixel, picks END when the cursor is at
        // or right of it.
        if (ds == de) {
            return mx >= sx ? Handle.END : Handle.START;
        }
        return ds < de ? Handle.START : Handle.END;
    }

    /**
     * The dragged handle cannot cross the other one; it stops at that handle's value, which keeps
     * start at or above end. Both values go to the setter on every call, even when they are
     * unchanged.
     */
    private void applyDrag(double mx, Handle handle) {
        float start = getStart();
        float end = getEnd();
        float next = valueForMouse(mx);
        if (handle == Handle.END) {
            end = Math.min(next, start);
        } else {
            start = Math.max(next, end);
        }
        setter.accept(start, end);
    }

    /**
     * Unlike a drag, a typed value is not clamped to the slider max, only lifted to min and
     * step-rounded, so typing can widen the track through sliderMax. The same non-crossing rule as
     * in applyDrag holds.
     */
    private void applyTypedValue(Handle handle, float value) {
        float start = getStart();
        float end = getEnd();
        float next = roundStep(sanitizeValue(value));
        if (handle == Handle.START) {
            start = Math.max(next, end);
        } else if (handle == Handle.END) {
            end = Math.min(next, start);
        }
        setter.accept(start, end);
    }

    /**
     * Falls back to both values with one decimal joined by an arrow when there is no supplier or
     * the supplier returns null.
     */
    private Component sliderMessage() {
        if (messageSupplier != null) {
            Component c = messageSupplier.get();
            if (c != null) {
                return c;
            }
        }
        float start = getStart();
        float end = getEnd();
        return Component.literal(String.format(Locale.ROOT, "%.1f -> %.1f", start, end));
    }

    /**
     * Order matters: a button-0 click outside while editing commits before anything else, and a
     * click inside but off the boxes while editing also commits instead of starting a drag; both
     * cases consume the event.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event != null && editingHandle != null && SdlInputCompat.legacyMouseButton(event) == 0 && !isMouseOver(event.x(), event.y())) {
            return commitInlineEdit();
        }
        if (event != null && active && visible && SdlInputCompat.legacyMouseButton(event) == 0 && isMouseOver(event.x(), event.y())) {
            // Clicking the other box while editing commits the first edit and then opens the
            // second; a click on the box already being edited restarts it only on a double click,
            // which reloads the stored value and selects all.
            Handle boxHandle = handleForValueBox(event.x(), event.y());
            if (boxHandle != null) {
                if (editingHandle != null && editingHandle != boxHandle) {
                    commitInlineEdit();
                    beginInlineEdit(boxHandle);
                } else if (doubleClick || editingHandle == null) {
                    beginInlineEdit(boxHandle);
                }
                return true;
            }
            if (editingHandle != null) {
                return commitInlineEdit();
            }
            // The drag is applied on the press itself, so a click on the track jumps the nearer
            // handle to the cursor.
            pressedVisual = true;
            draggingHandle = pickHandle(event.x());
            applyDrag(event.x(), draggingHandle);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Drag state is cleared on any button-0 release, wherever the cursor is, so mouseDragged
        // stops moving a handle once the button is up.
        if (event != null && SdlInputCompat.legacyMouseButton(event) == 0) {
            pressedVisual = false;
            draggingHandle = null;
        }
        return super.mouseReleased(event);
    }

    /**
     * Drags are swallowed while a value box is being edited.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (editingHandle != null) {
            return true;
        }
        if (event != null && active && visible && draggingHandle != null) {
            applyDrag(event.x(), draggingHandle);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        boolean hovered = isMouseOver(mouseX, mouseY);

        // Drawing assumes start is the larger value; swapping here keeps the picture consistent if
        // the stored pair arrives reversed.
        float start = getStart();
        float end = getEnd();
        if (start < end) {
            float tmp = start;
            start = end;
            end = tmp;
        }

        int tx = trackX();
        int tw = trackW();
        int th = 3;
        // The 3-pixel track sits 4 pixels above the widget's bottom edge, below the value boxes.
        int ty = y + h - 4;

        guiGraphics.fill(tx, ty, tx + tw, ty + th, active ? 0x66383838 : 0x30303030);
        int startX = Mth.clamp(handleXForValue(start), tx, tx + tw);
        int endX = Mth.clamp(handleXForValue(end), tx, tx + tw);
        if (!animInitialized) {
            animStartX = startX;
            animEndX = endX;
            animInitialized = true;
        } else {
            // Fraction of the remaining gap closed each frame: easing from 100 toward 120 at 0.32
            // gives 106.4 on the next frame; the fraction is larger while dragging so the knob
            // follows the cursor closely.
            double speed = draggingHandle != null ? 0.62 : (hovered ? 0.45 : 0.32);
            animStartX = Mth.lerp(speed, animStartX, startX);
            animEndX = Mth.lerp(speed, animEndX, endX);
        }

        int renderStartX = Mth.clamp((int) Math.round(animStartX), tx, tx + tw);
        int renderEndX = Mth.clamp((int) Math.round(animEndX), tx, tx + tw);
        // Min and max keep the highlight's ends ordered whatever the eased positions are.
        int rangeX0 = Math.min(renderStartX, renderEndX);
        int rangeX1 = Math.max(renderStartX, renderEndX);
        guiGraphics.fill(rangeX0, ty, rangeX1, ty + th, active ? 0xFF4C9AFF : 0x40305078);

        int knobW = 6;
        int knobH = 7;
        // Knobs are centred horizontally on the eased positions and start 2 pixels above the
        // track.
        int knobY = ty - 2;
        drawKnob(
            guiGraphics,
            renderStartX - knobW / 2,
            knobY,
            knobW,
            knobH,
            active,
            hovered || draggingHandle == Handle.START
        );
        drawKnob(
            guiGraphics,
            renderEndX - knobW / 2,
            knobY,
            knobW,
            knobH,
            active,
            hovered || draggingHandle == Handle.END
        );
        int textColor = active ? 0xFFEAEAEA : 0xFF8FA0B3;
        renderValueBox(guiGraphics, Handle.START, x, y, w, textColor);
        renderArrow(guiGraphics, x, y, w, textColor);
        renderValueBox(guiGraphics, Handle.END, x, y, w, textColor);
    }

    /**
     * Half of the width left after 30 pixels, held between 38 and 54: a widget 100 wide gives 35,
     * raised to 38.
     */
    private int valueBoxWidth() {
        return Math.max(38, Math.min(54, (getWidth() - 30) / 2));
    }

    private int valueBoxGap() {
        return 20;
    }

    /**
     * Both boxes and the 20-pixel gap are centred in the widget; for a width of 150 each box is 54
     * wide, the pair spans 128, START begins at x + 11 and END at x + 85.
     */
    private int valueBoxX(Handle handle) {
        int bw = valueBoxWidth();
        int gap = valueBoxGap();
        int total = bw * 2 + gap;
        int left = getX() + Math.max(0, (getWidth() - total) / 2);
        return handle == Handle.START ? left : left + bw + gap;
    }

    private int valueBoxY() {
        return getY() + 1;
    }

    private int valueBoxHeight() {
        return 14;
    }

    /**
     * One decimal in the root locale, so the decimal separator is always a dot and
     * Float.parseFloat can read the text back.
     */
    private String valueText(Handle handle) {
        float v = handle == Handle.START ? getStart() : getEnd();
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /**
     * Hit test with inclusive edges; returns null when the point lies in neither box.
     */
    private Handle handleForValueBox(double mx, double my) {
        for (Handle handle : Handle.values()) {
            int bx = valueBoxX(handle);
            int by = valueBoxY();
            int bw = valueBoxWidth();
            int bh = valueBoxHeight();
            if (mx >= bx && mx <= bx + bw && my >= by && my <= by + bh) {
                return handle;
            }
        }
        return null;
    }

    private void renderArrow(GuiGraphics g, int x, int y, int w, int textColor) {
        Font font = Minecraft.getInstance().font;
        String arrow = "\u2192";
        // Centred on the widget, which places the arrow in the gap between the two boxes.
        int ax = getX() + (getWidth() / 2) - (font.width(arrow) / 2);
        int ay = valueBoxY() + Math.max(0, (valueBoxHeight() - font.lineHeight) / 2);
        g.drawString(font, Component.literal(arrow), ax, ay, active ? textColor : 0xFF6C7A8B, false);
    }

    private void renderValueBox(GuiGraphics g, Handle handle, int x, int y, int w, int textColor) {
        Font font = Minecraft.getInstance().font;
        int bx = valueBoxX(handle);
        int by = valueBoxY();
        int bw = valueBoxWidth();
        int bh = valueBoxHeight();

        boolean editing = editingHandle == handle;
        if (editing) {
            g.fill(bx, by, bx + bw, by + bh, 0xB0101010);
            GuiCompat.renderOutline(g, bx, by, bw, bh, 0xCC9FD5FF);
        } else {
            g.fill(bx, by, bx + bw, by + bh, active ? 0x24101010 : 0x18101010);
        }

        String text = editing ? inlineText : valueText(handle);
        // Text is centred, but kept at least 3 pixels from the box's left edge when it is wider
        // than the box.
        int tx = bx + Math.max(3, (bw - font.width(text)) / 2);
        int ty = by + Math.max(0, (bh - font.lineHeight) / 2);
        if (editing && inlineSelectionAll && !text.isEmpty()) {
            // The select-all highlight is capped at the box width minus 6 pixels.
            int sw = Math.min(bw - 6, font.width(text));
            g.fill(tx - 1, ty - 1, tx + sw + 1, ty + font.lineHeight, 0x904C8FD8);
        }
        g.drawString(font, Component.literal(text), tx, ty, editing || active ? 0xFFFFFFFF : textColor, false);

        // The caret blinks in 450 ms phases and is hidden while the whole text is selected; inside
        // the text it is a thin bar, and at the end it is an underline at least 4 pixels wide.
        if (editing && !inlineSelectionAll && ((System.currentTimeMillis() / 450L) % 2L == 0L)) {
            int caret = Mth.clamp(inlineCaret, 0, text.length());
            int cx = tx + font.width(text.substring(0, caret));
            if (caret < text.length()) {
                g.fill(cx, ty - 1, cx + 1, ty + font.lineHeight, 0xFFFFFFFF);
            } else {
                g.fill(cx, ty + font.lineHeight, cx + Math.max(4, font.width("_")), ty + font.lineHeight + 1, 0xFFFFFFFF);
            }
        }
    }

    /**
     * Prefills the current value with every character selected, and makes this widget the screen's
     * focused element so key events reach keyPressed.
     */
    private void beginInlineEdit(Handle handle) {
        editingHandle = handle;
        inlineText = valueText(handle);
        inlineCaret = inlineText.length();
        inlineSelectionAll = true;
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && ClientScreenCompat.screen(mc) != null) {
            ClientScreenCompat.screen(mc).setFocused(this);
        }
        setFocused(true);
    }

    /**
     * Text that still equals the formatted stored value is not applied again, so opening and
     * closing an edit does not round the stored value to one decimal. Unparseable or non-finite
     * text is dropped without change. editingHandle is cleared before setFocused(false), so the
     * override passes that call to super instead of committing again.
     */
    private boolean commitInlineEdit() {
        if (editingHandle != null && !inlineText.equals(valueText(editingHandle))) {
            try {
                float v = Float.parseFloat(inlineText.trim());
                if (Float.isFinite(v)) {
                    applyTypedValue(editingHandle, v);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        editingHandle = null;
        inlineSelectionAll = false;
        setFocused(false);
        return true;
    }

    /**
     * Losing focus mid-edit commits the text; the commit then calls back here with editingHandle
     * null, and that call reaches super.
     */
    @Override
    public void setFocused(boolean focused) {
        if (!focused && editingHandle != null) {
            commitInlineEdit();
        } else {
            super.setFocused(focused);
        }
    }

    /**
     * While editing, every key is consumed, including keys that change nothing, so none of them
     * reach other handlers.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (editingHandle == null || event == null) {
            return super.keyPressed(event);
        }
        int key = event.key();
        // Enter / keypad Enter
        if (key == 40 || key == 88) {
            return commitInlineEdit();
        }
        // Escape
        if (key == 41) {
            // Escape drops the typed text without applying it.
            editingHandle = null;
            inlineSelectionAll = false;
            setFocused(false);
            return true;
        }
        // Left arrow
        if (key == 80) {
            inlineSelectionAll = false;
            inlineCaret = Math.max(0, inlineCaret - 1);
            return true;
        }
        // Right arrow
        if (key == 79) {
            inlineSelectionAll = false;
            inlineCaret = Math.min(inlineText.length(), inlineCaret + 1);
            return true;
        }
        // Home
        if (key == 74) {
            inlineSelectionAll = false;
            inlineCaret = 0;
            return true;
        }
        // End
        if (key == 77) {
            inlineSelectionAll = false;
            inlineCaret = inlineText.length();
            return true;
        }
        // Up / down arrow step the value
        if (key == 82 || key == 81) {
            try {
                // Blank text steps from the stored value; unparseable text stays as it is, but the
                // key is still consumed.
                float current = inlineText.isBlank()
                    ? (editingHandle == Handle.START ? getStart() : getEnd())
                    : Float.parseFloat(inlineText.trim());
                // Steps by step, or by 0.1 when step is zero; the result is lifted to min, rounded
                // and shown with one decimal, so 2.0 with step 0.5 becomes 2.5 on Up.
                float delta = step > 0.0F ? step : 0.1F;
                current += key == 82 ? delta : -delta;
                inlineText = String.format(Locale.ROOT, "%.1f", roundStep(sanitizeValue(current)));
                inlineCaret = inlineText.length();
                inlineSelectionAll = true;
            } catch (NumberFormatException ignored) {
            }
            return true;
        }
        // Backspace
        if (key == 42) {
            // With the whole text selected, Backspace and Delete both clear it.
            if (inlineSelectionAll) {
                inlineText = "";
                inlineCaret = 0;
                inlineSelectionAll = false;
            } else if (inlineCaret > 0 && !inlineText.isEmpty()) {
                // Removes the character before the caret and moves the caret back by one.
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
                // Removes the character after the caret; the caret index stays where it is.
                inlineText = inlineText.substring(0, inlineCaret) + inlineText.substring(inlineCaret + 1);
            }
            return true;
        }
        // Text that NumericKeyInput returns for the key is inserted at the caret, after clearing
        // the whole text when it is all selected; a null result changes nothing.
        String s = inlineNumberKeyText(key);
        if (s != null) {
            if (inlineSelectionAll) {
                inlineText = "";
                inlineCaret = 0;
                inlineSelectionAll = false;
            }
            inlineText = inlineText.substring(0, inlineCaret) + s + inlineText.substring(inlineCaret);
            inlineCaret += s.length();
        }
        return true;
    }

    private static String inlineNumberKeyText(int key) {
        return NumericKeyInput.text(key);
    }

    /**
     * Hot knobs, hovered or dragged, get a different fill, while an inactive widget uses one muted
     * fill regardless.
     */
    private static void drawKnob(GuiGraphics g, int x, int y, int w, int h, boolean active, boolean hot) {
        int bg = !active ? 0x605A626B : (hot ? 0xFF73BCFF : 0xFF4C9AFF);
        g.fill(x, y, x + w, y + h, bg);
        GuiCompat.renderOutline(g, x, y, w, h, active ? 0xCC9FD5FF : 0x40808080);
    }

    /**
     * Adds nothing to narration.
     */
    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
    }
}
