/*
 * Scans the mod's main Java sources with two regexes and checks every texture path and key-mapping
 * translation key found there against the assets on the test class path. named() gathers the
 * quoted literals into a sorted set without duplicates. One test decodes each texture as an image.
 * The other looks each key up in the English language file and also pins the release version file.
 */
package com.rennotec;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Every texture and key mapping translation the sources name is shipped with the mod. */
class ResourcesTest {
    /**
     * Captures a quoted literal such as "textures/gui/icon.png" without its quotes; the capture is
     * later resolved under /assets/rennotec/.
     */
    private static final Pattern TEXTURE = Pattern.compile("\"(textures/[a-z0-9_/.-]+\\.png)\"");
    /**
     * After the prefix only lower-case letters and underscores are allowed, so
     * "key.rennotec.open_menu" is collected but a key with digits is not.
     */
    private static final Pattern KEY = Pattern.compile("\"(key\\.rennotec\\.[a-z_]+)\"");

    private static Set<String> named(Pattern pattern) throws Exception {
        Set<String> found = new TreeSet<>();
        // The path is relative to the working directory, so this only finds sources when the test
        // runs from the module root.
        try (Stream<Path> files = Files.walk(Path.of("src/main/java/com/rennotec"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                // Each file is read whole, so a literal is found however the surrounding code is
                // laid out; the same literal in several files is kept once by the TreeSet.
                Matcher m = pattern.matcher(Files.readString(file));
                while (m.find()) found.add(m.group(1));
            }
        }
        return found;
    }

    @Test
    void everyNamedTextureIsAReadableImage() throws Exception {
        Set<String> textures = named(TEXTURE);
        // Keeps the test from passing on an empty set, which a pattern matching nothing or a wrong
        // source path would otherwise produce.
        assertTrue(textures.size() > 40, textures.toString());
        for (String texture : textures) {
            try (InputStream in = getClass().getResourceAsStream("/assets/rennotec/" + texture)) {
                // A missing resource gives a null stream; ImageIO.read then separately returns
                // null when no reader can decode the bytes.
                assertNotNull(in, texture);
                assertNotNull(ImageIO.read(in), texture);
            }
        }
    }

    @Test
    void everyKeyMappingHasAName() throws Exception {
        JsonObject lang;
        try (InputStream in = getClass().getResourceAsStream("/assets/rennotec/lang/en_us.json")) {
            lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        for (String key : named(KEY)) assertTrue(lang.has(key), key);
        try (InputStream in = getClass().getResourceAsStream("/assets/rennotec/release-version.txt")) {
            // The file must hold exactly these ASCII bytes, with no trailing newline.
            assertEquals("1.0.0", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
        }
    }
}
