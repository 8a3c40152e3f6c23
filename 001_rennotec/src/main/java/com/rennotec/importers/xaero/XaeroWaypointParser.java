/*
 * Parses single text lines of exported waypoints into name, coordinates, optional color and
 * disabled flag. parseLine first tries the "waypoint:name:x:x:y:z:" minimap form through
 * MINIMAP_WAYPOINT, reading color and disabled from the fields after z. Otherwise it falls back to
 * a plain "name:x:y:z[:color]" layout. Color tokens pass through parseMinimapColorToken or
 * tryParseColor, and each result is masked to 24 bits by normalizeColor. Null means the line is
 * skipped.
 */
package com.rennotec.importers.xaero;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class XaeroWaypointParser {

    private XaeroWaypointParser() {}

    /**
     * rgb is null when no color could be read, and disabled is only ever set by the minimap form.
     */
    record Parsed(String name, int x, int y, int z, Integer rgb, boolean disabled) {}

    /**
     * Small color indices 0 to 15 select the entry at that position.
     */
    private static final int[] COLOR_INDEX_RGB = new int[] {
        0x000000, 0x0000AA, 0x00AA00, 0x00AAAA,
        0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
        0x555555, 0x5555FF, 0x55FF55, 0x55FFFF,
        0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    /**
     * Group 2 is matched but never used, and the match ends just after the colon following z.
     */
    private static final Pattern MINIMAP_WAYPOINT = Pattern.compile(
            "(?i)^\\s*waypoint\\s*:\\s*(.*?)\\s*:\\s*([^:]*)\\s*:\\s*([+-]?\\d+)\\s*:\\s*([+-]?\\d+)\\s*:\\s*([+-]?\\d+)\\s*:");

    static Parsed parseLine(String line) {
        if (line == null) {
            return null;
        }
        String raw = line.trim();
        if (raw.isEmpty()) {
            return null;
        }

        if (raw.startsWith("#") || raw.startsWith("//")) {
            return null;
        }

        // Example: "waypoint:Home:H:10:64:-20:3:false" gives Home at 10, 64, -20. The tail
        // "3:false" yields color index 3 and disabled false.
        Matcher m = MINIMAP_WAYPOINT.matcher(raw);
        if (m.find()) {
            String name = safeName(m.group(1));
            if (name.isEmpty()) {
                return null;
            }
            Integer x = tryParseInt(m.group(3));
            Integer y = tryParseInt(m.group(4));
            Integer z = tryParseInt(m.group(5));
            if (x == null || y == null || z == null) {
                return null;
            }

            Integer rgb = null;
            boolean disabled = false;
            int afterZ = m.end();
            String tail = null;
            if (afterZ >= 0 && afterZ <= raw.length()) {
                tail = raw.substring(afterZ);
                // The -1 limit keeps empty tokens, so an empty color field still leaves the flag
                // as the second token.
                String[] tokens = tail.split(":", -1);
                if (tokens.length >= 1) {
                    rgb = parseMinimapColorToken(tokens[0]);
                }
                if (tokens.length >= 2) {
                    Boolean d = parseBoolToken(tokens[1]);
                    if (d != null) {
                        disabled = d;
                    }
                }
            }

            // If the first token gave no color, any field is accepted that looks like hex or whose
            // value reaches 0x10000. This stops small numbers in later fields from being taken as
            // palette indices.
            if (rgb == null && tail != null && !tail.isBlank()) {
                String[] parts = tail.split(":");
                for (String part : parts) {
                    Integer c = parseMinimapColorToken(part);
                    if (c != null) {
                        if (looksLikeHex(part) || ((c & 0x00FFFFFF) >= 0x00010000)) {
                            rgb = c;
                            break;
                        }
                    }
                }
            }

            return new Parsed(name, x, y, z, rgb, disabled);
        }

        // Plain form: non-numeric fields after the name are skipped, and the first four integers
        // become x, y, z and color.
        String[] parts = raw.split(":");
        if (parts.length < 4) {
            return null;
        }
        String name = safeName(parts[0]);
        if (name.isEmpty()) {
            return null;
        }
        // A minimap line that the pattern rejected has no usable coordinates.
        if ("waypoint".equalsIgnoreCase(name) && parts.length >= 6) {
            return null;
        }
        List<Integer> ints = new ArrayList<>(4);
        for (int i = 1; i < parts.length; i++) {
            Integer v = tryParseInt(parts[i]);
            if (v != null) {
                ints.add(v);
                if (ints.size() >= 4) {
                    break;
                }
            }
        }
        if (ints.size() < 3) {
            return null;
        }
        int x = ints.get(0);
        int y = ints.get(1);
        int z = ints.get(2);
        Integer rgb = null;
        // Example: "Base:1:2:3:16711680" has a fourth integer, so it is masked to 0xFF0000.
        // "Base:1:2:3:#ff8800" has only three, so parts[4] is tried as a color and gives 0xff8800.
        if (ints.size() >= 4) {
            rgb = normalizeColor(ints.get(3));
        } else if (parts.length >= 5) {
            rgb = tryParseColor(parts[4]);
        }
        return new Parsed(name, x, y, z, rgb, false);
    }

    private static String safeName(String s) {
        if (s == null) {
            return "";
        }
        return s.trim();
    }

    /**
     * The regex check rejects forms like "1e3" or "0x10". Values beyond int range fail parsing and
     * return null.
     */
    private static Integer tryParseInt(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        if (t.isEmpty()) {
            return null;
        }
        if (!t.matches("[+-]?\\d+")) {
            return null;
        }
        try {
            return Integer.parseInt(t);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Hex goes through Long so 8-digit values such as "#80FF0000" parse before the cast, and the
     * mask then keeps 0xFF0000. Unprefixed tokens are read as decimal.
     */
    private static Integer tryParseColor(String s) {
        if (s == null) {
            return null;
        }
        String t = s.trim();
        if (t.isEmpty()) {
            return null;
        }
        try {
            if (t.startsWith("#")) {
                return normalizeColor((int) Long.parseLong(t.substring(1), 16));
            }
            if (t.startsWith("0x") || t.startsWith("0X")) {
                return normalizeColor((int) Long.parseLong(t.substring(2), 16));
            }
            if (!t.matches("[+-]?\\d+")) {
                return null;
            }
            return normalizeColor(Integer.parseInt(t));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Drops the top byte, so negative or alpha-bearing values become plain 24-bit colors.
     */
    private static Integer normalizeColor(int v) {
        return v & 0x00FFFFFF;
    }

    private static boolean looksLikeHex(String token) {
        if (token == null) {
            return false;
        }
        String t = token.trim();
        if (t.isEmpty()) {
            return false;
        }
        if (t.startsWith("#") || t.startsWith("0x") || t.startsWith("0X")) {
            return true;
        }
        // A bare run of 6 to 8 hex digits counts as hex, so "123456" is later read as 0x123456,
        // not decimal.
        return t.matches("(?i)^[0-9a-f]{6,8}$");
    }

    private static Integer parseMinimapColorToken(String token) {
        if (token == null) {
            return null;
        }
        String t = token.trim();
        if (t.isEmpty()) {
            return null;
        }
        if (looksLikeHex(t)) {
            // Bare hex digits gain a "#" so tryParseColor reads them in base 16. Integers outside
            // 0 to 15, including negatives, are masked rather than indexed.
            return tryParseColor(t.matches("(?i)[0-9a-f]{6,8}") ? "#" + t : t);
        }
        Integer v = tryParseInt(t);
        if (v == null) {
            return null;
        }
        if (v >= 0 && v < COLOR_INDEX_RGB.length) {
            return COLOR_INDEX_RGB[v];
        }
        return normalizeColor(v);
    }

    /**
     * Accepts true/false and 1/0 in any case. Anything else returns null, leaving the caller's
     * default.
     */
    private static Boolean parseBoolToken(String token) {
        if (token == null) {
            return null;
        }
        String t = token.trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty()) {
            return null;
        }
        if ("true".equals(t)) {
            return Boolean.TRUE;
        }
        if ("false".equals(t)) {
            return Boolean.FALSE;
        }
        if ("1".equals(t)) {
            return Boolean.TRUE;
        }
        if ("0".equals(t)) {
            return Boolean.FALSE;
        }
        return null;
    }
}
