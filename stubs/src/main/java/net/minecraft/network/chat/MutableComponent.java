// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: a component whose style and siblings can change.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public final class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(ComponentContents contents) {
        this.contents = contents;
    }

    public static MutableComponent create(ComponentContents contents) {
        return new MutableComponent(contents);
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(Style style) {
        this.style = style.applyTo(this.style);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        this.style = change.apply(this.style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        this.style = this.style.applyFormats(formats);
        return this;
    }

    public MutableComponent withColor(int rgb) {
        this.style = this.style.withColor(rgb);
        return this;
    }

    /**
     * Gives the plain text, while Minecraft's toString gives a debug form listing contents,
     * siblings and style.
     */
    @Override
    public String toString() {
        return getString();
    }
}
