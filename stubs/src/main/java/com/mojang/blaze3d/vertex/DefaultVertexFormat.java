// Stand-in for Minecraft's com.mojang.blaze3d.vertex.DefaultVertexFormat: the vertex formats the mod names.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.vertex.VertexFormat;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = VertexFormat.of("position_color", 12, 4);
    public static final VertexFormat POSITION_TEX_COLOR = VertexFormat.of("position_tex_color", 12, 8, 4);
    public static final VertexFormat POSITION_COLOR_NORMAL_LINE_WIDTH = VertexFormat.of("position_color_normal_line_width", 12, 4, 4, 4);

    private DefaultVertexFormat() {
    }
}
