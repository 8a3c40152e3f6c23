// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: a block-local shape made of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import java.util.TreeSet;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /** The box around all the boxes; the shape must not be empty. */
    public AABB bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (AABB box : boxes) {
            minX = Math.min(minX, box.minX);
            minY = Math.min(minY, box.minY);
            minZ = Math.min(minZ, box.minZ);
            maxX = Math.max(maxX, box.maxX);
            maxY = Math.max(maxY, box.maxY);
            maxZ = Math.max(maxZ, box.maxZ);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public List<AABB> toAabbs() {
        // Returns the boxes as built, unmerged and possibly overlapping, in one unmodifiable list;
        // Minecraft's builds a fresh list from the shape's voxel grid on each call.
        return boxes;
    }

    /**
     * Calls the consumer with each edge of the outline of the union of the boxes: the grid lines
     * where the filled cells around them do not form a flat face, merged along their axis.
     */
    public void forAllEdges(Shapes.DoubleLineConsumer consumer) {
        if (boxes.isEmpty()) {
            return;
        }
        double[][] coords = new double[3][];
        for (int axis = 0; axis < 3; axis++) {
            TreeSet<Double> values = new TreeSet<>();
            for (AABB box : boxes) {
                values.add(min(box, axis));
                values.add(max(box, axis));
            }
            coords[axis] = values.stream().mapToDouble(Double::doubleValue).toArray();
        }
        int nx = coords[0].length - 1;
        int ny = coords[1].length - 1;
        int nz = coords[2].length - 1;
        boolean[][][] filled = new boolean[nx][ny][nz];
        for (int i = 0; i < nx; i++) {
            for (int j = 0; j < ny; j++) {
                for (int k = 0; k < nz; k++) {
                    double cx = (coords[0][i] + coords[0][i + 1]) / 2;
                    double cy = (coords[1][j] + coords[1][j + 1]) / 2;
                    double cz = (coords[2][k] + coords[2][k + 1]) / 2;
                    for (AABB box : boxes) {
                        if (cx > box.minX && cx < box.maxX && cy > box.minY && cy < box.maxY && cz > box.minZ && cz < box.maxZ) {
                            filled[i][j][k] = true;
                            break;
                        }
                    }
                }
            }
        }
        int[] sizes = {nx, ny, nz};
        for (int axis = 0; axis < 3; axis++) {
            int a = (axis + 1) % 3;
            int b = (axis + 2) % 3;
            for (int ia = 0; ia <= sizes[a]; ia++) {
                for (int ib = 0; ib <= sizes[b]; ib++) {
                    int runStart = -1;
                    for (int t = 0; t <= sizes[axis]; t++) {
                        boolean edge = t < sizes[axis] && isEdge(filled, sizes, axis, a, b, t, ia, ib);
                        if (edge && runStart < 0) {
                            runStart = t;
                        } else if (!edge && runStart >= 0) {
                            double[] from = new double[3];
                            double[] to = new double[3];
                            from[axis] = coords[axis][runStart];
                            to[axis] = coords[axis][t];
                            from[a] = to[a] = coords[a][ia];
                            from[b] = to[b] = coords[b][ib];
                            consumer.consume(from[0], from[1], from[2], to[0], to[1], to[2]);
                            runStart = -1;
                        }
                    }
                }
            }
        }
    }

    private static boolean isEdge(boolean[][][] filled, int[] sizes, int axis, int a, int b, int t, int ia, int ib) {
        boolean[] around = new boolean[4];
        int n = 0;
        for (int da = -1; da <= 0; da++) {
            for (int db = -1; db <= 0; db++) {
                int[] cell = new int[3];
                cell[axis] = t;
                cell[a] = ia + da;
                cell[b] = ib + db;
                boolean inside = cell[a] >= 0 && cell[a] < sizes[a] && cell[b] >= 0 && cell[b] < sizes[b]
                        && filled[cell[0]][cell[1]][cell[2]];
                around[n++] = inside;
            }
        }
        int count = 0;
        for (boolean f : around) {
            if (f) {
                count++;
            }
        }
        if (count == 0 || count == 4) {
            return false;
        }
        if (count == 2) {
            // around: [(-1,-1), (-1,0), (0,-1), (0,0)]; two side by side make a flat face.
            return around[0] == around[3];
        }
        return true;
    }

    private static double min(AABB box, int axis) {
        return axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
    }

    private static double max(AABB box, int axis) {
        return axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
    }
}
