// Stand-in for Minecraft's net.minecraft.network.chat.Component: a piece of text with a style and siblings.
package net.minecraft.network.chat;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public interface Component extends FormattedText {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    static MutableComponent literal(String text) {
        return MutableComponent.create(new PlainTextContents(text));
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    default MutableComponent copy() {
        MutableComponent copy = MutableComponent.create(getContents()).setStyle(getStyle());
        copy.getSiblings().addAll(getSiblings());
        return copy;
    }

    default MutableComponent plainCopy() {
        return MutableComponent.create(getContents());
    }

    /**
     * Contents are flattened to one string through text(), so styles of components given as
     * translation arguments are lost; Minecraft's contents visit their own parts and keep those
     * styles.
     */
    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        String text = getContents().text();
        if (!text.isEmpty()) {
            Optional<T> result = consumer.accept(style, text);
            if (result.isPresent()) return result;
        }
        for (Component sibling : getSiblings()) {
            Optional<T> result = sibling.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    default FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> runs = new ArrayList<>();
        visit((style, text) -> {
            runs.add(FormattedCharSequence.forward(text, style));
            return Optional.empty();
        }, Style.EMPTY);
        return FormattedCharSequence.composite(runs);
    }
}
