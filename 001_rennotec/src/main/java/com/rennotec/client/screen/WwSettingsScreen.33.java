package com.rennotec.client.screen;
import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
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
         * WAYPOINTS and DEFAULTS share the label "Defaults", so a label cannot identify a page.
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
        WORLD_MAP("World Map");

        final String label;
        Page(String label) { this.label = label; }
    }

    @Environment(EnvType.CLIENT)
    private enum SearchAction {
        JUMP,
        OPEN_LABEL_STYLIST,
        OPEN_TOGGLE_SNEAK_OPTIONS,
        OPEN_IMPORT_EXPORT
    }

    /** Search index row: jump target plus display strings. */
    @Environment(EnvType.CLIENT)
    private record SearchEntry(Page page, String section, String label, String description, int ordinal, SearchAction action, String keywords) {
        private SearchEntry(Page page, String section, String label, String description, int ordinal) {
            this(page, section, label, description, ordinal, SearchAction.JUMP, "");
        }
        /**
         * Null action and keywords are normalized to JUMP and "", so readers of an entry need no
         * null checks.
         */
        private SearchEntry {
            action = action != null ? action : SearchAction.JUMP;
            keywords = keywords != null ? keywords : "";
        }
    }

    /** UI-coordinate bounds for scrolling to and flashing a search hit. */
    @Environment(EnvType.CLIENT)
    private record SearchJumpTarget(Page page, String section, String label, int x, int y, int w, int h) {}

    @Environment(EnvType.CLIENT)
    private record SearchResult(SearchEntry entry, int score) {}

    /** Sidebar row data before layout. */
    @Environment(EnvType.CLIENT)
    private record SidebarEntry(Page page, int indentLevel) {}

    /** Sidebar row layout in UI coordinates. */
    @Environment(EnvType.CLIENT)
    private record SidebarRow(Page page, int x, int y, int w, int h, int indentLevel) {}

    @Environment(EnvType.CLIENT)
    private record TabDef(String label, Page target, int subTab) {
        /**
         * A tab with no sub-tab defaults to sub-tab 0.
         */
        TabDef(String label, Page target) { this(label, target, 0); }
    }

    @Environment(EnvType.CLIENT)
    private record TabStripRow(String label, Page target, int subTab, int x, int y, int w, int h) {}

    @Environment(EnvType.CLIENT)
    private static final class TemplatesContextAction {
        private final String label;
        private final boolean destructive;
        private final Runnable action;

        private TemplatesContextAction(String label, boolean destructive, Runnable action) {
            this.label = label;
            this.destructive = destructive;
            this.action = action;
        }
    }

    /**
     * Logarithmic exponent slider: equal drag distance is additive in {@code ln(exponent)}.
     * Display remains linear exponent (≈two decimals).
     */
    @Environment(EnvType.CLIENT)
    static final class WaypointScaleExponentSlider extends net.minecraft.class_357 {
        private static final double UI_MIN = 0.01;
        private static final double UI_MAX = 0.60;
        private static final double LN_MIN = Math.log(UI_MIN);
        private static final double LN_RANGE = Math.log(UI_MAX) - LN_MIN;

        private final DoubleSupplier getter;
        private final DoubleConsumer setter;

        private double animValue;
        private final double defaultValue01;
        private final double defaultExponent;

        WaypointScaleExponentSlider(int x, int y, int width, int height, DoubleSupplier getter, DoubleConsumer setter,
                double defaultExponent) {
            super(x, y, width, height, class_2561.method_43473(), 0.0);
            this.getter = getter;
            this.setter = setter;
            this.defaultExponent = defaultExponent;
            refreshFromConfig();
            // Seeding the animated position after refreshFromConfig keeps the thumb from sweeping
            // in from 0 on first render.
            this.animValue = this.field_22753;
            this.defaultValue01 = exponentToSlider(defaultExponent);
        }

        void refreshFromConfig() {
            double exp = this.getter != null ? this.getter.getAsDouble() : 0.01;
            // A non-positive stored exponent, or no getter, is shown as the lower end of the
            // slider.
            if (exp <= 0.0) exp = 0.01;
            this.field_22753 = exponentToSlider(exp);
            this.method_25346();
        }

        @Override
        protected void method_25346() {
            double exp = sliderToExponent(this.field_22753);
            this.method_25355(class_2561.method_43470(formatExponentForUi(exp)));
        }

        @Override
        protected void method_25344() {
            double exp = sliderToExponent(this.field_22753);
            if (this.setter != null) this.setter.accept(exp);
        }

        @Override
        public void method_48579(class_332 guiGraphics, int mouseX, int mouseY, float partialTick) {
            // animValue trails field_22753 and is what gets drawn. The factor is larger while
            // field_22762 is set.
            double speed = this.field_22762 ? 0.55 : 0.30;
            this.animValue = class_3532.method_16436(speed, this.animValue, this.field_22753);
            renderGlassySlider(guiGraphics, mouseX, mouseY,
                    this.method_46426(), this.method_46427(), this.method_25368(), this.method_25364(),
                    this.animValue, this.defaultValue01, this.method_25369(), this.field_22763, this.field_22762);
        }

        @Override
        public boolean method_25402(class_11909 event, boolean doubleClick) {
            // Shift-click with button code 0 resets to the default and returns true, so super
            // never moves the value to the pointer.
            if (event != null
                    && this.field_22763 && this.field_22764
                    && event.method_74245() == 0
                    && this.method_25405(event.comp_4798(), event.comp_4799())
                    && WwSettingsScreen.isShiftDown()) {
                this.field_22753 = this.defaultValue01;
                this.method_25344();
                this.method_25346();
                return true;
            }
            return super.method_25402(event, doubleClick);
        }

        @Override
        public boolean method_25403(class_11909 event, double dragX, double dragY) {
            // Holding shift while dragging keeps the value at the default instead of following the
            // drag.
            if (event != null
                    && this.field_22763 && this.field_22764
                    && event.method_74245() == 0
                    && WwSettingsScreen.isShiftDown()) {
                this.field_22753 = this.defaultValue01;
                this.method_25344();
                this.method_25346();
                return true;
            }
            return super.method_25403(event, dragX, dragY);
        }

        /** Map slider value [0,1] to exponent using log-space additive stepping (UI min/max). */
        private static double sliderToExponent(double value01) {
            double p = class_3532.method_15350(value01, 0.0, 1.0);
            // Even spacing in ln space: slider 0.5 gives exp(ln 0.01 + 0.5 * ln 60) ≈ 0.077, the
            // geometric mean of 0.01 and 0.60, not the linear midpoint 0.305.
            double logX = LN_MIN + p * LN_RANGE;
            return Math.exp(logX);
        }

        private static double exponentToSlider(double exponent) {
            // Clamping before Math.log keeps the log finite, so any stored exponent maps into
            // [0,1].
            double exp = class_3532.method_15350(exponent, UI_MIN, UI_MAX);
            double t = (Math.log(exp) - LN_MIN) / LN_RANGE;
            return class_3532.method_15350(t, 0.0, 1.0);
        }

        /**
         * Up to two decimals, trailing zeros trimmed (e.g. {@code 0.02} → {@code "0.02"},
         * {@code 0.50} → {@code "0.5"}).
         */
        private static String formatExponentForUi(double exponent) {
            if (!Double.isFinite(exponent)) return "?";
            // Locale.ROOT guarantees a '.' separator, which the trimming below relies on. Because
            // %.2f always has a decimal point, only fraction zeros are cut: "10.00" becomes "10"
            // and "0.00" becomes "0".
            String raw = String.format(Locale.ROOT, "%.2f", exponent);
            int i = raw.length();
            while (i > 0 && raw.charAt(i - 1) == '0') i--;
            if (i > 0 && raw.charAt(i - 1) == '.') i--;
            return raw.substring(0, Math.max(1, i));
        }

        /** Apply parsed value; returns null on success, or error message. */
        private String applyTypedValue(String s) {
            try {
                double v = Double.parseDouble(s);
                if (!Double.isFinite(v) || v <= 0.0) return "Enter a positive number.";
                // Out-of-range input is clamped and accepted here, while checkTypedValue rejects
                // it. Both reject non-positive, non-finite and unparsable text with the same
                // messages.
                double clamped = class_3532.method_15350(v, UI_MIN, UI_MAX);
                if (this.setter != null) this.setter.accept(clamped);
                // This reads the value back through the getter, so the slider shows what the
                // setter actually stored.
                this.refreshFromConfig();
                // The animation is snapped to the new value so typed input shows immediately.
                this.animValue = this.field_22753;
                return null;
            } catch (NumberFormatException e) {
                return "Invalid number.";
            }
        }

        /** Validates typed input; returns null if valid, or error message. */
        private static String checkTypedValue(String s) {
            double v;
            try {
                v = Double.parseDouble(s);
                if (!Double.isFinite(v) || v <= 0.0) return "Enter a positive number.";
            } catch (NumberFormatException e) {
                return "Invalid number.";
            }
            if (v < UI_MIN || v > UI_MAX) return "Value outside allowed range.";
            return null;
        }
    }

}
