/*
 * Writes a waypoint file before start, moves the player close to it and inspects the draw calls
 * the render system recorded. The test passes when some draw of the rennotec_depth_filled render
 * type carries vertices. The draw list is read by reflection through the loader Main.bootstrap()
 * returns.
 */
package com.rennotec;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each frame the world pass draws the highlight of a waypoint near the player (its vertices reach the renderer). */
class WorldHighlightStartTest {
    /**
     * One waypoint at 0, -60, 0 with a customized label showing a grass-block icon and the
     * waypoint's name.
     */
    static final String WAYPOINT = """
            {"schema": "rennotec.dimension", "format": 10, "items": [
             {"id": "3f1c1a52-0000-4000-8000-000000000001", "type": "waypoint", "name": "Alpha", "pos": [0, -60, 0],
              "icon": "minecraft:grass_block", "label": {"customized": true, "customizations": {"composition": {
               "schemaVersion": 1, "layerOrder": ["icon", "text"],
               "icon": {"visible": true, "source": "BLOCK", "iconId": "minecraft:grass_block", "scale": 1.0},
               "text": {"visible": true, "source": "WAYPOINT_NAME", "scale": 1.0}}}}}]}
            """;

    @Test
    void aNearWaypointIsDrawnInTheWorld() throws Exception {
        Path game = Files.createTempDirectory("rennotec-start");
        Files.createDirectories(game.resolve("rennotec/Worlds/Singleplayer/Test"));
        Files.writeString(game.resolve("rennotec/Worlds/Singleplayer/Test/minecraft_overworld.json"), WAYPOINT);
        // Teleporting to 6 -59 6 puts the player a few blocks from the waypoint, and the final
        // tick lets the world pass draw.
        StartHarness.Session session = StartHarness.run(game, "join sp Test", "tick 3", "tp 6 -59 6", "tick");
        // Resolved through the bootstrap loader and called reflectively rather than referenced
        // directly.
        Class<?> renderSystem = Class.forName("com.mojang.blaze3d.systems.RenderSystem", true, Main.bootstrap());
        List<?> draws = (List<?>) renderSystem.getMethod("drawCalls").invoke(null);
        boolean filled = false;
        for (Object draw : draws) {
            String type = (String) draw.getClass().getMethod("renderType").invoke(draw);
            List<?> vertices = (List<?>) draw.getClass().getMethod("vertices").invoke(draw);
            // |= keeps any earlier match, so a single filled draw with vertices is enough.
            filled |= type.equals("rennotec_depth_filled") && !vertices.isEmpty();
        }
        // The failure message carries the draw count and the session output.
        assertTrue(filled, draws.size() + " draws\n" + session.output());
    }
}
