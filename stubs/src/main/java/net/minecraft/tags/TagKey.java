// Stand-in for Minecraft's net.minecraft.tags.TagKey: a named set of blocks or items.
package net.minecraft.tags;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import net.minecraft.resources.Identifier;

public final class TagKey<T> {
    private final Identifier location;
    private final Set<T> members = new CopyOnWriteArraySet<>();

    private TagKey(Identifier location) {
        this.location = location;
    }

    static <T> TagKey<T> create(String path) {
        return new TagKey<>(Identifier.withDefaultNamespace(path));
    }

    public Identifier location() {
        return location;
    }

    public boolean contains(T value) {
        return members.contains(value);
    }

    /** Puts a value in this tag (the game does this when it loads tag data). */
    public void add(T value) {
        members.add(value);
    }

    @Override
    public String toString() {
        return "TagKey[" + location + "]";
    }
}
