/*
 * Tabs that narrow the recipient list, each with a label and the message shown when its list is
 * empty.
 */
package com.rennotec.client.screen;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

enum ShareRecipientFilter {
    ALL("All", "No rennoTec users available. Enter a username above."),
    FRIENDS("Friends", "No online friends using rennoTec are available."),
    LOBBY("This lobby", "No rennoTec users in this lobby are available.");

    private final String label;
    private final String emptyMessage;

    ShareRecipientFilter(String label, String emptyMessage) {
        this.label = label;
        this.emptyMessage = emptyMessage;
    }

    String label() {
        return label;
    }

    String emptyMessage() {
        return emptyMessage;
    }

    /**
     * ALL returns the same list object. The other filters keep a candidate when it is already
     * selected or its lowercased name is in the friend or lobby set, so selected players stay
     * visible when the tab changes. Only candidates and selections are lowercased, so the sets
     * must hold lowercased names. For candidates [Alex, Sam], selected [sam] and an empty lobby
     * set, LOBBY keeps [Sam].
     */
    List<String> apply(
            List<String> candidates,
            List<String> selected,
            Set<String> networkFriends,
            Set<String> lobbyPlayers) {
        if (this == ALL) {
            return candidates;
        }
        Set<String> selectedNames = selected.stream()
                .map(name -> name.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        Set<String> allowed = this == FRIENDS ? networkFriends : lobbyPlayers;
        return candidates.stream()
                .filter(name -> {
                    String key = name.toLowerCase(Locale.ROOT);
                    return selectedNames.contains(key) || allowed.contains(key);
                })
                .toList();
    }
}
