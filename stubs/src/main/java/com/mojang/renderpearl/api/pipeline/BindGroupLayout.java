// Stand-in for Minecraft's bind group layout of a render pipeline: the named group of uniforms a shader reads.
package com.mojang.renderpearl.api.pipeline;

public record BindGroupLayout(String name) {
}
