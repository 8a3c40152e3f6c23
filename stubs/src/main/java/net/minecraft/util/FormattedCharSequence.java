// Stand-in for Minecraft's net.minecraft.util.FormattedCharSequence: one laid-out line of styled text,
// walked as runs of text with their styles.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

import java.util.List;

@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> {
    };

    /** Hands each run of this line to the sink, in order. */
    void accept(Sink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> sink.accept(style, text);
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> parts.forEach(part -> part.accept(sink));
    }

    /** The plain text of the line. */
    default String text() {
        StringBuilder out = new StringBuilder();
        accept((style, text) -> out.append(text));
        return out.toString();
    }

    interface Sink {
        void accept(Style style, String text);
    }
}
