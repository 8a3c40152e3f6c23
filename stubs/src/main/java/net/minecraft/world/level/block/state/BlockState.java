// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block with values for its properties.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return tag.contains(block);
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        @SuppressWarnings("unchecked")
        T typed = (T) value;
        return typed;
    }

    /**
     * Builds a new state on every call, even for an unchanged value; Minecraft returns one shared
     * instance per property combination, so code comparing states with == works there but not
     * here, while equals works in both.
     */
    public <T extends Comparable<T>> BlockState setValue(Property<T> property, T value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    public FluidState getFluidState() {
        return block.fluidState(this);
    }

    public boolean canBeReplaced() {
        return block.canBeReplaced(this);
    }

    public boolean canOcclude() {
        return block.canOcclude(this);
    }

    public VoxelShape getShape(Level level, BlockPos pos, CollisionContext context) {
        return block.shape(this);
    }

    public VoxelShape getCollisionShape(Level level, BlockPos pos) {
        return block.collisionShape(this);
    }

    public VoxelShape getCollisionShape(Level level, BlockPos pos, CollisionContext context) {
        return block.collisionShape(this);
    }

    public MenuProvider getMenuProvider(Level level, BlockPos pos) {
        return block.menuProvider(this, level, pos);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState other && other.block == block && other.values.equals(values);
    }

    @Override
    public int hashCode() {
        return block.hashCode() * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        return "Block{" + block + "}" + (values.isEmpty() ? "" : values.toString());
    }
}
