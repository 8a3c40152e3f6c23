// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the item and sound registries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;

/**
 * Only two registries; Minecraft's holds many more.
 */
public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Identifier.withDefaultNamespace("air"));
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(null);

    private BuiltInRegistries() {
    }
}
