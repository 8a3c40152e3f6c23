// Stand-in for Minecraft's net.minecraft.client.gui.screens.inventory.AnvilScreen: renames the item in the first
// slot; the name field starts with the item's name, and a name equal to it means no rename.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class AnvilScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    private EditBox name;
    private ItemStack input = ItemStack.EMPTY;
    private String itemName = "";

    public AnvilScreen(AbstractContainerMenu menu, Component title) {
        super(menu, title);
    }

    @Override
    protected void init() {
        name = new EditBox(font, width / 2 - 40, height / 2 - 60, 103, 12, Component.translatable("container.repair"));
        name.setMaxLength(50);
        name.setResponder(this::onNameChanged);
        name.setValue(input.isEmpty() ? "" : input.getHoverName().getString());
        addRenderableWidget(name);
    }

    /** The name to give the item; empty for none. */
    public String itemName() {
        return itemName;
    }

    private void onNameChanged(String value) {
        if (input.isEmpty()) return;
        itemName = value.equals(input.getHoverName().getString()) ? "" : value;
    }

    public void slotChanged(AbstractContainerMenu menu, int slot, ItemStack stack) {
        if (slot != 0) return;
        input = stack;
        if (name != null) name.setValue(stack.isEmpty() ? "" : stack.getHoverName().getString());
    }
}
