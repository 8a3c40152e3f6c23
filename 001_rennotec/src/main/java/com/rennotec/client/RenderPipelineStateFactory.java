/*
 * Builds untextured, unlit RenderTypes drawn to the main target for a given pipeline. It
 * subclasses RenderStateShard only to reach its protected state constants.
 */
package com.rennotec.client;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.OptionalDouble;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

/** Publishes Mojang's state constants for RenderType construction from this mod's package. */
final class RenderPipelineStateFactory extends RenderStateShard {
	/**
	 * Never instantiated; the no-op setup and clear runnables only satisfy the superclass
	 * constructor.
	 */
	private RenderPipelineStateFactory() {
		super("rennotec", () -> {}, () -> {});
	}

	/**
	 * An empty lineWidth keeps DEFAULT_LINE, while a present width gets its own LineStateShard.
	 */
	static RenderType create(String name, RenderPipeline pipeline, OptionalDouble lineWidth) {
		RenderType.CompositeState state = RenderType.CompositeState.builder()
				.setTextureState(NO_TEXTURE)
				.setLightmapState(NO_LIGHTMAP)
				.setOverlayState(NO_OVERLAY)
				.setLayeringState(VIEW_OFFSET_Z_LAYERING)
				.setOutputState(MAIN_TARGET)
				.setTexturingState(DEFAULT_TEXTURING)
				.setLineState(lineWidth.isPresent() ? new LineStateShard(lineWidth) : DEFAULT_LINE)
				.createCompositeState(false);
		return RenderType.create(name, 1536, pipeline, state);
	}
}
