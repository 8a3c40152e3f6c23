// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: an open container's id, type and slots.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();
    private final MenuType<?> menuType;

    public AbstractContainerMenu(MenuType<?> menuType, int containerId, int slotCount) {
        this.menuType = menuType;
        this.containerId = containerId;
        for (int i = 0; i < slotCount; i++) {
            slots.add(new Slot(i));
        }
    }

    public MenuType<?> getType() {
        return menuType;
    }

    /** Fills the slots from a container content update. */
    public void initializeContents(List<ItemStack> items) {
        for (int i = 0; i < items.size() && i < slots.size(); i++) {
            slots.get(i).set(items.get(i));
        }
    }
}
