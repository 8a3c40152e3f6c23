// Stand-in for Minecraft's net.minecraft.SharedConstants: the game version.
package net.minecraft;

public final class SharedConstants {
    private static final Version CURRENT = new Version("26.1");

    private SharedConstants() {
    }

    public static Version getCurrentVersion() {
        return CURRENT;
    }

    public record Version(String name) {
    }
}
