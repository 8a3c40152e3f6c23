/*
 * Renders a two-handle range control whose values are read from getters on every use and written
 * back only through a single setter call carrying both ends. The track runs right to left:
 * handleXForValue and valueForMouse put larger values toward the left, and applyDrag and
 * applyTypedValue keep start at or above end, so START is the upper bound. A press either picks
 * the nearer handle for dragging or opens an inline text editor on one of the two value boxes
 * above the track. Key input then edits that text until it is committed or cancelled. Drawn handle
 * positions are carried between frames and moved toward their targets.
 */
package com.rennotec.client.screen;

import java.util.Locale;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_6382;

@Environment(EnvType.CLIENT)
public final class GlassyRangeSlider extends class_339 {

    @Environment(EnvType.CLIENT)
    private enum Handle { START, END }

    private final float min;
    /**
     * baseMax is at least min + 0.001, so the (max - min) divisor in toT and fromT is never zero;
     * sliderMax can still grow past it.
     */
    private final float baseMax;
    /**
     * A step of zero or less disables rounding in roundStep.
     */
    private final float step;
    /**
     * An exponent of zero or less falls back to 1, which gives a linear mapping.
     */
    private final float exponent;
    private final Supplier<Float> startGetter;
    private final Supplier<Float> endGetter;
    private final BiConsumer<Float, Float> setter;
    private final Supplier<class_2561> messageSupplier;
    private final Supplier<Float> defaultStartGetter;
    private final Supplier<Float> defaultEndGetter;

    private boolean pressedVisual = false;
    /**
     * draggingHandle is set by a track press and cleared on release. editingHandle is non-null
     * exactly while a value box is being edited, and drags are ignored during that time.
     */
    private Handle draggingHandle = null;
    private Handle editingHandle = null;
    /**
     * inlineText is the edit buffer and inlineCaret is a character index into it.
     * inlineSelectionAll marks the whole text as selected, so the next digit or deletion replaces
     * it.
     */
    private String inlineText = "";
    private int inlineCaret = 0;
    private boolean inlineSelectionAll = false;
    /**
     * These are the drawn handle x positions, kept across frames; animInitialized makes the first
     * frame snap straight to the targets.
     */
    private double animStartX;
    private double animEndX;
    private boolean animInitialized = false;

    public GlassyRangeSlider(int x, int y, int w, int h,
                             float min, float max, float step, float exponent,
                             Supplier<Float> startGetter, Supplier<Float> endGetter,
                             BiConsumer<Float, Float> setter, Supplier<class_2561> messageSupplier) {
        this(x, y, w, h, min, max, step, exponent, startGetter, endGetter, setter, messageSupplier, null, null);
    }

    public GlassyRangeSlider(int x, int y, int w, int h,
                             float min, float max, float step, float exponent,
                             Supplier<Float> startGetter, Supplier<Float> endGetter,
                             BiConsumer<Float, Float> setter, Supplier<class_2561> messageSupplier,
                             Supplier<Float> defaultStartGetter, Supplier<Float> defaultEndGetter) {
        super(x, y, w, h, class_2561.method_43473());
        this.min = min;
        this.baseMax = Math.max(min + 0.001f, max);
        this.step = Math.max(0.0f, step);
        this.exponent = exponent > 0 ? exponent : 1.0f;
        // The three required callbacks fail fast with a NullPointerException that names the
        // argument.
        this.startGetter = Objects.requireNonNull(startGetter, "startGetter");
        this.endGetter = Objects.requireNonNull(endGetter, "endGetter");
        this.setter = Objects.requireNonNull(setter, "setter");
        this.messageSupplier = messageSupplier;
        this.defaultStartGetter = defaultStartGetter;
        this.defaultEndGetter = defaultEndGetter;
    }

    private float getStart() {
        Float v = this.startGetter.get();
        // A null from the getter reads as 0, which sanitizeValue raises to min when min is
        // positive.
        return this.sanitizeValue(v == null ? 0.0f : v.floatValue());
    }

    private float getEnd() {
        Float v = this.endGetter.get();
        return this.sanitizeValue(v == null ? 0.0f : v.floatValue());
    }

    private float sanitizeValue(float value) {
        // NaN and infinities become min, and anything below min is raised to it; no upper bound is
        // applied here.
        if (!Float.isFinite(value)) return this.min;
        return Math.max(this.min, value);
    }

    private float sliderMax() {
        // The top of the scale stretches to cover the current values, so a value stored above max
        // still maps onto the track instead of past its end.
        return Math.max(this.baseMax, Math.max(this.getStart(), this.getEnd()));
    }

    private float clampToSlider(float value) {
        return class_3532.method_15363(this.sanitizeValue(value), this.min, this.sliderMax());
    }

    private float roundStep(float value) {
        if (this.step <= 0.0f) return value;
        // With step 0.5, the value 2.26 gives 2.26 / 0.5 = 4.52, which rounds to 5 and yields 2.5.
        return (float)Math.round(value / this.step) * this.step;
    }

    private float toT(float value) {
        float max = this.sliderMax();
        // Turns a value into a 0..1 fraction and then applies the inverse of the exponent. With
        // min 0, max 10 and exponent 2, the value 2.5 gives 0.25 and then 0.25^(1/2) = 0.5.
        float v = class_3532.method_15363((value - this.min) / (max - this.min), 0.0f, 1.0f);
        if ((double)this.exponent == 1.0) return v;
        return (float)Math.pow((double)v, 1.0 / (double)this.exponent);
    }

    private float fromT(float t) {
        float max = this.sliderMax();
        float tt = class_3532.method_15363(t, 0.0f, 1.0f);
        // This is the inverse of toT: with the same settings, t = 0.5 squared is 0.25, and 0 +
        // 0.25 * 10 gives 2.5.
        if ((double)this.exponent != 1.0) tt = (float)Math.pow((double)tt, (double)this.exponent);
        return this.min + tt * (max - this.min);
    }

    private int trackX() { return this.method_46426() + 8; }
    /**
     * The track is inset 8 pixels on each side and is at least 1 pixel wide, so dividing by trackW
     * stays valid.
     */
    private int trackW() { return Math.max(1, this.method_25368() - 16); }
    private int handleXForValue(float v) {
        float t = this.toT(v);
        // A fraction of 1 lands at trackX, so the largest value sits at the left end.
        return this.trackX() + Math.round((float)(1.0f - t) * (float)this.trackW());
    }

    private float valueForMouse(double mouseX) {
        // This inverts handleXForValue. With trackX = x + 8 and trackW = 100, a mouse at x + 33
        // gives t = 1 - 25/100 = 0.75. The value is then passed through clampToSlider and snapped
        // to step.
        double t = 1.0 - (mouseX - (double)this.trackX()) / (double)Math.max(1, this.trackW());
        float v = this.fromT((float)t);
        return this.roundStep(this.clampToSlider(v));
    }

    private Handle pickHandle(double mouseX) {
        int sx = this.handleXForValue(this.getStart());
        int ex = this.handleXForValue(this.getEnd());
        double ds = Math.abs((double)mouseX - (double)sx);
        double de = Math.abs((double)mouseX - (double)ex);
        // On a tie, such as both handles on one pixel, a click at or right of start takes END
        // and a click left of it takes START.
        if (ds == de) return mouseX >= (double)sx ? Handle.END : Handle.START;
        return ds < de ? Handle.START : Handle.END;
    }

    private void applyDrag(double mouseX, Handle handle) {
        float start = this.getStart();
        float end = this.getEnd();
        float v = this.valueForMouse(mouseX);
        // END can never be dragged above start and START never below end, so the handles stop
        // against each other instead of crossing. The setter receives both values even though only
        // one moved.
        if (handle == Handle.END) {
            end = Math.min(v, start);
        } else {
            start = Math.max(v, end);
        }
        this.setter.accept(Float.valueOf(start), Float.valueOf(end));
    }

    private void applyTypedValue(Handle handle, float value) {
        float start = this.getStart();
        float end = this.getEnd();
        // Unlike applyDrag, the typed value is not limited by sliderMax. A typed START above the
        // current top therefore raises the scale on the next read.
        float rounded = this.roundStep(this.sanitizeValue(value));
        if (handle == Handle.START) {
            start = Math.max(rounded, end);
        } else if (handle == Handle.END) {
            end = Math.min(rounded, start);
        }
        this.setter.accept(Float.valueOf(start), Float.valueOf(end));
    }

    private class_2561 sliderMessage() {
        // A supplied non-null message wins. Otherwise both values are shown with one decimal, such
        // as "7.5 -> 2.0".
        if (this.messageSupplier != null) {
            class_2561 message = this.messageSupplier.get();
            if (message != null) return message;
        }
        float start = this.getStart();
        float end = this.getEnd();
        return class_2561.method_43470(String.format(Locale.ROOT, "%.1f -> %.1f", Float.valueOf(start), Float.valueOf(end)));
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // While a box is being edited, a press outside the widget commits the typed text and is
        // reported as handled.
        if (click != null && this.editingHandle != null && click.method_74245() == 0
                && !this.method_25405(click.comp_4798(), click.comp_4799())) {
            return this.commitInlineEdit();
        }
        if (click != null && this.field_22763 && this.field_22764 && click.method_74245() == 0 && this.method_25405(click.comp_4798(), click.comp_4799())) {
            Handle editHandle = this.handleForValueBox(click.comp_4798(), click.comp_4799());
            if (editHandle != null) {
                // Pressing the other box while editing commits the first edit and opens the
                // second. A single press on the box already being edited changes nothing, while a
                // double press restarts it with the current value fully selected.
                if (this.editingHandle != null && this.editingHandle != editHandle) {
                    this.commitInlineEdit();
                    this.beginInlineEdit(editHandle);
                } else if (doubled || this.editingHandle == null) {
                    this.beginInlineEdit(editHandle);
                }
                return true;
            }
            // A press on the track while editing only commits; no drag starts until the next
            // press.
            if (this.editingHandle != null) return this.commitInlineEdit();

            // The nearer handle jumps to the press position at once, and method_25403 keeps moving
            // that same handle until release.
            this.pressedVisual = true;
            this.draggingHandle = this.pickHandle(click.comp_4798());
            this.applyDrag(click.comp_4798(), this.draggingHandle);
            return true;
        }
        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (click != null && click.method_74245() == 0) {
            this.pressedVisual = false;
            this.draggingHandle = null;
        }
        return super.method_25406(click);
    }

    @Override
    public boolean method_25403(class_11909 click, double dragX, double dragY) {
        // Drag events are reported as handled but ignored while a value box is being edited.
        if (this.editingHandle != null) return true;
        if (click != null && this.field_22763 && this.field_22764 && this.draggingHandle != null) {
            this.applyDrag(click.comp_4798(), this.draggingHandle);
            return true;
        }
        return super.method_25403(click, dragX, dragY);
    }

    @Override
    protected void method_48579(class_332 graphics, int mouseX, int mouseY, float delta) {
        int x = this.method_46426();
        int y = this.method_46427();
        int w = this.method_25368();
        int h = this.method_25364();
        boolean over = this.method_25405(mouseX, mouseY);
        float start = this.getStart();
        float end = this.getEnd();
        // Drawing does not rely on the stored pair keeping start at or above end, so the two are
        // swapped if needed.
        if (start < end) { float tmp = start; start = end; end = tmp; }

        int tx = this.trackX();
        int tw = this.trackW();
        int th = 3;
        // The 3-pixel track sits 4 pixels above the bottom edge, which leaves the top of the
        // widget for the value boxes.
        int ty = y + h - 4;
        graphics.method_25294(tx, ty, tx + tw, ty + th, this.field_22763 ? 0x66383838 : 0x30303030);

        int startX = class_3532.method_15340(this.handleXForValue(start), tx, tx + tw);
        int endX = class_3532.method_15340(this.handleXForValue(end), tx, tx + tw);
        if (!this.animInitialized) {
            this.animStartX = startX;
            this.animEndX = endX;
            this.animInitialized = true;
        } else {
            // Each frame the drawn positions are blended toward the targets through method_16436.
            // The factor is larger while dragging (0.62) than when over is true (0.45) or false
            // (0.32), so drags follow the pointer most closely.
            double smooth = this.draggingHandle != null ? 0.62 : (over ? 0.45 : 0.32);
            this.animStartX = class_3532.method_16436(smooth, this.animStartX, startX);
            this.animEndX = class_3532.method_16436(smooth, this.animEndX, endX);
        }
        int renderStartX = class_3532.method_15340((int)Math.round(this.animStartX), tx, tx + tw);
        int renderEndX = class_3532.method_15340((int)Math.round(this.animEndX), tx, tx + tw);
        // The filled segment spans between the two drawn handles, whichever order they are in.
        int rangeX0 = Math.min(renderStartX, renderEndX);
        int rangeX1 = Math.max(renderStartX, renderEndX);
        graphics.method_25294(rangeX0, ty, rangeX1, ty + th, this.field_22763 ? 0xff4c9aff : 0x40305078);

        int knobW = 6;
        int knobH = 7;
        int knobY = ty - 2;
        // knobW / 2 centres each 6-pixel knob on its position. Both knobs get the active look
        // while over is true; otherwise only the knob being dragged does.
        this.drawKnob(graphics, renderStartX - knobW / 2, knobY, knobW, knobH, this.field_22763, over || this.draggingHandle == Handle.START);
        this.drawKnob(graphics, renderEndX - knobW / 2, knobY, knobW, knobH, this.field_22763, over || this.draggingHandle == Handle.END);
        int textColor = this.field_22763 ? 0xffeaeaea : 0xff8fa0b3;
        this.renderValueBox(graphics, Handle.START, x, y, w, textColor);
        this.renderArrow(graphics, x, y, w, textColor);
        this.renderValueBox(graphics, Handle.END, x, y, w, textColor);
    }
    private int valueBoxWidth() {
        // Each box is half of the width minus 30, kept within 38..54; for w = 120 that gives 45.
        return Math.max(38, Math.min(54, (this.method_25368() - 30) / 2));
    }

    private int valueBoxGap() {
        return 20;
    }

    private int valueBoxX(Handle handle) {
        int width = this.valueBoxWidth();
        int gap = this.valueBoxGap();
        int total = width * 2 + gap;
        // The two boxes and the 20-pixel gap are centred as a group, and the arrow is drawn in the
        // gap. For w = 120 the total is 110, so START begins at x + 5 and END at x + 70.
        int left = this.method_46426() + Math.max(0, (this.method_25368() - total) / 2);
        return handle == Handle.START ? left : left + width + gap;
    }

    private int valueBoxY() {
        return this.method_46427() + 1;
    }

    private int valueBoxHeight() {
        return 14;
    }

    private String valueText(Handle handle) {
        float value = handle == Handle.START ? this.getStart() : this.getEnd();
        // Uses one decimal place with Locale.ROOT, so the decimal separator is always a dot, which
        // Float.parseFloat accepts on commit.
        return String.format(Locale.ROOT, "%.1f", Float.valueOf(value));
    }

    private Handle handleForValueBox(double mouseX, double mouseY) {
        for (Handle handle : Handle.values()) {
            int bx = this.valueBoxX(handle);
            int by = this.valueBoxY();
            int bw = this.valueBoxWidth();
            int bh = this.valueBoxHeight();
            // Bounds are inclusive on all four edges. A press in the gap between the boxes returns
            // null and is then handled as a track press.
            if (mouseX >= (double)bx && mouseX <= (double)(bx + bw) && mouseY >= (double)by && mouseY <= (double)(by + bh)) {
                return handle;
            }
        }
        return null;
    }

    private void renderArrow(class_332 graphics, int x, int y, int w, int textColor) {
        class_310 mc = class_310.method_1551();
        String arrow = "\u2192";
        int ax = this.method_46426() + this.method_25368() / 2 - mc.field_1772.method_1727(arrow) / 2;
        int ay = this.valueBoxY() + Math.max(0, (this.valueBoxHeight() - mc.field_1772.field_2000) / 2);
        graphics.method_51439(mc.field_1772, class_2561.method_43470(arrow), ax, ay, this.field_22763 ? textColor : 0xff6c7a8b, false);
    }

    private void renderValueBox(class_332 graphics, Handle handle, int x, int y, int w, int textColor) {
        class_310 mc = class_310.method_1551();
        int bx = this.valueBoxX(handle);
        int by = this.valueBoxY();
        int bw = this.valueBoxWidth();
        int bh = this.valueBoxHeight();
        boolean editing = this.editingHandle == handle;
        if (editing) {
            graphics.method_25294(bx, by, bx + bw, by + bh, 0xb0101010);
            graphics.method_73198(bx, by, bw, bh, 0xcc9fd5ff);
        } else {
            graphics.method_25294(bx, by, bx + bw, by + bh, this.field_22763 ? 0x24101010 : 0x18101010);
        }
        String text = editing ? this.inlineText : this.valueText(handle);
        // Text is centred in the box but kept at least 3 pixels from its left edge, so wide text
        // runs out to the right.
        int tx = bx + Math.max(3, (bw - mc.field_1772.method_1727(text)) / 2);
        int ty = by + Math.max(0, (bh - mc.field_1772.field_2000) / 2);
        if (editing && this.inlineSelectionAll && !text.isEmpty()) {
            // The selection highlight is capped at the box width minus 6.
            int selW = Math.min(bw - 6, mc.field_1772.method_1727(text));
            graphics.method_25294(tx - 1, ty - 1, tx + selW + 1, ty + mc.field_1772.field_2000, 0x904c8fd8);
        }
        graphics.method_51439(mc.field_1772, class_2561.method_43470(text), tx, ty, !editing && !this.field_22763 ? textColor : 0xffffffff, false);
        // The caret is drawn for 450 ms and hidden for the next 450 ms. Inside the text it is a
        // vertical bar; at the end of the text it is an underline at least 4 pixels wide.
        if (editing && !this.inlineSelectionAll && (System.currentTimeMillis() / 450L) % 2L == 0L) {
            int caret = class_3532.method_15340(this.inlineCaret, 0, text.length());
            int cx = tx + mc.field_1772.method_1727(text.substring(0, caret));
            if (caret < text.length()) {
                graphics.method_25294(cx, ty - 1, cx + 1, ty + mc.field_1772.field_2000, 0xffffffff);
            } else {
                int underlineW = Math.max(4, mc.field_1772.method_1727("_"));
                graphics.method_25294(cx, ty + mc.field_1772.field_2000, cx + underlineW, ty + mc.field_1772.field_2000 + 1, 0xffffffff);
            }
        }
    }

    private void beginInlineEdit(Handle handle) {
        this.editingHandle = handle;
        // The editor starts from the displayed value, fully selected, with the caret at the end.
        // The widget is then handed to field_1755.method_25395 when both exist, and
        // method_25365(true) is called.
        this.inlineText = this.valueText(handle);
        this.inlineCaret = this.inlineText.length();
        this.inlineSelectionAll = true;
        class_310 mc = class_310.method_1551();
        if (mc != null && mc.field_1755 != null) mc.field_1755.method_25395(this);
        this.method_25365(true);
    }

    private boolean commitInlineEdit() {
        if (this.editingHandle != null) {
            try {
                // The text is trimmed before parsing. An unparsable or non-finite entry leaves the
                // stored values unchanged but still ends the edit.
                float value = Float.parseFloat(this.inlineText.trim());
                if (Float.isFinite(value)) this.applyTypedValue(this.editingHandle, value);
            }
            catch (NumberFormatException ignored) {
                // Invalid input keeps the previous value.
            }
        }
        // editingHandle must be cleared before method_25365(false), or the override below would
        // call back into this method.
        this.editingHandle = null;
        this.inlineSelectionAll = false;
        this.method_25365(false);
        return true;
    }

    @Override
    public void method_25365(boolean focused) {
        // Losing focus during an edit commits it. The nested call from commitInlineEdit reaches
        // super because editingHandle is already null by then.
        if (!focused && this.editingHandle != null) {
            this.commitInlineEdit();
            return;
        }
        super.method_25365(focused);
    }

    @Override
    public boolean method_25404(class_11908 input) {
        if (this.editingHandle != null && input != null) {
            int key = input.comp_4795();
            // Keys 257 and 335 commit. Key 256 drops the typed text without applying it, and it
            // clears editingHandle first so the following method_25365(false) does not commit.
            if (key == 257 || key == 335) return this.commitInlineEdit();
            if (key == 256) {
                this.editingHandle = null;
                this.inlineSelectionAll = false;
                this.method_25365(false);
                return true;
            }
            // Caret keys cancel the whole-text selection. 263 and 262 move one character within
            // 0..length, 268 jumps to the start and 269 to the end.
            if (key == 263 || key == 262 || key == 268 || key == 269) {
                this.inlineSelectionAll = false;
                int len = this.inlineText.length();
                this.inlineCaret = switch (key) {
                    case 263: yield Math.max(0, this.inlineCaret - 1);
                    case 262: yield Math.min(len, this.inlineCaret + 1);
                    case 268: yield 0;
                    default: yield len;
                };
                return true;
            }
            // 265 adds step and 264 subtracts it, or 0.1 when step is 0; blank text starts from
            // the stored value. The result is shown with one decimal and fully selected, but
            // nothing is stored until commit. Unparsable text is left as it is.
            if (key == 265 || key == 264) {
                try {
                    float current = this.inlineText.isBlank()
                            ? (this.editingHandle == Handle.START ? this.getStart() : this.getEnd())
                            : Float.parseFloat(this.inlineText.trim());
                    float delta = this.step > 0.0f ? this.step : 0.1f;
                    current += key == 265 ? delta : -delta;
                    this.inlineText = String.format(Locale.ROOT, "%.1f", Float.valueOf(this.roundStep(this.sanitizeValue(current))));
                    this.inlineCaret = this.inlineText.length();
                    this.inlineSelectionAll = true;
                }
                catch (NumberFormatException ignored) {}
                return true;
            }
            if (key == 259) {
                // With everything selected, either deletion key clears the text. Otherwise 259
                // removes the character before the caret and 261 the one after it.
                if (this.inlineSelectionAll) {
                    this.inlineText = "";
                    this.inlineCaret = 0;
                    this.inlineSelectionAll = false;
                } else if (this.inlineCaret > 0 && !this.inlineText.isEmpty()) {
                    this.inlineText = this.inlineText.substring(0, this.inlineCaret - 1) + this.inlineText.substring(this.inlineCaret);
                    --this.inlineCaret;
                }
                return true;
            }
            if (key == 261) {
                if (this.inlineSelectionAll) {
                    this.inlineText = "";
                    this.inlineCaret = 0;
                    this.inlineSelectionAll = false;
                } else if (this.inlineCaret < this.inlineText.length()) {
                    this.inlineText = this.inlineText.substring(0, this.inlineCaret) + this.inlineText.substring(this.inlineCaret + 1);
                }
                return true;
            }
            String text = GlassyRangeSlider.inlineNumberKeyText(key);
            if (text != null) {
                if (this.inlineSelectionAll) {
                    this.inlineText = "";
                    this.inlineCaret = 0;
                    this.inlineSelectionAll = false;
                }
                // A digit, dot or minus is inserted at the caret without checking the result, so
                // text like "1.2.3" can be typed and is rejected only by the parse on commit.
                this.inlineText = this.inlineText.substring(0, this.inlineCaret) + text + this.inlineText.substring(this.inlineCaret);
                this.inlineCaret += text.length();
                return true;
            }
            // Every other key is also reported as handled while an edit is open.
            return true;
        }
        return super.method_25404(input);
    }

    private static String inlineNumberKeyText(int key) {
        // Two contiguous code ranges map to digits by offset, so both 53 and 325 give "5". 46 and
        // 330 give a dot, 45 and 333 give a minus, and any other code gives null.
        if (key >= 48 && key <= 57) return Integer.toString(key - 48);
        if (key >= 320 && key <= 329) return Integer.toString(key - 320);
        if (key == 46 || key == 330) return ".";
        if (key == 45 || key == 333) return "-";
        return null;
    }

    private static void drawKnob(class_332 graphics, int x, int y, int width, int height, boolean enabled, boolean active) {
        // A disabled knob gets a muted fill, and an enabled one switches fill when active; the
        // border also depends on enabled.
        int fill = !enabled ? 0x605a626b : (active ? 0xff73bcff : 0xff4c9aff);
        graphics.method_25294(x, y, x + width, y + height, fill);
        graphics.method_73198(x, y, width, height, enabled ? 0xcc9fd5ff : 0x40808080);
    }

    @Override
    protected void method_47399(class_6382 narration) {
    }
}
