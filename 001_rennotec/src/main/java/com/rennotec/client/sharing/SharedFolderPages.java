/*
 * Builds a complete shared-folder listing by fetching pages in sequence, starting from an empty
 * cursor and feeding each page's next_cursor into the next fetch. A response carries either both
 * next_cursor and complete, or neither, in which case it must be the first and only page. Cursors
 * must rise strictly, folder ids must be unique and non-blank, and the estimated size of all pages
 * must stay within a byte budget. Any breach fails the returned future. The folder list, id set
 * and byte total live on the instance and persist across calls to load.
 */
package com.rennotec.client.sharing;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/** Aggregates cursor-paged folder listings and rejects malformed continuation tokens. */
final class SharedFolderPages {
    private final List<SharingApiClient.SharedFolder> folders = new ArrayList<>();
    private final Set<String> ids = new HashSet<>();
    private final Function<String, CompletableFuture<JsonObject>> fetch;
    private final long maxBytes;
    private long bytes;

    SharedFolderPages(Function<String, CompletableFuture<JsonObject>> fetch) {
        // The default budget is 256 MiB.
        this(fetch, 256L * 1024 * 1024);
    }

    SharedFolderPages(Function<String, CompletableFuture<JsonObject>> fetch, long maxBytes) {
        this.fetch = fetch;
        this.maxBytes = maxBytes;
    }

    CompletableFuture<List<SharingApiClient.SharedFolder>> load() {
        return page("");
    }

    private CompletableFuture<List<SharingApiClient.SharedFolder>> page(String cursor) {
        return fetch.apply(cursor).thenCompose(root -> {
            if (root != null && root.has("folders")) {
                // Estimates two bytes per character of the page's JSON text; the total accumulates
                // across all pages.
                bytes += root.toString().length() * 2L;
                if (bytes > maxBytes) throw new IllegalStateException("Shared-folder enumeration exceeds memory limit");
            } else {
                throw invalid();
            }
            JsonElement rawFolders = root.get("folders");
            if (!rawFolders.isJsonNull() && !rawFolders.isJsonArray()) throw invalid();
            int pageSize = rawFolders.isJsonNull() ? 0 : rawFolders.getAsJsonArray().size();
            // A page counts as paged when either key is present, and the check below then requires
            // both, with string and boolean types.
            boolean paged = root.has("next_cursor") || root.has("complete");
            String next = "";
            if (paged) {
                if (!root.has("next_cursor") || !root.get("next_cursor").isJsonPrimitive()
                        || !root.getAsJsonPrimitive("next_cursor").isString()
                        || !root.has("complete") || !root.get("complete").isJsonPrimitive()
                        || !root.getAsJsonPrimitive("complete").isBoolean()) throw invalid();
                next = root.get("next_cursor").getAsString();
                // complete must be true exactly when next_cursor is empty.
                if (root.get("complete").getAsBoolean() != next.isEmpty()) throw invalid();
                // A continuation needs a non-empty page and a cursor of 1 to 20 digits with no
                // leading zero. It must also be strictly above the current cursor, compared as
                // BigInteger because 20 digits can exceed a long. Example: after "42", both "42"
                // and "7" fail and "43" passes.
                if (!next.isEmpty()
                        && (pageSize == 0 || !next.matches("[1-9][0-9]{0,19}")
                        || !cursor.isEmpty() && new BigInteger(next).compareTo(new BigInteger(cursor)) <= 0)) {
                    throw invalid();
                }
            } else if (!cursor.isEmpty() || pageSize >= 200) {
                throw new IllegalStateException("The sharing server must support complete folder listings");
            }
            if (!rawFolders.isJsonNull()) {
                for (JsonElement value : rawFolders.getAsJsonArray()) {
                    if (!value.isJsonObject()) throw invalid();
                    SharingApiClient.SharedFolder folder = SharingApiClient.parseFolder(value.getAsJsonObject());
                    // A duplicate id anywhere across the pages fails the whole listing.
                    if (folder.folderId().isBlank() || !ids.add(folder.folderId()) || folder.folder() == null) {
                        throw invalid();
                    }
                    folders.add(folder);
                }
            }
            // Once the final page arrives, returns an unmodifiable copy of everything gathered;
            // otherwise it chains the fetch for the next cursor.
            return next.isEmpty()
                    ? CompletableFuture.completedFuture(List.copyOf(folders))
                    : page(next);
        });
    }

    private static IllegalStateException invalid() {
        return new IllegalStateException("Incomplete shared-folder listing");
    }
}
