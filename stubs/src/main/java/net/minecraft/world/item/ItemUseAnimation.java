// Stand-in for Minecraft's net.minecraft.world.item.ItemUseAnimation: how the arm moves when an item is used.
package net.minecraft.world.item;

public enum ItemUseAnimation {
    NONE,
    EAT
}
