// Stand-in for Minecraft's com.mojang.blaze3d.platform.InputConstants: key and mouse button names and codes
// (keyboard codes are SDL scancodes, as the mod's callers compare them; 0 is no key), and which keys are held now.
package com.mojang.blaze3d.platform;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class InputConstants {
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;
    public static final Key UNKNOWN;

    private static final Map<String, Key> BY_NAME = new HashMap<>();
    private static final Map<Integer, String> KEYBOARD_NAMES = new HashMap<>();
    /** The keyboard keys held now (set by the keyboard handler). */
    private static final Set<Integer> HELD = new HashSet<>();

    static {
        for (int i = 0; i < 26; i++) KEYBOARD_NAMES.put(4 + i, String.valueOf((char) ('a' + i)));
        for (int i = 1; i <= 9; i++) KEYBOARD_NAMES.put(29 + i, String.valueOf(i));
        KEYBOARD_NAMES.put(39, "0");
        String[] named = {"40:enter", "41:escape", "42:backspace", "43:tab", "44:space", "45:minus", "46:equal",
                "47:left.bracket", "48:right.bracket", "49:backslash", "51:semicolon", "52:apostrophe",
                "53:grave.accent", "54:comma", "55:period", "56:slash", "57:caps.lock", "73:insert", "74:home",
                "75:page.up", "76:delete", "77:end", "78:page.down", "79:right", "80:left", "81:down", "82:up",
                "83:num.lock", "84:keypad.divide", "85:keypad.multiply", "86:keypad.subtract", "87:keypad.add",
                "88:keypad.enter", "98:keypad.0", "99:keypad.decimal", "224:left.control", "225:left.shift",
                "226:left.alt", "227:left.win", "228:right.control", "229:right.shift", "230:right.alt", "231:right.win"};
        for (String entry : named) {
            String[] parts = entry.split(":");
            KEYBOARD_NAMES.put(Integer.parseInt(parts[0]), parts[1]);
        }
        for (int i = 1; i <= 9; i++) KEYBOARD_NAMES.put(88 + i, "keypad." + i);
        for (int i = 1; i <= 12; i++) KEYBOARD_NAMES.put(57 + i, "f" + i);
        // UNKNOWN is keyboard code 0 in this stub, whereas Minecraft makes it -1 of its KEYSYM
        // type.
        UNKNOWN = Type.KEYBOARD.getOrCreate(0);
    }

    private InputConstants() {
    }

    /** The key of a name such as "key.keyboard.a" or "key.mouse.left"; UNKNOWN for a name it does not know. */
    public static Key getKey(String name) {
        Key known = BY_NAME.get(name);
        if (known != null) return known;
        for (Type type : Type.values()) {
            String prefix = "key." + type.prefix + ".";
            if (!name.startsWith(prefix)) continue;
            String rest = name.substring(prefix.length());
            for (Map.Entry<Integer, String> entry : KEYBOARD_NAMES.entrySet()) {
                if (type == Type.KEYBOARD && entry.getValue().equals(rest)) return type.getOrCreate(entry.getKey());
            }
            switch (rest) {
                case "left" -> { if (type == Type.MOUSE) return type.getOrCreate(0); }
                case "right" -> { if (type == Type.MOUSE) return type.getOrCreate(1); }
                case "middle" -> { if (type == Type.MOUSE) return type.getOrCreate(2); }
                default -> { }
            }
            try {
                return type.getOrCreate(Integer.parseInt(rest) - (type == Type.MOUSE ? 1 : 0));
            } catch (NumberFormatException e) {
                // A suffix that is neither a known name nor a number gives UNKNOWN in this stub,
                // where Minecraft lets the number parse throw.
                return UNKNOWN;
            }
        }
        // A name with no known prefix gives UNKNOWN in this stub, unlike Minecraft, which throws
        // IllegalArgumentException for an unknown key name.
        return UNKNOWN;
    }

    public static Key getKey(KeyEvent event) {
        return Type.KEYBOARD.getOrCreate(event.key());
    }

    public static boolean isKeyDown(int key) {
        synchronized (HELD) {
            return HELD.contains(key);
        }
    }

    /**
     * The window is ignored and the answer comes from the set that setHeld fills, unlike
     * Minecraft, which asks GLFW whether the key is pressed in that window.
     */
    public static boolean isKeyDown(Window window, int key) {
        return isKeyDown(key);
    }

    /** Records a keyboard key as held or released (the keyboard handler calls it). */
    public static void setHeld(int key, boolean held) {
        synchronized (HELD) {
            if (held) HELD.add(key);
            else HELD.remove(key);
        }
    }

    /**
     * This stub has two types, while Minecraft's enum has KEYSYM, SCANCODE and MOUSE.
     */
    public enum Type {
        KEYBOARD("keyboard"), MOUSE("mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public synchronized Key getOrCreate(int value) {
            Key known = keys.get(value);
            if (known != null) return known;
            String suffix;
            if (this == MOUSE) {
                suffix = switch (value) {
                    case 0 -> "left";
                    case 1 -> "right";
                    case 2 -> "middle";
                    default -> String.valueOf(value + 1);
                };
            } else if (value == 0 && this == KEYBOARD) {
                suffix = "unknown";
            } else {
                suffix = KEYBOARD_NAMES.getOrDefault(value, String.valueOf(value));
            }
            Key key = new Key("key." + prefix + "." + suffix, this, value);
            keys.put(value, key);
            BY_NAME.put(key.getName(), key);
            return key;
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /** "A" for a letter key, else the key's translation with its name's last part as the fallback. */
        public Component getDisplayName() {
            String last = name.substring(name.lastIndexOf('.') + 1);
            if (type == Type.KEYBOARD && last.length() == 1) return Component.literal(last.toUpperCase(Locale.ROOT));
            String fallback = name.substring(name.indexOf('.', 4) + 1).replace('.', ' ');
            return Component.translatableWithFallback(name, fallback);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
