// Stand-in for Forge's net.minecraftforge.client.FramePassManager: the frame passes mods add to the level render.
package net.minecraftforge.client;

import com.mojang.blaze3d.framegraph.FramePass;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public final class FramePassManager {
    private FramePassManager() {
    }

    public interface PassDefinition {
        void extracts(LevelTargetBundle targetBundle, FramePass framePass, DeltaTracker deltaTracker);

        void executes(LevelRenderState levelState);
    }
}
