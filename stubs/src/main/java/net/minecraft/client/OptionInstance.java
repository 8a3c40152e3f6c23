// Stand-in for Minecraft's net.minecraft.client.OptionInstance: one option value of the game's options.
package net.minecraft.client;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import java.util.function.Consumer;

public final class OptionInstance<T> {
    private final String caption;
    private T value;

    public OptionInstance(String caption, T initial) {
        this.caption = caption;
        this.value = initial;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    public String caption() {
        return caption;
    }

    /** The option's button: a true/false option flips on each press; the label shows the value. */
    @SuppressWarnings("unchecked")
    public AbstractWidget createButton(Options options, int x, int y, int width, Consumer<T> onChange) {
        // Only a Boolean value changes on a press; other values just relabel the button, where
        // Minecraft gives such options a slider or cycling button.
        return Button.builder(label(), button -> {
            if (value instanceof Boolean b) {
                set((T) Boolean.valueOf(!b));
                onChange.accept(value);
            }
            button.setMessage(label());
        }).bounds(x, y, width, 20).build();
    }

    private Component label() {
        Object shown = value instanceof Boolean b ? Component.translatable(b ? "options.on" : "options.off") : value;
        return Component.translatable("options.generic_value", Component.translatable(caption), shown);
    }
}
