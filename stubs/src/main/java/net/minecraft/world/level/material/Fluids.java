// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: the game's fluids.
package net.minecraft.world.level.material;

/**
 * These are plain Fluid objects kept in static fields; Minecraft's Fluids registers each fluid in
 * the game's registry.
 */
public final class Fluids {
    public static final Fluid EMPTY = new Fluid("empty");
    public static final Fluid WATER = new Fluid("water");
    public static final Fluid FLOWING_WATER = new Fluid("flowing_water");
    public static final Fluid LAVA = new Fluid("lava");
    public static final Fluid FLOWING_LAVA = new Fluid("flowing_lava");

    private Fluids() {
    }
}
