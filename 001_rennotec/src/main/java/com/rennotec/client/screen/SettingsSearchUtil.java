/*
 * Text normalisation and scoring helpers for settings search. normalizeText lowercases text and
 * turns each run of non-alphanumeric characters into one space, and both settingKey and score
 * build on it. score adds a whole-query bonus and per-token bonuses. It rejects an entry with
 * Integer.MIN_VALUE when any meaningful token misses or when nothing matched.
 */
package com.rennotec.client.screen;

import java.util.Locale;

final class SettingsSearchUtil {

    private SettingsSearchUtil() {}

    static String normalizeQuery(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    }

    static String normalizeText(String raw) {
        if (raw == null) return "";
        String lower = raw.toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(lower.length());
        // Starting as true drops leading separators, and trim removes a trailing space. For
        // example, "  Show HUD -- Map!" becomes "show hud map".
        boolean lastSpace = true;
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                out.append(c);
                lastSpace = false;
            } else if (!lastSpace) {
                out.append(' ');
                lastSpace = true;
            }
        }
        return out.toString().trim();
    }

    static String settingKey(String pageLabel, String section, String label) {
        // Null parts become empty, and the extra space collapses. For example, page "General", a
        // null section and label "FOV Scale" give "general fov scale".
        return normalizeText((pageLabel != null ? pageLabel : "") + " "
                + (section != null ? section : "") + " "
                + (label != null ? label : ""));
    }

    static String inferredKeywords(String pageLabel, String section, String label, String description) {
        return SettingsSearchVocabulary.keywords(pageLabel, section, label, description);
    }

    static int score(String label, String description, String section, String pageName, String keywords,
                     boolean jump, int order, String normalizedQuery, String[] tokens) {
        label = normalizeText(label);
        description = normalizeText(description);
        section = normalizeText(section);
        pageName = normalizeText(pageName);
        keywords = normalizeText(keywords);
        String searchableNormalized = (label + " " + section + " " + pageName + " " + description + " " + keywords).trim();
        // An entry with all fields empty after normalising can never match.
        if (searchableNormalized.isEmpty()) return Integer.MIN_VALUE;

        // Non-jump entries start 140 points ahead of jump entries.
        int score = jump ? 0 : 140;
        if (normalizedQuery != null && !normalizedQuery.isEmpty()) {
            // Only the first matching tier of the whole-query bonus applies, from 1200 for an
            // exact label down to 250 for a match anywhere.
            if (label.equals(normalizedQuery)) score += 1200;
            else if (label.startsWith(normalizedQuery)) score += 800;
            else if (label.contains(normalizedQuery)) score += 600;
            else if (section.equals(normalizedQuery) || pageName.equals(normalizedQuery)) score += 460;
            else if (keywords.contains(normalizedQuery)) score += 430;
            else if (searchableNormalized.contains(normalizedQuery)) score += 250;
        }

        int matchedTokens = 0;
        if (tokens != null) {
            for (String token : tokens) {
                // Filler words such as "the" or "settings" are skipped, neither adding score nor
                // causing rejection.
                if (token == null || token.isBlank() || isQueryFillerToken(token)) continue;
                boolean tokenHit = false;
                // The label tiers are exclusive, while the other fields add independently. A token
                // that starts the label and also appears in the keywords adds 260 + 130 = 390.
                if (label.equals(token)) {
                    score += 420;
                    tokenHit = true;
                } else if (label.startsWith(token)) {
                    score += 260;
                    tokenHit = true;
                } else if (label.contains(token)) {
                    score += 180;
                    tokenHit = true;
                }
                if (section.contains(token)) {
                    score += 90;
                    tokenHit = true;
                }
                if (pageName.contains(token)) {
                    score += 90;
                    tokenHit = true;
                }
                if (description.contains(token)) {
                    score += 70;
                    tokenHit = true;
                }
                if (keywords.contains(token)) {
                    score += 130;
                    tokenHit = true;
                }
                // Every non-filler token must hit some field. A single miss excludes the entry.
                if (!tokenHit) {
                    return Integer.MIN_VALUE;
                }
                matchedTokens++;
            }
        }

        // A nonempty query whose tokens were all filler, or absent, is rejected, so the
        // whole-query bonus alone never qualifies. For example, query "settings" with tokens
        // ["settings"] is excluded.
        if (matchedTokens == 0 && normalizedQuery != null && !normalizedQuery.isEmpty()) {
            return Integer.MIN_VALUE;
        }

        // Subtracting order makes earlier entries win ties. A non-jump entry labelled "fov", with
        // query and token "fov" and no other field containing it, scores 140 + 1200 + 420 = 1760,
        // and order 3 gives 1757.
        return score - order;
    }

    private static boolean isQueryFillerToken(String token) {
        return switch (token) {
            case "a", "an", "the", "i", "me", "my", "to", "for", "of", "in", "with", "is", "are", "be",
                    "how", "do", "does", "where", "find", "search", "look", "make", "change", "set",
                    "setting", "settings", "option", "options", "want", "need", "please", "this", "that", "it" -> true;
            default -> false;
        };
    }
}
