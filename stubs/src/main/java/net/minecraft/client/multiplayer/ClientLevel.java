// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: the level as the client holds it.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;

public class ClientLevel extends Level {
    private final BiomeManager biomeManager;

    public ClientLevel(ResourceKey<Level> dimension) {
        this(dimension, 0L);
    }

    /** The start: a level whose world has the given (hashed) seed. */
    public ClientLevel(ResourceKey<Level> dimension, long biomeZoomSeed) {
        super(dimension, true);
        this.biomeManager = new BiomeManager(biomeZoomSeed);
    }

    public BiomeManager getBiomeManager() {
        return biomeManager;
    }
}
