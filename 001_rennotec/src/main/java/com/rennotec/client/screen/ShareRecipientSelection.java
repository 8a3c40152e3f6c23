/*
 * Tracks which usernames are picked as share recipients, keyed case-insensitively so "Alex" and
 * "alex" count as one while the first spelling added is kept for display. A separately supplied
 * list of available names is merged with the selection to build filtered candidate lists: selected
 * names come first in the order they were picked, followed by available names not already picked.
 */
package com.rennotec.client.screen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

final class ShareRecipientSelection {
    /**
     * Keys are lower-cased through key() and values keep the stripped spelling passed to add; the
     * LinkedHashMap preserves pick order.
     */
    private final Map<String, String> selected = new LinkedHashMap<>();
    private List<String> available = List.of();

    void setAvailable(List<String> usernames) {
        available = usernames != null ? List.copyOf(usernames) : List.of();
    }

    /**
     * Invalid names return false and leave the selection untouched; when multiple is false the
     * earlier selection is dropped first, so at most one name remains.
     */
    boolean add(String username, boolean multiple) {
        String clean = username != null ? username.strip() : "";

        if (!validUsername(clean)) {
            return false;
        }

        if (!multiple) {
            selected.clear();
        }

        // putIfAbsent keeps the first spelling, so adding "alex" after "Alex" still shows "Alex".
        selected.putIfAbsent(key(clean), clean);
        return true;
    }

    void toggle(String username, boolean multiple) {
        if (contains(username)) {
            selected.remove(key(username));
        } else {
            add(username, multiple);
        }
    }

    boolean contains(String username) {
        return selected.containsKey(key(username));
    }

    List<String> selected() {
        return List.copyOf(selected.values());
    }

    void clear() {
        selected.clear();
    }

    /**
     * The list must not be null because it is streamed directly; matching is case-insensitive, and
     * selected names absent from it are dropped.
     */
    void retain(List<String> usernames) {
        Set<String> allowed = usernames.stream()
                .map(ShareRecipientSelection::key)
                .collect(Collectors.toSet());

        selected.keySet().retainAll(allowed);
    }

    List<String> candidates(String query) {
        Map<String, String> candidates = new LinkedHashMap<>(selected);

        for (String name : available) {
            candidates.putIfAbsent(key(name), name);
        }

        // Filtering is a lower-case substring test, so an empty query matches every name; a query
        // of " AL " becomes "al" and matches both "Alex" and "Sally".
        String filter = key(query != null ? query.strip() : "");
        List<String> results = new ArrayList<>();

        for (Map.Entry<String, String> entry : candidates.entrySet()) {
            if (entry.getKey().contains(filter)) {
                results.add(entry.getValue());
            }
        }

        return results;
    }

    /**
     * After stripping, the name must be 1 to 16 ASCII letters, digits or underscores.
     */
    static boolean validUsername(String username) {
        return username != null && username.strip().matches("[A-Za-z0-9_]{1,16}");
    }

    private static String key(String username) {
        return username != null ? username.toLowerCase(Locale.ROOT) : "";
    }
}
