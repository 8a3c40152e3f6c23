/*
 * Tests KeybindModifierGuard, which decides in consumeClick whether a queued click on a key
 * mapping counts. Its decision uses what recordPress noted: whether the press was the toggle-sneak
 * key, whether a modifier was held, and whether input was captured. press records the press with
 * the guard and then clicks the vanilla mapping, so both see each press. The guard and all
 * mappings are reset after every test because both keep static state.
 */
package com.rennotec.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class KeybindModifierGuardTest {
    private final KeyMapping mapping = new KeyMapping("key.rennotec.guard_test", 10, KeyMapping.Category.MISC);
    private final InputConstants.Key key = mapping.getKey();

    @AfterEach
    void clear() {
        KeybindModifierGuard.reset();
        KeyMapping.releaseAll();
    }

    private void press(InputConstants.Key toggleSneakKey, boolean modified, boolean captured) {
        KeybindModifierGuard.recordPress(key, toggleSneakKey, modified, captured);
        KeyMapping.click(key);
    }

    @Test
    void aPressWithAModifierHeldIsDroppedAndThePlainOneAfterItCounts() {
        press(null, true, false);
        // A press made with a modifier held is dropped.
        assertFalse(KeybindModifierGuard.consumeClick(mapping, false));
        press(null, true, false);
        // The earlier modified press does not block the plain press that follows it.
        press(null, false, false);
        assertTrue(KeybindModifierGuard.consumeClick(mapping, false));
    }

    @Test
    void toggleSneakIgnoresModifiersButDropsARepeatWhileHeld() {
        // Passing the key as the toggle-sneak key, with the flag true, makes the held modifier
        // irrelevant.
        press(key, true, false);
        assertTrue(KeybindModifierGuard.consumeClick(mapping, true));
        // A second press with no release in between counts as a repeat and is dropped.
        press(key, false, false);
        assertFalse(KeybindModifierGuard.consumeClick(mapping, true));
        KeybindModifierGuard.recordRelease(key);
        // After the release, a new press counts again.
        press(key, false, false);
        assertTrue(KeybindModifierGuard.consumeClick(mapping, true));
    }

    @Test
    void aKeyPressedWhileInputWasCapturedCountsOnlyAfterItsRelease() {
        // The press is recorded while input is captured.
        press(null, false, true);
        KeyMapping.click(key);
        // Even an extra click does not count until the key is released.
        assertFalse(KeybindModifierGuard.consumeClick(mapping, false));
        KeybindModifierGuard.recordRelease(key);
        KeyMapping.click(key);
        // A click after the release is counted.
        assertTrue(KeybindModifierGuard.consumeClick(mapping, false));
    }
}
