package com.rennotec.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/**
 * Renders a small markdown subset as styled text.
 *
 * <p>It is not a full markdown parser: links, images, HTML, and anything else that does
 * not reduce to styling are not interpreted.
 *
 * <p>Supported: line-leading {@code #}/{@code ##}/{@code ###} headings, {@code **bold**}
 * / {@code __underline__}, {@code *italic*} / {@code _italic_}, {@code ~~strike~~},
 * {@code `code`}. Text with none of these renders exactly as typed.
 */
@Environment(EnvType.CLIENT)
public final class MessageMarkdown {
    private static final int CODE_COLOR = 0xFF8FA0B3;
    /** Hard cap on rendered characters. */
    private static final int MAX_LENGTH = 2000;

    private MessageMarkdown() {
    }

    public static Component render(String markdown) {
        if (markdown == null || markdown.isEmpty()) {
            return Component.empty();
        }
        // The cap is applied before parsing, so a marker whose close falls past 2000 characters
        // stays literal.
        String text = markdown.length() > MAX_LENGTH ? markdown.substring(0, MAX_LENGTH) : markdown;
        MutableComponent result = Component.empty();
        // The -1 limit keeps trailing empty lines, so trailing newlines survive.
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                result.append(Component.literal("\n"));
            }
            renderLine(lines[i], result);
        }
        return result;
    }

    private static void renderLine(String line, MutableComponent out) {
        Heading heading = headingOf(line);
        if (heading == null) {
            parse(line, 0, line.length(), Style.EMPTY, out);
        } else {
            parse(line, heading.prefix(), line.length(), heading.style(), out);
        }
    }

    @Environment(EnvType.CLIENT)
    private record Heading(int prefix, Style style) {
    }

    /** {@code #}/{@code ##}/{@code ###} followed by a space, at the line start. */
    private static Heading headingOf(String line) {
        int hashes = 0;
        while (hashes < line.length() && line.charAt(hashes) == '#') {
            hashes++;
        }
        // A heading needs one to three hashes followed by a space. "#", "####" and "#x" stay plain
        // text.
        if (hashes == 0 || hashes > 3 || hashes >= line.length() || line.charAt(hashes) != ' ') {
            return null;
        }
        Style style = switch (hashes) {
            case 1 -> Style.EMPTY.withBold(true).withUnderlined(true).withColor(0xFFEAEAEA);
            case 2 -> Style.EMPTY.withBold(true).withColor(0xFFEAEAEA);
            default -> Style.EMPTY.withBold(true).withColor(0xFFBFC7D0);
        };
        // The prefix skips the hashes and the single space after them.
        return new Heading(hashes + 1, style);
    }

    /** An opening or closing inline marker. */
    @Environment(EnvType.CLIENT)
    private record Marker(String token, ChatFormatting formatting, boolean code) {
        Style apply(Style style) {
            // Code markers leave the style unchanged here; their colour is applied where the code
            // run is appended.
            return code ? style : style.applyFormat(formatting);
        }
    }

    /** Longest markers first, so {@code **} wins over {@code *} at the same position. */
    private static final Marker[] MARKERS = {
        new Marker("**", ChatFormatting.BOLD, false),
        new Marker("__", ChatFormatting.UNDERLINE, false),
        new Marker("~~", ChatFormatting.STRIKETHROUGH, false),
        new Marker("*", ChatFormatting.ITALIC, false),
        new Marker("_", ChatFormatting.ITALIC, false),
        new Marker("`", null, true),
    };

    /**
     * Parses {@code text} over {@code [from, to)} at the current {@code style}, appending
     * runs to {@code out} and recursing under an opening marker's style until its close.
     * An opener with no close anywhere before {@code to} is literal text.
     */
    private static void parse(String text, int from, int to, Style style, MutableComponent out) {
        StringBuilder literal = new StringBuilder();
        int index = from;
        while (index < to) {
            Marker marker = markerAt(text, index, to);
            if (marker == null) {
                literal.append(text.charAt(index));
                index++;
                continue;
            }
            // The first matching close wins, so "*a*b*" renders an italic "a" followed by a
            // literal "b*".
            int closing = indexOf(text, marker.token(), index + marker.token().length(), to);
            if (closing < 0) {
                // Only the opener's first character becomes literal, and scanning resumes at the
                // next character. For example, "**x*" renders "*" and then an italic "x".
                literal.append(text.charAt(index));
                index++;
                continue;
            }
            // The pending literal is flushed first so the text keeps its order.
            flush(literal, style, out);
            int contentFrom = index + marker.token().length();
            if (marker.code()) {
                // Code content is taken verbatim. Markers inside it are never parsed.
                out.append(Component.literal(text.substring(contentFrom, closing))
                    .withStyle(style.withColor(CODE_COLOR).withItalic(false)));
            } else {
                // An empty span such as "****" appends nothing.
                parse(text, contentFrom, closing, marker.apply(style), out);
            }
            index = closing + marker.token().length();
        }
        flush(literal, style, out);
    }

    private static void flush(StringBuilder literal, Style style, MutableComponent out) {
        if (literal.isEmpty()) {
            return;
        }
        out.append(Component.literal(literal.toString()).withStyle(style));
        literal.setLength(0);
    }

    private static Marker markerAt(String text, int index, int to) {
        for (Marker marker : MARKERS) {
            if (index + marker.token().length() <= to
                && text.startsWith(marker.token(), index)) {
                return marker;
            }
        }
        return null;
    }

    private static int indexOf(String text, String token, int from, int to) {
        int found = text.indexOf(token, from);
        // The close must end before `to`, so an inner span can never close outside its enclosing
        // span.
        return found >= 0 && found + token.length() <= to ? found : -1;
    }
}
