// Stand-in for Minecraft's net.minecraft.core.component.DataComponentMap: item data by component type.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Immutable, and copied on each with call; Minecraft's is an interface lacking with, and items
 * edit components through a patched map.
 */
public final class DataComponentMap {
    public static final DataComponentMap EMPTY = new DataComponentMap(Map.of());

    private final Map<DataComponentType<?>, Object> values;

    private DataComponentMap(Map<DataComponentType<?>, Object> values) {
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) values.get(type);
    }

    public boolean has(DataComponentType<?> type) {
        return values.containsKey(type);
    }

    /** A copy with one value set, or removed when the value is null. */
    public <T> DataComponentMap with(DataComponentType<T> type, T value) {
        Map<DataComponentType<?>, Object> copy = new LinkedHashMap<>(values);
        if (value == null) {
            copy.remove(type);
        } else {
            copy.put(type, value);
        }
        return new DataComponentMap(copy);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
