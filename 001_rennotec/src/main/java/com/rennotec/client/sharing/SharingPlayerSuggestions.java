/*
 * Builds the sorted list of players a user may share with from the backend's verified players,
 * leaving out the user and any names shown as the user's own aliases.
 */
package com.rennotec.client.sharing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class SharingPlayerSuggestions {
    private SharingPlayerSuggestions() {}

    /** Verified backend players are the only share targets; display-only people are never added. */
    static List<WaypointSharingService.Player> merge(
            List<SharingApiClient.Player> verified,
            List<String> visible,
            Predicate<String> isSelf) {
        LinkedHashMap<String, WaypointSharingService.Player> result = new LinkedHashMap<>();
        // Visible entries that start with self:, in any case, name the user's other aliases; for
        // example, SELF:Alex_01 removes a verified alex_01.
        Set<String> visibleSelfAliases = visible == null ? Set.of() : visible.stream()
                .filter(value -> value != null && value.regionMatches(true, 0, "self:", 0, 5))
                .map(value -> key(value.substring(5)))
                .collect(Collectors.toSet());

        if (verified != null) for (SharingApiClient.Player target : verified) {
            if (target != null && !invalid(target.username()) && !isSelf.test(target.username())
                    && !visibleSelfAliases.contains(key(target.username()))) {
                // Names are keyed in lower case, so a later entry that differs only in case
                // replaces the earlier one.
                result.put(key(target.username()), new WaypointSharingService.Player(
                        target.username(), target.uuid(), target.paid(),
                        target.canOneTimeShare()));
            }
        }

        ArrayList<WaypointSharingService.Player> sorted = new ArrayList<>(result.values());
        // Sorted case-insensitively and returned as an unmodifiable list.
        sorted.sort((left, right) -> String.CASE_INSENSITIVE_ORDER.compare(
                left.username(), right.username()));
        return List.copyOf(sorted);
    }

    private static boolean invalid(String username) {
        // A name must be 3 to 16 letters, digits or underscores; a null name or any other name is
        // dropped.
        return username == null || !username.matches("[A-Za-z0-9_]{3,16}");
    }

    private static String key(String username) {
        return username.toLowerCase(Locale.ROOT);
    }
}
