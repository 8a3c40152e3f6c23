package com.rennotec;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 14: the toggle-sneak key holds sneak until pressed again, and the HUD shows the indicator meanwhile. */
class ToggleSneakStartTest {
    @Test
    void theKeyTogglesSneakAndTheIndicatorShows() throws Exception {
        Path game = Files.createTempDirectory("rennotec-start");
        Files.writeString(game.resolve("options.txt"), "key_key.rennotec.toggle_sneak:key.keyboard.g\n");
        Files.createDirectories(game.resolve("rennotec/config"));
        Files.writeString(game.resolve("rennotec/config/rennotec.json"), "{\"toggleSneakIndicatorMode\": \"ALWAYS\"}");
        StartHarness.Session session = StartHarness.run(game,
                "join sp Test", "tick 2",
                "key key.rennotec.toggle_sneak tap", "tick 5", "hud",
                "key key.rennotec.toggle_sneak tap", "tick 2");
        String out = session.output();
        int crouch = session.lines().indexOf("[player] crouching");
        int stand = session.lines().indexOf("[player] standing");
        assertTrue(crouch >= 0 && stand > crouch, out);
        assertTrue(session.printedContaining("[start] hud: Toggle Sneak Enabled"), out);
    }
}
