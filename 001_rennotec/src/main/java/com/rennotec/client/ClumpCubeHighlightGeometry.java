/*
 * Turns a set of highlighted block positions into fill quads and outline lines. Blocks with no
 * model shape or a full-cube shape are handled here; modelPositions gives the remainder.
 * renderFill collects every cube face not hidden by an occupied neighbour, groups the faces by
 * direction and plane, greedily merges them into rectangles and emits one quad per rectangle.
 * renderOutline gathers the edges of the same exposed faces and draws only those shared by faces
 * of two or more directions, so seams between coplanar neighbours disappear. All coordinates are
 * made camera-relative and pushed outward by expand.
 */
package com.rennotec.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

final class ClumpCubeHighlightGeometry {
    private ClumpCubeHighlightGeometry() {
    }

    /**
     * A position counts as a cube when it has no model shape at all or its shape is a full cube.
     */
    static Set<BlockPos> cubePositions(Set<BlockPos> positions) {
        Set<BlockPos> cubes = new HashSet<>();
        for (BlockPos pos : positions) {
            if (!BlockModelHighlightGeometry.hasModelShape(pos) || BlockModelHighlightGeometry.isFullCubeShape(pos)) {
                cubes.add(pos);
            }
        }
        return cubes;
    }

    /**
     * Returns a fresh set, leaving both inputs unchanged.
     */
    static Set<BlockPos> modelPositions(Set<BlockPos> positions, Set<BlockPos> cubePositions) {
        Set<BlockPos> models = new HashSet<>(positions);
        models.removeAll(cubePositions);
        return models;
    }

    static void renderFill(
        PoseStack.Pose pose,
        VertexConsumer consumer,
        Set<BlockPos> occupiedPositions,
        Set<BlockPos> cubePositions,
        Vec3 cameraPos,
        double expand,
        int rgb,
        int alpha
    ) {
        // Zero or negative alpha skips the fill entirely; renderOutline has no such check.
        if (alpha <= 0 || cubePositions.isEmpty()) {
            return;
        }

        // Keyed by face direction and the plane coordinate along its normal; each value holds the
        // packed (u, v) cells lying on that plane.
        Map<FaceKey, Set<Long>> exposedFaces = new HashMap<>();
        for (BlockPos pos : cubePositions) {
            for (Dir dir : Dir.values()) {
                if (!faceCovered(occupiedPositions, cubePositions, pos, dir)) {
                    addFaceCell(exposedFaces, pos, dir);
                }
            }
        }

        drawMergedFaces(pose, consumer, exposedFaces, cameraPos, expand, rgb, alpha);
    }

    static void renderOutline(
        PoseStack.Pose pose,
        VertexConsumer consumer,
        Set<BlockPos> occupiedPositions,
        Set<BlockPos> cubePositions,
        Vec3 cameraPos,
        double expand,
        int rgb,
        int alpha,
        float lineWidth
    ) {
        if (cubePositions.isEmpty()) {
            return;
        }

        Map<EdgeKey, EnumSet<Dir>> edges = new HashMap<>();
        for (BlockPos pos : cubePositions) {
            for (Dir dir : Dir.values()) {
                if (!faceCovered(occupiedPositions, cubePositions, pos, dir)) {
                    addFaceEdges(pos, dir, edges);
                }
            }
        }

        // Splits packed RGB into channels, e.g. 0xFF8800 gives r=255, g=136, b=0.
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        for (Map.Entry<EdgeKey, EnumSet<Dir>> entry : edges.entrySet()) {
            EnumSet<Dir> dirs = entry.getValue();
            // Only edges where exposed faces of different directions meet are drawn
            if (dirs.size() < 2) {
                continue;
            }

            // Each direction meeting at the edge pushes it outward along that face's normal. An
            // edge between exposed UP and NORTH faces shifts by (0, +expand, -expand), which lands
            // it where the two expanded faces meet.
            double offX = 0.0D;
            double offY = 0.0D;
            double offZ = 0.0D;
            for (Dir dir : dirs) {
                offX += dir.dx * expand;
                offY += dir.dy * expand;
                offZ += dir.dz * expand;
            }

            Corner a = entry.getKey().a;
            Corner c = entry.getKey().b;
            WaypointWorldRenderer.line(
                pose,
                consumer,
                (float) (a.x + offX - cameraPos.x),
                (float) (a.y + offY - cameraPos.y),
                (float) (a.z + offZ - cameraPos.z),
                (float) (c.x + offX - cameraPos.x),
                (float) (c.y + offY - cameraPos.y),
                (float) (c.z + offZ - cameraPos.z),
                r,
                g,
                b,
                alpha,
                lineWidth
            );
        }
    }

    /**
     * An empty neighbour leaves the face exposed and a cube neighbour always hides it. For a
     * model-shaped neighbour, the matching Minecraft direction is passed to
     * neighborCoversFullFace.
     */
    private static boolean faceCovered(Set<BlockPos> occupiedPositions, Set<BlockPos> cubePositions, BlockPos pos, Dir dir) {
        BlockPos neighbor = pos.offset(dir.dx, dir.dy, dir.dz);
        if (!occupiedPositions.contains(neighbor)) {
            return false;
        }
        if (cubePositions.contains(neighbor)) {
            return true;
        }
        return BlockModelHighlightGeometry.neighborCoversFullFace(pos, occupiedPositions, dir.minecraftDirection);
    }

    /**
     * Positive-side faces sit one unit past the block: the SOUTH face of a block at z=5 is on
     * plane 6. The direction in FaceKey keeps it apart from a NORTH face on the same plane.
     */
    private static void addFaceCell(Map<FaceKey, Set<Long>> faces, BlockPos pos, Dir dir) {
        int plane = 0;
        int u = 0;
        int v = 0;
        switch (dir) {
            case NORTH -> {
                plane = pos.getZ();
                u = pos.getX();
                v = pos.getY();
            }
            case SOUTH -> {
                plane = pos.getZ() + 1;
                u = pos.getX();
                v = pos.getY();
            }
            case WEST -> {
                plane = pos.getX();
                u = pos.getZ();
                v = pos.getY();
            }
            case EAST -> {
                plane = pos.getX() + 1;
                u = pos.getZ();
                v = pos.getY();
            }
            case DOWN -> {
                plane = pos.getY();
                u = pos.getX();
                v = pos.getZ();
            }
            case UP -> {
                plane = pos.getY() + 1;
                u = pos.getX();
                v = pos.getZ();
            }
        }
        faces.computeIfAbsent(new FaceKey(dir, plane), k -> new HashSet<>()).add(packCell(u, v));
    }

    private static void drawMergedFaces(
        PoseStack.Pose pose,
        VertexConsumer consumer,
        Map<FaceKey, Set<Long>> faces,
        Vec3 cameraPos,
        double expand,
        int rgb,
        int alpha
    ) {
        for (Map.Entry<FaceKey, Set<Long>> entry : faces.entrySet()) {
            Set<Long> remaining = entry.getValue();
            // Greedily merge cells of each plane into rectangles: grow along u first, then along v
            while (!remaining.isEmpty()) {
                // The start cell comes from HashSet order, so the rectangle split varies, but each
                // rectangle holds only remaining cells and they are removed at once. As a result,
                // every cell is drawn exactly once.
                long first = remaining.iterator().next();
                int u0 = unpackU(first);
                int v0 = unpackV(first);

                int width = 1;
                // Width grows only toward +u from the start cell, so a start cell in the middle of
                // a row yields a narrower rectangle.
                while (remaining.contains(packCell(u0 + width, v0))) {
                    width++;
                }

                int height = 1;
                boolean canGrow = true;
                // A row is added only if every cell across the current width is present. For cells
                // (0,0),(1,0),(0,1),(1,1),(0,2), this gives one 2x2 rectangle and then (0,2)
                // alone.
                while (canGrow) {
                    for (int u = u0; u < u0 + width; u++) {
                        if (!remaining.contains(packCell(u, v0 + height))) {
                            canGrow = false;
                            break;
                        }
                    }
                    if (canGrow) {
                        height++;
                    }
                }

                for (int v = v0; v < v0 + height; v++) {
                    for (int u = u0; u < u0 + width; u++) {
                        remaining.remove(packCell(u, v));
                    }
                }
                // Upper bounds are exclusive cell indices, which equal the far block edges in
                // world units.
                drawFaceRect(pose, consumer, entry.getKey(), u0, v0, u0 + width, v0 + height, cameraPos, expand, rgb, alpha);
            }
        }
    }

    /**
     * u fills the high 32 bits and v is masked to the low 32 so a negative v does not sign-extend
     * over u: u=1, v=-1 packs to 0x1FFFFFFFF. unpackU then returns 1 and unpackV returns -1.
     */
    private static long packCell(int u, int v) {
        return ((long) u << 32) ^ (v & 0xFFFFFFFFL);
    }

    private static int unpackU(long packed) {
        return (int) (packed >> 32);
    }

    private static int unpackV(long packed) {
        return (int) packed;
    }

    private static void drawFaceRect(
        PoseStack.Pose pose,
        VertexConsumer consumer,
        FaceKey key,
        int u0,
        int v0,
        int u1,
        int v1,
        Vec3 cameraPos,
        double expand,
        int rgb,
        int alpha
    ) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // The offset is subtracted on NORTH, WEST and DOWN faces and added on SOUTH, EAST and UP,
        // so each rectangle moves outward along its own normal.
        float off = (float) expand;
        switch (key.dir()) {
            case NORTH -> drawNorthFace(pose, consumer, key.plane(), u0, v0, u1, v1, cameraPos, off, r, g, b, alpha);
            case SOUTH -> drawSouthFace(pose, consumer, key.plane(), u0, v0, u1, v1, cameraPos, off, r, g, b, alpha);
            case WEST -> drawWestFace(pose, consumer, key.plane(), u0, v0, u1, v1, cameraPos, off, r, g, b, alpha);
            case EAST -> drawEastFace(pose, consumer, key.plane(), u0, v0, u1, v1, cameraPos, off, r, g, b, alpha);
            case DOWN -> drawDownFace(pose, consumer, key.plane(), u0, v0, u1, v1, cameraPos, off, r, g, b, alpha);
            case UP -> drawUpFace(pose, consumer, key.plane(), u0, v0, u1, v1, cameraPos, off, r, g, b, alpha);
        }
    }

    /**
     * On NORTH and SOUTH faces u is x and v is y.
     */
    private static void drawNorthFace(PoseStack.Pose pose, VertexConsumer consumer, int plane, int u0, int v0, int u1, int v1, Vec3 cameraPos, float off, int r, int g, int b, int alpha) {
        float z = (float) (plane - cameraPos.z) - off;
        quad(pose, consumer, x(u0, cameraPos), y(v0, cameraPos), z, x(u1, cameraPos), y(v0, cameraPos), z, x(u1, cameraPos), y(v1, cameraPos), z, x(u0, cameraPos), y(v1, cameraPos), z, r, g, b, alpha);
    }

    private static void drawSouthFace(PoseStack.Pose pose, VertexConsumer consumer, int plane, int u0, int v0, int u1, int v1, Vec3 cameraPos, float off, int r, int g, int b, int alpha) {
        float z = (float) (plane - cameraPos.z) + off;
        quad(pose, consumer, x(u0, cameraPos), y(v0, cameraPos), z, x(u0, cameraPos), y(v1, cameraPos), z, x(u1, cameraPos), y(v1, cameraPos), z, x(u1, cameraPos), y(v0, cameraPos), z, r, g, b, alpha);
    }

    /**
     * On WEST and EAST faces u is z and v is y.
     */
    private static void drawWestFace(PoseStack.Pose pose, VertexConsumer consumer, int plane, int u0, int v0, int u1, int v1, Vec3 cameraPos, float off, int r, int g, int b, int alpha) {
        float x = (float) (plane - cameraPos.x) - off;
        quad(pose, consumer, x, y(v0, cameraPos), z(u0, cameraPos), x, y(v1, cameraPos), z(u0, cameraPos), x, y(v1, cameraPos), z(u1, cameraPos), x, y(v0, cameraPos), z(u1, cameraPos), r, g, b, alpha);
    }

    private static void drawEastFace(PoseStack.Pose pose, VertexConsumer consumer, int plane, int u0, int v0, int u1, int v1, Vec3 cameraPos, float off, int r, int g, int b, int alpha) {
        float x = (float) (plane - cameraPos.x) + off;
        quad(pose, consumer, x, y(v0, cameraPos), z(u0, cameraPos), x, y(v0, cameraPos), z(u1, cameraPos), x, y(v1, cameraPos), z(u1, cameraPos), x, y(v1, cameraPos), z(u0, cameraPos), r, g, b, alpha);
    }

    /**
     * On DOWN and UP faces u is x and v is z.
     */
    private static void drawDownFace(PoseStack.Pose pose, VertexConsumer consumer, int plane, int u0, int v0, int u1, int v1, Vec3 cameraPos, float off, int r, int g, int b, int alpha) {
        float y = (float) (plane - cameraPos.y) - off;
        quad(pose, consumer, x(u0, cameraPos), y, z(v0, cameraPos), x(u0, cameraPos), y, z(v1, cameraPos), x(u1, cameraPos), y, z(v1, cameraPos), x(u1, cameraPos), y, z(v0, cameraPos), r, g, b, alpha);
    }

    private static void drawUpFace(PoseStack.Pose pose, VertexConsumer consumer, int plane, int u0, int v0, int u1, int v1, Vec3 cameraPos, float off, int r, int g, int b, int alpha) {
        float y = (float) (plane - cameraPos.y) + off;
        quad(pose, consumer, x(u0, cameraPos), y, z(v0, cameraPos), x(u1, cameraPos), y, z(v0, cameraPos), x(u1, cameraPos), y, z(v1, cameraPos), x(u0, cameraPos), y, z(v1, cameraPos), r, g, b, alpha);
    }

    private static float x(int coord, Vec3 cameraPos) {
        return (float) (coord - cameraPos.x);
    }

    private static float y(int coord, Vec3 cameraPos) {
        return (float) (coord - cameraPos.y);
    }

    private static float z(int coord, Vec3 cameraPos) {
        return (float) (coord - cameraPos.z);
    }

    /**
     * Emits corners in the order 1, 4, 3, 2, which reverses the winding in which each draw*Face
     * method lists them.
     */
    private static void quad(
        PoseStack.Pose pose,
        VertexConsumer consumer,
        float x1,
        float y1,
        float z1,
        float x2,
        float y2,
        float z2,
        float x3,
        float y3,
        float z3,
        float x4,
        float y4,
        float z4,
        int r,
        int g,
        int b,
        int a
    ) {
        CompatVertex.positionColor(consumer, pose, x1, y1, z1, r, g, b, a);
        CompatVertex.positionColor(consumer, pose, x4, y4, z4, r, g, b, a);
        CompatVertex.positionColor(consumer, pose, x3, y3, z3, r, g, b, a);
        CompatVertex.positionColor(consumer, pose, x2, y2, z2, r, g, b, a);
    }

    /**
     * Builds the face's four corners on the integer block lattice and records each of its four
     * edges under this face's direction. Edges reached from several faces therefore collect
     * several directions.
     */
    private static void addFaceEdges(BlockPos pos, Dir dir, Map<EdgeKey, EnumSet<Dir>> edges) {
        int x0 = pos.getX();
        int y0 = pos.getY();
        int z0 = pos.getZ();
        int x1 = x0 + 1;
        int y1 = y0 + 1;
        int z1 = z0 + 1;

        Corner c1 = null;
        Corner c2 = null;
        Corner c3 = null;
        Corner c4 = null;
        switch (dir) {
            case NORTH -> {
                c1 = new Corner(x0, y0, z0);
                c2 = new Corner(x1, y0, z0);
                c3 = new Corner(x1, y1, z0);
                c4 = new Corner(x0, y1, z0);
            }
            case SOUTH -> {
                c1 = new Corner(x0, y0, z1);
                c2 = new Corner(x1, y0, z1);
                c3 = new Corner(x1, y1, z1);
                c4 = new Corner(x0, y1, z1);
            }
            case WEST -> {
                c1 = new Corner(x0, y0, z0);
                c2 = new Corner(x0, y0, z1);
                c3 = new Corner(x0, y1, z1);
                c4 = new Corner(x0, y1, z0);
            }
            case EAST -> {
                c1 = new Corner(x1, y0, z0);
                c2 = new Corner(x1, y0, z1);
                c3 = new Corner(x1, y1, z1);
                c4 = new Corner(x1, y1, z0);
            }
            case DOWN -> {
                c1 = new Corner(x0, y0, z0);
                c2 = new Corner(x1, y0, z0);
                c3 = new Corner(x1, y0, z1);
                c4 = new Corner(x0, y0, z1);
            }
            case UP -> {
                c1 = new Corner(x0, y1, z0);
                c2 = new Corner(x1, y1, z0);
                c3 = new Corner(x1, y1, z1);
                c4 = new Corner(x0, y1, z1);
            }
        }
        addEdge(edges, c1, c2, dir);
        addEdge(edges, c2, c3, dir);
        addEdge(edges, c3, c4, dir);
        addEdge(edges, c4, c1, dir);
    }

    private static void addEdge(Map<EdgeKey, EnumSet<Dir>> edges, Corner a, Corner b, Dir dir) {
        // Endpoints are ordered so one edge gets one key whichever face adds it. NORTH adds
        // (1,0,0)-(1,1,0) and EAST adds (1,1,0)-(1,0,0); both become the same key with (1,0,0)
        // first.
        EdgeKey key = compare(a, b) <= 0 ? new EdgeKey(a, b) : new EdgeKey(b, a);
        edges.computeIfAbsent(key, k -> EnumSet.noneOf(Dir.class)).add(dir);
    }

    /**
     * Lexicographic order on x, then y, then z.
     */
    private static int compare(Corner a, Corner b) {
        if (a.x != b.x) {
            return Integer.compare(a.x, b.x);
        }
        if (a.y != b.y) {
            return Integer.compare(a.y, b.y);
        }
        return Integer.compare(a.z, b.z);
    }

    /**
     * Unit offsets used for neighbour lookup and outward expansion, each paired with the Minecraft
     * direction that neighborCoversFullFace expects.
     */
    private enum Dir {
        NORTH(0, 0, -1, net.minecraft.core.Direction.NORTH),
        SOUTH(0, 0, 1, net.minecraft.core.Direction.SOUTH),
        WEST(-1, 0, 0, net.minecraft.core.Direction.WEST),
        EAST(1, 0, 0, net.minecraft.core.Direction.EAST),
        DOWN(0, -1, 0, net.minecraft.core.Direction.DOWN),
        UP(0, 1, 0, net.minecraft.core.Direction.UP);

        final int dx;
        final int dy;
        final int dz;
        final net.minecraft.core.Direction minecraftDirection;

        Dir(int dx, int dy, int dz, net.minecraft.core.Direction minecraftDirection) {
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.minecraftDirection = minecraftDirection;
        }
    }

    private record Corner(int x, int y, int z) {
    }

    /**
     * Endpoints are stored lower corner first, as addEdge orders them.
     */
    private record EdgeKey(Corner a, Corner b) {
    }

    /**
     * Groups face cells that share a direction and lie on one plane, so only these can merge into
     * a rectangle.
     */
    private record FaceKey(Dir dir, int plane) {
    }
}
