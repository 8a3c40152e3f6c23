/*
 * Static helpers that unfocus a group of edit boxes or report whether any visible one holds focus,
 * skipping a null array and null entries.
 */
package com.rennotec.client.screen;

import net.minecraft.client.gui.components.EditBox;

final class WaypointListTextInputFocus {
    private WaypointListTextInputFocus() {
    }

    static void clear(EditBox... fields) {
        if (fields == null) {
            return;
        }
        for (EditBox field : fields) {
            if (field != null) {
                field.setFocused(false);
            }
        }
    }

    static boolean anyFocused(EditBox... fields) {
        if (fields == null) {
            return false;
        }
        for (EditBox field : fields) {
            // Hidden fields are ignored even if they still report focus.
            if (field != null && field.visible && field.isFocused()) {
                return true;
            }
        }
        return false;
    }
}
