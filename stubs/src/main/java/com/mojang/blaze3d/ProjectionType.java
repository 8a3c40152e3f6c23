// Stand-in for Minecraft's com.mojang.blaze3d.ProjectionType: perspective or orthographic projection.
package com.mojang.blaze3d;

public enum ProjectionType {
    PERSPECTIVE,
    ORTHOGRAPHIC
}
