// Stand-in for Minecraft's net.minecraft.client.renderer.rendertype.RenderSetup: the pipeline and the draw settings a render type is made of.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/**
 * Its builder takes only the pipeline and layering transform; textures, texture transform,
 * outline, lightmap, overlay, crumbling and sorting are fixed to empty or off, unlike Minecraft's
 * builder, which can set them.
 */
public final class RenderSetup {
    final RenderPipeline pipeline;
    private final Map<String, Object> textures;
    private final TextureTransform textureTransform;
    private final OutlineProperty outlineProperty;
    private final boolean useLightmap;
    private final boolean useOverlay;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;
    private final LayeringTransform layeringTransform;

    private RenderSetup(Builder b) {
        this.pipeline = b.pipeline;
        this.textures = Map.of();
        this.textureTransform = TextureTransform.DEFAULT_TEXTURING;
        this.outlineProperty = OutlineProperty.NONE;
        this.useLightmap = false;
        this.useOverlay = false;
        this.affectsCrumbling = false;
        this.sortOnUpload = false;
        this.layeringTransform = b.layeringTransform;
    }

    public static Builder builder(RenderPipeline pipeline) {
        return new Builder(pipeline);
    }

    public enum OutlineProperty {
        NONE
    }

    /** A texture a render type binds: where it is loaded from and how it is sampled. */
    public record TextureBinding(Identifier location, Supplier<GpuSampler> sampler) {
    }

    public static final class Builder {
        private final RenderPipeline pipeline;
        private LayeringTransform layeringTransform = LayeringTransform.NO_LAYERING;

        private Builder(RenderPipeline pipeline) {
            this.pipeline = Objects.requireNonNull(pipeline, "pipeline");
        }

        public Builder setLayeringTransform(LayeringTransform layeringTransform) {
            this.layeringTransform = layeringTransform;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(this);
        }
    }
}
