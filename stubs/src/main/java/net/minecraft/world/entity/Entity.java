// Stand-in for Minecraft's net.minecraft.world.entity.Entity: position, rotation, pose and the level an entity is in.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    /**
     * Every entity and pose gets this one fixed size and eye height; in the game they depend on
     * entity type and pose.
     */
    private static final double WIDTH = 0.6;
    private static final double HEIGHT = 1.8;
    private static final double EYE_HEIGHT = 1.62;

    private final UUID uuid;
    private Level level;
    private double x;
    private double y;
    private double z;
    private float xRot;
    private float yRot;
    private boolean onGround;
    private Pose pose = Pose.STANDING;

    public Entity(UUID uuid, Level level) {
        this.uuid = uuid;
        this.level = level;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    /** Pitch in degrees, positive looking down. */
    public float getXRot() {
        return xRot;
    }

    /** Yaw in degrees, 0 facing south (+z). */
    public float getYRot() {
        return yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = Math.max(-90, Math.min(90, xRot));
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public double getEyeY() {
        return y + EYE_HEIGHT;
    }

    /**
     * partialTick is ignored, unlike the game, which interpolates from the previous tick's
     * position.
     */
    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(x, getEyeY(), z);
    }

    /** The horizontal direction the entity faces. */
    public Direction getDirection() {
        int quarter = Math.floorMod(Math.round(yRot / 90.0F), 4);
        return switch (quarter) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    /**
     * partialTick is ignored; the game interpolates the rotation.
     */
    public Vec3 getViewVector(float partialTick) {
        return Vec3.directionFromRotation(xRot, yRot);
    }

    public AABB getBoundingBox() {
        return new AABB(x - WIDTH / 2, y, z - WIDTH / 2, x + WIDTH / 2, y + HEIGHT, z + WIDTH / 2);
    }

    public boolean onGround() {
        return onGround;
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public Pose getPose() {
        return pose;
    }

    public void setPose(Pose pose) {
        this.pose = pose;
    }

    public boolean isShiftKeyDown() {
        return pose == Pose.CROUCHING;
    }

    public boolean isInWater() {
        var fluid = level.getBlockState(blockPosition()).getFluidState();
        return fluid.is(Fluids.WATER) || fluid.is(Fluids.FLOWING_WATER);
    }

    /**
     * Always true here, where the game's entity reports false once removed.
     */
    public boolean isAlive() {
        return true;
    }

    public boolean isSpectator() {
        return false;
    }
}
