package com.rennotec.client.screen;
import java.nio.file.Path;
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

@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {

    @Environment(EnvType.CLIENT)
    private enum Page {
        GENERAL("General"),
        KEYBINDS("Keybinds"),
        WAYPOINTS_LABEL_STYLIST("Waypoint Presets"),
        /**
         * Labels are not unique: WAYPOINTS and DEFAULTS both show "Defaults", so a page cannot be
         * found from its label.
         */
        WAYPOINTS("Defaults"),

        DEFAULTS("Defaults"),

        DEFAULTS_SINGLE("Single"),
        DEFAULTS_CLUMP("Clumps"),
        DEFAULTS_GROUP("Groups"),
        QUICK_SETTINGS("Quick Settings"),
        TEMPLATES("Templates"),
        HOPLITE("Hoplite"),

        HOPLITE_EXTRAS("Extras"),
        IMPORT("Import / Export"),
        WORLD_MAP("World Map");;

        final String label;

        Page(String label) {
            this.label = label;
        }
    }

    /**
     * Integer percent slider (0-100) where a negative stored value means unset. A negative getter
     * result shows the default, and resetting writes -1. Shift-click or shift-drag resets, and
     * double-clicking the inline hotspot opens a text field for typing the number.
     */
    @Environment(EnvType.CLIENT)
    private static final class DefaultPercentSlider extends class_357 {
        private final IntSupplier getter;
        private final IntSupplier defaultValue;
        private final IntConsumer setter;
        private final IntFunction<class_2561> label;

        private double animValue;
        private final double defaultValue01;

        private boolean inlineEditing = false;
        private String inlineText = "";
        private int inlineCaret = 0;
        private boolean inlineSelectionAll = false;

        private DefaultPercentSlider(
                int x,
                int y,
                int width,
                int height,
                IntSupplier getter,
                IntSupplier defaultValue,
                IntConsumer setter,
                IntFunction<class_2561> label
        ) {
            super(x, y, width, height, class_2561.method_43473(), 0.0D);
            this.getter = getter;
            this.defaultValue = defaultValue;
            this.setter = setter;
            this.label = label;

            int shown = shownPercent();
            // The position is the shown percent over 100, clamped to 0..1, e.g. 37 gives 0.37.
            this.field_22753 = class_3532.method_15350(shown / 100.0D, 0.0D, 1.0D);
            // Starting animValue at the real position keeps the first frame from sliding in from
            // zero.
            this.animValue = this.field_22753;
            this.defaultValue01 = shownDefaultPercent() / 100.0D;
            method_25346();
        }

        private int shownDefaultPercent() {
            // With no default supplier the default is 50.
            return defaultValue != null ? clampPercent(defaultValue.getAsInt()) : 50;
        }

        private int shownPercent() {
            int v = getter != null ? getter.getAsInt() : -1;
            // Any negative stored value counts as unset, not only -1.
            return v < 0 ? shownDefaultPercent() : clampPercent(v);
        }

        private void resetToDefault() {
            if (setter != null) {
                setter.accept(-1);
            }
            // method_25346 below recomputes the position from the getter, so the handle lands on
            // the default only if the getter reports the reset.
            this.field_22753 = defaultValue01;
            this.animValue = field_22753;
            method_25346();
        }

        @Override
        protected void method_25346() {
            int shown = shownPercent();
            this.field_22753 = class_3532.method_15350(shown / 100.0D, 0.0D, 1.0D);
            // This is rebuilt from the getter on every call, so a value changed elsewhere is
            // shown. The label receives the whole percent.
            method_25355(label != null ? label.apply(shown) : class_2561.method_43470("Opacity"));
        }

        @Override
        protected void method_25344() {
            // Rounds the 0..1 position to a whole percent, e.g. 0.374 gives 37. method_25346 then
            // snaps the position to 0.37.
            int v = (int) Math.round(this.field_22753 * 100.0D);
            v = clampPercent(v);
            if (setter != null) {
                setter.accept(v);
            }
            method_25346();
        }

        @Override
        public boolean method_25403(class_11909 event, double dragX, double dragY) {
            if (event != null
                    && this.field_22763 && this.field_22764
                    && event.method_74245() == 0) {
                // Holding shift turns every drag event into a reset, so a shift-drag never moves
                // the handle.
                if (isShiftDown()) {
                    resetToDefault();
                    return true;
                }
            }
            return super.method_25403(event, dragX, dragY);
        }

        @Override
        public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            if (inlineEditing) {
                // While editing, animValue is kept equal to the position, so easing resumes from
                // there once editing ends.
                this.animValue = this.field_22753;
                renderGlassySliderInlineEdit(guiGraphics, this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(),
                        inlineText, "%", inlineCaret, inlineSelectionAll, this.field_22763, this.field_22753, defaultValue01);
            } else {
                // Outside editing, animValue eases toward field_22753 each frame. The factor is
                // larger while field_22762 is set.
                double speed = this.field_22762 ? 0.55D : 0.30D;
                this.animValue = class_3532.method_16436(speed, this.animValue, this.field_22753);
                renderGlassySlider(guiGraphics, mouseX, mouseY, this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(), this.animValue,
                        defaultValue01,
                        this.method_25369(), this.field_22763, this.field_22762);
            }
        }

        @Override
        public boolean method_25402(class_11909 event, boolean doubleClick) {
            // A left click outside the widget while editing commits the text and returns true. It
            // is checked first, so it never reaches the hotspot or reset handling.
            if (event != null && inlineEditing && event.method_74245() == 0 && !method_25405(event.comp_4798(), event.comp_4799())) {
                return commitInlineEdit();
            }

            if (event != null
                    && this.field_22763 && this.field_22764
                    && event.method_74245() == 0
                    && sliderInlineHotspot(this, event.comp_4798(), event.comp_4799())
                    && !isShiftDown()) {
                if (doubleClick) {
                    // The editor starts with the shown percent, which is the default when the
                    // stored value is unset.
                    beginInlineEdit(Integer.toString(shownPercent()));
                }
                return true;
            }

            if (event != null
                    && this.field_22763 && this.field_22764
                    && event.method_74245() == 0
                    && method_25405(event.comp_4798(), event.comp_4799())) {
                // A shift-click anywhere on the widget resets instead of moving the handle.
                if (isShiftDown()) {
                    resetToDefault();
                    return true;
                }
            }
            return super.method_25402(event, doubleClick);
        }

        private void beginInlineEdit(String text) {
            inlineEditing = true;
            inlineText = text != null ? text : "";
            inlineCaret = inlineText.length();
            // The whole text starts selected, so the first digit typed replaces it.
            inlineSelectionAll = true;

            // Move focus to this widget so key/char events are routed here.
            class_310 mc = class_310.method_1551();
            if (mc != null && mc.field_1755 != null) {
                mc.field_1755.method_25395(this);
            }

            method_25365(true);
        }

        private boolean commitInlineEdit() {
            try {
                String s = inlineText != null ? inlineText.trim() : "";
                // Blank text resets to unset rather than storing 0.
                if (s.isBlank()) {
                    resetToDefault();
                } else {
                    // Typed values are clamped, so "150" stores 100 and "-5" stores 0.
                    int v = clampPercent(Integer.parseInt(s));
                    if (setter != null) {
                        setter.accept(v);
                    }
                    this.field_22753 = v / 100.0D;
                    this.animValue = this.field_22753;
                    method_25346();
                }
            } catch (NumberFormatException ignored) {
                // Ignore invalid input (no revert, no reset).
            }

            // inlineEditing must be false before method_25365(false) runs; otherwise the override
            // below would call commitInlineEdit again.
            inlineEditing = false;
            inlineSelectionAll = false;
            method_25365(false);
            // Always returns true, even when the text failed to parse and nothing was stored.
            return true;
        }

        @Override
        public void method_25365(boolean focused) {
            // Losing focus while editing commits the text. commitInlineEdit clears the flag and
            // then calls this method again, which then reaches super.
            if (!focused && inlineEditing) {
                commitInlineEdit();
                return;
            }

            super.method_25365(focused);
        }

        @Override
        public boolean method_25404(class_11908 event) {
            if (!inlineEditing || event == null) {
                return super.method_25404(event);
            }

            int key = event.comp_4795();

            // Enter / keypad Enter
            if (key == 257
                    || key == 335) {
                return commitInlineEdit();
            }

            // Escape
            if (key == 256) {
                // Escape drops the typed text without storing it. The flag is cleared first so the
                // method_25365(false) call does not commit.
                inlineEditing = false;
                inlineSelectionAll = false;
                method_25365(false);
                return true;
            }

            // Ctrl+A
            if (isCtrlDown() && key == 65) {
                inlineCaret = inlineText.length();
                inlineSelectionAll = true;
                return true;
            }

            // Left / Right / Home / End
            if (key == 263
                    || key == 262
                    || key == 268
                    || key == 269) {
                inlineSelectionAll = false;
                // Moving the caret drops select-all, so the next digit is inserted at the caret.
                inlineCaret = inlineEditMoveCaret(inlineText, inlineCaret, key);
                return true;
            }

            // Up/Down adjusts by 1.
            if (key == 265
                    || key == 264) {
                try {
                    // Blank text steps from the shown value, while unparsable text leaves the
                    // field as it is. The result is clamped, e.g. "100" with Up stays "100".
                    int current = inlineText.isBlank() ? shownPercent() : Integer.parseInt(inlineText.trim());
                    current = clampPercent(current + (key == 265 ? 1 : -1));
                    inlineText = Integer.toString(current);
                    inlineCaret = inlineText.length();
                    inlineSelectionAll = true;
                } catch (NumberFormatException ignored) {
                }
                return true;
            }

            // Backspace
            if (key == 259) {
                if (inlineSelectionAll) {
                    inlineText = "";
                    inlineCaret = 0;
                    inlineSelectionAll = false;
                } else if (inlineCaret > 0 && !inlineText.isEmpty()) {
                    // Removes the character left of the caret; at position 0 nothing happens.
                    inlineText = inlineText.substring(0, inlineCaret - 1) + inlineText.substring(inlineCaret);
                    inlineCaret--;
                }
                return true;
            }

            // Delete
            if (key == 261) {
                if (inlineSelectionAll) {
                    inlineText = "";
                    inlineCaret = 0;
                    inlineSelectionAll = false;
                } else if (inlineCaret < inlineText.length()) {
                    // Delete leaves the caret where it is.
                    inlineText = inlineText.substring(0, inlineCaret) + inlineText.substring(inlineCaret + 1);
                }
                return true;
            }

            // Both flags are false for percent entry, while the float slider passes true and
            // whether min is negative.
            String digit = inlineNumberKeyText(key, false, false);
            if (digit != null) {
                if (inlineSelectionAll) {
                    inlineText = "";
                    inlineCaret = 0;
                    inlineSelectionAll = false;
                }
                inlineText = inlineText.substring(0, inlineCaret) + digit + inlineText.substring(inlineCaret);
                inlineCaret += digit.length();
                return true;
            }

            // Consume everything else while editing.
            return true;
        }

        /**
         * Returns an error message, or null on success or blank input. Blank input resets, and
         * out-of-range numbers are clamped rather than rejected.
         */
        private String applyTypedPercent(String s) {
            if (s == null || s.isBlank()) {
                resetToDefault();
                return null;
            }

            try {
                int v = Integer.parseInt(s);
                v = clampPercent(v);
                if (setter != null) {
                    setter.accept(v);
                }
                this.field_22753 = v / 100.0D;
                this.animValue = this.field_22753;
                method_25346();
                return null;
            } catch (NumberFormatException ex) {
                return "Invalid number.";
            }
        }

        /**
         * Only checks the text. Blank is accepted as the reset case, and unlike applyTypedPercent,
         * numbers outside 0-100 are reported instead of clamped.
         */
        private static String percentInputError(String s) {
            if (s == null || s.isBlank()) {
                return null;
            }

            try {
                int v = Integer.parseInt(s);
                if (v < 0 || v > 100) {
                    return "Value outside allowed range (0-100).";
                }
                return null;
            } catch (NumberFormatException ex) {
                return "Invalid number.";
            }
        }
    }

    /**
     * Float slider over [min, max] with an optional step. A null stored value means unset and
     * shows defaultValue. It has the same shift-reset and double-click editing as the percent
     * slider.
     */
    @Environment(EnvType.CLIENT)
    private static final class DefaultRangedFloatSlider extends class_357 {
        private final Supplier<Float> getter;
        private final Consumer<Float> setter;
        private final float min;
        private final float max;
        private final float step;
        private final Function<Float, class_2561> label;

        private final float defaultValue;
        private final double defaultValue01;

        private double animValue;

        private boolean inlineEditing = false;
        private String inlineText = "";
        private int inlineCaret = 0;
        private boolean inlineSelectionAll = false;

        private DefaultRangedFloatSlider(int x,
                                         int y,
                                         int width,
                                         int height,
                                         Supplier<Float> getter,
                                         Consumer<Float> setter,
                                         float min,
                                         float max,
                                         float step,
                                         Function<Float, class_2561> label,
                                         float defaultValue) {
            super(x, y, width, height, class_2561.method_43473(), 0.0D);
            this.getter = getter;
            this.setter = setter;
            this.min = min;
            this.max = max;
            this.step = step;
            this.label = label;

            // The default is clamped into range so its marker position stays within 0..1.
            this.defaultValue = clamp(defaultValue, min, max);
            // Math.max avoids division by zero when min equals max. For example, min 0, max 2 and
            // default 0.5 give 0.25.
            this.defaultValue01 = (this.defaultValue - min) / Math.max(0.0001f, (max - min));

            float shown = shownValue();
            this.field_22753 = (shown - min) / Math.max(0.0001f, (max - min));
            this.animValue = this.field_22753;
            method_25346();
        }

        private float shownValue() {
            Float got = getter != null ? getter.get() : null;
            // Null, NaN or infinite values fall back to the default; other values are clamped.
            if (got == null || !Float.isFinite(got)) {
                return defaultValue;
            }
            return clamp(got, min, max);
        }

        private void resetToDefault() {
            if (setter != null) {
                // Null is the unset marker for this slider.
                setter.accept(null);
            }
            this.field_22753 = defaultValue01;
            this.animValue = this.field_22753;
            method_25346();
        }

        @Override
        protected void method_25346() {
            float shown = shownValue();
            this.field_22753 = (shown - min) / Math.max(0.0001f, (max - min));
            method_25355(label != null ? label.apply(shown) : class_2561.method_43470(String.format(Locale.ROOT, "%.1f", shown)));
        }

        @Override
        protected void method_25344() {
            // Maps the position to a value and snaps it to step. For example, min 0, max 2, step
            // 0.25 and position 0.37 give raw 0.74, stepped 0.75 and a stored position of 0.375.
            float raw = (float) (min + (max - min) * this.field_22753);
            // Steps are multiples of step counted from zero, not from min, and clamping can still
            // yield min or max themselves. A step of zero or less disables snapping.
            float stepped = step <= 0f ? raw : (Math.round(raw / step) * step);
            float clamped = clamp(stepped, min, max);
            this.field_22753 = (clamped - min) / Math.max(0.0001f, (max - min));
            if (setter != null) {
                setter.accept(clamped);
            }
            method_25346();
        }

        @Override
        public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            if (inlineEditing) {
                this.animValue = this.field_22753;
                renderGlassySliderInlineEdit(guiGraphics, this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(),
                        inlineText, "", inlineCaret, inlineSelectionAll, this.field_22763, this.field_22753, defaultValue01);
            } else {
                double speed = this.field_22762 ? 0.55D : 0.30D;
                this.animValue = class_3532.method_16436(speed, this.animValue, this.field_22753);
                renderGlassySlider(guiGraphics, mouseX, mouseY, this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(), this.animValue,
                        defaultValue01,
                        this.method_25369(), this.field_22763, this.field_22762);
            }
        }

        @Override
        public boolean method_25402(class_11909 event, boolean doubleClick) {
            if (event != null && inlineEditing && event.method_74245() == 0 && !method_25405(event.comp_4798(), event.comp_4799())) {
                return commitInlineEdit();
            }

            if (event != null
                    && this.field_22763 && this.field_22764
                    && event.method_74245() == 0
                    && sliderInlineHotspot(this, event.comp_4798(), event.comp_4799())
                    && !isShiftDown()) {
                if (doubleClick) {
                    // Locale.ROOT keeps '.' as the decimal separator so that Float.parseFloat can
                    // read the text back.
                    beginInlineEdit(String.format(Locale.ROOT, "%.2f", shownValue()));
                }
                return true;
            }

            if (event != null
                    && this.field_22763 && this.field_22764
                    && event.method_74245() == 0
                    && method_25405(event.comp_4798(), event.comp_4799())) {
                if (isShiftDown()) {
                    resetToDefault();
                    return true;
                }
            }
            return super.method_25402(event, doubleClick);
        }

        @Override
        public boolean method_25403(class_11909 event, double dragX, double dragY) {
            if (event != null
                    && this.field_22763 && this.field_22764
                    && event.method_74245() == 0) {
                if (isShiftDown()) {
                    resetToDefault();
                    return true;
                }
            }
            return super.method_25403(event, dragX, dragY);
        }

        private static float clamp(float v, float min, float max) {
            return Math.max(min, Math.min(max, v));
        }

        private void beginInlineEdit(String text) {
            inlineEditing = true;
            inlineText = text != null ? text : "";
            inlineCaret = inlineText.length();
            inlineSelectionAll = true;

            // Move focus to this widget so key/char events are routed here.
            class_310 mc = class_310.method_1551();
            if (mc != null && mc.field_1755 != null) {
                mc.field_1755.method_25395(this);
            }

            method_25365(true);
        }

        private boolean commitInlineEdit() {
            try {
                String s = inlineText != null ? inlineText.trim() : "";
                if (s.isBlank()) {
                    resetToDefault();
                } else {
                    float v = Float.parseFloat(s);
                    // "NaN" and "Infinity" parse without error but are dropped here, leaving the
                    // stored value unchanged.
                    if (Float.isFinite(v)) {
                        float stepped = step <= 0f ? v : (Math.round(v / step) * step);
                        float next = clamp(stepped, min, max);
                        if (setter != null) {
                            setter.accept(next);
                        }
                        method_25346();
                        // animValue is set after method_25346 so that it picks up the recomputed
                        // position.
                        this.animValue = this.field_22753;
                    }
                }
            } catch (NumberFormatException ignored) {
                // Ignore invalid input (no revert, no reset).
            }

            inlineEditing = false;
            inlineSelectionAll = false;
            method_25365(false);
            return true;
        }

        @Override
        public void method_25365(boolean focused) {
            if (!focused && inlineEditing) {
                commitInlineEdit();
                return;
            }

            super.method_25365(focused);
        }

        @Override
        public boolean method_25404(class_11908 event) {
            if (!inlineEditing || event == null) {
                return super.method_25404(event);
            }

            int key = event.comp_4795();

            // Enter / keypad Enter
            if (key == 257
                    || key == 335) {
                return commitInlineEdit();
            }

            // Escape
            if (key == 256) {
                inlineEditing = false;
                inlineSelectionAll = false;
                method_25365(false);
                return true;
            }

            // Ctrl+A
            if (isCtrlDown() && key == 65) {
                inlineCaret = inlineText.length();
                inlineSelectionAll = true;
                return true;
            }

            // Left / Right / Home / End
            if (key == 263
                    || key == 262
                    || key == 268
                    || key == 269) {
                inlineSelectionAll = false;
                inlineCaret = inlineEditMoveCaret(inlineText, inlineCaret, key);
                return true;
            }

            // Up/Down adjusts by step.
            if (key == 265
                    || key == 264) {
                try {
                    float current = inlineText.isBlank() ? shownValue() : Float.parseFloat(inlineText.trim());
                    // Without a positive step, Up/Down moves by 0.05. The result is clamped to the
                    // range and shown with two decimals.
                    float delta = step > 0f ? step : 0.05f;
                    current = clamp(current + (key == 265 ? delta : -delta), min, max);
                    inlineText = String.format(Locale.ROOT, "%.2f", current);
                    inlineCaret = inlineText.length();
                    inlineSelectionAll = true;
                } catch (NumberFormatException ignored) {
                }
                return true;
            }

            // Backspace
            if (key == 259) {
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
            if (key == 261) {
                if (inlineSelectionAll) {
                    inlineText = "";
                    inlineCaret = 0;
                    inlineSelectionAll = false;
                } else if (inlineCaret < inlineText.length()) {
                    inlineText = inlineText.substring(0, inlineCaret) + inlineText.substring(inlineCaret + 1);
                }
                return true;
            }

            // The third flag is true only when the range includes negative values.
            String digit = inlineNumberKeyText(key, true, min < 0f);
            if (digit != null) {
                if (inlineSelectionAll) {
                    inlineText = "";
                    inlineCaret = 0;
                    inlineSelectionAll = false;
                }
                inlineText = inlineText.substring(0, inlineCaret) + digit + inlineText.substring(inlineCaret);
                inlineCaret += digit.length();
                return true;
            }

            return true;
        }

        /**
         * Like applyTypedPercent but for floats: blank resets, a non-finite number is an error,
         * and other values are stepped and clamped.
         */
        private String applyTypedFloat(String s) {
            if (s == null || s.isBlank()) {
                resetToDefault();
                return null;
            }

            try {
                float v = Float.parseFloat(s);
                if (!Float.isFinite(v)) {
                    return "Invalid number.";
                }
                float stepped = step <= 0f ? v : (Math.round(v / step) * step);
                float next = clamp(stepped, min, max);
                if (setter != null) {
                    setter.accept(next);
                }
                method_25346();
                this.animValue = this.field_22753;
                return null;
            } catch (NumberFormatException ex) {
                return "Invalid number.";
            }
        }

        /**
         * Reports out-of-range values instead of clamping them. Blank is accepted as the reset
         * case.
         */
        private String floatInputError(String s) {
            if (s == null || s.isBlank()) {
                return null;
            }

            try {
                float v = Float.parseFloat(s);
                if (!Float.isFinite(v)) {
                    return "Invalid number.";
                }
                if (v < min || v > max) {
                    return "Value outside allowed range.";
                }
                return null;
            } catch (NumberFormatException ex) {
                return "Invalid number.";
            }
        }
    }

    /**
     * FAILED is kept separate from CANCELED so that an error can be told apart from a dismissed
     * dialog.
     */
    @Environment(EnvType.CLIENT)
    private enum FileDialogPickKind {
        PICKED,
        CANCELED,
        FAILED
    }

    @Environment(EnvType.CLIENT)
    private record FileDialogPick(FileDialogPickKind kind, Path path) {
        private static FileDialogPick picked(Path path) {
            return new FileDialogPick(FileDialogPickKind.PICKED, path);
        }

        private static FileDialogPick canceled() {
            return new FileDialogPick(FileDialogPickKind.CANCELED, null);
        }

        private static FileDialogPick failed() {
            return new FileDialogPick(FileDialogPickKind.FAILED, null);
        }

        private boolean isPicked() {
            // A PICKED result with a null path does not count as picked.
            return kind == FileDialogPickKind.PICKED && path != null;
        }

        private boolean isCanceled() {
            return kind == FileDialogPickKind.CANCELED;
        }
    }

    @Environment(EnvType.CLIENT)
    private enum DefaultsKind {
        SINGLE,
        CLUMP,
        GROUP
    }

    @Environment(EnvType.CLIENT)
    private record Header(int y, String text, Page targetPage, int color) {
    }
}
