package com.rennotec;

import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * With the option on (its default on a fresh game folder; only the option gates it, not the extras switch),
 * an effect the server hides still gets its frame in the HUD's top-right corner.
 */
class HiddenEffectsStartTest {
    @Test
    void aHiddenEffectShowsOnTheHud() throws Exception {
        StartHarness.Session session = StartHarness.run("join sp Test", "tick", "effect hidden", "frame hud.png");
        BufferedImage frame = ImageIO.read(session.file("hud.png").toFile());
        assertEquals(0xFF8B8B8B, frame.getRGB(frame.getWidth() - 20, 10), session.output());
    }
}
