// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.BlendFunction: how a colour target blends.
package com.mojang.renderpearl.api.pipeline;

public record BlendFunction(String name) {
    public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent");
    public static final BlendFunction TRANSLUCENT_PREMULTIPLIED_ALPHA = new BlendFunction("translucent_premultiplied_alpha");
}
