/*
 * Keeps one last-known receive policy per account key in a JSON file. The constructor reads the
 * main file and falls back to a ".bak" sibling if that read fails. save writes the whole updated
 * map through AtomicJsonFile and changes the in-memory map only after the write succeeds, so a
 * failed write leaves memory unchanged.
 */
package com.rennotec.client.sharing;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rennotec.client.AtomicJsonFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Account-keyed, crash-consistent last-known blacklist memory. */
final class SharingReceivePolicyMemory {
    private static final Gson GSON = new Gson();
    private final Path path;
    private final Map<String, SharingReceivePolicy> accounts = new HashMap<>();

    SharingReceivePolicyMemory(Path path) {
        this.path = path;
        // For "memory.json", the fallback is "memory.json.bak" in the same directory.
        if (!load(path)) load(path.resolveSibling(path.getFileName() + ".bak"));
    }

    SharingReceivePolicy get(String account) {
        return accounts.get(account);
    }

    boolean save(String account, SharingReceivePolicy policy) {
        Map<String, SharingReceivePolicy> updated = new HashMap<>(accounts);
        updated.put(account, policy);
        if (!AtomicJsonFile.write(path, GSON, updated)) return false;
        accounts.put(account, policy);
        return true;
    }

    private boolean load(Path candidate) {
        if (!Files.isRegularFile(candidate)) return false;
        try (var reader = Files.newBufferedReader(candidate)) {
            Map<String, SharingReceivePolicy> loaded = GSON.fromJson(reader,
                    new TypeToken<Map<String, SharingReceivePolicy>>() {}.getType());
            if (loaded == null) return false;
            for (var entry : loaded.entrySet()) {
                // Every key must parse as a UUID, and every value must be non-null with at most
                // MAX_PLAYERS players. Any exception thrown while parsing or rebuilding an entry
                // rejects the whole file.
                UUID.fromString(entry.getKey());
                var policy = entry.getValue();
                if (policy == null || policy.players().size() > SharingReceivePolicy.MAX_PLAYERS) {
                    return false;
                }
                new SharingReceivePolicy(policy.mode(), policy.players());
            }
            // Entries are added only after all of them have passed, so a partly valid file
            // contributes nothing.
            accounts.putAll(loaded);
            return true;
        } catch (RuntimeException | java.io.IOException ignored) {
            return false;
        }
    }
}
