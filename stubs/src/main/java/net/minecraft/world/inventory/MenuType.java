// Stand-in for Minecraft's net.minecraft.world.inventory.MenuType: a kind of container menu; its menus end with the player's 36 inventory slots.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<AbstractContainerMenu> GENERIC_9x1 = new MenuType<>("generic_9x1", 9);
    public static final MenuType<AbstractContainerMenu> GENERIC_9x2 = new MenuType<>("generic_9x2", 18);
    public static final MenuType<AbstractContainerMenu> GENERIC_9x3 = new MenuType<>("generic_9x3", 27);
    public static final MenuType<AbstractContainerMenu> GENERIC_9x4 = new MenuType<>("generic_9x4", 36);
    public static final MenuType<AbstractContainerMenu> GENERIC_9x5 = new MenuType<>("generic_9x5", 45);
    public static final MenuType<AbstractContainerMenu> GENERIC_9x6 = new MenuType<>("generic_9x6", 54);
    public static final MenuType<AbstractContainerMenu> ANVIL = new MenuType<>("anvil", 3);

    private final String name;
    private final int containerSlots;

    private MenuType(String name, int containerSlots) {
        this.name = name;
        this.containerSlots = containerSlots;
    }

    public AbstractContainerMenu create(int containerId, Inventory inventory) {
        AbstractContainerMenu menu = new AbstractContainerMenu(this, containerId, containerSlots + Inventory.SIZE);
        // Slots are filled once, hotbar first; the game's menus read the inventory live and list
        // the main rows before the hotbar.
        for (int i = 0; i < Inventory.SIZE; i++) {
            menu.slots.get(containerSlots + i).set(inventory.getItem(i));
        }
        return menu;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
