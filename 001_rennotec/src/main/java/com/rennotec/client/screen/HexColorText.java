package com.rennotec.client.screen;

import java.util.Locale;

/**
 * Text form of colours in the hex fields: written as #RRGGBB, read with or without '#' or "0x",
 * as RGB shorthand (3 digits), RRGGBB (6) or AARRGGBB (8).
 */
final class HexColorText {
    private HexColorText() {
    }

    static String format(int rgb) {
        return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
    }

    /**
     * Edit filter: only hex digits, '#', 'x', 'X' and spaces can be typed.
     */
    static boolean isValidEdit(String text) {
        if (text == null) return false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.digit(c, 16) < 0 && c != '#' && c != 'x' && c != 'X' && c != ' ') return false;
        }
        return true;
    }

    /**
     * Returns null for anything that is not a complete colour. "#F80" gives 0xFF8800; "80FF0000"
     * keeps its alpha byte, which callers mask off.
     */
    static Integer parseFlexible(String text) {
        String digits = hexDigits(text);
        if (digits == null) return null;
        return switch (digits.length()) {
            case 3 -> {
                int r = Character.digit(digits.charAt(0), 16);
                int g = Character.digit(digits.charAt(1), 16);
                int b = Character.digit(digits.charAt(2), 16);
                yield (r * 17) << 16 | (g * 17) << 8 | b * 17;
            }
            case 6, 8 -> (int) Long.parseLong(digits, 16);
            default -> null;
        };
    }

    /**
     * True while the text could still become a colour by typing more digits: a bare prefix, or 1,
     * 2, 4, 5 or 7 hex digits.
     */
    static boolean looksLikeIncompleteHex(String text) {
        String digits = hexDigits(text);
        if (digits == null) return false;
        int n = digits.length();
        return n == 0 || n == 1 || n == 2 || n == 4 || n == 5 || n == 7;
    }

    /**
     * The digits after an optional '#' or "0x" prefix, trimmed; null when anything else is left.
     */
    private static String hexDigits(String text) {
        if (text == null) return null;
        String s = text.trim();
        if (s.startsWith("#")) {
            s = s.substring(1);
        } else if (s.startsWith("0x") || s.startsWith("0X")) {
            s = s.substring(2);
        }
        for (int i = 0; i < s.length(); i++) {
            if (Character.digit(s.charAt(i), 16) < 0) return null;
        }
        return s;
    }
}
