// Stand-in for Minecraft's net.minecraft.tags.ItemTags: the item tags the mod tests.
package net.minecraft.tags;

import net.minecraft.world.item.Item;

public final class ItemTags {
    /**
     * Only PICKAXES gets a member (added in Items); the rest stay empty, unlike the game, which
     * fills them from its tag data.
     */
    public static final TagKey<Item> SWORDS = TagKey.create("swords");
    public static final TagKey<Item> AXES = TagKey.create("axes");
    public static final TagKey<Item> PICKAXES = TagKey.create("pickaxes");
    public static final TagKey<Item> SHOVELS = TagKey.create("shovels");
    public static final TagKey<Item> HOES = TagKey.create("hoes");

    private ItemTags() {
    }
}
