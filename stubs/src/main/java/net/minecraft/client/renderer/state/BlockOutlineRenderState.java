// Stand-in for Minecraft's net.minecraft.client.renderer.state.BlockOutlineRenderState: the block the crosshair outline is drawn around this frame.
package net.minecraft.client.renderer.state;

import net.minecraft.core.BlockPos;

public record BlockOutlineRenderState(BlockPos pos) {
}
