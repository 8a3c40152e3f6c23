// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: finds a resource by its id.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.Identifier;

import java.util.Optional;

public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);
}
