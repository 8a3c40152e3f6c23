package com.rennotec.client.label.compose;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Per-element visibility gating based on viewing angle, with a hide angle and a
 * fade angle in degrees.
 */
@Environment(EnvType.CLIENT)
public class AngleVisibility {

    /**
     * Off by default; both angle limits below are in degrees.
     */
    public boolean enabled = false;

    public float hideAngleDeg = 90.0f;

    public float fadeAngleDeg = 60.0f;

}
