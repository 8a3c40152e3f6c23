// Stand-in for Minecraft's net.minecraft.world.phys.AABB: an axis-aligned box in doubles.
package net.minecraft.world.phys;

import java.util.Optional;
import net.minecraft.core.BlockPos;

public class AABB {
    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB move(double dx, double dy, double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB move(BlockPos pos) {
        return move(pos.getX(), pos.getY(), pos.getZ());
    }

    public AABB inflate(double d) {
        return new AABB(minX - d, minY - d, minZ - d, maxX + d, maxY + d, maxZ + d);
    }

    public boolean contains(Vec3 p) {
        return p.x >= minX && p.x < maxX && p.y >= minY && p.y < maxY && p.z >= minZ && p.z < maxZ;
    }

    /** Where the segment from..to first enters this box, if it does. */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        // A segment that starts inside or on the box gives its start point here (fraction 0),
        // while Minecraft's clip only counts a face crossed after the start and so gives empty.
        double t = enterFraction(from, to);
        return t < 0 ? Optional.empty() : Optional.of(from.add(to.subtract(from).scale(t)));
    }

    /** The fraction along from..to where the segment enters this box, or -1 when it misses. */
    double enterFraction(Vec3 from, Vec3 to) {
        double[] lo = {minX, minY, minZ};
        double[] hi = {maxX, maxY, maxZ};
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        double enter = 0;
        double exit = 1;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(delta[axis]) < 1.0E-12) {
                if (start[axis] < lo[axis] || start[axis] > hi[axis]) {
                    return -1;
                }
                continue;
            }
            double t1 = (lo[axis] - start[axis]) / delta[axis];
            double t2 = (hi[axis] - start[axis]) / delta[axis];
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
            if (enter > exit) {
                return -1;
            }
        }
        return enter;
    }

    public double getXsize() {
        return maxX - minX;
    }

    public double getYsize() {
        return maxY - minY;
    }

    public double getZsize() {
        return maxZ - minZ;
    }

    @Override
    public boolean equals(Object o) {
        // Compares with ==, so 0.0 equals -0.0 and NaN never equals itself, unlike Minecraft's,
        // which compares each field with Double.compare.
        return o instanceof AABB b && b.minX == minX && b.minY == minY && b.minZ == minZ && b.maxX == maxX && b.maxY == maxY && b.maxZ == maxZ;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
