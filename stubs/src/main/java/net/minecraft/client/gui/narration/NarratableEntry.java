// Stand-in for Minecraft's net.minecraft.client.gui.narration.NarratableEntry: an element a screen reader can describe.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    void updateNarration(NarrationElementOutput output);

    default boolean isActive() {
        return true;
    }
}
