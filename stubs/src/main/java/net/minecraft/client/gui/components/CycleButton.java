// Stand-in for Minecraft's net.minecraft.client.gui.components.CycleButton: a button that steps through a list
// of values on each press (backwards with Shift) and reports the new value.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private int index;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component name, List<T> values, T value,
                        Function<T, Component> valueStringifier, OnValueChange<T> onValueChange) {
        super(x, y, width, height, Component.empty());
        this.name = name;
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        this.value = value;
        this.index = Math.max(0, values.indexOf(value));
        setMessage(label());
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier, T initialValue) {
        return new Builder<>(valueStringifier, initialValue);
    }

    private Component label() {
        return name.copy().append(": ").append(valueStringifier.apply(value));
    }

    @Override
    public void onPress() {
        if (values.isEmpty()) return;
        boolean back = InputConstants.isKeyDown(225) || InputConstants.isKeyDown(229);
        index = Math.floorMod(index + (back ? -1 : 1), values.size());
        setValue(values.get(index));
        onValueChange.onValueChange(this, value);
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
        int at = values.indexOf(value);
        if (at >= 0) index = at;
        setMessage(label());
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private final T initialValue;
        /**
         * Without withValues the list stays empty; this stub then builds a button whose presses do
         * nothing, unlike Minecraft, which throws when it is built with no values.
         */
        private List<T> values = List.of();

        public Builder(Function<T, Component> valueStringifier, T initialValue) {
            this.valueStringifier = valueStringifier;
            this.initialValue = initialValue;
        }

        public Builder<T> withValues(List<T> values) {
            this.values = new ArrayList<>(values);
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, name, values, initialValue, valueStringifier, onValueChange);
        }
    }
}
