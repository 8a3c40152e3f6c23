// Stand-in for Forge's net.minecraftforge.client.event.AddFramePassEvent: lets mods add named passes to the level's frame graph.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import net.minecraftforge.client.FramePassManager;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class AddFramePassEvent {
    public static final EventBus<AddFramePassEvent> BUS = new EventBus<>();

    private final Map<Identifier, FramePassManager.PassDefinition> passes = new LinkedHashMap<>();

    public void addPass(Identifier name, FramePassManager.PassDefinition definition) {
        passes.put(name, definition);
    }

    public Map<Identifier, FramePassManager.PassDefinition> getPasses() {
        return passes;
    }
}
