// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: the fluid in a block.
package net.minecraft.world.level.material;

public final class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public Fluid getType() {
        return type;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }
}
