package com.rennotec.client.screen;

import com.rennotec.StartHarness;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 64: another mod (othermod.OtherModClient, in its own folder with its fabric.mod.json, added to the start's
 * class path as the README says) registers a page through SettingsExtensions; it has a sidebar row and opens through createScreen.
 */
class SettingsExtensionsStartTest {
    @Test
    void anotherModsPageIsListedAndOpensThroughCreateScreen(@TempDir Path mod) throws Exception {
        Path built = Path.of(getClass().getResource("/othermod").toURI());
        Files.copy(built.resolve("fabric.mod.json"), mod.resolve("fabric.mod.json"));
        Files.copy(built.resolve("OtherModClient.class"), Files.createDirectories(mod.resolve("othermod")).resolve("OtherModClient.class"));
        Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-classpath",
                mod + File.pathSeparator + System.getProperty("java.class.path"), Main.class.getName(), "--gameDir", mod.resolve("run").toString())
                .redirectErrorStream(true).start();
        try (OutputStream input = start.getOutputStream()) {
            input.write("modconfig\ntick\nscreen\nclick 40 77\ntick\nscreen\nclick 334 46\ntick\nscreen\nquit\n".getBytes(StandardCharsets.UTF_8));
        }
        StartHarness.Session session = new StartHarness.Session(mod, new String(start.getInputStream().readAllBytes(), StandardCharsets.UTF_8).lines().toList());
        assertTrue(session.printed("[start] entry point client: othermod.OtherModClient"), session.output());
        assertTrue(session.printed("[start] text: Other Mod @ 22 77"), session.output());
        assertEquals(3, session.linesStartingWith("[start] screen: com.rennotec.client.screen.SettingsScreen").size(), session.output());
        List<String> lines = session.lines();
        List<String> reopened = lines.subList(lines.lastIndexOf("[start] screen: com.rennotec.client.screen.SettingsScreen"), lines.size());
        assertTrue(reopened.stream().anyMatch(line -> line.startsWith("[start] text: Other Mod options @")), session.output());
    }
}
