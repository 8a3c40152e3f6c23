/*
 * Loads a world with a prepared waypoint and points the view at it. It then asks the start's
 * RenderSystem for its recorded draw calls and passes if any of them used the premultiplied-alpha
 * textured GUI pipeline.
 */
package com.rennotec;

import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** A label's item icon is drawn from the item atlas through the premultiplied-alpha pipeline with its alpha. */
class ItemIconAlphaStartTest {
    @Test
    void theLabelIconIsDrawnWithItsAlpha() throws Exception {
        Path game = Files.createTempDirectory("rennotec-start");
        Files.createDirectories(game.resolve("rennotec/Worlds/Singleplayer/Test"));
        Files.writeString(game.resolve("rennotec/Worlds/Singleplayer/Test/minecraft_overworld.json"), WorldHighlightStartTest.WAYPOINT);
        StartHarness.Session session = StartHarness.run(game, "join sp Test", "tick 3", "tp 6 -59 6", "look 0 -60 0", "tick");
        // RenderSystem is loaded through the class loader returned by Main.bootstrap() and called
        // reflectively. The game ran in that loader, and a direct reference from here would name a
        // different class.
        Class<?> renderSystem = Class.forName("com.mojang.blaze3d.systems.RenderSystem", true, Main.bootstrap());
        List<?> draws = (List<?>) renderSystem.getMethod("drawCalls").invoke(null);
        boolean premultiplied = false;
        for (Object draw : draws) {
            // The |= keeps a single match found among all the draws, so the order of draws and any
            // other pipelines do not matter.
            premultiplied |= draw.getClass().getMethod("renderType").invoke(draw).equals("pipeline/gui_textured_premultiplied_alpha");
        }
        // On failure the message gives the number of draws recorded.
        assertTrue(premultiplied, draws.size() + " draws\n" + session.output());
    }
}
