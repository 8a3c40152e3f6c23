/*
 * Keeps, per account, a map from invitation id to its first-seen time in milliseconds, persisted
 * as one JSON object covering all accounts. The constructor loads the main file and falls back to
 * the ".bak" sibling only when the main file is missing or rejected. forAccount hands out copies,
 * and save rewrites the whole file through AtomicJsonFile, but only when an account's map really
 * changed. A file is accepted whole or not at all.
 */
package com.rennotec.client.sharing;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rennotec.client.AtomicJsonFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/** Per-account file-backed invitation deadlines. */
final class PresetInvitationDeadlines {
    private static final Gson GSON = new Gson();

    private final Path path;
    private final Map<String, Map<String, Long>> accounts = new HashMap<>();

    PresetInvitationDeadlines(Path path) {
        this.path = path;
        // Nothing reaches accounts until a file fully validates, so a rejected main file leaves
        // the map empty before the backup is tried.
        if (!load(path)) load(path.resolveSibling(path.getFileName() + ".bak"));
    }

    Map<String, Long> forAccount(String account) {
        return Map.copyOf(accounts.getOrDefault(account, Map.of()));
    }

    void save(String account, Map<String, Long> deadlines) {
        // Blank accounts are never stored, and an unchanged map skips the disk write: saving {a=5}
        // twice writes once.
        if (account.isBlank() || deadlines.equals(accounts.get(account))) return;
        // The copy keeps later changes to the caller's map from altering what the next equality
        // check compares against.
        accounts.put(account, new HashMap<>(deadlines));
        AtomicJsonFile.write(path, GSON, accounts);
    }

    private boolean load(Path source) {
        if (!Files.isRegularFile(source)) return false;
        try (var reader = Files.newBufferedReader(source)) {
            Map<String, Map<String, Long>> loaded = GSON.fromJson(reader,
                    new TypeToken<Map<String, Map<String, Long>>>() { }.getType());
            if (loaded == null) return false;
            for (Map.Entry<String, Map<String, Long>> account : loaded.entrySet()) {
                if (account.getValue() == null) return false;
                for (Map.Entry<String, Long> deadline : account.getValue().entrySet()) {
                    // If this throws, the catch below rejects the whole file.
                    PresetSharingService.validateDeliveryId(deadline.getKey());
                    // A null or negative time rejects the whole file, not just this entry.
                    if (deadline.getValue() == null || deadline.getValue() < 0) return false;
                }
            }
            accounts.putAll(loaded);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

}
