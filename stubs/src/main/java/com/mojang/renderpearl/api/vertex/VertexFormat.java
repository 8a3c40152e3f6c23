// Stand-in for Minecraft's com.mojang.renderpearl.api.vertex.VertexFormat: a named vertex layout and its size in bytes.
package com.mojang.renderpearl.api.vertex;

public record VertexFormat(String name, int vertexSize) {
    public static VertexFormat of(String name, int... elementSizes) {
        int size = 0;
        for (int elementSize : elementSizes) {
            size += elementSize;
        }
        return new VertexFormat(name, size);
    }
}
