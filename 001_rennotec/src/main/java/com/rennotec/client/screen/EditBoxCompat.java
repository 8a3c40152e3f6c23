/*
 * Emulates an EditBox input filter via its responder: a rejected edit is reset to the last
 * accepted value.
 */
package com.rennotec.client.screen;

import java.util.function.Predicate;

import net.minecraft.client.gui.components.EditBox;

final class EditBoxCompat {
    private EditBoxCompat() {}

    static void setFilter(EditBox box, Predicate<String> filter) {
        if (box == null || filter == null) {
            return;
        }

        // One-element holder lets the lambda update it; seeded with the box's current text.
        String[] lastAccepted = new String[] { box.getValue() };
        box.setResponder(value -> {
            if (filter.test(value)) {
                lastAccepted[0] = value;
            } else {
                box.setValue(lastAccepted[0] != null ? lastAccepted[0] : "");
            }
        });
    }
}
