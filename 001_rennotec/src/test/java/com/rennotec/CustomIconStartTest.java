/*
 * Writes a blank 16×16 transparent PNG into a fresh game folder and passes that folder to the
 * session. The session creates a waypoint, opens its icon picker, drops the file, and picks it.
 * The test then checks that the file was kept in the custom icons folder and that the saved
 * waypoint refers to it by name.
 */
package com.rennotec;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** An image dropped on the custom icon picker lands in Custom Icons and, picked, becomes the waypoint's icon. */
class CustomIconStartTest {
    @Test
    void aDroppedImageIsKeptAndPicked() throws Exception {
        Path game = Files.createTempDirectory("rennotec-start");
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", game.resolve("star.png").toFile());

        StartHarness.Session session = StartHarness.run(game,
                "join sp Here", "tick 5",
                "key key.rennotec.open_menu tap", "type Alpha", "click 270 208", "tick 3",
                "look 0 -60 0", "key key.rennotec.open_menu tap", "tick 3",
                "click 175 133", "tick", "click 170 165", "tick", "click 245 152", "tick",
                "drop star.png", "tick", "click 37 81", "tick",
                "leave");
        // The dropped image keeps its file name when copied under config/Custom Icons.
        assertTrue(Files.isRegularFile(session.file("rennotec/config/Custom Icons/star.png")), session.output());
        String file = Files.readString(session.file("rennotec/Worlds/Singleplayer/Here/minecraft_overworld.json"));
        // The waypoint stores only the icon's file name, not a path.
        assertTrue(file.contains("\"customIconFile\": \"star.png\""), file);
    }
}
