/*
 * Opens the inline editor of the menu darkness slider with a double click, types 3 on the main row
 * and 5 on the keypad, confirms with enter, then checks that both the drawn label and the saved
 * config read 35.
 */
package com.rennotec.client.screen;

import com.rennotec.StartHarness;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Digits typed (row and keypad keys) into a slider's inline editor set its value. */
class SliderTypedNumberStartTest {
    @Test
    void typedDigitsSetTheMenuDarknessSlider() throws Exception {
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5", "key key.rennotec.open_settings tap", "tick",
                "click 300 148", "click 300 148", "tick",
                "key key.keyboard.3", "key keypad.5", "key enter", "tick", "screen");
        // 35% shows the two digits were joined in typing order, 3 then 5, with keypad digits
        // accepted like row digits.
        assertTrue(session.printed("[start] text: 35% @ 338 150"), session.output());
        assertTrue(Files.readString(session.file("rennotec/config/rennotec.json"))
                .contains("\"menuBackgroundDarknessPercent\": 35"), session.output());
    }
}
