/*
 * Normalizes label text: null becomes empty, whitespace is trimmed, stored text is cut to 128
 * characters, and the two placeholder strings, in any letter case, become empty. sanitizeInput
 * skips only the length cut.
 */
package com.rennotec.client;

/**
 * Trims label text, optionally clamps its stored length, and blanks default-label placeholders.
 */
public final class DefaultLabelNameSanitizer {
    private static final int MAX_STORED_LENGTH = 128;

    private DefaultLabelNameSanitizer() {
    }

    public static String sanitizeInput(String raw) {
        return sanitize(raw, false);
    }

    public static String sanitizeStored(String raw) {
        return sanitize(raw, true);
    }

    private static String sanitize(String raw, boolean clampLength) {
        if (raw == null) {
            return "";
        }
        // Trimming comes before the checks, so " <Default Name> " also becomes empty.
        String s = raw.trim();
        if (clampLength && s.length() > MAX_STORED_LENGTH) {
            s = s.substring(0, MAX_STORED_LENGTH);
        }
        if (s.equalsIgnoreCase("<default name>") || s.equalsIgnoreCase("<default empty>")) {
            return "";
        }
        return s;
    }
}
