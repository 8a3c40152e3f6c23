// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer: the server of a singleplayer world.
package net.minecraft.client.server;

import java.nio.file.Path;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer {
    private final Path worldDir;
    private final WorldData worldData;
    private boolean published;

    public IntegratedServer(Path worldDir) {
        this.worldDir = worldDir;
        String levelName = worldDir.getFileName().toString();
        this.worldData = () -> levelName;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public boolean isPublished() {
        return published;
    }

    /** Opens the world to LAN (the pause menu's button). */
    public void publishServer() {
        published = true;
    }
}
