// Stand-in for Minecraft's net.minecraft.world.level.storage.WorldData: what a save says of itself.
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();
}
