/*
 * Builds a distinct description string for each label preset. counts tallies display names first.
 * description then uses those counts and a caller-owned set of names already taken, so one set
 * must be shared across all presets described together.
 */
package com.rennotec.client;

import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class PresetKeyNames {
    private PresetKeyNames() {}

    static String displayName(LabelPreset preset) {
        String name = LabelPresetStore.displayName(preset);
        // Blank names and the placeholder "No presets" both become "Preset".
        return name == null || name.isBlank() || "No presets".equals(name) ? "Preset" : name.trim();
    }

    static Map<String, Integer> counts(Collection<LabelPreset> presets) {
        Map<String, Integer> counts = new HashMap<>();
        for (LabelPreset preset : presets) {
            if (preset != null && preset.id != null && !preset.id.isBlank()) {
                counts.merge(displayName(preset), 1, Integer::sum);
            }
        }
        return counts;
    }

    static String description(LabelPreset preset, Map<String, Integer> counts, Set<String> used) {
        String name = displayName(preset);
        String base = name + " Waypoint";
        String description = base;
        // Names shared by two presets gain a short id: "Home" with id "Alpha-Base-01" becomes
        // "Home Waypoint (alpha_ba)".
        if (counts.getOrDefault(name, 0) > 1) {
            description = base + " (" + shortId(preset.id) + ")";
        }
        // If the text is still taken, a number replaces any id part: "Home Waypoint 2", then 3,
        // and so on.
        for (int suffix = 2; used.contains(description); suffix++) {
            description = base + " " + suffix;
        }
        used.add(description);
        return description;
    }

    static String shortId(String id) {
        String normalized = sanitizeId(id);
        return normalized.length() > 8 ? normalized.substring(0, 8) : normalized;
    }

    static String sanitizeId(String id) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < id.length(); i++) {
            char c = Character.toLowerCase(id.charAt(i));
            result.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ? c : '_');
        }
        // An empty id yields "preset"; other characters outside a–z and 0–9 become underscores.
        return result.isEmpty() ? "preset" : result.toString();
    }
}
