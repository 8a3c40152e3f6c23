package com.rennotec;

import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 56: with the option on, an effect the server hides still gets its frame in the HUD's top-right corner. */
class HiddenEffectsStartTest {
    @Test
    void aHiddenEffectShowsOnTheHud() throws Exception {
        Path game = Files.createTempDirectory("rennotec-start");
        Files.createDirectories(game.resolve("rennotec/config"));
        Files.writeString(game.resolve("rennotec/config/rennotec.json"), "{\"showHiddenPotionEffectsOnHud\": true}");
        StartHarness.Session session = StartHarness.run(game, "join sp Test", "tick", "effect hidden", "frame hud.png");
        BufferedImage frame = ImageIO.read(session.file("hud.png").toFile());
        assertEquals(0xFF8B8B8B, frame.getRGB(frame.getWidth() - 20, 10), session.output());
    }
}
