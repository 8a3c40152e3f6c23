// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeManager: holds the level's biome zoom seed.
package net.minecraft.world.level.biome;

public class BiomeManager {
    private final long biomeZoomSeed;

    public BiomeManager(long biomeZoomSeed) {
        this.biomeZoomSeed = biomeZoomSeed;
    }
}
