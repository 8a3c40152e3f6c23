/*
 * Builds a throwaway mod folder from the compiled othermod test resources and starts the game in
 * its own process with that folder on the class path. It then checks the console lines the harness
 * prints: the extra client entry point, the other mod's sidebar row, and its options text after
 * two clicks.
 */
package com.rennotec.client.screen;

import com.rennotec.StartHarness;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Another mod (othermod.OtherModClient, in its own folder with its fabric.mod.json, added to the start's
 * class path as the README says) registers a page through SettingsExtensions; it has a sidebar row and opens through createScreen.
 */
class SettingsExtensionsStartTest {
    @Test
    void anotherModsPageIsListedAndOpensThroughCreateScreen(@TempDir Path mod) throws Exception {
        // getResource gives a URL; converting through toURI yields a Path that Files.copy can read
        // from.
        Path built = Path.of(getClass().getResource("/othermod").toURI());
        Files.copy(built.resolve("fabric.mod.json"), mod.resolve("fabric.mod.json"));
        // The class file has to sit under an othermod directory to match its package, or the class
        // loader could not find othermod.OtherModClient.
        Files.copy(built.resolve("OtherModClient.class"), Files.createDirectories(mod.resolve("othermod")).resolve("OtherModClient.class"));
        // runProcess gets a working directory inside the temp folder and the extra class-path
        // entries; the temp folder itself is the only entry.
        StartHarness.Session session = StartHarness.runProcess(mod.resolve("run"), List.of(mod.toString()),
                "modconfig", "tick", "screen", "click 40 77", "tick", "screen", "click 334 46", "tick", "screen");
        assertTrue(session.printed("[start] entry point client: othermod.OtherModClient"), session.output());
        assertTrue(session.printed("[start] text: Other Mod @ 22 77"), session.output());
        // All three screen dumps must name SettingsScreen: the first one, the one after the
        // sidebar click, and the one after the click that opens the other mod's page.
        assertEquals(3, session.linesStartingWith("[start] screen: com.rennotec.client.screen.SettingsScreen").size(), session.output());
        List<String> lines = session.lines();
        // Only lines from the last SettingsScreen dump on count, so the options text has to appear
        // on the reopened page and not earlier.
        List<String> reopened = lines.subList(lines.lastIndexOf("[start] screen: com.rennotec.client.screen.SettingsScreen"), lines.size());
        assertTrue(reopened.stream().anyMatch(line -> line.startsWith("[start] text: Other Mod options @")), session.output());
    }
}
