package com.rennotec;

import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * All worlds exported to the clipboard in one game folder and imported in a fresh one come back under their
 * kind and name: the current world reloads, and joining the other shows its waypoints. The export is played by a
 * second game process (one session per JVM), whose printed clipboard the session sets.
 */
class AllWorldsImportStartTest {
    private static final List<String> ALL_WORLDS = List.of("key key.rennotec.open_settings tap", "click 40 77", "click 337 59",
            "tick", "click 100 77", "tick", "click 100 122", "tick");

    @Test
    void eachWorldComesBackWhereItWas() throws Exception {
        String out = StartHarness.runProcess(Files.createTempDirectory("rennotec-export"), List.of(), Stream.of(List.of("join sp Alpha",
                "tick 5", "key m tap", "type A1", "click 270 208", "tick", "key escape", "join sp Beta", "tick 5", "key m tap", "type B1",
                "click 270 208", "tick", "key escape"), ALL_WORLDS, List.of("click 100 110", "tick", "clipboard", "quit"))
                .flatMap(List::stream).toArray(String[]::new)).output();
        String clipboard = JsonParser.parseReader(new JsonReader(new StringReader(
                out.substring(out.indexOf("[start] clipboard: ") + "[start] clipboard: ".length())))).toString();
        StartHarness.Session session = StartHarness.run(Stream.of(List.of("clipboard " + clipboard, "join sp Alpha", "tick 5"),
                ALL_WORLDS, List.of("click 100 136", "tick", "click 110 145", "tick", "key escape", "key escape", "key escape",
                "key m tap", "tick", "screen", "key escape", "join sp Beta", "tick 5", "key m tap", "tick", "screen"))
                .flatMap(List::stream).toArray(String[]::new));
        List<List<String>> screens = ListSession.screens(session);
        assertTrue(screens.get(0).contains("A1 (0, -60, 0)"), session.output());
        assertTrue(screens.get(1).contains("B1 (0, -60, 0)"), session.output());
    }
}
