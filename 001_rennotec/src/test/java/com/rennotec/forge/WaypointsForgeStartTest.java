package com.rennotec.forge;

import com.rennotec.StartHarness;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 66: the start plays Forge's part and WaypointsForge sets up the client through Forge's events. */
class WaypointsForgeStartTest {
    @Test
    void theForgeEntrySetsUpTheClient() throws Exception {
        StartHarness.Session session = StartHarness.runForge(
                "join sp Test", "tick 5",
                "look 2 -60 2", "key key.sneak press", "tick 2", "key 17 tap", "key key.sneak release", "tick 3",
                "tp 20 -59 20", "tick 2", "chat /coords",
                "modconfig",
                "leave");
        List<?> draws = (List<?>) Class.forName("com.mojang.blaze3d.systems.RenderSystem", true, Main.bootstrap()).getMethod("drawCalls").invoke(null);
        Path file = session.file("rennotec/Worlds/Singleplayer/Test/minecraft_overworld.json");
        assertTrue(session.printed("[start] mod rennotec: com.rennotec.forge.WaypointsForge"), session.output());
        assertTrue(Files.readString(file).replaceAll("\\s", "").contains("\"pos\":[2,-60,2]"), Files.readString(file));
        assertTrue(session.printed("[start] sent: 20 -59 20"), session.output());
        assertTrue(session.printed("[start] opened com.rennotec.client.screen.SettingsScreen"), session.output());
        assertTrue(session.printed("[start] frame pass rennotec:world_waypoints"), session.output());
        List<String> drawn = draws.stream().map(draw -> draw.toString().replaceAll(",.*", "")).distinct().toList();
        assertTrue(drawn.stream().anyMatch(type -> type.startsWith("DrawCall[renderType=rennotec_")), drawn.toString());
    }
}
