/*
 * Clears focus from an inline settings control when the mouse is pressed outside its bounds, so it
 * stops holding input. Each method reads the screen's focused widget and requires it to be a
 * visible, active AbstractWidget of an accepted type. It then tests the press point against the
 * widget's box with SettingsComposerPanelGeometry.contains. On a miss it clears focus twice: on
 * the widget itself and on the screen's focus slot. The first method accepts text boxes and four
 * slider types. The second accepts only sliders, including the two default-slider variants.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;

final class SettingsComposerFocusController {

    private SettingsComposerFocusController() {
    }

    /**
     * Every path returns false, so a caller never learns from this result that the click was used;
     * any unfocusing happens as a side effect.
     */
    static boolean unfocusActiveFieldIfClickOutside(SettingsScreen screen, double mouseX, double mouseY) {
        GuiEventListener focused = screen.focusedWidget();
        if (!(focused instanceof AbstractWidget focusedWidget) || !focusedWidget.visible || !focusedWidget.active) {
            return false;
        }
        // Only text boxes and these slider types are cleared. Other focusable widgets keep focus
        // when a click lands elsewhere.
        boolean persistentInlineField = focusedWidget instanceof EditBox;
        boolean persistentInlineSlider = focusedWidget instanceof PercentSlider
                || focusedWidget instanceof RangedFloatSlider
                || focusedWidget instanceof RangedIntSlider
                || focusedWidget instanceof UiRangeSlider;
        if (!persistentInlineField && !persistentInlineSlider) {
            return false;
        }
        boolean inside = SettingsComposerPanelGeometry.contains(
                focusedWidget.getX(), focusedWidget.getY(), focusedWidget.getWidth(), focusedWidget.getHeight(),
                mouseX, mouseY
        );
        if (inside) {
            return false;
        }
        // The widget's own flag and the screen's focused entry are cleared together, so neither
        // still reports the old widget as focused.
        focusedWidget.setFocused(false);
        screen.focusSettingsWidget(null);
        return false;
    }

    static void unfocusActiveInlineSliderIfClickOutside(SettingsScreen screen, double mouseX, double mouseY) {
        GuiEventListener focused = screen.focusedWidget();
        if (!(focused instanceof AbstractWidget focusedWidget) || !focusedWidget.visible || !focusedWidget.active) {
            return;
        }
        // This list adds DefaultPercentSlider and DefaultRangedFloatSlider to the first method's
        // sliders and leaves out EditBox, so text fields are not affected here.
        boolean inlineSlider = focusedWidget instanceof PercentSlider
                || focusedWidget instanceof RangedFloatSlider
                || focusedWidget instanceof RangedIntSlider
                || focusedWidget instanceof DefaultPercentSlider
                || focusedWidget instanceof DefaultRangedFloatSlider
                || focusedWidget instanceof UiRangeSlider;
        if (!inlineSlider) {
            return;
        }
        boolean inside = SettingsComposerPanelGeometry.contains(
                focusedWidget.getX(), focusedWidget.getY(), focusedWidget.getWidth(), focusedWidget.getHeight(),
                mouseX, mouseY
        );
        if (!inside) {
            focusedWidget.setFocused(false);
            screen.focusSettingsWidget(null);
        }
    }
}
