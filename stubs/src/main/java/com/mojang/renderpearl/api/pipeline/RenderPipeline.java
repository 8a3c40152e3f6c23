// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.RenderPipeline: the fixed state of a draw (shaders, vertex layout, blending, depth), built once.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

public final class RenderPipeline {
    private final String location;
    private final String vertexShader;
    private final String fragmentShader;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final boolean cull;
    private final VertexFormat vertexFormat;
    private final PrimitiveTopology primitiveTopology;
    private final ColorTargetState colorTargetState;
    private final DepthStencilState depthStencilState;

    private RenderPipeline(Builder b) {
        this.location = Objects.requireNonNull(b.location, "location");
        this.vertexShader = Objects.requireNonNull(b.vertexShader, "vertex shader of " + b.location);
        this.fragmentShader = Objects.requireNonNull(b.fragmentShader, "fragment shader of " + b.location);
        this.bindGroupLayouts = List.copyOf(b.bindGroupLayouts);
        this.cull = b.cull;
        this.vertexFormat = Objects.requireNonNull(b.vertexFormat, "vertex format of " + b.location);
        this.primitiveTopology = Objects.requireNonNull(b.primitiveTopology, "primitive topology of " + b.location);
        this.colorTargetState = b.colorTargetState;
        this.depthStencilState = b.depthStencilState;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            snippet.settings.accept(builder);
        }
        return builder;
    }

    public String getLocation() {
        return location;
    }

    public VertexFormat getVertexFormat() {
        return vertexFormat;
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return primitiveTopology;
    }

    @Override
    public String toString() {
        return location;
    }

    /** Settings shared by several pipelines, applied first by {@link #builder(Snippet...)}. */
    public static final class Snippet {
        private final Consumer<Builder> settings;

        public Snippet(Consumer<Builder> settings) {
            this.settings = settings;
        }
    }

    public static final class Builder {
        private String location;
        private String vertexShader;
        private String fragmentShader;
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private boolean cull = true;
        private VertexFormat vertexFormat;
        private PrimitiveTopology primitiveTopology;
        private ColorTargetState colorTargetState = ColorTargetState.DEFAULT;
        private DepthStencilState depthStencilState = DepthStencilState.DEFAULT;

        private Builder() {
        }

        public Builder withLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(String shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(String shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            if (!bindGroupLayouts.contains(layout)) {
                bindGroupLayouts.add(layout);
            }
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            if (slot != 0) {
                throw new IllegalArgumentException("Only vertex binding slot 0 is supported, got " + slot);
            }
            this.vertexFormat = format;
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.primitiveTopology = topology;
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
