// Stand-in for Minecraft's net.minecraft.client.input.MouseButtonInfo: which mouse button, with the modifier bits.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
    public static final int MOD_SHIFT = 1;
    public static final int MOD_CONTROL = 2;
    public static final int MOD_ALT = 4;
}
