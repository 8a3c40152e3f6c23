/*
 * Draws a grey-style placeholder in the name edit box when it is visible, unfocused and blank, and
 * shows "Multiple names" when the selection's names differ.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

final class WaypointListNamePlaceholderRenderer {
    private WaypointListNamePlaceholderRenderer() {}

    static void render(GuiGraphics guiGraphics, Font font, EditBox nameField, boolean mixedNames, int textColor) {
        if (guiGraphics == null || font == null || nameField == null || !nameField.visible) return;
        // Clicking the box clears the placeholder immediately; blur restores it only if empty.
        if (nameField.isFocused()) return;
        String currentValue = nameField.getValue();
        if (currentValue != null && !currentValue.isBlank()) return;
        String placeholder = mixedNames ? "Multiple names" : "Name";
        // Bordered boxes inset the text by 4 and centre it assuming 8-pixel text. A box of height
        // 20 draws at its y plus 6. Unbordered boxes draw at their origin.
        int leftPadding = CompatEditBox.isBordered(nameField) ? 4 : 0;
        int textX = nameField.getX() + leftPadding;
        int textY = CompatEditBox.isBordered(nameField) ? nameField.getY() + (nameField.getHeight() - 8) / 2 : nameField.getY();
        guiGraphics.drawString(font, Component.literal(placeholder), textX, textY, textColor, false);
    }
}
