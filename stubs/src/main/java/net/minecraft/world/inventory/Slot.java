// Stand-in for Minecraft's net.minecraft.world.inventory.Slot: one slot of a menu and the stack in it.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public class Slot {
    public final int index;
    private ItemStack item = ItemStack.EMPTY;

    public Slot(int index) {
        this.index = index;
    }

    public ItemStack getItem() {
        return item;
    }

    public void set(ItemStack item) {
        this.item = item;
    }
}
