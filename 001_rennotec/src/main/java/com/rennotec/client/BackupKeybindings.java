package com.rennotec.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.rennotec.WaypointsClient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * Key bindings travel in a backup as config/backup-keybindings.json: {"bindings": {name: key}},
 * the key in options.txt form such as "key.keyboard.u". They cover the mod's mappings and the
 * vanilla sneak key. A restored file is pending until it is applied to the live mappings.
 */
public final class BackupKeybindings {
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "backup-keybindings.json";
    /** Longer names or keys than this are refused, as no mapping uses them. */
    private static final int MAX_TEXT = 256;

    /** Bindings read from a restored file and not yet applied; null when none is pending. */
    private static Map<String, String> pending;

    private BackupKeybindings() {}

    /**
     * The live bindings as file bytes. In a recovery backup (complete false) a failure to read
     * them falls back to the file already in the data folder, or to an empty set.
     */
    static byte[] capture(Path data, boolean complete) throws IOException {
        try {
            Minecraft client = Minecraft.getInstance();
            Map<String, String> bindings = new LinkedHashMap<>();
            for (KeyMapping mapping : WaypointsClient.getAllKeyMappings()) {
                bindings.put(mapping.getName(), mapping.saveString());
            }
            if (client != null && client.options != null && client.options.keyShift != null) {
                bindings.put(client.options.keyShift.getName(), client.options.keyShift.saveString());
            }
            return JSON.toJson(toJson(bindings)).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException failure) {
            if (complete) throw new IOException("Could not read the key bindings.", failure);
            Path stored = data.resolve("config").resolve(FILE);
            return Files.isRegularFile(stored) ? Files.readAllBytes(stored)
                    : JSON.toJson(toJson(Map.of())).getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Requires a "bindings" object whose names and keys are strings of 1 to 256 characters. */
    static void validate(JsonObject root) throws IOException {
        JsonElement bindings = root != null ? root.get("bindings") : null;
        if (bindings == null || !bindings.isJsonObject()) throw new IOException("Invalid key binding backup.");
        for (Map.Entry<String, JsonElement> entry : bindings.getAsJsonObject().entrySet()) {
            JsonElement value = entry.getValue();
            if (!validText(entry.getKey()) || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                    || !validText(value.getAsString())) {
                throw new IOException("Invalid key binding backup.");
            }
        }
    }

    /** Reads the restored file, if any, as the pending bindings; an unreadable file is dropped. */
    public static synchronized void reloadSnapshot() {
        pending = null;
        Path file = ModPaths.configDir().resolve(FILE);
        if (!Files.isRegularFile(file)) return;
        try {
            JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            validate(root);
            Map<String, String> bindings = new LinkedHashMap<>();
            root.getAsJsonObject("bindings").entrySet().forEach(e -> bindings.put(e.getKey(), e.getValue().getAsString()));
            pending = bindings;
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * Applies the pending bindings to the given mappings and the vanilla sneak key, then removes
     * the file so it is applied once. A failure leaves them pending.
     */
    public static synchronized void restorePending(Minecraft client, Collection<KeyMapping> mappings) {
        if (pending == null || client == null || client.options == null) return;
        Set<String> names = new LinkedHashSet<>();
        for (KeyMapping mapping : mappings) {
            if (mapping != null && pending.containsKey(mapping.getName())) names.add(mapping.getName());
        }
        if (client.options.keyShift != null && pending.containsKey(client.options.keyShift.getName())) {
            names.add(client.options.keyShift.getName());
        }
        try {
            applyBindings(client, pending, names, ModPaths.gameDir().resolve("rennotec-backups/options-before-keybinding-restore.txt"));
            Files.deleteIfExists(ModPaths.configDir().resolve(FILE));
            pending = null;
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * Sets every named mapping to its key from bindings and saves the options. options.txt is
     * first copied to recovery. A name with no live mapping or no binding fails before any key
     * changes.
     */
    static void applyBindings(Minecraft client, Map<String, String> bindings, Set<String> names, Path recovery) throws IOException {
        Map<KeyMapping, InputConstants.Key> changes = new LinkedHashMap<>();
        for (String name : names) {
            KeyMapping mapping = null;
            for (KeyMapping candidate : client.options.keyMappings) {
                if (candidate != null && candidate.getName().equals(name)) mapping = candidate;
            }
            String key = bindings.get(name);
            if (mapping == null || key == null) throw new IOException("No key binding named " + name + ".");
            changes.put(mapping, InputConstants.getKey(key));
        }
        Path options = ModPaths.gameDir().resolve("options.txt");
        if (Files.exists(options)) {
            Files.createDirectories(recovery.getParent());
            Files.copy(options, recovery, StandardCopyOption.REPLACE_EXISTING);
        }
        changes.forEach(KeyMapping::setKey);
        KeyMapping.resetMapping();
        client.options.save();
    }

    private static JsonObject toJson(Map<String, String> bindings) {
        JsonObject root = new JsonObject();
        JsonObject values = new JsonObject();
        bindings.forEach(values::addProperty);
        root.add("bindings", values);
        return root;
    }

    private static boolean validText(String text) {
        return text != null && !text.isEmpty() && text.length() <= MAX_TEXT;
    }
}
