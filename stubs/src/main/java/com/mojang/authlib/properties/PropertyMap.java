// Stand-in for Mojang's authlib com.mojang.authlib.properties.PropertyMap: a profile's properties by name.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PropertyMap {
    private final Map<String, List<Property>> byName = new LinkedHashMap<>();

    public synchronized Collection<Property> get(String name) {
        return List.copyOf(byName.getOrDefault(name, List.of()));
    }

    public synchronized boolean containsKey(String name) {
        return byName.containsKey(name);
    }

    public synchronized void put(String name, Property property) {
        byName.computeIfAbsent(name, key -> new ArrayList<>()).add(property);
    }

    @Override
    public synchronized String toString() {
        return byName.toString();
    }
}
