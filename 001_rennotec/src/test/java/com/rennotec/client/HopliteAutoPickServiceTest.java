/*
 * Tests how HopliteAutoPickService recognises the trapper pickaxe and reads its block count from
 * an item's custom data. The item helper builds a wooden pickaxe whose CUSTOM_DATA root holds a
 * PublicBukkitValues compound, filled by the given callback. Every hoplite key in these tests sits
 * in that nested compound.
 */
package com.rennotec.client;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HopliteAutoPickServiceTest {
    /**
     * The custom-data key that holds the pickaxe's block count.
     */
    private static final String BLOCKS = "hoplite:trapper_pickaxe_blocks";

    private static ItemStack item(Consumer<CompoundTag> bukkitValues) {
        CompoundTag bukkit = new CompoundTag();
        bukkitValues.accept(bukkit);
        CompoundTag root = new CompoundTag();
        // The hoplite keys are nested under PublicBukkitValues, not placed at the root.
        root.put("PublicBukkitValues", bukkit);
        ItemStack stack = new ItemStack(Items.WOODEN_PICKAXE);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        return stack;
    }

    @Test
    void theTrapperPickaxeIsKnownByItsCivid() {
        assertTrue(HopliteAutoPickService.isStack(item(t -> t.putString("hoplite:civid", "trapper_pickaxe"))));
        // The civid must be exactly "trapper_pickaxe". "pickaxe" alone is not enough, and a stack
        // without custom data is rejected.
        assertFalse(HopliteAutoPickService.isStack(item(t -> t.putString("hoplite:civid", "pickaxe"))));
        assertFalse(HopliteAutoPickService.isStack(new ItemStack(Items.WOODEN_PICKAXE)));
    }

    @Test
    void blocksAreReadFromAnIntOrANumericStringAndKeptBetweenOneAndSixtyFour() {
        // The string " 7 " is trimmed to 7, and the int 200 is clamped to 64.
        assertEquals(7, HopliteAutoPickService.readBlocks(item(t -> t.putString(BLOCKS, " 7 "))));
        assertEquals(64, HopliteAutoPickService.readBlocks(item(t -> t.putInt(BLOCKS, 200))));
        // A trapper pickaxe with no block key reads as 1.
        assertEquals(1, HopliteAutoPickService.readBlocks(item(t -> t.putString("hoplite:civid", "trapper_pickaxe"))));
        // A stack without the data, or a non-numeric string such as "many", reads as 0.
        assertEquals(0, HopliteAutoPickService.readBlocks(new ItemStack(Items.WOODEN_PICKAXE)));
        assertEquals(0, HopliteAutoPickService.readBlocks(item(t -> t.putString(BLOCKS, "many"))));
    }
}
