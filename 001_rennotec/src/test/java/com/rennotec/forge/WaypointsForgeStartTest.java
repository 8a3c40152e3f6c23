/*
 * Runs a scripted Forge session that places a waypoint, moves, shows the HUD, sends a chat command
 * and opens the mod config, then checks the printed lines and the saved waypoint file. Draw calls
 * and the mixin audit are read by reflection through the class loader from Main.bootstrap(), so
 * the checks see the classes the game actually ran.
 */
package com.rennotec.forge;

import com.rennotec.StartHarness;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start plays Forge's part and WaypointsForge sets up the client through Forge's events and mixin config. */
class WaypointsForgeStartTest {
    @Test
    void theForgeEntrySetsUpTheClient() throws Exception {
        StartHarness.Session session = StartHarness.runForge(
                "join sp Test", "tick 5",
                "look 2 -60 2", "key key.sneak press", "tick 2", "key 17 tap", "key key.sneak release", "tick 3",
                "look 0 -60 2", "key key.sneak press", "tick 2", "key 17 tap", "key key.sneak release", "tick 3",
                "tp 12 -59 12", "look 1 -60 2", "tick", "hud",
                "tp 20 -59 20", "tick 2", "chat /coords",
                "modconfig",
                "leave");
        // drawCalls is a static method, hence invoke(null); the cast to List<?> keeps the draw
        // type unknown to the test.
        List<?> draws = (List<?>) Class.forName("com.mojang.blaze3d.systems.RenderSystem", true, Main.bootstrap()).getMethod("drawCalls").invoke(null);
        Path file = session.file("rennotec/Worlds/Singleplayer/Test/minecraft_overworld.json");
        assertTrue(session.printed("[start] mod rennotec: com.rennotec.forge.WaypointsForge"), session.output());
        // Whitespace is stripped so the check ignores how the JSON is formatted.
        assertTrue(Files.readString(file).replaceAll("\\s", "").contains("\"pos\":[2,-60,2]"), Files.readString(file));
        assertTrue(session.printed("[start] sent: 20 -59 20"), session.output());
        assertTrue(session.printed("[start] opened com.rennotec.client.screen.SettingsScreen"), session.output());
        assertTrue(session.printed("[start] frame pass rennotec:world_waypoints"), session.output());
        // Each draw's text is cut at the first comma, leaving only its render type, and the draws
        // are joined in order.
        String drawn = draws.stream().map(draw -> draw.toString().replaceAll(",.*", "")).collect(Collectors.joining(" "));
        assertTrue(drawn.contains("DrawCall[renderType=rennotec_"), drawn);
        // rennotec.forge.mixins.json applies; the two labels (each over its shadow) and the world pass are drawn
        // once a frame (while the player looks at a block in reach, each frame draws its outline once).
        assertEquals("", ((Callable<?>) Class.forName("com.rennotec.MixinAuditDriver", true, Main.bootstrap()).getDeclaredConstructor().newInstance()).call());
        List<String> hud = session.linesStartingWith("[start] hud: ");
        // If the list equals its distinct version, no HUD line was printed twice.
        assertEquals(hud.stream().distinct().toList(), hud, session.output());
        assertEquals(4, session.linesStartingWith("[start] hud: W @").size(), session.output());
        // Frames are split on block_outline and the part after the last outline is dropped; a
        // limit of -1 keeps trailing empty pieces, so two or fewer parts means the depth pass
        // appears at most once per frame.
        for (String frame : drawn.substring(0, drawn.lastIndexOf("block_outline")).split("block_outline")) {
            assertTrue(frame.split("rennotec_depth_filled", -1).length <= 2, drawn);
        }
    }
}
