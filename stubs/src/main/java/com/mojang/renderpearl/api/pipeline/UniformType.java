// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.UniformType: the kind of a shader uniform.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
    UNIFORM_BUFFER
}
