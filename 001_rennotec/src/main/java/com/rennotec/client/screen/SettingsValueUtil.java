/*
 * Static helpers for the settings screens: default-name sanitizing is delegated, hex colors are
 * parsed strictly, and block distances are shortened for display.
 */
package com.rennotec.client.screen;

import com.rennotec.client.DefaultLabelNameSanitizer;

final class SettingsValueUtil {
    private SettingsValueUtil() {
    }

    static String sanitizeDefaultNameInput(String raw) {
        return DefaultLabelNameSanitizer.sanitizeInput(raw);
    }

    /**
     * Trims the input and strips one leading #, then requires exactly six characters. Any other
     * length, or text that parseInt rejects, returns null; for example "#1a2B3c" gives 0x1A2B3C.
     */
    static Integer parseStrictRgb(String hex) {
        if (hex == null) return null;
        String s = hex.trim();
        if (s.startsWith("#")) s = s.substring(1);
        if (s.length() != 6) return null;
        try {
            return Integer.parseInt(s, 16) & 0xFFFFFF;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Negative input is clamped to 0. Below 1000 the value shows as meters, e.g. 999m. Up to 9999
     * it rounds to tenths of K, so 1250 gives 1.3K and 9960 gives 10K. Up to 999499 it shows whole
     * K. Beyond that it shows tenths of M, so 1234567 gives 1.2M and 999500 gives 1.0M.
     */
    static String formatDistanceForUi(int blocks) {
        int m = Math.max(0, blocks);
        if (m < 1000) return m + "m";
        if (m < 10_000) {
            int tenths = (m + 50) / 100;
            int whole = tenths / 10;
            int frac = tenths % 10;
            if (whole >= 10) return "10K";
            return whole + "." + frac + "K";
        }
        if (m < 999_500) {
            return ((m + 500) / 1000) + "K";
        }
        int tenths = (m + 50_000) / 100_000;
        int whole = tenths / 10;
        int frac = tenths % 10;
        if (whole >= 10) return whole + "M";
        return whole + "." + frac + "M";
    }
}
