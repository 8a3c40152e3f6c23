// Stand-in for Minecraft's net.minecraft.world.item.Item: a kind of item; its id comes from the item registry.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class Item {
    private final DataComponentMap components;

    public Item(DataComponentMap components) {
        this.components = components;
    }

    public Item() {
        this(DataComponentMap.EMPTY);
    }

    /** The components every stack of this item starts with. */
    public DataComponentMap components() {
        return components;
    }

    public Component getName() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return Component.translatable("item." + id.getNamespace() + "." + id.getPath().replace('/', '.'));
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }
}
