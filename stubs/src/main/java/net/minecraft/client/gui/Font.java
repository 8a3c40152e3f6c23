// Stand-in for Minecraft's net.minecraft.client.gui.Font: text metrics with fixed widths (6 px a character,
// 7 when bold; lines 9 px high): measures, trims and word-wraps text.
package net.minecraft.client.gui;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    /**
     * Each character counts a fixed 6 px here (7 when bold), unlike Minecraft's Font, which adds
     * up each glyph's own advance from its font data. Widths, trims and word wraps therefore come
     * out differently than in the game.
     */
    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        int[] total = {0};
        text.visit((style, part) -> {
            total[0] += width(part, style);
            return Optional.empty();
        }, Style.EMPTY);
        return total[0];
    }

    public int width(FormattedCharSequence text) {
        int[] total = {0};
        text.accept((index, style, codePoint) -> {
            total[0] += CHAR_WIDTH + (style.isBold() ? 1 : 0);
            return true;
        });
        return total[0];
    }

    private int width(String text, Style style) {
        return width(text) + (style.isBold() ? text.codePointCount(0, text.length()) : 0);
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return plainSubstrByWidth(text, maxWidth, false);
    }

    /** The longest start (or, with tail, end) of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth, boolean tail) {
        int fit = Math.max(0, Math.min(text.codePointCount(0, text.length()), maxWidth / CHAR_WIDTH));
        if (tail) return text.substring(text.offsetByCodePoints(text.length(), -fit));
        return text.substring(0, text.offsetByCodePoints(0, fit));
    }

    /** Word-wraps the text into lines no wider than maxWidth (a word longer than a line is cut); '\n' breaks a line. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<int[]> chars = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.visit((style, part) -> {
            part.codePoints().forEach(cp -> {
                chars.add(new int[] {cp});
                styles.add(style);
            });
            return Optional.empty();
        }, Style.EMPTY);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start < chars.size() || lines.isEmpty()) {
            int width = 0;
            int end = start;
            int lastSpace = -1;
            boolean newline = false;
            while (end < chars.size()) {
                int cp = chars.get(end)[0];
                if (cp == '\n') {
                    newline = true;
                    break;
                }
                int w = CHAR_WIDTH + (styles.get(end).isBold() ? 1 : 0);
                if (width + w > maxWidth && end > start) break;
                if (cp == ' ') lastSpace = end;
                width += w;
                end++;
            }
            int next = end;
            if (!newline && end < chars.size() && lastSpace > start) {
                end = lastSpace;
                next = lastSpace + 1;
            } else if (newline || (end < chars.size() && chars.get(end)[0] == ' ')) {
                next = end + 1;
            }
            lines.add(line(chars, styles, start, end));
            start = next;
            if (start >= chars.size() && !newline) break;
        }
        return lines;
    }

    private static FormattedCharSequence line(List<int[]> chars, List<Style> styles, int from, int to) {
        List<FormattedCharSequence> runs = new ArrayList<>();
        int i = from;
        while (i < to) {
            Style style = styles.get(i);
            StringBuilder run = new StringBuilder();
            while (i < to && styles.get(i).equals(style)) run.appendCodePoint(chars.get(i++)[0]);
            runs.add(FormattedCharSequence.forward(run.toString(), style));
        }
        return FormattedCharSequence.composite(runs);
    }

    /** Lays the text out at (x, y); its bounds cover the glyphs' ink (5x8 of each 6x9 cell). */
    public PreparedText prepareText(String text, float x, float y, int color, boolean dropShadow, int backgroundColor) {
        int w = width(text);
        ScreenRectangle bounds = w == 0 ? null : new ScreenRectangle((int) x, (int) y, w - 1 + (dropShadow ? 1 : 0), 8 + (dropShadow ? 1 : 0));
        return new PreparedText(text, x, y, color, dropShadow, bounds);
    }

    public record PreparedText(String text, float x, float y, int color, boolean dropShadow, ScreenRectangle bounds) {
    }
}
