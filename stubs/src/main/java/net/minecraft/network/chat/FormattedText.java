// Stand-in for Minecraft's net.minecraft.network.chat.FormattedText: text that can be walked in styled runs.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    /** Walks the runs in order with their resolved styles; stops at the first non-empty answer. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder out = new StringBuilder();
        visit((style, text) -> {
            out.append(text);
            return Optional.empty();
        }, Style.EMPTY);
        return out.toString();
    }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
