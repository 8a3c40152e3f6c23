// Stand-in for Minecraft's net.minecraft.world.item.Items: the items the mod names (in code or as icon ids), entered in the item registry.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = register("air", new BlockItem(Blocks.AIR));
    public static final Item GRASS_BLOCK = register("grass_block", new BlockItem(Blocks.GRASS_BLOCK));
    public static final Item NETHERRACK = register("netherrack", new BlockItem(Blocks.NETHERRACK));
    public static final Item END_STONE = register("end_stone", new BlockItem(Blocks.END_STONE));
    public static final Item COMMAND_BLOCK = register("command_block", new BlockItem(Blocks.COMMAND_BLOCK));
    public static final Item STONE = register("stone", new BlockItem(Blocks.STONE));
    public static final Item DIRT = register("dirt", new BlockItem(Blocks.DIRT));
    public static final Item OAK_LOG = register("oak_log", new BlockItem(Blocks.OAK_LOG));
    public static final Item SAND = register("sand", new BlockItem(Blocks.SAND));
    public static final Item COBBLESTONE = register("cobblestone", new BlockItem(Blocks.COBBLESTONE));
    public static final Item DEEPSLATE = register("deepslate", new BlockItem(Blocks.DEEPSLATE));
    public static final Item BARREL = register("barrel", new BlockItem(Blocks.BARREL));
    public static final Item STRUCTURE_VOID = register("structure_void", new BlockItem(Blocks.STRUCTURE_VOID));
    /**
     * Buckets are plain items here, unlike the game's bucket items.
     */
    public static final Item WATER_BUCKET = register("water_bucket", new Item());
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item());
    public static final Item WOODEN_PICKAXE = register("wooden_pickaxe", new Item());
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", new Item());

    static {
        // The tag gets its member in code; the game fills tags from data when it loads.
        ItemTags.PICKAXES.add(WOODEN_PICKAXE);
    }

    private Items() {
    }

    private static Item register(String path, Item item) {
        return BuiltInRegistries.ITEM.register(path, item);
    }
}
