package com.rennotec.client.screen;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_357;
import net.minecraft.class_437;
import org.lwjgl.glfw.GLFW;

@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {

    // ---- Glassy slider widgets -----------------------------------------------

    /**
     * Float-valued slider that supports a default state via {@code Float.NaN}. While
     * the supplier returns NaN the slider shows the label for NaN and puts the knob
     * on the default position. Shift + click or shift + drag on the slider resets it to default.
     */
    @Environment(EnvType.CLIENT)
    private static final class RangedFloatSlider extends class_357 {
        private final Supplier<Float> getter;
        private final Consumer<Float> setter;
        private final float min, max, step;
        private final Function<Float, class_2561> label;
        private final boolean allowTypedOutsideRange;

        // Smooth knob/fill animation; lerped on every render to
        // give the slider knob a soft transition when the value snaps.
        private double animValue;
        // Pre-computed normalized default position (0..1) for the small marker tick.
        private final double defaultValue01;

        private boolean defaultState;
        private final float defaultValue;
        private Runnable onPressStart;
        private Runnable onRelease;

        public RangedFloatSlider withLifecycle(Runnable onPressStart, Runnable onRelease) {
            this.onPressStart = onPressStart;
            this.onRelease = onRelease;
            return this;
        }

        private boolean inlineEditing;
        private String inlineText = "";
        private int inlineCaret;
        private boolean inlineSelectionAll;

        private RangedFloatSlider(int x, int y, int width, int height,
                                  Supplier<Float> getter,
                                  Consumer<Float> setter,
                                  float min, float max, float step,
                                  Function<Float, class_2561> label,
                                  float defaultValue) {
            this(x, y, width, height, getter, setter, min, max, step, label, defaultValue, false);
        }

        private RangedFloatSlider(int x, int y, int width, int height,
                                  Supplier<Float> getter,
                                  Consumer<Float> setter,
                                  float min, float max, float step,
                                  Function<Float, class_2561> label,
                                  float defaultValue,
                                  boolean allowTypedOutsideRange) {
            super(x, y, width, height, class_2561.method_43473(), 0.0);
            this.getter = getter;
            this.setter = setter;
            this.min = min;
            this.max = max;
            this.step = step;
            this.label = label;
            this.allowTypedOutsideRange = allowTypedOutsideRange;
            this.defaultValue = defaultValue;
            // Maps the default onto 0..1 for the tick mark; e.g. min 0, max 2, default 0.5 gives
            // 0.25. The 0.0001 floor keeps min == max from dividing by zero, and a NaN default
            // means there is no tick and no shift-reset.
            this.defaultValue01 = Float.isFinite(defaultValue)
                    ? (clamp(defaultValue, min, max) - min) / Math.max(0.0001f, (max - min))
                    : Double.NaN;
            // Fields must be assigned before this call because it reads getter, label and
            // defaultValue01.
            method_25346();  // populates field_22753 (the animation target) + text
            // Initialize the animated knob to the current value so the first frame doesn't
            // play a fill-from-zero animation when the screen opens.
            this.animValue = field_22753;
        }

        @Override
        protected void method_25346() {
            // Target-snapping: record target, do NOT lerp. Actual animation in
            // method_48579 converges animValue toward field_22753 so all move entry
            // points (drag, arrow, scroll, programmatic setValue) animate.
            float got = getter != null ? getter.get() : Float.NaN;
            // Any non-finite stored value (NaN or infinite) is treated as the default state, not
            // only NaN.
            defaultState = !Float.isFinite(got);
            if (defaultState) {
                // Show the default position: if there's a defaultValue01, move the knob
                // there so it lines up with the default tick mark.
                if (Double.isFinite(defaultValue01)) {
                    field_22753 = defaultValue01;
                }
                this.method_25355(label.apply(Float.NaN));
            } else {
                // Clamp the knob position into [min, max] for display, but keep the
                // actual value for the label so the user sees what's stored.
                float knob = clamp(got, min, max);
                // Can only trigger when min or max is not finite; the midpoint is then used as the
                // knob position.
                if (!Float.isFinite(knob)) knob = (min + max) / 2f;
                float denom = Math.max(0.0001f, (max - min));
                this.field_22753 = (knob - min) / denom;
                this.method_25355(label.apply(got));
            }
        }

        @Override
        protected void method_25344() {
            // Cleared here, but the next method_25346 recomputes it from whatever the setter
            // stored.
            defaultState = false;
            // Drag-applied value is snapped to the step and clamped into [min, max].
            float raw = (float) (min + (max - min) * this.field_22753);
            // Rounds to the nearest step before clamping; e.g. min 0, max 1, step 0.05,
            // field_22753 0.37 gives raw 0.37, round(7.4) = 7, stored 0.35. A step of 0 or less
            // stores the raw drag value.
            float stepped = step <= 0 ? raw : Math.round(raw / step) * step;
            float clamped = clamp(stepped, min, max);
            // Compute the slot position the clamped value would deposit at, then push
            // to target so the knob animates toward it.
            float denom = Math.max(0.0001f, (max - min));
            // Rewrites field_22753 so the target reflects the stepped value, not the raw pointer
            // position.
            this.field_22753 = (clamped - min) / denom;
            setter.accept(clamped);
            method_25346();
        }

        private static float clamp(float v, float min, float max) {
            return Math.max(min, Math.min(max, v));
        }

        @Override
        public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Re-read the value each frame unless the user is typing.
            if (!inlineEditing) {
                // Re-reading every frame picks up changes made elsewhere, such as undo or a preset
                // load.
                this.method_25346();
            }

            if (inlineEditing) {
                // Skip method_25346 so the user's typed digits survive; keep animValue
                // locked to the target while editing.
                this.animValue = this.field_22753;
                renderGlassySliderInlineEdit(guiGraphics,
                        method_46426(),
                        method_46427(),
                        method_25368(),
                        method_25364(),
                        inlineText,
                        "",
                        inlineCaret,
                        inlineSelectionAll,
                        field_22763,
                        this.field_22753,
                        defaultValue01);
            } else {
                // Converge animValue toward target on every render so all move entry
                // points (drag, arrow, scroll, programmatic) animate via method_48579.
                double speed = field_22762 ? 0.55 : 0.30;
                // Each frame closes 30% of the remaining gap (55% while field_22762 is set); going
                // from 0 to 1 this gives 0.30, 0.51, 0.66, and so on.
                animValue = class_3532.method_16436(speed, animValue, field_22753);
                renderGlassySlider(guiGraphics,
                        mouseX, mouseY,
                        method_46426(),
                        method_46427(),
                        method_25368(),
                        method_25364(),
                        animValue,
                        defaultValue01,
                        method_25369(),
                        field_22763,
                        field_22762);
            }
        }

        /**
         * A click outside the slider commits an inline edit. A double click on the inline
         * hotspot starts inline editing; shift + click on the slider resets to default.
         */
        @Override
        public boolean method_25402(class_11909 event, boolean doubleClick) {
            // Checked first, so a left click anywhere outside the slider ends editing and stores
            // the text, and the click goes no further.
            if (event != null && inlineEditing && event.method_74245() == 0
                    && !method_25405(event.comp_4798(), event.comp_4799())) {
                return commitInlineEdit();
            }
            // A single click on the hotspot is consumed without moving the knob; only the double
            // click opens the editor. Shift is excluded here so shift + click on the hotspot
            // reaches the reset branch below.
            if (event != null && field_22763 && field_22764 && event.method_74245() == 0
                    && sliderInlineHotspot(this, event.comp_4798(), event.comp_4799())
                    && !isShiftDown()) {
                if (doubleClick) {
                    float got = getter != null ? getter.get() : Float.NaN;
                    // Formatting with Locale.ROOT keeps "." as the decimal mark so
                    // Float.parseFloat can read the text back. A value in the default state opens
                    // an empty field.
                    beginInlineEdit(Float.isFinite(got) ? String.format(Locale.ROOT, "%.2f", got) : "");
                }
                return true;
            }
            if (event != null && field_22763 && field_22764 && event.method_74245() == 0
                    && method_25405(event.comp_4798(), event.comp_4799())
                    && Double.isFinite(defaultValue01) && isShiftDown()) {
                composerBeginUndoTransactionForActiveScreen();
                // The reset stores the default value itself, stepped and clamped by method_25344,
                // not NaN, so the slider leaves the default state.
                this.field_22753 = defaultValue01;
                method_25344();
                this.method_25346();
                composerEndUndoTransactionForActiveScreen();
                return true;
            }
            if (event != null && field_22763 && field_22764 && event.method_74245() == 0
                    && method_25405(event.comp_4798(), event.comp_4799())) {
                // Begin the undo-history transaction on mouse down; it ends on release.
                composerBeginUndoTransactionForActiveScreen();
                // Runs after the undo transaction has begun, so anything the callback changes is
                // part of the same transaction.
                if (this.onPressStart != null) this.onPressStart.run();
            }
            return super.method_25402(event, doubleClick);
        }

        /**
         * Ends the undo-history transaction on left-button release.
         */
        @Override
        public boolean method_25406(class_11909 event) {
            boolean res = super.method_25406(event);
            // onRelease runs before the transaction ends, so its changes join the drag's undo
            // entry.
            if (event != null && event.method_74245() == 0 && this.onRelease != null) this.onRelease.run();
            if (event != null && event.method_74245() == 0) {
                composerEndUndoTransactionForActiveScreen();
            }
            return res;
        }

        private void beginInlineEdit(String text) {
            inlineEditing = true;
            inlineText = text != null ? text : "";
            inlineCaret = inlineText.length();
            // Everything starts selected, so the first digit typed replaces the old value.
            inlineSelectionAll = true;
            class_310 mc = class_310.method_1551();
            if (mc != null && mc.field_1755 != null) {
                mc.field_1755.method_25395(this);
            }
            this.method_25365(true);
        }

        private boolean commitInlineEdit() {
            try {
                float v = Float.parseFloat(inlineText.trim());
                // Parsed NaN or infinity is dropped silently, the same as unparsable text.
                if (Float.isFinite(v)) {
                    // The text is clamped both before and after step rounding because rounding can
                    // push it past max; e.g. max 0.95, step 0.1, typed 0.95 rounds to 1.0 and is
                    // clamped back to 0.95.
                    float next = allowTypedOutsideRange ? v : class_3532.method_15363(v, min, max);
                    if (step > 0.0f) next = Math.round(next / step) * step;
                    if (!allowTypedOutsideRange) next = class_3532.method_15363(next, min, max);
                    if (setter != null) setter.accept(next);
                    method_25346();
                }
            } catch (NumberFormatException ignored) {
                // Keep current value when the typed text is not a number.
            }
            // inlineEditing is cleared before method_25365(false) so the override goes to super
            // instead of committing a second time.
            inlineEditing = false;
            inlineSelectionAll = false;
            this.method_25365(false);
            return true;
        }

        @Override
        public void method_25365(boolean focused) {
            // Losing focus while editing stores the typed text; Escape avoids this by clearing
            // inlineEditing first.
            if (!focused && inlineEditing) {
                commitInlineEdit();
            } else {
                super.method_25365(focused);
            }
        }

        /**
         * Only intercept keys when inline editing.
         */
        @Override
        public boolean method_25404(class_11908 event) {
            if (inlineEditing && event != null) {
                int key = event.comp_4795();
                if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                    return commitInlineEdit();
                }
                if (key == GLFW.GLFW_KEY_ESCAPE) {
                    // Cleared before the focus change so the text is discarded rather than
                    // committed.
                    inlineEditing = false;
                    inlineSelectionAll = false;
                    this.method_25365(false);
                    return true;
                }
                if (isCtrlDown() && key == GLFW.GLFW_KEY_A) {
                    inlineCaret = inlineText.length();
                    inlineSelectionAll = true;
                    return true;
                }
                if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT
                        || key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END) {
                    inlineSelectionAll = false;
                    inlineCaret = WwSettingsScreen.inlineEditMoveCaret(inlineText, inlineCaret, key);
                    return true;
                }
                if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN) {
                    try {
                        // Blank text starts from the stored value; for a float slider in the
                        // default state that value can be NaN.
                        float current = inlineText.isBlank()
                                ? (getter != null ? getter.get() : defaultValue)
                                : Float.parseFloat(inlineText.trim());
                        // Uses the step, or 0.05 when there is no step. The result is reformatted
                        // to two decimals and fully selected, so the next digit replaces it.
                        float delta = step > 0.0f ? step : 0.05f;
                        current += key == GLFW.GLFW_KEY_UP ? delta : -delta;
                        if (!allowTypedOutsideRange) current = class_3532.method_15363(current, min, max);
                        inlineText = String.format(Locale.ROOT, "%.2f", current);
                        inlineCaret = inlineText.length();
                        inlineSelectionAll = true;
                    } catch (NumberFormatException ignored) {
                        // Keep current value when the typed text is not a number.
                    }
                    return true;
                }
                if (key == GLFW.GLFW_KEY_BACKSPACE) {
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
                if (key == GLFW.GLFW_KEY_DELETE) {
                    if (inlineSelectionAll) {
                        inlineText = "";
                        inlineCaret = 0;
                        inlineSelectionAll = false;
                    } else if (inlineCaret < inlineText.length()) {
                        // Delete removes the character after the caret, so the caret index stays
                        // where it is.
                        inlineText = inlineText.substring(0, inlineCaret) + inlineText.substring(inlineCaret + 1);
                    }
                    return true;
                }
                // The last argument is true only when typed values may leave the range or min is
                // below zero.
                String s = inlineNumberKeyText(key, true, allowTypedOutsideRange || min < 0f);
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
                }
                // Every other key is swallowed while editing, so screen shortcuts do not fire.
                return true;
            }
            return super.method_25404(event);
        }

        @Override
        public boolean method_25403(class_11909 event, double dragX, double dragY) {
            // Drags are ignored while the text field is open.
            if (inlineEditing) return true;
            if (event != null && field_22763 && field_22764 && event.method_74245() == 0
                    && Double.isFinite(defaultValue01) && isShiftDown()) {
                // This shift-drag reset opens an undo transaction that the left-button release in
                // method_25406 closes.
                composerBeginUndoTransactionForActiveScreen();
                this.field_22753 = defaultValue01;
                method_25344();
                this.method_25346();
                return true;
            }
            return super.method_25403(event, dragX, dragY);
        }

        /**
         * Applies a typed value; it may land outside [min, max] when the
         * {@code allowTypedOutsideRange} ctor flag is set. Returns an error message or null.
         */
        private String applyTypedValue(String s) {
            try {
                float v = Float.parseFloat(s);
                if (!Float.isFinite(v)) return "Invalid number.";
                // The transaction only opens once the text has parsed to a finite number.
                composerBeginUndoTransactionForActiveScreen();
                float next;
                // With allowTypedOutsideRange set, the value is stored exactly as typed: no step
                // rounding and no clamp. commitInlineEdit, by contrast, still rounds to the step.
                if (allowTypedOutsideRange) {
                    next = v;
                } else {
                    float stepped = step <= 0 ? v : Math.round(v / step) * step;
                    next = clamp(stepped, min, max);
                }
                if (setter != null) setter.accept(next);
                method_25346();
                // Typed values jump straight to the target with no slide.
                animValue = field_22753; // instant set
                composerEndUndoTransactionForActiveScreen();
                return null;
            } catch (NumberFormatException e) {
                composerEndUndoTransactionForActiveScreen();
                return "Invalid number.";
            }
        }

        /** Returns an error message when the typed value is outside [min, max], else null. */
        private String validateTypedRange(String s) {
            try {
                float v = Float.parseFloat(s);
                if (!Float.isFinite(v)) return "Invalid number.";
                // Bounds are inclusive and checked whatever allowTypedOutsideRange is set to.
                if (v < min || v > max) return "Value outside allowed range.";
                return null;
            } catch (NumberFormatException e) {
                return "Invalid number.";
            }
        }
    }

    /**
     * Int-valued slider with explicit min/max/step.
     */
    @Environment(EnvType.CLIENT)
    private static final class RangedIntSlider extends class_357 {
        private final IntSupplier getter;
        private final IntConsumer setter;
        private final int min, max, step;
        private final IntFunction<class_2561> label;
        // Smooth animation tracking the integer-quantized target -- animValue
        // lerps toward field_22753 once per frame, painting a sliding fill +
        // smooth knob across int jumps.
        private double animValue;
        private final double defaultValue01;
        private final int defaultValue;
        private boolean inlineEditing;
        private String inlineText = "";
        private int inlineCaret;
        private boolean inlineSelectionAll;

        private RangedIntSlider(int x, int y, int width, int height,
                                IntSupplier getter, IntConsumer setter,
                                int min, int max, int step,
                                IntFunction<class_2561> label,
                                int defaultValue) {
            super(x, y, width, height, class_2561.method_43473(), 0.0);
            this.getter = getter;
            this.setter = setter;
            this.min = min;
            this.max = max;
            this.step = step;
            this.label = label;
            this.defaultValue = defaultValue;
            // Math.max(1.0, ...) makes this a double division and keeps min == max from dividing
            // by zero; e.g. min 0, max 10, default 4 gives 0.4.
            this.defaultValue01 = (clamp(defaultValue, min, max) - min) / Math.max(1.0, (max - min));
            int got = getter != null ? getter.getAsInt() : min;
            int knob = clamp(got, min, max);
            // Set before method_25346 and copied into animValue so the first frame starts at the
            // current value.
            this.field_22753 = (knob - min) / Math.max(1.0, (max - min));
            this.animValue = field_22753;
            method_25346();
        }

        /**
         * Re-reads the getter and snaps field_22753 to the current config value.
         */
        void refreshFromConfig() {
            method_25346();
        }

        @Override
        protected void method_25346() {
            // Animation: record target, do NOT shift animValue. The actual animation
            // intent is carried by field_22753; the rendered animValue lerps toward
            // it on each frame in method_48579.
            int got = getter != null ? getter.getAsInt() : min;
            int knob = clamp(got, min, max);
            this.field_22753 = (knob - min) / Math.max(1.0, (max - min));
            if (label != null) {
                this.method_25355(label.apply(got));
            } else {
                this.method_25355(class_2561.method_43470(Integer.toString(got)));
            }
        }

        @Override
        protected void method_25344() {
            // Rounds to the nearest whole number first, then to the step; e.g. min 0, max 10, step
            // 3, field_22753 0.95 gives round(9.5) = 10, then round(3.33) * 3 = 9. A step of 1 or
            // less skips the step rounding.
            int raw = (int) Math.round(min + (max - min) * this.field_22753);
            // Step rounding is measured from 0, not from min, so with min 1 and step 3 the values
            // land on 0, 3, 6, and so on before clamping.
            int stepped = step <= 1 ? raw : ((int) Math.round((double) raw / step)) * step;
            int clamped = clamp(stepped, min, max);
            this.field_22753 = (clamped - min) / Math.max(1.0, max - min);
            if (setter != null) setter.accept(clamped);
            method_25346();
        }

        private static int clamp(int v, int min, int max) {
            return Math.max(min, Math.min(max, v));
        }

        @Override
        public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            // Re-read the value each frame unless the user is typing.
            if (!inlineEditing) {
                this.method_25346();
            }

            if (inlineEditing) {
                this.animValue = this.field_22753;
                renderGlassySliderInlineEdit(guiGraphics,
                        method_46426(),
                        method_46427(),
                        method_25368(),
                        method_25364(),
                        inlineText,
                        "",
                        inlineCaret,
                        inlineSelectionAll,
                        field_22763,
                        this.field_22753,
                        defaultValue01);
                // Returns early so the lerp below does not run while typing.
                return;
            }
            double speed = field_22762 ? 0.55 : 0.30;
            animValue = class_3532.method_16436(speed, animValue, field_22753);
            renderGlassySlider(guiGraphics,
                    mouseX, mouseY,
                    method_46426(),
                    method_46427(),
                    method_25368(),
                    method_25364(),
                    animValue,
                    defaultValue01,
                    method_25369(),
                    field_22763,
                    field_22762);
        }

        @Override
        public boolean method_25402(class_11909 event, boolean doubleClick) {
            if (event != null && inlineEditing && event.method_74245() == 0
                    && !method_25405(event.comp_4798(), event.comp_4799())) {
                return commitInlineEdit();
            }
            if (event != null && field_22763 && field_22764 && event.method_74245() == 0
                    && sliderInlineHotspot(this, event.comp_4798(), event.comp_4799())
                    && !isShiftDown()) {
                if (doubleClick) {
                    int initial = getter != null ? getter.getAsInt() : min;
                    beginInlineEdit(Integer.toString(initial));
                }
                return true;
            }
            // Unlike the float slider, this reset has no default-availability check and opens no
            // undo transaction.
            if (event != null && field_22763 && field_22764 && event.method_74245() == 0
                    && method_25405(event.comp_4798(), event.comp_4799())
                    && isShiftDown()) {
                this.field_22753 = defaultValue01;
                method_25344();
                this.method_25346();
                return true;
            }
            return super.method_25402(event, doubleClick);
        }

        @Override
        public boolean method_25403(class_11909 event, double dragX, double dragY) {
            if (inlineEditing) return true;
            if (event != null && field_22763 && field_22764 && event.method_74245() == 0
                    && isShiftDown()) {
                this.field_22753 = defaultValue01;
                method_25344();
                this.method_25346();
                return true;
            }
            return super.method_25403(event, dragX, dragY);
        }

        private void beginInlineEdit(String text) {
            inlineEditing = true;
            inlineText = text != null ? text : "";
            inlineCaret = inlineText.length();
            inlineSelectionAll = true;
            class_310 mc = class_310.method_1551();
            if (mc != null && mc.field_1755 != null) {
                mc.field_1755.method_25395(this);
            }
            this.method_25365(true);
        }

        private boolean commitInlineEdit() {
            try {
                // Overflowing or non-numeric text throws NumberFormatException, and the stored
                // value is left unchanged.
                int v = Integer.parseInt(inlineText.trim());
                // Clamped before and after step rounding because rounding can push the value past
                // max.
                v = clamp(v, min, max);
                if (step > 1) {
                    v = ((int) Math.round((double) v / step)) * step;
                    v = clamp(v, min, max);
                }
                if (setter != null) setter.accept(v);
                method_25346();
            } catch (NumberFormatException ignored) {
                // Keep current value when the typed text is not a number.
            }
            inlineEditing = false;
            inlineSelectionAll = false;
            this.method_25365(false);
            return true;
        }

        @Override
        public void method_25365(boolean focused) {
            if (!focused && inlineEditing) {
                commitInlineEdit();
            } else {
                super.method_25365(focused);
            }
        }

        @Override
        public boolean method_25404(class_11908 event) {
            if (inlineEditing && event != null) {
                int key = event.comp_4795();
                if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                    return commitInlineEdit();
                }
                if (key == GLFW.GLFW_KEY_ESCAPE) {
                    inlineEditing = false;
                    inlineSelectionAll = false;
                    this.method_25365(false);
                    return true;
                }
                if (isCtrlDown() && key == GLFW.GLFW_KEY_A) {
                    inlineCaret = inlineText.length();
                    inlineSelectionAll = true;
                    return true;
                }
                if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_RIGHT
                        || key == GLFW.GLFW_KEY_HOME || key == GLFW.GLFW_KEY_END) {
                    inlineSelectionAll = false;
                    inlineCaret = WwSettingsScreen.inlineEditMoveCaret(inlineText, inlineCaret, key);
                    return true;
                }
                if (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_DOWN) {
                    try {
                        int current = inlineText.isBlank()
                                ? (getter != null ? getter.getAsInt() : defaultValue)
                                : Integer.parseInt(inlineText.trim());
                        // Arrow keys move by at least 1 and always clamp into [min, max]. They
                        // only change the text; nothing is stored until commit.
                        int delta = Math.max(1, step);
                        current = clamp(current + (key == GLFW.GLFW_KEY_UP ? delta : -delta), min, max);
                        inlineText = Integer.toString(current);
                        inlineCaret = inlineText.length();
                        inlineSelectionAll = true;
                    } catch (NumberFormatException ignored) {
                        // Keep current value when the typed text is not a number.
                    }
                    return true;
                }
                if (key == GLFW.GLFW_KEY_BACKSPACE) {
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
                if (key == GLFW.GLFW_KEY_DELETE) {
                    if (inlineSelectionAll) {
                        inlineText = "";
                        inlineCaret = 0;
                        inlineSelectionAll = false;
                    } else if (inlineCaret < inlineText.length()) {
                        inlineText = inlineText.substring(0, inlineCaret) + inlineText.substring(inlineCaret + 1);
                    }
                    return true;
                }
                // Passes false where the float slider passes true, and allows negatives only when
                // min is below zero.
                String s = inlineNumberKeyText(key, false, min < 0);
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
                }
                return true;
            }
            return super.method_25404(event);
        }

        private String applyTypedInt(String s) {
            try {
                int v = Integer.parseInt(s);
                // Clamps to 0..100000 rather than to min/max; e.g. -5 stores 0 and 200000 stores
                // 100000.
                v = Math.max(0, Math.min(100000, v));
                if (setter != null) setter.accept(v);
                method_25346();
                return null;
            } catch (NumberFormatException e) {
                return "Invalid number.";
            }
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class ComposerDisclosureState {
        /**
         * One full open or close takes 220 ms; 110 ms after start, t is 0.5.
         */
        static final long DURATION_MS = 220L;
        float progress;
        float startProgress;
        float targetProgress;
        boolean targetExpanded;
        long startMs;
        boolean active;

        private ComposerDisclosureState(float progress) {
            // Progress is kept in 0..1; the panel counts as expanded from 0.5 up.
            this.progress = class_3532.method_15363(progress, 0f, 1f);
            this.startProgress = this.progress;
            this.targetProgress = this.progress;
            this.targetExpanded = this.progress >= 0.5f;
        }

        private float current(long now) {
            // While idle, the stored progress is returned unchanged.
            if (!active) return progress;
            // The max(0) stops a clock reading earlier than startMs from producing a negative t.
            float t = Math.max(0L, now - startMs) / (float) DURATION_MS;
            float eased = easeInOutCubic(t);
            return class_3532.method_16439(eased, startProgress, targetProgress);
        }
    }

    @Environment(EnvType.CLIENT)
    private record ComposerDisclosureClip(int startY, int fullBottom, int animatedBottom) {
    }

    @Environment(EnvType.CLIENT)
    private record RowActionTarget(int x, int y, int w, int h, Runnable action) {
    }

    @Environment(EnvType.CLIENT)
    private record RowText(int y, String label, String description, String meta, int boxHeight,
                           int x, int w, int labelColor, int descColor,
                           Runnable action) {
    }

    @Environment(EnvType.CLIENT)
    private enum SearchAction {
        JUMP,
        OPEN_LABEL_STYLIST,
        OPEN_TOGGLE_SNEAK_OPTIONS,
        OPEN_IMPORT_EXPORT
    }

}
