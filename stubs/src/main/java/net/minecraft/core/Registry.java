// Stand-in for Minecraft's net.minecraft.core.Registry: values by id, in registration order.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

public class Registry<T> implements Iterable<T> {
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new LinkedHashMap<>();
    private final Identifier defaultKey;

    /** defaultKey: the id getValue falls back to for an unknown id (null for none). */
    public Registry(Identifier defaultKey) {
        this.defaultKey = defaultKey;
    }

    /**
     * Registers under the minecraft namespace only and never freezes, unlike Minecraft's
     * registries, which reject additions once frozen.
     */
    public synchronized <V extends T> V register(String path, V value) {
        Identifier id = Identifier.withDefaultNamespace(path);
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration for " + id);
        }
        byId.put(id, new Holder.Reference<>(id, value));
        byValue.put(value, id);
        return value;
    }

    public synchronized Identifier getKey(T value) {
        Identifier id = byValue.get(value);
        return id != null ? id : defaultKey;
    }

    public synchronized T getValue(Identifier id) {
        Holder.Reference<T> ref = id != null ? byId.get(id) : null;
        if (ref == null && defaultKey != null) {
            ref = byId.get(defaultKey);
        }
        return ref != null ? ref.value() : null;
    }

    public synchronized Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return List.copyOf(byValue.keySet()).iterator();
    }
}
