// Stand-in for Minecraft's net.minecraft.client.input.KeyEvent: one key press or release (key code, scancode, modifier bits).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean hasShiftDown() {
        return (modifiers & MouseButtonInfo.MOD_SHIFT) != 0;
    }
}
