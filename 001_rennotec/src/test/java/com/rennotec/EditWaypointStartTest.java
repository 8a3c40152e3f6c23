/*
 * Creates Home, reopens the list, selects it, and edits fields in the details panel one after
 * another. Each text field is replaced through ctrl+a, then typing, then enter. The colour is set
 * first by hex and then by clicks on the HSV square and the hue bar. Two screen dumps record the
 * colour text after each step. The saved overworld file is then checked for every edited property.
 */
package com.rennotec;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Name, coordinates, colour by hex and by the HSV square and hue bar, opacity, icon and lock are edited. */
class EditWaypointStartTest {
    @Test
    void theDetailsPanelEditsTheSelectedWaypoint() throws Exception {
        StartHarness.Session session = StartHarness.run(
                "join sp Test", "tick 5",
                "key m tap", "click 180 60", "type Home", "click 270 208", "tick 5",
                "key m tap", "click 60 55", "tick 5",
                "click 180 60", "key ctrl+a", "type Base", "key enter",
                "click 258 60", "key ctrl+a", "type 100", "key enter",
                "click 330 60", "key ctrl+a", "type -20", "key enter",
                "click 382 122", "key ctrl+a", "type 50", "key enter", "tick 3",
                "click 255 96", "tick 3", "click 215 167", "key ctrl+a", "type FF0000", "tick 3", "screen",
                "click 210 150", "click 258 110", "tick 3", "screen", "click 255 96", "tick 8",
                "click 190 133", "tick 5", "click 175 145", "tick 5",
                "click 190 196", "tick 5");
        List<List<String>> screens = ListSession.screens(session);
        // The first dump, taken after typing FF0000, shows the hex text.
        assertTrue(screens.get(0).contains("FF0000"), session.output());
        // The second dump follows the square and bar clicks. Its first text starting with "#" is
        // the picked colour, and orElseThrow fails the test if none was drawn.
        String picked = screens.get(1).stream().filter(t -> t.startsWith("#")).findFirst().orElseThrow();

        JsonObject base = ListSession.named(ListSession.saved(session, "Test", "minecraft_overworld.json"), "Base");
        assertEquals("[100,-60,-20]", ListSession.pos(base));
        assertEquals(50, base.getAsJsonObject("properties").get("fillOpacity").getAsInt());
        JsonObject color = base.getAsJsonObject("color");
        // The colour is saved as HSV: h in degrees, s and v from 0 to 1. So h is divided by 360
        // for HSBtoRGB. Masking drops the alpha byte, for example h 0, s 1, v 1 gives 0xFFFF0000,
        // which becomes "#FF0000".
        int rgb = java.awt.Color.HSBtoRGB(color.get("h").getAsFloat() / 360f, color.get("s").getAsFloat(), color.get("v").getAsFloat());
        assertEquals(picked, String.format("#%06X", rgb & 0xFFFFFF));
        // Low saturation and a nonzero hue prove the square and bar clicks replaced the pure red
        // typed as hex.
        assertTrue(color.get("s").getAsFloat() < 0.5f && color.get("h").getAsFloat() > 0f, color.toString());
        assertEquals("BLOCK", base.getAsJsonObject("label").getAsJsonObject("customizations").getAsJsonObject("composition")
                .getAsJsonObject("icon").get("source").getAsString());
        assertTrue(base.getAsJsonObject("display").get("locked").getAsBoolean());
    }
}
