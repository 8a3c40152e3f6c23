/*
 * Holds the rules DeathWaypointRuntime applies to a manager's list: which waypoints count as
 * deaths, how many are kept, how they are hidden and unhidden, and how they are named and styled.
 * Each mutating method returns whether it changed anything so callers can decide whether to save.
 * Names come from a config template with <status> and <#> placeholders.
 */
package com.rennotec.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class DeathWaypointService {
    public static final int COLOR = 0xC8C8C8;
    public static final String LATEST_NAME = "☠ Latest Death";
    public static final String OLD_NAME = "☠ Old Death";
    private static final String DEFAULT_NAME_TEMPLATE = "☠ <status> Death";

    private DeathWaypointService() {
    }

    /**
     * A normal waypoint counts if it is flagged as a death waypoint, or if its name equals either
     * fixed default name even without the flag.
     */
    public static boolean isDeathWaypointLike(Waypoint waypoint) {
        if (waypoint == null || waypoint.getType() != Waypoint.Type.NORMAL) {
            return false;
        }
        if (waypoint.isDeathWaypoint()) {
            return true;
        }
        String name = waypoint.getName();
        return LATEST_NAME.equals(name) || OLD_NAME.equals(name);
    }

    /**
     * A missing config or a value of zero or below gives 8; other values clamp to 1..32, so 50
     * becomes 32.
     */
    public static int limit(ModConfig config) {
        int value = config != null ? config.deathWaypointLimit : 8;
        if (value <= 0) {
            return 8;
        }
        return Math.max(1, Math.min(32, value));
    }

    /**
     * The latest-named death nearest the end of the list is kept first, then the rest are filled
     * from the end backwards. For example, with limit 3 and deaths A, B, C, D, E where B is
     * latest, B, E and D are kept while A and C are removed.
     */
    public static boolean trimToLimit(WaypointManager manager, int limit) {
        if (manager == null) {
            return false;
        }
        List<Waypoint> internal = manager.getInternal();
        if (internal == null || internal.isEmpty()) {
            return false;
        }
        int capped = Math.max(1, Math.min(32, limit));
        ArrayList<Waypoint> deaths = new ArrayList<>();
        for (Waypoint waypoint : internal) {
            if (isDeathWaypointLike(waypoint)) {
                deaths.add(waypoint);
            }
        }
        if (deaths.size() <= capped) {
            return false;
        }

        Waypoint latest = null;
        for (int i = deaths.size() - 1; i >= 0; i--) {
            Waypoint waypoint = deaths.get(i);
            if (waypoint == null) {
                continue;
            }
            // Passing null config matches only the default-template name here.
            if (isLatestName(waypoint.getName(), null)) {
                latest = waypoint;
                break;
            }
        }
        // Without a latest-named waypoint, the last death in list order is kept as the latest.
        if (latest == null) {
            latest = deaths.get(deaths.size() - 1);
        }

        LinkedHashSet<String> keepIds = new LinkedHashSet<>();
        if (latest != null) {
            keepIds.add(latest.getId());
        }
        for (int i = deaths.size() - 1; i >= 0 && keepIds.size() < capped; i--) {
            Waypoint waypoint = deaths.get(i);
            if (waypoint == null) {
                continue;
            }
            keepIds.add(waypoint.getId());
        }

        boolean changed = false;
        for (Waypoint waypoint : deaths) {
            if (waypoint == null) {
                continue;
            }
            if (keepIds.contains(waypoint.getId())) {
                continue;
            }
            manager.removeWaypoint(waypoint);
            changed = true;
        }
        return changed;
    }

    /**
     * Mutates autoHiddenIds in place: disabling adds the ids of waypoints it hides, and enabling
     * removes each recorded id it meets, whether or not that waypoint was still hidden.
     */
    public static boolean updateVisibility(WaypointManager manager, boolean enabled, LinkedHashSet<String> autoHiddenIds) {
        if (manager == null) {
            return false;
        }
        List<Waypoint> internal = manager.getInternal();
        if (internal == null || internal.isEmpty()) {
            return false;
        }
        boolean changed = false;
        for (Waypoint waypoint : internal) {
            if (!isDeathWaypointLike(waypoint)) {
                continue;
            }
            String id = waypoint.getId();
            if (!enabled) {
                if (!waypoint.isHidden()) {
                    waypoint.setHidden(true);
                    changed = true;
                    if (id != null && !id.isBlank()) {
                        autoHiddenIds.add(id);
                    }
                }
                continue;
            }

            if (id != null && !id.isBlank() && autoHiddenIds.contains(id)) {
                if (waypoint.isHidden()) {
                    waypoint.setHidden(false);
                    changed = true;
                }
                autoHiddenIds.remove(id);
            }
        }
        return changed;
    }

    /**
     * Flags every death-like waypoint and numbers them from 2 upward in list order. With template
     * "<status> <#>", three deaths become "Old 2", "Old 3" and "Old 4"; the default template has
     * no <#>, so all of them share one old name.
     */
    public static boolean renameExistingToOld(WaypointManager manager, ModConfig config) {
        if (manager == null) {
            return false;
        }
        List<Waypoint> internal = manager.getInternal();
        if (internal == null || internal.isEmpty()) {
            return false;
        }
        boolean changed = false;
        int deathNumber = 2;
        for (Waypoint waypoint : internal) {
            if (!isDeathWaypointLike(waypoint)) {
                continue;
            }
            if (!waypoint.isDeathWaypoint()) {
                waypoint.setDeathWaypoint(true);
                changed = true;
            }
            String oldName = displayName(config, "Old", deathNumber++);
            if (!oldName.equals(waypoint.getName())) {
                waypoint.setName(oldName);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Accepts the fixed default name as well as the name built from the current template.
     */
    public static boolean isLatestName(String name, ModConfig config) {
        return LATEST_NAME.equals(name) || displayName(config, "Latest", 1).equals(name);
    }

    /**
     * A blank template falls back to the default, a blank status becomes "Death" and numbers below
     * 1 become 1; template "<status> #<#>" with "Latest" and 1 gives "Latest #1".
     */
    public static String displayName(ModConfig config, String status, int number) {
        ModConfig.HopliteAppearance appearance = config != null ? config.deathWaypointAppearance : null;
        String template = appearance != null ? appearance.waypointName : null;
        if (template == null || template.isBlank()) {
            template = DEFAULT_NAME_TEMPLATE;
        }
        String resolvedStatus = status != null && !status.isBlank() ? status : "Death";
        int resolvedNumber = Math.max(1, number);
        return template
                .replace("<status>", resolvedStatus)
                .replace("<#>", Integer.toString(resolvedNumber));
    }

    /**
     * True when the config or its setting is missing.
     */
    public static boolean deleteOnArrivalDefault(ModConfig config) {
        return config == null
                || config.deathWaypointDeleteOnArrivalDefault == null
                || config.deathWaypointDeleteOnArrivalDefault;
    }

    public static void applyStyle(Waypoint waypoint, String name, ModConfig config) {
        if (waypoint == null) {
            return;
        }
        if (name != null) {
            waypoint.setName(name);
        }
        waypoint.setDeathWaypoint(true);
        // Writes the current config default as the waypoint's own delete-on-arrival override.
        waypoint.setDeleteOnArrivalOverride(deleteOnArrivalDefault(config));

        // A missing config falls back to the built-in default appearance, and the fixed overrides
        // below are applied on top of it.
        ModConfig.HopliteAppearance appearance = config != null
                ? config.deathWaypointAppearance
                : ModConfig.defaultDeathWaypointAppearance();
        HopliteWaypointStyle.apply(waypoint, appearance, true);
        // Death waypoints show only their label: no model, no see-through, no fill or outline.
        waypoint.setDisplayMode(Waypoint.DisplayMode.LABEL_ONLY);
        waypoint.setRenderThroughWallsOverride(Boolean.FALSE);
        waypoint.setFillOpacityPercentOverride(0);
        waypoint.setOutlineOpacityPercentOverride(0);
    }
}
