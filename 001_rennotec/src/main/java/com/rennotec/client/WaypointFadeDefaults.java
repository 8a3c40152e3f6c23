package com.rennotec.client;

/**
 * Default label fade distances for special waypoint kinds.
 */
public final class WaypointFadeDefaults {
    /** Far and near distances, in blocks, used for Hoplite supply drops. */
    public static final double HOPLITE_SUPPLY_LABEL_FADE_START_BLOCKS = 15.0D;
    /**
     * In each pair, start is the farther distance and is larger than end, matching the order
     * WaypointDefaultsService enforces.
     */
    public static final double HOPLITE_SUPPLY_LABEL_FADE_END_BLOCKS = 10.0D;

    /** Far and near distances, in blocks, used for Hoplite auto-pick waypoints. */
    public static final double HOPLITE_AUTO_PICK_LABEL_FADE_START_BLOCKS = 3.0D;
    public static final double HOPLITE_AUTO_PICK_LABEL_FADE_END_BLOCKS = 1.5D;

    /** Far and near distances, in blocks, used for death waypoints. */
    public static final double DEATH_LABEL_FADE_START_BLOCKS = 7.5D;
    public static final double DEATH_LABEL_FADE_END_BLOCKS = 5.0D;

    private WaypointFadeDefaults() {
    }
}
