package com.rennotec.client.screen;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10799;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3532;
import net.minecraft.class_357;
import net.minecraft.class_437;
import net.minecraft.class_6382;

@Environment(net.fabricmc.api.EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {

    private static final class_2960 RESET_PAGE_ICON =
            class_2960.method_60655("rennotec", "textures/gui/icons/reset.png");

    /**
     * Flat button with an icon and a label. Draws a clean rectangle with a thin
     * outline and hover tint so it stays sharp at any size; runs {@code onPress}
     * on a left click.
     */
    @Environment(EnvType.CLIENT)
    private static final class ComposerResetButton extends class_339 {
        private final Runnable onPress;
        private final boolean orange;
        private final class_2960 icon;
        private final int iconTextureSize;
        private boolean pressedVisual;

        private ComposerResetButton(int x, int y, int width, int height, class_2561 message, Runnable onPress) {
            this(x, y, width, height, message, onPress, false);
        }

        private ComposerResetButton(int x, int y, int width, int height, class_2561 message,
                                    Runnable onPress, boolean orange) {
            // The default reset icon uses a 10 px texture, and other icons default to 16 px.
            this(x, y, width, height, message, onPress, orange, RESET_PAGE_ICON, 10);
        }

        private ComposerResetButton(int x, int y, int width, int height, class_2561 message,
                                    Runnable onPress, boolean orange, class_2960 icon) {
            this(x, y, width, height, message, onPress, orange, icon, 16);
        }

        private ComposerResetButton(int x, int y, int width, int height, class_2561 message,
                                    Runnable onPress, boolean orange, class_2960 icon, int iconTextureSize) {
            // A null message becomes empty text so the label lookup in rendering has a value.
            super(x, y, width, height, message != null ? message : class_2561.method_43473());
            this.onPress = onPress;
            this.orange = orange;
            this.icon = (icon != null) ? icon : RESET_PAGE_ICON;
            // A size of at least 1 keeps the scale factor free of division by zero.
            this.iconTextureSize = Math.max(1, iconTextureSize);
        }

        @Override
        public boolean method_25402(class_11909 event, boolean doubleClick) {
            // A left click inside an active button runs onPress and is consumed, so super's click
            // handling does not run for it.
            if (event != null && this.field_22763 && this.field_22764 && event.method_74245() == 0
                    && this.method_25405(event.comp_4798(), event.comp_4799())) {
                this.pressedVisual = true;
                if (this.onPress != null) this.onPress.run();
                return true;
            }
            return super.method_25402(event, doubleClick);
        }

        @Override
        public boolean method_25406(class_11909 event) {
            if (event != null && event.method_74245() == 0) {
                this.pressedVisual = false;
            }
            return super.method_25406(event);
        }

        @Override
        protected void method_48579(class_332 gg, int mouseX, int mouseY, float delta) {
            int x = this.method_46426();
            int y = this.method_46427();
            int w = this.method_25368();
            int h = this.method_25364();
            int bg;
            int border;
            int textColor;
            if (this.orange) {
                bg = !this.field_22763 ? 0x20101010
                        : (this.pressedVisual && this.field_22762 ? 0x80543A18
                        : (this.field_22762 ? 0x70462F14 : 0x603A2812));
                // The brighter border appears only when the button is both hovered and active.
                border = this.field_22762 && this.field_22763 ? 0x80FFB84D : 0x50D89A35;
                textColor = this.field_22763 ? 0xFFFFE2B8 : 0xFF8FA0B3;
            } else {
                bg = !this.field_22763 ? 0x20101010
                        : (this.pressedVisual && this.field_22762 ? 0x804A2424
                        : (this.field_22762 ? 0x70402020 : 0x60382020));
                border = this.field_22762 && this.field_22763 ? 0x80FF6B6B : 0x40FF6B6B;
                textColor = this.field_22763 ? 0xFFFFD8D8 : 0xFF8FA0B3;
            }
            gg.method_25294(x, y, x + w, y + h, bg);
            gg.method_73198(x, y, w, h, border);
            gg.method_51738(x + 1, x + w - 2, y + 1, 0x16FFFFFF);
            // The icon grows with the button height but never exceeds its texture size or drops
            // below 10. For example, h = 20 with a 16 px texture gives 14, and h = 12 gives 10.
            int iconSize = Math.min(iconTextureSize, Math.max(10, h - 6));
            class_327 tr = class_310.method_1551().field_1772;
            String label = this.method_25369() != null ? this.method_25369().getString() : "";
            String ellipsis = "...";
            // This is the room left for the label. For example, w = 120 with a 14 px icon leaves
            // 66. Truncation happens only when that room is wider than "...", otherwise the full
            // label is drawn.
            int maxLabelW = Math.max(0, w - 32 - iconSize - 8);
            if (tr.method_1727(label) > maxLabelW && maxLabelW > tr.method_1727(ellipsis)) {
                label = tr.method_27523(label, maxLabelW - tr.method_1727(ellipsis)) + ellipsis;
            }
            int labelW = tr.method_1727(label);
            int groupW = iconSize + 8 + labelW;
            // The icon and label are centred together, but the icon starts at least 8 px from the
            // left edge.
            int iconX = x + Math.max(8, (w - groupW) / 2);
            int iconY = y + Math.max(0, (h - iconSize) / 2);
            gg.method_51448().pushMatrix();
            gg.method_51448().translate(iconX, iconY);
            // The whole texture is drawn at its own size and then scaled down to iconSize. Push
            // and pop must stay paired so the scale does not leak into later drawing.
            gg.method_51448().scale((float) iconSize / (float) this.iconTextureSize,
                    (float) iconSize / (float) this.iconTextureSize);
            gg.method_25291(class_10799.field_56883, this.icon, 0, 0, 0.0f, 0.0f,
                    this.iconTextureSize, this.iconTextureSize, this.iconTextureSize, this.iconTextureSize, textColor);
            gg.method_51448().popMatrix();
            int textX = iconX + iconSize + 8;
            // The text is centred on a 9 px line height and nudged down by 1.
            gg.method_51439(tr, class_2561.method_43470(label),
                    textX, y + Math.max(0, (h - 9) / 2) + 1, textColor, false);
        }

        @Override
        protected void method_47399(class_6382 output) {
        }
    }

    /**
     * Square toggle button. Stays perfectly square — empty when off, filled
     * square when on, thin outline always.
     */
    @Environment(EnvType.CLIENT)
    private static final class ComposerSquareToggle extends class_339 {
        private final java.util.function.BooleanSupplier getter;
        private final java.util.function.Consumer<Boolean> setter;

        private ComposerSquareToggle(int x, int y, int width, int height,
                                     java.util.function.BooleanSupplier getter,
                                     java.util.function.Consumer<Boolean> setter) {
            super(x, y, width, height, class_2561.method_43473());
            this.getter = getter;
            this.setter = setter;
        }

        private boolean value() {
            return this.getter != null && this.getter.getAsBoolean();
        }

        @Override
        public boolean method_25402(class_11909 event, boolean doubleClick) {
            if (event != null && this.field_22763 && this.field_22764 && event.method_74245() == 0
                    && this.method_25405(event.comp_4798(), event.comp_4799())) {
                // The widget stores no state. It flips whatever the getter reports, and a null
                // getter reads as off, so the first click sends true.
                if (this.setter != null) this.setter.accept(!this.value());
                return true;
            }
            return super.method_25402(event, doubleClick);
        }

        @Override
        protected void method_48579(class_332 gg, int mouseX, int mouseY, float delta) {
            boolean on = this.value();
            int x = this.method_46426();
            int y = this.method_46427();
            // The box takes the shorter side and is centred along the longer one. For example,
            // 20×12 gives a 12 px box offset 4 px horizontally.
            int size = Math.min(this.method_25368(), this.method_25364());
            int boxX = x + Math.max(0, (this.method_25368() - size) / 2);
            int boxY = y + Math.max(0, (this.method_25364() - size) / 2);
            int bg = 0xFF1B1B1B;
            int border = on ? 0xFF4C9AFF : 0xFF777777;
            if (!on && this.field_22762 && this.field_22763)
                border = 0xFFA0A0A0;
            gg.method_25294(boxX, boxY, boxX + size, boxY + size, bg);
            gg.method_73198(boxX, boxY, size, size, border);
            // The on-state fill is inset 2 px so the outline stays visible.
            if (on)
                gg.method_25294(boxX + 2, boxY + 2, boxX + size - 2, boxY + size - 2, 0xFF4C9AFF);
        }

        @Override
        protected void method_47399(class_6382 output) {
            // no label — the box is self-explanatory
        }
    }

    /**
     * Text box that draws its text shifted by a fixed vertical offset, with
     * optional glassy and compact chrome.
     */
    @Environment(EnvType.CLIENT)
    private static final class OffsetEditBox extends class_342 {
        private final int textYOffset;
        private boolean glassyChrome;
        private boolean compactChrome;

        private OffsetEditBox(class_327 tr, int x, int y, int w, int h, class_2561 msg, int textYOffset) {
            super(tr, x, y, w, h, msg);
            this.textYOffset = textYOffset;
        }

        /**
         * Returns this so chrome options can be chained after construction.
         */
        private OffsetEditBox withGlassyChrome() {
            this.glassyChrome = true;
            return this;
        }

        private OffsetEditBox withCompactChrome() {
            this.compactChrome = true;
            return this;
        }

        @Override
        public void method_48579(class_332 gg, int mouseX, int mouseY, float delta) {
            if (gg != null && this.glassyChrome) {
                // Without compact chrome, the glass panel extends 4 px left and right and 2 px up
                // and down beyond the widget bounds. Compact chrome stays inside them.
                int x = this.compactChrome ? this.method_46426() : this.method_46426() - 4;
                int y = this.compactChrome ? this.method_46427() : this.method_46427() - 2;
                int w = this.compactChrome ? this.method_25368() : this.method_25368() + 8;
                int h = this.compactChrome ? this.method_25364() : this.method_25364() + 4;
                gg.method_25294(x, y, x + w, y + h,
                        this.method_25370() ? 0x70101010 : 0x58101010);
                gg.method_73198(x, y, w, h,
                        this.method_25370() ? 0xFF4C9AFF : 0x30FFFFFF);
            }
            // Compact chrome centres the text on the font height plus 1 and indents it 4 px.
            // Otherwise the fixed offset is used.
            int yOffset = this.compactChrome
                    ? Math.max(0, (this.method_25364() - class_310.method_1551().field_1772.field_2000) / 2) + 1
                    : this.textYOffset;
            int xOffset = this.compactChrome ? 4 : 0;
            // The matrix push is skipped when there is no offset.
            if (gg != null && (xOffset != 0 || yOffset != 0)) {
                gg.method_51448().pushMatrix();
                gg.method_51448().translate(xOffset, yOffset);
                super.method_48579(gg, mouseX, mouseY, delta);
                gg.method_51448().popMatrix();
            } else {
                super.method_48579(gg, mouseX, mouseY, delta);
            }
        }
    }

    /** Settings pages with their display labels. */
    @Environment(EnvType.CLIENT)
    private enum Page {
        GENERAL("General"),
        KEYBINDS("Keybinds"),
        WAYPOINTS_LABEL_STYLIST("Waypoint Presets"),
        /**
         * WAYPOINTS and DEFAULTS share the label "Defaults", so a label does not identify a single
         * page.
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

        Page(String label) {
            this.label = label;
        }
    }

    /**
     * 0–100 % slider. Shift+click or Shift+drag resets to the default; a double
     * click on the inline hotspot opens an inline number editor.
     */
    @Environment(EnvType.CLIENT)
    private static final class PercentSlider extends class_357 {
        private final IntConsumer setter;
        private final IntFunction<class_2561> label;
        private double animValue;
        private final double defaultValue01;
        private boolean inlineEditing;
        private String inlineText = "";
        private int inlineCaret;
        private boolean inlineSelectionAll;

        private PercentSlider(int x, int y, int width, int height, IntSupplier getter, IntConsumer setter,
                              IntFunction<class_2561> label, int defaultPercent) {
            // The getter is read only here. After construction the slider keeps its own fraction,
            // for example 37 becomes 0.37.
            super(x, y, width, height, label.apply(WwSettingsScreen.clampPercent(getter.getAsInt())),
                    WwSettingsScreen.clampPercent(getter.getAsInt()) / 100.0);
            this.setter = setter;
            this.label = label;
            this.animValue = this.field_22753;
            this.defaultValue01 = WwSettingsScreen.clampPercent(defaultPercent) / 100.0;
        }

        @Override
        protected void method_25346() {
            // Math.round rounds half up, so 0.374 shows 37 and 0.375 shows 38.
            int pct = (int) Math.round(this.field_22753 * 100.0);
            this.method_25355(this.label.apply(WwSettingsScreen.clampPercent(pct)));
        }

        @Override
        protected void method_25344() {
            int pct = (int) Math.round(this.field_22753 * 100.0);
            this.setter.accept(WwSettingsScreen.clampPercent(pct));
        }

        private void setPercentDirect(int percent) {
            this.field_22753 = WwSettingsScreen.clampPercent(percent) / 100.0;
            this.method_25344();
        }

        @Override
        public void method_48579(class_332 gg, int mouseX, int mouseY, float delta) {
            // The label is not rebuilt while the editor is drawn.
            if (!this.inlineEditing) {
                this.method_25346();
            }
            if (this.inlineEditing) {
                // The drawn knob is synced to the real value so it does not animate from a stale
                // position when editing ends.
                this.animValue = this.field_22753;
                WwSettingsScreen.renderGlassySliderInlineEdit(gg, this.method_46426(), this.method_46427(),
                        this.method_25368(), this.method_25364(), this.inlineText, "%", this.inlineCaret,
                        this.inlineSelectionAll, this.field_22763, this.field_22753, this.defaultValue01);
            } else {
                // ease the drawn knob toward the real value, faster while hovered
                double speed = this.field_22762 ? 0.55 : 0.3;
                this.animValue = class_3532.method_16436(speed, this.animValue, this.field_22753);
                WwSettingsScreen.renderGlassySlider(gg, mouseX, mouseY, this.method_46426(), this.method_46427(),
                        this.method_25368(), this.method_25364(), this.animValue, this.defaultValue01,
                        this.method_25369(), this.field_22763, this.field_22762);
            }
        }

        @Override
        public boolean method_25402(class_11909 event, boolean doubleClick) {
            // A left click outside the slider while editing commits the edit and is consumed, so
            // it does not reach the widget under the cursor.
            if (event != null && this.inlineEditing && event.method_74245() == 0
                    && !this.method_25405(event.comp_4798(), event.comp_4799())) {
                return this.commitInlineEdit();
            }
            // A plain click on the hotspot is consumed without moving the knob, and only a double
            // click opens the editor. With Shift held, this branch is skipped so the reset below
            // still works on the hotspot.
            if (event != null && this.field_22763 && this.field_22764 && event.method_74245() == 0
                    && WwSettingsScreen.sliderInlineHotspot(this, event.comp_4798(), event.comp_4799())
                    && !WwSettingsScreen.isShiftDown()) {
                if (doubleClick) {
                    this.beginInlineEdit(Integer.toString(
                            WwSettingsScreen.clampPercent((int) Math.round(this.field_22753 * 100.0))));
                }
                return true;
            }
            // Shift+click resets by writing the default fraction, pushing it through the setter,
            // then rebuilding the label.
            if (event != null && this.field_22763 && this.field_22764 && event.method_74245() == 0
                    && this.method_25405(event.comp_4798(), event.comp_4799()) && WwSettingsScreen.isShiftDown()) {
                this.field_22753 = this.defaultValue01;
                this.method_25344();
                this.method_25346();
                return true;
            }
            return super.method_25402(event, doubleClick);
        }

        /**
         * The text starts fully selected, so the first digit typed replaces it. Focus is moved to
         * this widget so that key events reach it.
         */
        private void beginInlineEdit(String text) {
            this.inlineEditing = true;
            this.inlineText = text != null ? text : "";
            this.inlineCaret = this.inlineText.length();
            this.inlineSelectionAll = true;
            class_310 mc = class_310.method_1551();
            if (mc != null && mc.field_1755 != null) {
                mc.field_1755.method_25395(this);
            }
            this.method_25365(true);
        }

        /**
         * Always ends editing and reports the click as handled. Text that fails Integer.parseInt,
         * such as an empty string or a number beyond int range, leaves the slider value unchanged.
         * Parsed values go through clampPercent before they are applied.
         */
        private boolean commitInlineEdit() {
            try {
                int v = WwSettingsScreen.clampPercent(Integer.parseInt(this.inlineText.trim()));
                this.setPercentDirect(v);
                this.method_25346();
            } catch (NumberFormatException e) {
                // invalid text keeps the previous value
            }
            this.inlineEditing = false;
            this.inlineSelectionAll = false;
            // inlineEditing is cleared before this call, so the focus override goes to super
            // instead of committing again and recursing.
            this.method_25365(false);
            return true;
        }

        @Override
        public void method_25365(boolean focused) {
            // Losing focus during an inline edit commits the text and does not pass focus loss to
            // super. The commit then clears focus through super.
            if (!focused && this.inlineEditing) {
                this.commitInlineEdit();
            } else {
                super.method_25365(focused);
            }
        }

        @Override
        public boolean method_25404(class_11908 event) {
            if (!this.inlineEditing || event == null) {
                return super.method_25404(event);
            }
            int key = event.comp_4795();
            // Enter / keypad Enter
            if (key == 257 || key == 335) {
                return this.commitInlineEdit();
            }
            // Escape leaves the editor without applying
            if (key == 256) {
                // Escape clears the flag before dropping focus, so the focus override does not
                // commit the typed text.
                this.inlineEditing = false;
                this.inlineSelectionAll = false;
                this.method_25365(false);
                return true;
            }
            // Ctrl+A
            if (WwSettingsScreen.isCtrlDown() && key == 65) {
                this.inlineCaret = this.inlineText.length();
                this.inlineSelectionAll = true;
                return true;
            }
            // Left, Right, Home, End
            if (key == 263 || key == 262 || key == 268 || key == 269) {
                this.inlineSelectionAll = false;
                this.inlineCaret = WwSettingsScreen.inlineEditMoveCaret(this.inlineText, this.inlineCaret, key);
                return true;
            }
            // Up / Down step the value by one percent
            if (key == 265 || key == 264) {
                try {
                    // Blank text steps from the slider's current percent. Text that cannot be
                    // parsed is left as typed.
                    int current = this.inlineText.isBlank()
                            ? WwSettingsScreen.clampPercent((int) Math.round(this.field_22753 * 100.0))
                            : Integer.parseInt(this.inlineText.trim());
                    current = WwSettingsScreen.clampPercent(current + (key == 265 ? 1 : -1));
                    this.inlineText = Integer.toString(current);
                    this.inlineCaret = this.inlineText.length();
                    this.inlineSelectionAll = true;
                } catch (NumberFormatException e) {
                    // leave unparsable text as typed
                }
                return true;
            }
            // Backspace
            if (key == 259) {
                if (this.inlineSelectionAll) {
                    this.inlineText = "";
                    this.inlineCaret = 0;
                    this.inlineSelectionAll = false;
                } else if (this.inlineCaret > 0 && !this.inlineText.isEmpty()) {
                    this.inlineText = this.inlineText.substring(0, this.inlineCaret - 1)
                            + this.inlineText.substring(this.inlineCaret);
                    this.inlineCaret--;
                }
                return true;
            }
            // Delete
            if (key == 261) {
                if (this.inlineSelectionAll) {
                    this.inlineText = "";
                    this.inlineCaret = 0;
                    this.inlineSelectionAll = false;
                } else if (this.inlineCaret < this.inlineText.length()) {
                    this.inlineText = this.inlineText.substring(0, this.inlineCaret)
                            + this.inlineText.substring(this.inlineCaret + 1);
                }
                return true;
            }
            // Keys that produce no text give null and are ignored. Typed text replaces the whole
            // field when it is selected.
            String s = WwSettingsScreen.inlineNumberKeyText(key, false, false);
            if (s != null) {
                if (this.inlineSelectionAll) {
                    this.inlineText = "";
                    this.inlineCaret = 0;
                    this.inlineSelectionAll = false;
                }
                if (this.inlineCaret < this.inlineText.length()) {
                    this.inlineText = this.inlineText.substring(0, this.inlineCaret) + s
                            + this.inlineText.substring(this.inlineCaret);
                } else {
                    this.inlineText = this.inlineText + s;
                }
                this.inlineCaret += s.length();
            }
            // every other key is swallowed while editing
            return true;
        }

        @Override
        public boolean method_25403(class_11909 event, double dragX, double dragY) {
            // Drags are swallowed while the inline editor is open so the value cannot change under
            // the text.
            if (this.inlineEditing) {
                return true;
            }
            // Shift+drag re-applies the default on every drag event, so the knob cannot be moved
            // while Shift is held.
            if (event != null && this.field_22763 && this.field_22764 && event.method_74245() == 0
                    && WwSettingsScreen.isShiftDown()) {
                this.field_22753 = this.defaultValue01;
                this.method_25344();
                this.method_25346();
                return true;
            }
            return super.method_25403(event, dragX, dragY);
        }
    }

    @Environment(EnvType.CLIENT)
    private enum PillGroup {
        NONE,
        SIDEBAR,
        PRIMARY_TAB,
        SECONDARY_TAB
    }

    /**
     * Highlight rectangle that eases toward its target bounds with a fixed
     * half-life, or jumps there when animations are off.
     */
    @Environment(EnvType.CLIENT)
    private static final class PillIndicator {
        /**
         * Each 55 ms covers half of the remaining distance to the target, so after 110 ms three
         * quarters of the gap is closed.
         */
        private static final double HALF_LIFE_MS = 55.0;
        float x0;
        float y0;
        float x1;
        float y1;
        float tx0;
        float ty0;
        float tx1;
        float ty1;
        boolean initialized;

        void setTarget(int nx0, int ny0, int nx1, int ny1) {
            this.tx0 = nx0;
            this.ty0 = ny0;
            this.tx1 = nx1;
            this.ty1 = ny1;
            // The first target after construction or reset() is taken directly, so the pill never
            // slides in from (0,0). With animations off, every target is jumped to.
            if (!this.initialized || !WwAnimations.enabled()) {
                this.x0 = this.tx0;
                this.y0 = this.ty0;
                this.x1 = this.tx1;
                this.y1 = this.ty1;
                this.initialized = true;
            }
        }

        void tick(long dtMs) {
            if (this.initialized) {
                if (!WwAnimations.enabled()) {
                    this.x0 = this.tx0;
                    this.y0 = this.ty0;
                    this.x1 = this.tx1;
                    this.y1 = this.ty1;
                    return;
                }
                // The easing factor depends on elapsed time rather than frame count, so two 8 ms
                // ticks land where one 16 ms tick would. dt = 55 gives k = 0.5, dt = 16 gives
                // about 0.18, and dt = 0 gives 0. A negative dt counts as 0.
                float k = 1.0f - (float) Math.pow(0.5, Math.max(0L, dtMs) / HALF_LIFE_MS);
                if (k < 0.0f) {
                    k = 0.0f;
                }
                if (k > 1.0f) {
                    k = 1.0f;
                }
                this.x0 += (this.tx0 - this.x0) * k;
                this.y0 += (this.ty0 - this.y0) * k;
                this.x1 += (this.tx1 - this.x1) * k;
                this.y1 += (this.ty1 - this.y1) * k;
            }
        }

        void snap() {
            if (this.initialized) {
                this.x0 = this.tx0;
                this.y0 = this.ty0;
                this.x1 = this.tx1;
                this.y1 = this.ty1;
            }
        }

        /**
         * Clearing the flag makes the next setTarget jump instead of ease. Before any setTarget,
         * tick and snap leave the bounds untouched.
         */
        void reset() {
            this.initialized = false;
        }
    }
}
