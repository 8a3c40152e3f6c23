// Stand-in for Fabric API's net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper: adds a mod's key mappings to the game's.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MOD_MAPPINGS = new ArrayList<>();

    private KeyMappingHelper() {
    }

    public static synchronized KeyMapping registerKeyMapping(KeyMapping mapping) {
        if (MOD_MAPPINGS.contains(mapping)) {
            throw new IllegalArgumentException("Key mapping registered twice");
        }
        MOD_MAPPINGS.add(mapping);
        return mapping;
    }

    /** The mappings mods added; the start appends them to the options' key list. */
    public static synchronized List<KeyMapping> getModMappings() {
        return List.copyOf(MOD_MAPPINGS);
    }
}
