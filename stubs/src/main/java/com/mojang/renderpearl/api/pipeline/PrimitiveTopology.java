// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.PrimitiveTopology: how vertices group into primitives.
package com.mojang.renderpearl.api.pipeline;

public enum PrimitiveTopology {
    LINES(2),
    QUADS(4);

    private final int verticesPerPrimitive;

    PrimitiveTopology(int verticesPerPrimitive) {
        this.verticesPerPrimitive = verticesPerPrimitive;
    }

    public int primitiveCount(int vertexCount) {
        return vertexCount / verticesPerPrimitive;
    }
}
