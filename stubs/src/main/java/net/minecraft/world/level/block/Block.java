// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a kind of block, its properties and shapes.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    private final String name;
    private final BlockState defaultState;

    /** A block with the given properties, each starting at its first value. */
    public Block(String name, Property<?>... properties) {
        this.name = name;
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties) {
            values.put(property, property.getPossibleValues().getFirst());
        }
        this.defaultState = new BlockState(this, values);
    }

    /** The item that places this block, or air. */
    public Item asItem() {
        for (Item item : BuiltInRegistries.ITEM) {
            if (item instanceof BlockItem blockItem && blockItem.getBlock() == this) {
                return item;
            }
        }
        return Items.AIR;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** Outline shape, block-local. */
    public VoxelShape shape(BlockState state) {
        return Shapes.block();
    }

    public VoxelShape collisionShape(BlockState state) {
        return shape(state);
    }

    public FluidState fluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    public boolean canBeReplaced(BlockState state) {
        return false;
    }

    public boolean canOcclude(BlockState state) {
        return true;
    }

    public MenuProvider menuProvider(BlockState state, Level level, BlockPos pos) {
        return null;
    }

    @Override
    public String toString() {
        // Returns just the id with a fixed namespace; Minecraft's Block.toString wraps it as
        // Block{minecraft:stone}.
        return "minecraft:" + name;
    }
}
