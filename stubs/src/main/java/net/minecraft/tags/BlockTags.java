// Stand-in for Minecraft's net.minecraft.tags.BlockTags: the block tags the mod tests.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> FLOWERS = TagKey.create("flowers");
    public static final TagKey<Block> SMALL_FLOWERS = TagKey.create("small_flowers");

    private BlockTags() {
    }
}
