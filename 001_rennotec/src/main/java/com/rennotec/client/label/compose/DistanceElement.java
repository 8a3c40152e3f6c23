package com.rennotec.client.label.compose;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Distance display with shortening, near-fade, and angle-based visibility. */
@Environment(EnvType.CLIENT)
public class DistanceElement {
    public boolean visible = true;

    public boolean hideWhenNear = true;

    public boolean showOnlyWhenFacing = false;

    public boolean alwaysShow = true;

    public boolean shortenDistance = true;

    /** Distance in blocks used for fading out when near. */
    public int nearFadeBlocks = 20;

    /**
     * Offsets default to no shift and scale to 1.0.
     */
    public float offsetX = 0.0f;
    public float offsetY = 0.0f;
    public float scale = 1.0f;

    /**
     * Each element starts with its own style and angle objects rather than shared defaults.
     */
    public ElementStyle style = new ElementStyle();
    public AngleVisibility angleVisibility = new AngleVisibility();

}
