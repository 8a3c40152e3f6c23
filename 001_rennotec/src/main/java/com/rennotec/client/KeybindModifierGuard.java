/*
 * Tracks raw key presses and decides, when a key mapping's queued clicks are consumed, which of
 * them to accept. The public recordPress and recordRelease calls feed several shared stores:
 * per-key counters of presses made with a blocking modifier down, per-key counters of presses made
 * while input was captured, a set of keys held since a captured press, and a queue of Toggle Sneak
 * press flags. consumeClick then pulls one click at a time from the mapping and removes one
 * matching record from each store. Presses must therefore be recorded before their clicks are
 * consumed for the counts to line up, and reset clears all of this static state.
 */
package com.rennotec.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.rennotec.WaypointsClient;
import com.rennotec.client.compat.FlashbackInputCompat;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * Filters keybind clicks that were pressed while Control, Alt or Windows was held,
 * or while keyboard input was captured.
 *
 * The Toggle Sneak binding ignores modifiers and only accepts a press when its key
 * was not already held.
 */
@Environment(EnvType.CLIENT)
public final class KeybindModifierGuard {
    /**
     * Resolved once into key codes by modifierKeyValues; a name that fails to resolve becomes
     * UNKNOWN's code and is then skipped.
     */
    private static final String[] BLOCKING_MODIFIER_NAMES = {
            "key.keyboard.left.control",
            "key.keyboard.right.control",
            "key.keyboard.left.alt",
            "key.keyboard.right.alt",
            "key.keyboard.left.win",
            "key.keyboard.right.win"
    };

    /**
     * Per key code, how many recorded presses had a blocking modifier down and have not yet been
     * matched to a click.
     */
    private static final Map<Integer, AtomicInteger> MODIFIED_PRESSES = new ConcurrentHashMap<>();
    /**
     * Same counting as above, for presses made while keyboard input was captured.
     */
    private static final Map<Integer, AtomicInteger> CAPTURED_PRESSES = new ConcurrentHashMap<>();
    /**
     * Keys pressed while captured and not yet released; a click on any of them counts as captured
     * even with no pending count.
     */
    private static final Set<Integer> CAPTURED_HELD_KEYS = ConcurrentHashMap.newKeySet();
    /**
     * One entry per Toggle Sneak press, in press order: true for a fresh press, false when the key
     * was already held, as with key repeat.
     */
    private static final ConcurrentLinkedQueue<Boolean> TOGGLE_SNEAK_PRESSES =
            new ConcurrentLinkedQueue<>();
    /**
     * The Toggle Sneak key last pressed and not yet released, used to tell a fresh press from a
     * repeat.
     */
    private static InputConstants.Key heldToggleSneakKey;
    /**
     * Built lazily; volatile so a finished array written by one thread is seen by others.
     */
    private static volatile int[] modifierKeyValues;

    private KeybindModifierGuard() {
    }

    /**
     * Gathers live state for the press: the current Toggle Sneak binding, whether a modifier other
     * than the pressed key itself is down, and whether input is captured.
     */
    public static void recordPress(InputConstants.Key pressedKey) {
        if (pressedKey == null) {
            return;
        }
        recordPress(pressedKey, KeyInputService.currentKey(WaypointsClient.getToggleSneakKey()),
                blockingModifierDown(pressedKey.getValue()), FlashbackInputCompat.keyboardCaptured());
    }

    static void recordPress(InputConstants.Key pressedKey,
                            InputConstants.Key toggleSneakKey,
                            boolean modified) {
        recordPress(pressedKey, toggleSneakKey, modified, false);
    }

    static void recordPress(InputConstants.Key pressedKey,
                            InputConstants.Key toggleSneakKey,
                            boolean modified,
                            boolean captured) {
        if (pressedKey == null) {
            return;
        }
        if (captured) {
            CAPTURED_PRESSES.computeIfAbsent(pressedKey.getValue(), ignored -> new AtomicInteger())
                    .incrementAndGet();
            CAPTURED_HELD_KEYS.add(pressedKey.getValue());
        }
        // Example: holding the Toggle Sneak key until it repeats queues true, then false for each
        // repeat, until recordRelease clears heldToggleSneakKey.
        if (pressedKey.equals(toggleSneakKey)) {
            // true only for the first press while the key is not already held
            TOGGLE_SNEAK_PRESSES.add(!pressedKey.equals(heldToggleSneakKey));
            heldToggleSneakKey = pressedKey;
        }
        if (!modified) {
            return;
        }
        // A count rather than a flag lets two modified presses of one key, made before any
        // consume, each cancel one click.
        MODIFIED_PRESSES.computeIfAbsent(pressedKey.getValue(), ignored -> new AtomicInteger())
                .incrementAndGet();
    }

    public static void reset() {
        MODIFIED_PRESSES.clear();
        CAPTURED_PRESSES.clear();
        CAPTURED_HELD_KEYS.clear();
        TOGGLE_SNEAK_PRESSES.clear();
        heldToggleSneakKey = null;
    }

    /**
     * Releasing a key ends its captured-held state and, for the held Toggle Sneak key, lets the
     * next press count as fresh.
     */
    public static void recordRelease(InputConstants.Key releasedKey) {
        if (releasedKey != null) {
            CAPTURED_HELD_KEYS.remove(releasedKey.getValue());
        }
        if (releasedKey != null && releasedKey.equals(heldToggleSneakKey)) {
            heldToggleSneakKey = null;
        }
    }

    /**
     * Only the mapping that is the current Toggle Sneak binding takes the sneak path.
     */
    public static boolean consumeClick(KeyMapping mapping) {
        return consumeClick(mapping, mapping != null && mapping == WaypointsClient.getToggleSneakKey());
    }

    static boolean consumeClick(KeyMapping mapping, boolean allowSyntheticWithoutModifier) {
        if (mapping == null) {
            return false;
        }
        // Each queued click is taken separately: rejected clicks are consumed and lost, and the
        // first accepted one returns, leaving any later clicks queued.
        while (mapping.consumeClick()) {
            // All three records are taken before any decision, so every click, even a skipped one,
            // removes its own entries and later clicks stay paired with later presses.
            boolean modifierAtPress = wasModifiedPress(mapping);
            boolean capturedAtPress = consumeRecordedPress(CAPTURED_PRESSES, mapping)
                    || keyboardCaptured(mapping);
            Boolean syntheticOrdinalMatch = allowSyntheticWithoutModifier
                    ? TOGGLE_SNEAK_PRESSES.poll()
                    : null;
            if (capturedAtPress) {
                continue;
            }
            // For Toggle Sneak a queue entry decides: a fresh press is accepted and a repeat is
            // dropped. With no entry, modifiers are ignored for this mapping.
            if (allowSyntheticWithoutModifier && syntheticOrdinalMatch != null) {
                if (syntheticOrdinalMatch) {
                    return true;
                }
                continue;
            }
            // Example: a plain mapping whose press was counted with Control down has
            // modifierAtPress true and is skipped; a press with no count is accepted.
            if (allowSyntheticWithoutModifier || !modifierAtPress) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if at least one click was accepted; the loop stops only once consumeClick returns
     * false.
     */
    public static boolean drainClicks(KeyMapping mapping) {
        boolean consumed = false;
        while (consumeClick(mapping)) {
            consumed = true;
        }
        return consumed;
    }

    public static boolean blockingModifierDown(KeyMapping mapping) {
        return blockingModifierDown(boundKeyValue(mapping));
    }

    public static boolean blockingModifierDown(InputConstants.Key currentKey) {
        // A null key is checked under UNKNOWN's code.
        return blockingModifierDown(currentKey != null
                ? currentKey.getValue()
                : InputConstants.UNKNOWN.getValue());
    }

    public static boolean keyboardCaptured(KeyMapping mapping) {
        return keyboardCaptured(boundKeyValue(mapping));
    }

    private static boolean keyboardCaptured(int keyValue) {
        return CAPTURED_HELD_KEYS.contains(keyValue)
                || FlashbackInputCompat.keyboardCaptured();
    }

    private static boolean wasModifiedPress(KeyMapping mapping) {
        return consumeRecordedPress(MODIFIED_PRESSES, mapping);
    }

    /**
     * Takes one pending count for the mapping's bound key; true means a recorded press was
     * matched.
     */
    private static boolean consumeRecordedPress(Map<Integer, AtomicInteger> presses,
                                                KeyMapping mapping) {
        int keyValue = boundKeyValue(mapping);
        // A mapping whose bound code equals UNKNOWN's code never matches a recorded press.
        if (keyValue == InputConstants.UNKNOWN.getValue()) {
            return false;
        }
        AtomicInteger count = presses.get(keyValue);
        if (count == null) {
            return false;
        }
        // The compare-and-set loop keeps concurrent consumers from taking the same count twice. At
        // zero, the entry is removed only if it still maps to this counter.
        while (true) {
            int current = count.get();
            if (current <= 0) {
                presses.remove(keyValue, count);
                return false;
            }
            if (count.compareAndSet(current, current - 1)) {
                return true;
            }
        }
    }

    /**
     * Resolves the bound key from the mapping's saved name; a null mapping, a null key or any
     * thrown error yields UNKNOWN's code.
     */
    private static int boundKeyValue(KeyMapping mapping) {
        if (mapping == null) {
            return InputConstants.UNKNOWN.getValue();
        }
        try {
            InputConstants.Key key = InputConstants.getKey(mapping.saveString());
            return key != null ? key.getValue() : InputConstants.UNKNOWN.getValue();
        } catch (Throwable ignored) {
            return InputConstants.UNKNOWN.getValue();
        }
    }

    /**
     * Capture counts as a blocking modifier. The checked key is exempt, so a mapping bound to left
     * Control is not blocked by its own key but is blocked by right Control. A lookup error for
     * one modifier is ignored and the rest are still checked.
     */
    private static boolean blockingModifierDown(int allowedKeyValue) {
        if (keyboardCaptured(allowedKeyValue)) {
            return true;
        }
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.getWindow() == null) {
            return false;
        }
        for (int modifierKey : modifierKeyValues()) {
            if (modifierKey == InputConstants.UNKNOWN.getValue()
                    || modifierKey == allowedKeyValue) {
                continue;
            }
            try {
                if (InputConstants.isKeyDown(client.getWindow(), modifierKey)) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Concurrent first calls may each build the array; each one is built from the same names, and
     * the last write is kept.
     */
    private static int[] modifierKeyValues() {
        int[] cached = modifierKeyValues;
        if (cached != null) {
            return cached;
        }
        int[] values = new int[BLOCKING_MODIFIER_NAMES.length];
        for (int index = 0; index < BLOCKING_MODIFIER_NAMES.length; index++) {
            int value = InputConstants.UNKNOWN.getValue();
            try {
                InputConstants.Key key = InputConstants.getKey(BLOCKING_MODIFIER_NAMES[index]);
                if (key != null) {
                    value = key.getValue();
                }
            } catch (Throwable ignored) {
            }
            values[index] = value;
        }
        modifierKeyValues = values;
        return values;
    }
}
