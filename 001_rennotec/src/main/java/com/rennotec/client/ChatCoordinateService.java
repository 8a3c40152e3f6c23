/*
 * Finds a block coordinate in chat text and makes that span of a chat Component clickable to run a
 * waypoint command. find strips section-sign formatting codes from the trimmed text and tries
 * patterns from strictest to loosest, returning the first hit with its span in that stripped text.
 * withClickableCoordinates maps the span back to positions in message.getString() through rawIndex
 * and hands it to applyEvents, which rebuilds the component run by run and adds click and hover
 * events only to characters inside the span.
 */
package com.rennotec.client;

import com.rennotec.client.compat.ChatCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;

public final class ChatCoordinateService {
    private static final Pattern FORMATTING_CODE = Pattern.compile("§.");
    private static final Pattern XYZ_ONLY = Pattern.compile("^\\s*([+-]?\\d+)\\s+([+-]?\\d+)\\s+([+-]?\\d+)\\s*$");
    private static final Pattern LABEL_X = Pattern.compile("(?i)\\bx\\s*[:=]\\s*([+-]?\\d+)");
    private static final Pattern LABEL_Y = Pattern.compile("(?i)\\by\\s*[:=]\\s*([+-]?\\d+)");
    private static final Pattern LABEL_Z = Pattern.compile("(?i)\\bz\\s*[:=]\\s*([+-]?\\d+)");
    private static final Pattern TRIPLE_INT = Pattern.compile(
            "([+-]?\\d+)\\s*[ ,/|;]+\\s*([+-]?\\d+)\\s*[ ,/|;]+\\s*([+-]?\\d+)");
    private static final Pattern DOUBLE_INT = Pattern.compile(
            "([+-]?\\d+)\\s*[ ,/|;]+\\s*([+-]?\\d+)");

    private ChatCoordinateService() {
    }

    /**
     * y is null when only x and z were found; start and end index the trimmed, code-stripped text,
     * with end exclusive.
     */
    public record Coordinates(int x, Integer y, int z, int start, int end) {
    }

    /**
     * start and end cover the whole label match, such as "x: 5", not just the digits.
     */
    private record IntMatch(int value, int start, int end) {
    }

    private record StyledRun(String text, Style style) {
    }

    public static Coordinates find(String raw) {
        if (raw == null || raw.isBlank()) return null;

        String plain = FORMATTING_CODE.matcher(raw.trim()).replaceAll("");

        Matcher exact = XYZ_ONLY.matcher(plain);
        // A message made of exactly three integers spans the entire stripped text.
        if (exact.matches()) {
            Integer x = parseInteger(exact.group(1));
            Integer y = parseInteger(exact.group(2));
            Integer z = parseInteger(exact.group(3));
            // A number outside the int range ends the search here with null instead of trying
            // looser patterns, as in the triple and pair branches below.
            if (x == null || y == null || z == null) return null;
            return new Coordinates(x, y, z, 0, plain.length());
        }

        IntMatch lx = findLabeledInteger(plain, LABEL_X);
        IntMatch ly = findLabeledInteger(plain, LABEL_Y);
        IntMatch lz = findLabeledInteger(plain, LABEL_Z);
        // Labels need both x and z; y is optional and widens the span when present. "x: 5 z=-7"
        // gives x 5, z -7, y null and span 0..9.
        if (lx != null && lz != null) {
            int start = Math.min(lx.start, lz.start);
            int end = Math.max(lx.end, lz.end);
            Integer y = null;
            if (ly != null) {
                y = ly.value;
                start = Math.min(start, ly.start);
                end = Math.max(end, ly.end);
            }
            return new Coordinates(lx.value, y, lz.value, start, end);
        }

        // First run of three integers separated by spaces, commas, slashes, pipes or semicolons;
        // "Base at 100, 64, -200" gives 100, 64, -200 with span 8..21.
        Matcher triple = TRIPLE_INT.matcher(plain);
        if (triple.find()) {
            Integer x = parseInteger(triple.group(1));
            Integer y = parseInteger(triple.group(2));
            Integer z = parseInteger(triple.group(3));
            if (x == null || y == null || z == null) return null;
            return new Coordinates(x, y, z, triple.start(), triple.end());
        }

        // With no triple, the first two integers are read as x and z.
        Matcher pair = DOUBLE_INT.matcher(plain);
        if (pair.find()) {
            Integer x = parseInteger(pair.group(1));
            Integer z = parseInteger(pair.group(2));
            if (x == null || z == null) return null;
            return new Coordinates(x, null, z, pair.start(), pair.end());
        }

        return null;
    }

    public static Component withClickableCoordinates(Component message, String waypointsCommand) {
        if (message == null) return null;
        String plain = message.getString();
        Coordinates coordinates = find(plain);
        if (coordinates == null) return message;

        String command;
        if (coordinates.y != null) {
            command = "/" + waypointsCommand + " " + coordinates.x + " " + coordinates.y + " " + coordinates.z;
        } else {
            command = "/" + waypointsCommand + " " + coordinates.x + " " + coordinates.z;
        }

        ClickEvent click = ChatCompat.runCommand(command);
        HoverEvent hover = ChatCompat.showText(net.minecraft.network.chat.Component.literal(
                "Click to create a waypoint (opens menu)"));

        // start maps the first character, while end maps the last character and adds one, so a
        // formatting code right after the coordinates stays outside the span; both are clamped
        // into the string, and an empty span leaves the message unchanged.
        int start = Math.max(0, Math.min(rawIndex(plain, coordinates.start), plain.length()));
        int end = Math.max(start, Math.min(rawIndex(plain, coordinates.end - 1) + 1, plain.length()));
        if (start == end) return message;

        return applyEvents(message, start, end, click, hover);
    }

    private static net.minecraft.network.chat.Component applyEvents(net.minecraft.network.chat.Component message,
                                                                    int start,
                                                                    int end,
                                                                    ClickEvent click,
                                                                    HoverEvent hover) {
        List<StyledRun> runs = new ArrayList<>();
        // Flattens the component into text runs with their resolved styles; returning
        // Optional.empty() keeps the visit going through every part, and empty texts are skipped.
        message.visit((style, text) -> {
            if (text != null && !text.isEmpty()) {
                runs.add(new StyledRun(text, style));
            }
            return Optional.empty();
        }, Style.EMPTY);

        // offset tracks where each run starts in the concatenated text, which is compared against
        // start and end taken from message.getString().
        int offset = 0;
        net.minecraft.network.chat.MutableComponent rebuilt =
                net.minecraft.network.chat.Component.empty();

        for (StyledRun run : runs) {
            int runStart = offset;
            int runEnd = offset + run.text.length();
            // Runs entirely outside [start, end) are copied with their style unchanged.
            if (runEnd <= start || runStart >= end) {
                rebuilt.append(net.minecraft.network.chat.Component.literal(run.text).withStyle(run.style));
                offset = runEnd;
                continue;
            }

            // A run "Go to 1 2 3 now" at offset 0 with span 6..11 splits into "Go to ", a
            // clickable "1 2 3" and " now".
            int localStart = Math.max(0, start - runStart);
            int localEnd = Math.min(run.text.length(), end - runStart);

            if (localStart > 0) {
                rebuilt.append(net.minecraft.network.chat.Component.literal(run.text.substring(0, localStart)).withStyle(run.style));
            }

            // Click or hover events the run already has are kept; the new ones fill only the
            // missing slots.
            Style clickStyle = run.style;
            if (clickStyle.getClickEvent() == null) {
                clickStyle = clickStyle.withClickEvent(click);
            }
            if (clickStyle.getHoverEvent() == null) {
                clickStyle = clickStyle.withHoverEvent(hover);
            }
            rebuilt.append(net.minecraft.network.chat.Component.literal(run.text.substring(localStart, localEnd)).withStyle(clickStyle));

            if (localEnd < run.text.length()) {
                rebuilt.append(net.minecraft.network.chat.Component.literal(run.text.substring(localEnd)).withStyle(run.style));
            }

            offset = runEnd;
        }

        return rebuilt;
    }

    /**
     * Parsing as long first lets values just past the int range be rejected with null instead of
     * wrapping; digit strings too long even for long throw and also give null.
     */
    private static Integer parseInteger(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            long value = Long.parseLong(raw.trim());
            if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) return null;
            return (int) value;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /** The index in raw of the character at index in the trimmed text with § codes removed. */
    private static int rawIndex(String raw, int index) {
        String trimmed = raw.trim();
        Matcher code = FORMATTING_CODE.matcher(trimmed);
        int removed = 0;
        // Counts each code whose stripped position, code.start() - removed, is at or before index
        // and adds its length; indexOf(trimmed) adds back the leading whitespace cut by trim. Raw
        // "§a12 34 56" with index 0 gives 2, the position of "1".
        while (code.find() && code.start() - removed <= index) {
            removed += code.end() - code.start();
        }
        return raw.indexOf(trimmed) + index + removed;
    }

    /**
     * Only the first label match is tried, so if its number overflows int the label counts as
     * absent even if a later one would parse.
     */
    private static IntMatch findLabeledInteger(String text, Pattern pattern) {
        Matcher matcher = pattern.matcher(text);
        if (!matcher.find()) return null;
        Integer value = parseInteger(matcher.group(1));
        if (value == null) return null;
        return new IntMatch(value, matcher.start(), matcher.end());
    }
}
