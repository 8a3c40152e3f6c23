/*
 * Stores user display names for waypoint saves in world-save-labels.json under the config
 * directory, one string per save keyed by its path relative to the base directory. title() looks
 * up a label and falls back to the given name on any error. rename() validates the label, updates
 * the map and writes it through AtomicJsonFile. Both public methods synchronize on the class, and
 * reads fall back to a .bak copy when the primary cannot be parsed.
 */
package com.rennotec.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class WaypointSaveLabels {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private WaypointSaveLabels() {}

    /**
     * Returns the stored label only if it is a JSON string that still passes valid(); a missing
     * key, an unreadable file or a source outside the base directory gives the fallback.
     */
    public static synchronized String title(Path source, String fallback) {
        try {
            JsonObject labels = read();
            JsonElement value = labels.get(key(source));
            return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                    && valid(value.getAsString()) ? value.getAsString() : fallback;
        } catch (IOException | RuntimeException ignored) {
            return fallback;
        }
    }

    public static synchronized void rename(Path source, String label) throws IOException {
        // A null label becomes empty and is then rejected, like any label made only of spaces.
        String trimmed = label == null ? "" : label.trim();
        if (!valid(trimmed)) {
            throw new IOException("Use a name between 1 and 128 characters.");
        }
        // Refuses to go on if the labels file or its .bak or .tmp sibling lies behind a symbolic
        // link.
        for (String suffix : new String[]{"", ".bak", ".tmp"}) {
            checkNoLinks(path().resolveSibling(path().getFileName() + suffix));
        }
        JsonObject labels = read();
        // An unreadable primary file is replaced by its backup before writing
        try {
            read(path());
        } catch (IOException invalid) {
            Path backup = path().resolveSibling(path().getFileName() + ".bak");
            if (Files.exists(backup)) {
                Files.copy(backup, path(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Replaces any earlier label stored under the same key.
        labels.addProperty(key(source), trimmed);
        if (!AtomicJsonFile.write(path(), GSON, labels)) {
            throw new IOException("Could not save the display name.");
        }
    }

    /**
     * For example, "Base" passes, while a blank string, one of 129 characters, or a name with a
     * tab or newline fails.
     */
    private static boolean valid(String label) {
        return !label.isBlank()
                && label.length() <= 128
                && label.chars().noneMatch(Character::isISOControl);
    }

    /**
     * Example: <base>/Worlds/<kind folder>/abc gives Worlds/<kind folder>/abc, with backslashes
     * turned into slashes so keys match across platforms. The base directory itself and any path
     * outside it throw.
     */
    private static String key(Path source) throws IOException {
        Path root = ModPaths.baseDir().toAbsolutePath().normalize();
        Path normalized = source.toAbsolutePath().normalize();
        if (!normalized.startsWith(root) || normalized.equals(root)) {
            throw new IOException("Invalid save location.");
        }
        return root.relativize(normalized).toString().replace('\\', '/');
    }

    private static Path path() {
        return ModPaths.configDir().resolve("world-save-labels.json");
    }

    /**
     * Returns an empty map when neither file exists. If the primary fails, the backup is tried,
     * and a failure there propagates.
     */
    private static JsonObject read() throws IOException {
        Path primary = path();
        Path backup = primary.resolveSibling(primary.getFileName() + ".bak");
        if (!Files.exists(primary) && !Files.exists(backup)) {
            return new JsonObject();
        }
        try {
            return read(primary);
        } catch (IOException failure) {
            return read(backup);
        }
    }

    /**
     * Parse errors and a top-level value that is not an object are wrapped as IOException, so the
     * callers' fallback handling applies to them.
     */
    private static JsonObject read(Path path) throws IOException {
        checkNoLinks(path);
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException error) {
            throw new IOException("Could not read saved world names.", error);
        }
    }

    private static void checkNoLinks(Path path) throws IOException {
        for (Path current = path.toAbsolutePath(); current != null; current = current.getParent()) {
            if (Files.isSymbolicLink(current)) {
                throw new IOException("Invalid saved-name location.");
            }
        }
    }
}
