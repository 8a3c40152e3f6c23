/*
 * Holds mutable settings for a label's icon: which source supplies it, its placement offsets and
 * scale, and its own style and angle-visibility objects, each created fresh per instance.
 */
package com.rennotec.client.label.compose;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Icon element — block/first-letter/custom source plus visual styling. */
@Environment(EnvType.CLIENT)
public class IconElement {

    public boolean visible = true;

    public boolean hideWhenNear = false;

    public boolean showOnlyWhenFacing = false;

    public Source source = Source.FIRST_LETTER;
    /** Registry id, e.g. "minecraft:grass_block". */
    public String iconId = "minecraft:grass_block";

    /**
     * Empty by default, and this class does no check that any file it names exists.
     */
    public String customIconFile = "";

    public boolean capitalizeInitial = true;

    public boolean squareBackground = true;

    public float offsetX = 0.0f;
    public float offsetY = 0.0f;
    public float scale = 1.0f;

    public ElementStyle style = new ElementStyle();
    public AngleVisibility angleVisibility = new AngleVisibility();

    @Environment(EnvType.CLIENT)
    public enum Source {
        BLOCK,
        FIRST_LETTER,
        CUSTOM
    }
}
