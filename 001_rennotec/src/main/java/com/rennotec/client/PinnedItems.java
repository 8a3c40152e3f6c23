/*
 * Toggles a trimmed identifier in a newest-first list. A pinned item has all its matches removed
 * and the method returns false. Otherwise the item goes to the front and the tail is trimmed to
 * maximumSize, returning true. For example, with a maximum of 3, toggling d on [a,b,c] gives
 * [d,a,b].
 */
package com.rennotec.client;

import java.util.List;

public final class PinnedItems {
    private PinnedItems() {}

    public static boolean toggle(List<String> items, String identifier, int maximumSize) {
        if (items == null || identifier == null || identifier.isBlank()) return false;

        String normalized = identifier.trim();
        boolean wasPinned = items.removeIf(item -> item != null && item.trim().equals(normalized));
        if (wasPinned) return false;

        items.add(0, normalized);
        while (items.size() > Math.max(0, maximumSize)) {
            items.remove(items.size() - 1);
        }
        return true;
    }
}
