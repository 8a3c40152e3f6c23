// Stand-in for Minecraft's net.minecraft.world.phys.shapes.BooleanOp: how two shapes are joined.
package net.minecraft.world.phys.shapes;

public enum BooleanOp {
    OR
}
