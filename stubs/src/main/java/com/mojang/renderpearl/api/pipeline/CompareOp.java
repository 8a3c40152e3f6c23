// Stand-in for Minecraft's com.mojang.renderpearl.api.pipeline.CompareOp: a depth test.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    ALWAYS_PASS,
    GREATER_THAN_OR_EQUAL
}
