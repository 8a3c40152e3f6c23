package com.rennotec.client;

import com.rennotec.WaypointsClient;
import com.rennotec.client.compat.FlashbackInputCompat;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

/**
 * Filters keybind clicks that were pressed while Control, Alt or Windows was held,
 * or while keyboard input was captured.
 *
 * The Toggle Sneak binding ignores modifiers and only accepts a press when its key
 * was not already held.
 */
@Environment(EnvType.CLIENT)
public final class KeybindModifierGuard {
    private static final String[] BLOCKING_MODIFIER_NAMES = {
            "key.keyboard.left.control",
            "key.keyboard.right.control",
            "key.keyboard.left.alt",
            "key.keyboard.right.alt",
            "key.keyboard.left.win",
            "key.keyboard.right.win"
    };

    /**
     * Per key code, the number of presses seen with a blocking modifier held, or while input was
     * captured. consumeClick takes one per click, so each recorded press filters exactly one
     * click.
     */
    private static final Map<Integer, AtomicInteger> MODIFIED_PRESSES = new ConcurrentHashMap<>();
    private static final Map<Integer, AtomicInteger> CAPTURED_PRESSES = new ConcurrentHashMap<>();
    /**
     * Key codes pressed while captured and not yet released. Any click on such a key is dropped,
     * even without a recorded press.
     */
    private static final Set<Integer> CAPTURED_HELD_KEYS = ConcurrentHashMap.newKeySet();
    /**
     * One entry per toggle-sneak press, in order. True only for a fresh press; false for a repeat
     * while the key is already held.
     */
    private static final ConcurrentLinkedQueue<Boolean> TOGGLE_SNEAK_PRESSES =
            new ConcurrentLinkedQueue<>();
    private static class_3675.class_306 heldToggleSneakKey;
    /**
     * Filled lazily on first use. Concurrent first calls may each build the array, but every build
     * has the same contents.
     */
    private static volatile int[] modifierKeyValues;

    private KeybindModifierGuard() {
    }

    public static void recordPress(class_3675.class_306 pressedKey) {
        if (pressedKey == null) {
            return;
        }
        // The pressed key's own code is excluded from the modifier check, so pressing a modifier
        // key by itself is not counted as modified.
        recordPress(pressedKey, KeyInputService.currentKey(WaypointsClient.getToggleSneakKey()),
                blockingModifierDown(pressedKey.method_1444()), FlashbackInputCompat.keyboardCaptured());
    }

    static void recordPress(class_3675.class_306 pressedKey,
                            class_3675.class_306 toggleSneakKey,
                            boolean modified) {
        recordPress(pressedKey, toggleSneakKey, modified, false);
    }

    static void recordPress(class_3675.class_306 pressedKey,
                            class_3675.class_306 toggleSneakKey,
                            boolean modified,
                            boolean captured) {
        if (pressedKey == null) {
            return;
        }
        if (captured) {
            CAPTURED_PRESSES.computeIfAbsent(pressedKey.method_1444(), ignored -> new AtomicInteger())
                    .incrementAndGet();
            CAPTURED_HELD_KEYS.add(pressedKey.method_1444());
        }
        if (pressedKey.equals(toggleSneakKey)) {
            // true only for the first press while the key is not already held
            TOGGLE_SNEAK_PRESSES.add(!pressedKey.equals(heldToggleSneakKey));
            heldToggleSneakKey = pressedKey;
        }
        if (!modified) {
            return;
        }
        MODIFIED_PRESSES.computeIfAbsent(pressedKey.method_1444(), ignored -> new AtomicInteger())
                .incrementAndGet();
    }

    public static void reset() {
        MODIFIED_PRESSES.clear();
        CAPTURED_PRESSES.clear();
        CAPTURED_HELD_KEYS.clear();
        TOGGLE_SNEAK_PRESSES.clear();
        heldToggleSneakKey = null;
    }

    public static void recordRelease(class_3675.class_306 releasedKey) {
        if (releasedKey != null) {
            CAPTURED_HELD_KEYS.remove(releasedKey.method_1444());
        }
        if (releasedKey != null && releasedKey.equals(heldToggleSneakKey)) {
            heldToggleSneakKey = null;
        }
    }

    public static boolean consumeClick(class_304 mapping) {
        return consumeClick(mapping, mapping != null && mapping == WaypointsClient.getToggleSneakKey());
    }

    static boolean consumeClick(class_304 mapping, boolean allowSyntheticWithoutModifier) {
        if (mapping == null) {
            return false;
        }
        // Each pending click takes one entry from each record before the decision, even when the
        // click is then dropped, so counts and the sneak queue stay in step with the clicks.
        while (mapping.method_1436()) {
            boolean modifierAtPress = wasModifiedPress(mapping);
            boolean capturedAtPress = consumeRecordedPress(CAPTURED_PRESSES, mapping)
                    || keyboardCaptured(mapping);
            Boolean syntheticOrdinalMatch = allowSyntheticWithoutModifier
                    ? TOGGLE_SNEAK_PRESSES.poll()
                    : null;
            if (capturedAtPress) {
                continue;
            }
            // For the toggle-sneak mapping the queued flag decides and modifier state is ignored.
            // With an empty queue the click is accepted.
            if (allowSyntheticWithoutModifier && syntheticOrdinalMatch != null) {
                if (syntheticOrdinalMatch) {
                    return true;
                }
                continue;
            }
            // Other mappings accept the first click without a recorded modifier; modified clicks
            // are discarded and the next one is tried.
            if (allowSyntheticWithoutModifier || !modifierAtPress) {
                return true;
            }
        }
        return false;
    }

    /**
     * Consumes every pending click and returns true if at least one was accepted.
     */
    public static boolean drainClicks(class_304 mapping) {
        boolean consumed = false;
        while (consumeClick(mapping)) {
            consumed = true;
        }
        return consumed;
    }

    public static boolean blockingModifierDown(class_304 mapping) {
        return blockingModifierDown(boundKeyValue(mapping));
    }

    public static boolean blockingModifierDown(class_3675.class_306 currentKey) {
        // A null key is checked under field_16237's code.
        return blockingModifierDown(currentKey != null
                ? currentKey.method_1444()
                : class_3675.field_16237.method_1444());
    }

    public static boolean keyboardCaptured(class_304 mapping) {
        return keyboardCaptured(boundKeyValue(mapping));
    }

    private static boolean keyboardCaptured(int keyValue) {
        return CAPTURED_HELD_KEYS.contains(keyValue)
                || FlashbackInputCompat.keyboardCaptured();
    }

    private static boolean wasModifiedPress(class_304 mapping) {
        return consumeRecordedPress(MODIFIED_PRESSES, mapping);
    }

    private static boolean consumeRecordedPress(Map<Integer, AtomicInteger> presses,
                                                class_304 mapping) {
        int keyValue = boundKeyValue(mapping);
        // A mapping whose bound code equals field_16237's code never matches a recorded press.
        if (keyValue == class_3675.field_16237.method_1444()) {
            return false;
        }
        AtomicInteger count = presses.get(keyValue);
        if (count == null) {
            return false;
        }
        // The compare-and-set loop ensures concurrent consumers never take the same press twice. A
        // counter at zero is removed only while it is still the one mapped to this key.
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

    private static int boundKeyValue(class_304 mapping) {
        if (mapping == null) {
            return class_3675.field_16237.method_1444();
        }
        try {
            class_3675.class_306 key = class_3675.method_15981(mapping.method_1428());
            return key != null ? key.method_1444() : class_3675.field_16237.method_1444();
        } catch (Throwable ignored) {
            return class_3675.field_16237.method_1444();
        }
    }

    private static boolean blockingModifierDown(int allowedKeyValue) {
        // Captured input counts as a modifier being down, so presses made while captured are also
        // recorded as modified.
        if (keyboardCaptured(allowedKeyValue)) {
            return true;
        }
        class_310 client = class_310.method_1551();
        // Without a window nothing can be queried, so no modifier is reported.
        if (client == null || client.method_22683() == null) {
            return false;
        }
        for (int modifierKey : modifierKeyValues()) {
            // The checked key's own code is skipped, so a binding on a modifier key is not blocked
            // by its own press.
            if (modifierKey == class_3675.field_16237.method_1444()
                    || modifierKey == allowedKeyValue) {
                continue;
            }
            try {
                if (class_3675.method_15987(client.method_22683(), modifierKey)) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    private static int[] modifierKeyValues() {
        int[] cached = modifierKeyValues;
        if (cached != null) {
            return cached;
        }
        int[] values = new int[BLOCKING_MODIFIER_NAMES.length];
        for (int index = 0; index < BLOCKING_MODIFIER_NAMES.length; index++) {
            int value = class_3675.field_16237.method_1444();
            try {
                class_3675.class_306 key = class_3675.method_15981(BLOCKING_MODIFIER_NAMES[index]);
                if (key != null) {
                    value = key.method_1444();
                }
            } catch (Throwable ignored) {
            }
            values[index] = value;
        }
        modifierKeyValues = values;
        return values;
    }
}
