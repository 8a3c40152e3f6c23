// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.ColorTargetState: blending, format and write mask of a pipeline's colour target.
package com.mojang.renderpearl.api.pipeline;

import java.util.Optional;

public record ColorTargetState(Optional<BlendFunction> blend, String format, int writeMask) {
    public static final ColorTargetState DEFAULT = new ColorTargetState(Optional.empty(), "rgba8", 0xF);
}
