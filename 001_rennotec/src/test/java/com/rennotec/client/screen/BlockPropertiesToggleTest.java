/*
 * Checks which key presses run the action of a focused BlockPropertiesToggle row.
 */
package com.rennotec.client.screen;

import net.minecraft.client.input.KeyEvent;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BlockPropertiesToggleTest {
    @Test
    void enterKeypadEnterAndSpaceToggleTheFocusedRow() {
        AtomicInteger runs = new AtomicInteger();
        // The state supplier always returns true, and the action increments a counter so runs can
        // be counted.
        BlockPropertiesToggle toggle = new BlockPropertiesToggle(0, 0, "Block Display", () -> true, runs::incrementAndGet);
        toggle.setFocused(true);
        // Four key codes are pressed in turn and the counter must reach three, so exactly one of
        // them must not run the action.
        for (int key : new int[]{40, 88, 44, 4}) toggle.keyPressed(new KeyEvent(key, 0, 0));
        assertEquals(3, runs.get());
    }
}
