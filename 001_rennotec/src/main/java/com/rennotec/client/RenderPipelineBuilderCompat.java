/*
 * Wraps a RenderPipeline.Builder behind per-setting fluent calls and translates them into the
 * delegate's API. Uniform names become bind group layouts, and the vertex format is bound to slot
 * 0 with the topology. Because the delegate takes whole ColorTargetState and DepthStencilState
 * values, the wrapper keeps the latest of each. Each setter rebuilds the stored value with one
 * field changed and pushes it again, so calls can come in any order without losing earlier
 * settings. build hands back the delegate's pipeline.
 */
package com.rennotec.client;

import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;

final class RenderPipelineBuilderCompat {
	private final RenderPipeline.Builder delegate;
	/**
	 * Start from the library defaults; every later setter copies the other fields from these
	 * stored values.
	 */
	private ColorTargetState colorTargetState = ColorTargetState.DEFAULT;
	private DepthStencilState depthStencilState = DepthStencilState.DEFAULT;

	private RenderPipelineBuilderCompat(RenderPipeline.Builder delegate) {
		this.delegate = delegate;
	}

	static RenderPipelineBuilderCompat builder(RenderPipeline.Snippet... snippets) {
		return new RenderPipelineBuilderCompat(RenderPipeline.builder(snippets));
	}

	/**
	 * Under reverse-Z, nearer fragments have greater depth, so greater-or-equal passes whatever is
	 * not behind existing geometry.
	 */
	static CompareOp visibleCompareOp() {
		return CompareOp.GREATER_THAN_OR_EQUAL;
	}

	static float towardCameraDepthBias() {
		// Reverse-Z keeps nearer depth values greater, so a positive bias moves geometry toward the camera.
		return 1.0f;
	}

	RenderPipelineBuilderCompat withLocation(String value) {
		this.delegate.withLocation(value);
		return this;
	}

	RenderPipelineBuilderCompat withVertexShader(String value) {
		this.delegate.withVertexShader(value);
		return this;
	}

	RenderPipelineBuilderCompat withFragmentShader(String value) {
		this.delegate.withFragmentShader(value);
		return this;
	}

	RenderPipelineBuilderCompat withUniform(String name, UniformType type) {
		// Only these four names map to a layout; any other name adds nothing to the pipeline.
		if ("DynamicTransforms".equals(name)) {
			this.delegate.withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS);
		} else if ("Projection".equals(name)) {
			this.delegate.withBindGroupLayout(BindGroupLayouts.PROJECTION);
		} else if ("Fog".equals(name)) {
			this.delegate.withBindGroupLayout(BindGroupLayouts.FOG);
		} else if ("Globals".equals(name)) {
			this.delegate.withBindGroupLayout(BindGroupLayouts.GLOBALS);
		}
		return this;
	}

	RenderPipelineBuilderCompat withCull(boolean value) {
		this.delegate.withCull(value);
		return this;
	}

	RenderPipelineBuilderCompat withVertexFormat(VertexFormat format, PrimitiveTopology mode) {
		// The single vertex buffer always binds at slot 0.
		this.delegate.withVertexBinding(0, format);
		this.delegate.withPrimitiveTopology(mode);
		return this;
	}

	RenderPipelineBuilderCompat withBlend(BlendFunction blend) {
		// A null blend becomes Optional.empty; the existing format and write mask are carried over
		// unchanged.
		this.colorTargetState = new ColorTargetState(
			Optional.ofNullable(blend),
			this.colorTargetState.format(),
			this.colorTargetState.writeMask()
		);
		this.delegate.withColorTargetState(this.colorTargetState);
		return this;
	}

	RenderPipelineBuilderCompat withCompareOp(CompareOp depthTest) {
		// Only the compare op changes; depth write and both bias values keep their current
		// settings.
		this.depthStencilState = new DepthStencilState(
			depthTest,
			this.depthStencilState.writeDepth(),
			this.depthStencilState.depthBiasScaleFactor(),
			this.depthStencilState.depthBiasConstant()
		);
		this.delegate.withDepthStencilState(this.depthStencilState);
		return this;
	}

	RenderPipelineBuilderCompat withDepthWrite(boolean value) {
		// Changes only whether depth is written; the test and bias are preserved.
		this.depthStencilState = new DepthStencilState(
			this.depthStencilState.depthTest(),
			value,
			this.depthStencilState.depthBiasScaleFactor(),
			this.depthStencilState.depthBiasConstant()
		);
		this.delegate.withDepthStencilState(this.depthStencilState);
		return this;
	}

	RenderPipelineBuilderCompat withDepthBias(float scale, float constant) {
		// Sets both bias terms at once, keeping the test and depth write; pair with
		// towardCameraDepthBias to pull geometry toward the camera.
		this.depthStencilState = new DepthStencilState(
			this.depthStencilState.depthTest(),
			this.depthStencilState.writeDepth(),
			scale,
			constant
		);
		this.delegate.withDepthStencilState(this.depthStencilState);
		return this;
	}

	RenderPipeline build() {
		return this.delegate.build();
	}
}
