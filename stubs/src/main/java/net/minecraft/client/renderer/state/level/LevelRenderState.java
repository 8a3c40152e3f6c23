// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.LevelRenderState: what the level renderer took from the game for one frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.state.BlockOutlineRenderState;
import net.minecraft.world.phys.Vec3;

public class LevelRenderState {
    public Vec3 cameraPosition = Vec3.ZERO;
    /** The block to outline this frame, or null. */
    public BlockOutlineRenderState blockOutlineRenderState;
}
