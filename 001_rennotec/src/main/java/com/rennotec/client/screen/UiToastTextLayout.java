package com.rennotec.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.util.FormattedCharSequence;

/**
 * Word-wrapped text lines with per-line vertical offsets.
 *
 * <p>A blank wrapped line takes a paragraph gap instead of a full line
 * height; consecutive text lines are separated by a small line gap.</p>
 */
@Environment(EnvType.CLIENT)
record UiToastTextLayout(
        List<FormattedCharSequence> lines,
        List<Integer> offsets,
        int height) {

    private static final int LINE_GAP = 3;
    private static final int PARAGRAPH_GAP = 4;

    static UiToastTextLayout of(List<FormattedCharSequence> lines, int fontLineHeight) {
        var offsets = new ArrayList<Integer>(lines.size());
        int cursor = 0;
        boolean previousText = false;

        for (var line : lines) {
            // A line counts as blank when every code point in it is whitespace.
            boolean blank = line.accept((index, style, codePoint) -> Character.isWhitespace(codePoint));
            if (blank) {
                offsets.add(cursor);
                cursor += PARAGRAPH_GAP;
                previousText = false;
                continue;
            }

            // The line gap only goes between consecutive text lines. After a blank line the
            // paragraph gap stands in for it.
            if (previousText) {
                cursor += LINE_GAP;
            }
            offsets.add(cursor);
            cursor += fontLineHeight;
            previousText = true;
        }

        // Height is the final cursor. Two text lines with a 9 px font give 9 + 3 + 9 = 21.
        return new UiToastTextLayout(List.copyOf(lines), List.copyOf(offsets), cursor);
    }
}
