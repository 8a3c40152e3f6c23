package com.rennotec.client.label.compose;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Data class for the text content (waypoint name or a literal string). */
@Environment(EnvType.CLIENT)
public class TextElement {
    /** Defines the source of the text element output. */
    @Environment(EnvType.CLIENT)
    public enum Source { WAYPOINT_NAME, LITERAL }

    public boolean visible = true;
    public boolean hideWhenNear = false;
    public boolean showOnlyWhenFacing = false;
    /**
     * Defaults to the waypoint's name. literalText only matters when the source is set to LITERAL.
     */
    public Source source = Source.WAYPOINT_NAME;
    /**
     * Starts empty, not null. preserveSourcedFields assigns the source's value as-is.
     */
    public String literalText = "";
    public float offsetX = 0.0f;
    public float offsetY = 0.0f;
    public float scale = 1.0f;
    public ElementStyle style = new ElementStyle();
    public AngleVisibility angleVisibility = new AngleVisibility();
}
