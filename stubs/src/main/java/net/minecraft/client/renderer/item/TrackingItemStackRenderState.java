// Stand-in for Minecraft's net.minecraft.client.renderer.item.TrackingItemStackRenderState: what is known of an item stack to draw it, with the stack it came from as its model identity.
package net.minecraft.client.renderer.item;

import net.minecraft.world.item.ItemStack;

public class TrackingItemStackRenderState {
    private final ItemStack stack;

    public TrackingItemStackRenderState(ItemStack stack) {
        this.stack = stack;
    }

    public Object getModelIdentity() {
        return stack;
    }
}
