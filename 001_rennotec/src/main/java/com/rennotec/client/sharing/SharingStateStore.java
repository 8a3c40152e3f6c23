/*
 * Persists the client's record of shared folders to a JSON file in the config folder, keyed by
 * account and remote id. One account is selected at a time: lookups, listing and removal see only
 * that account's entries, while every save writes all accounts' entries through AtomicJsonFile.
 * Loading happens once in the constructor and falls back to a .bak sibling. All non-private
 * methods synchronize on the store.
 */
package com.rennotec.client.sharing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rennotec.client.AtomicJsonFile;
import com.rennotec.client.compat.LoaderPlatform;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SharingStateStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path path;
    private final Map<String, FolderState> folders = new HashMap<>();
    /**
     * Normalized name of the selected account; while empty, entries saved without an account are
     * the selected ones.
     */
    private String accountUsername = "";

    SharingStateStore() {
        this(LoaderPlatform.configFolder().resolve("rennotec-sharing-state.json"));
    }

    SharingStateStore(Path path) {
        this.path = path;
        load();
    }

    synchronized List<FolderState> all() {
        return folders.values().stream().filter(this::selected).toList();
    }

    synchronized FolderState get(String remoteId) {
        return folders.get(key(accountUsername, remoteId));
    }

    synchronized FolderState forLocalFolder(String localFolderId) {
        if (localFolderId == null) return null;
        // Linear scan; the first match for the selected account wins, and HashMap order is
        // unspecified.
        for (FolderState state : folders.values()) {
            if (selected(state) && localFolderId.equals(state.localFolderId())) return state;
        }
        return null;
    }

    synchronized void put(FolderState state) {
        if (state == null || state.remoteId() == null || state.remoteId().isBlank()) return;
        // A state without an account is stored under the selected one; a state naming another
        // account keeps it and stays hidden from the selected-account views.
        FolderState scoped = state.accountUsername() == null || state.accountUsername().isBlank()
                ? state.withAccount(accountUsername) : state;
        folders.put(key(scoped.accountUsername(), scoped.remoteId()), scoped);
        save();
    }

    synchronized void remove(String remoteId) {
        if (remoteId != null && folders.remove(key(accountUsername, remoteId)) != null) save();
    }

    synchronized void removeAll(List<String> remoteIds) {
        boolean changed = false;
        for (String remoteId : remoteIds) {
            changed |= folders.remove(key(accountUsername, remoteId)) != null;
        }
        if (changed) save();
    }

    /**
     * Only changes which entries are visible; nothing is saved or moved.
     */
    synchronized void selectAccount(String username) { accountUsername = normalize(username); }

    // Moves an entry stored without an account onto the currently selected account.
    synchronized void claimLegacy(String remoteId) {
        if (accountUsername.isBlank() || remoteId == null) return;
        FolderState legacy = folders.remove(key("", remoteId));
        if (legacy == null) return;
        FolderState scoped = legacy.withAccount(accountUsername);
        // An entry already under the selected account with the same remote id is overwritten.
        folders.put(key(accountUsername, remoteId), scoped);
        save();
    }

    private void load() {
        if (path == null) return;
        // The backup is read only when the main file is missing, has no folders list or fails to
        // parse.
        if (!load(path)) load(path.resolveSibling(path.getFileName() + ".bak"));
    }

    private boolean load(Path candidate) {
        if (!Files.isRegularFile(candidate)) return false;
        try (BufferedReader reader = Files.newBufferedReader(candidate)) {
            StoredState stored = GSON.fromJson(reader, StoredState.class);
            if (stored == null || stored.folders == null) return false;
            for (FolderState state : stored.folders) {
                if (state != null && state.remoteId() != null && !state.remoteId().isBlank()) {
                    // Entries keep their account as written, but the key normalizes it, so "
                    // Builder " and "builder" share one key.
                    folders.put(key(state.accountUsername(), state.remoteId()), state);
                }
            }
            return true;
        } catch (Exception ignored) {
            // Clearing drops entries read before the failure, so the backup load starts from an
            // empty map.
            folders.clear();
            return false;
        }
    }

    private void save() {
        AtomicJsonFile.write(path, GSON, new StoredState(new ArrayList<>(folders.values())));
    }

    private record StoredState(List<FolderState> folders) {}

    record FolderState(String remoteId, String localFolderId, String serverKey,
                       String worldKey, String dimensionKey, long revision, String payloadHash,
                       boolean owned, String accountUsername) {
        /**
         * For entries without an account; put later assigns the selected one.
         */
        FolderState(String remoteId, String localFolderId, String serverKey, String worldKey,
                    String dimensionKey, long revision, String payloadHash, boolean owned) {
            this(remoteId, localFolderId, serverKey, worldKey, dimensionKey, revision, payloadHash,
                    owned, "");
        }

        /**
         * Replaces the local folder link, revision, hash and ownership while keeping the remote
         * id, location keys and account.
         */
        FolderState withSnapshot(String localId, long nextRevision, String nextHash,
                                 boolean nextOwned) {
            return new FolderState(remoteId, localId, serverKey, worldKey, dimensionKey,
                    nextRevision, nextHash, nextOwned, accountUsername);
        }

        FolderState withAccount(String value) {
            return new FolderState(remoteId, localFolderId, serverKey, worldKey, dimensionKey,
                    revision, payloadHash, owned, normalize(value));
        }
    }

    private boolean selected(FolderState state) {
        return normalize(state.accountUsername()).equals(accountUsername);
    }

    // Entries are keyed per account, with a NUL separator between account and remote id.
    private static String key(String account, String remoteId) {
        // Account "ab" with id "c" and account "a" with id "bc" therefore yield different keys.
        return normalize(account) + "\0" + remoteId;
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
