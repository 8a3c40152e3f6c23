// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents: fired at points of the level render.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import java.util.List;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.renderer.state.BlockOutlineRenderState;

public final class LevelRenderEvents {
    public static final Event<CollectSubmits> COLLECT_SUBMITS = new Event<>(listeners -> context -> {
        for (CollectSubmits listener : List.copyOf(listeners)) {
            listener.collectSubmits(context);
        }
    });
    /** All listeners run; the vanilla outline is drawn only when every one returns true. */
    public static final Event<BeforeBlockOutline> BEFORE_BLOCK_OUTLINE = new Event<>(listeners -> (context, outlineRenderState) -> {
        boolean draw = true;
        for (BeforeBlockOutline listener : List.copyOf(listeners)) {
            draw &= listener.beforeBlockOutline(context, outlineRenderState);
        }
        return draw;
    });

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface BeforeBlockOutline {
        boolean beforeBlockOutline(LevelRenderContext context, BlockOutlineRenderState outlineRenderState);
    }
}
