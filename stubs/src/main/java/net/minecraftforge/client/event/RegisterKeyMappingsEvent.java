// Stand-in for Forge's net.minecraftforge.client.event.RegisterKeyMappingsEvent: collects the key mappings mods add.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class RegisterKeyMappingsEvent {
    public static final EventBus<RegisterKeyMappingsEvent> BUS = new EventBus<>();

    private final List<KeyMapping> mappings = new ArrayList<>();

    /**
     * Only records the mapping; Forge's adds it to the game's key options.
     */
    public void register(KeyMapping mapping) {
        mappings.add(mapping);
    }

    public List<KeyMapping> getMappings() {
        return mappings;
    }
}
