/*
 * Stores the session token as JSON in one file, written through AtomicJsonFile, and after each
 * successful write tries to limit the file to owner read and write. Both loading and saving pass
 * the token through sanitizeToken, so a token that fails its checks is never written and reads
 * back as an empty string. clear deletes the file and its ".bak" sibling.
 */
package com.rennotec.client.sharing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rennotec.client.AtomicJsonFile;
import com.rennotec.client.compat.LoaderPlatform;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Set;

/** Atomically persists the opaque Patreon session token. */
final class PatreonAuthStore {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final int MAX_TOKEN_LENGTH = 512;

	private final Path path;

	PatreonAuthStore() { this(SharingBackend.authPath(LoaderPlatform.configFolder())); }
	PatreonAuthStore(Path path) { this.path = path; }

	String loadToken() {
		// An empty string stands for "no token" everywhere in this class.
		if (path == null || !Files.isRegularFile(path)) return "";
		try (BufferedReader reader = Files.newBufferedReader(path)) {
			StoredAuth stored = GSON.fromJson(reader, StoredAuth.class);
			return sanitizeToken(stored != null ? stored.sessionToken : null);
		} catch (Exception ignored) {
			return "";
		}
	}

	boolean saveToken(String token) {
		String sanitized = sanitizeToken(token);
		// An invalid token is not written, and false is returned.
		if (sanitized.isEmpty()) return false;
		boolean saved = AtomicJsonFile.write(path, GSON, new StoredAuth(sanitized));
		// Permissions are tightened only after a successful write. A failed write leaves the file
		// untouched.
		if (saved) restrictPermissions();
		return saved;
	}

	void clear() {
		try {
			Files.deleteIfExists(path);
			Files.deleteIfExists(path.resolveSibling(path.getFileName() + ".bak"));
		} catch (Exception ignored) {
			// Deletion is best-effort.
		}
	}

	private void restrictPermissions() {
		try {
			Files.setPosixFilePermissions(path,
				Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
		} catch (UnsupportedOperationException ignored) {
			// Windows and some filesystems do not support POSIX permissions.
		} catch (Exception ignored) {
			// Restricting permissions is best-effort; the token is already saved.
		}
	}

	private static String sanitizeToken(String token) {
		if (token == null) return "";
		String value = token.trim();
		// Example: a value 31 characters long after trimming gives "". Line breaks are rejected
		// anywhere in the token.
		if (value.length() < 32 || value.length() > MAX_TOKEN_LENGTH
				|| value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) return "";
		return value;
	}

	private static final class StoredAuth {
		/**
		 * With Gson's default naming this field name is the JSON key, so renaming it would make
		 * existing files load as empty.
		 */
		String sessionToken;
		StoredAuth(String sessionToken) { this.sessionToken = sessionToken; }
	}
}
