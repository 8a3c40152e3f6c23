/*
 * Reads a block position, and any text before it, out of pasted text.
 */
package com.rennotec.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;

/**
 * Clipboard parser for position entry. Accepts an optional name prefix followed by
 * a coordinate triple. Text starting with '{' or '[' is rejected.
 */
public final class WaypointCoordinateClipboardParser {
    /**
     * Three integers split by spaces, commas, slashes, bars or semicolons. The lookbehinds stop
     * the first number from starting inside another number: in "1.5 2 3 4" the match cannot begin
     * at the "5", so it becomes "2 3 4".
     */
    private static final Pattern COORDINATE_TRIPLE = Pattern.compile(
            "([+-]?(?<!\\d)(?<!\\d\\.)\\d+)\\s*[ ,/|;]+\\s*([+-]?\\d+)\\s*[ ,/|;]+\\s*([+-]?\\d+)");

    private WaypointCoordinateClipboardParser() {
    }

    public record Parsed(BlockPos position, String namePrefix) {
    }

    public static Parsed parse(String clipboardText) {
        if (clipboardText == null) {
            return null;
        }
        String raw = clipboardText.trim();
        if (raw.isEmpty() || raw.charAt(0) == '{' || raw.charAt(0) == '[') {
            return null;
        }

        Matcher matcher = COORDINATE_TRIPLE.matcher(raw);
        if (!matcher.find()) {
            return null;
        }

        // A run of digits beyond the int range makes parseInt throw, and the whole paste is
        // rejected.
        try {
            BlockPos position = new BlockPos(
                    Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)),
                    Integer.parseInt(matcher.group(3))
            );
            // Everything before the match becomes the name prefix. For "Base (100, 64, -20)" the
            // prefix "Base (" is cleaned to "Base", and the position is 100, 64, -20.
            return new Parsed(position, sanitizeNamePrefix(raw.substring(0, matcher.start())));
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    static String sanitizeNamePrefix(String prefix) {
        if (prefix == null) {
            return "";
        }
        String value = prefix.trim();
        // Trailing opening brackets, colons, commas and dashes are stripped one at a time, with a
        // trim after each, so "Camp: -" becomes "Camp".
        while (!value.isEmpty()) {
            char last = value.charAt(value.length() - 1);
            if (last == '(' || last == '[' || last == '{' || last == ':' || last == ',' || last == '-' || last == '–' || last == '—') {
                value = value.substring(0, value.length() - 1).trim();
                continue;
            }
            break;
        }
        return value;
    }
}
