package com.rennotec.client.label.compose;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Composition of every label element's settings, with the order of its layers.
 */
@Environment(EnvType.CLIENT)
public class LabelComposition {

    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * New objects take the current version; a stored composition may carry another number.
     */
    public int schemaVersion = CURRENT_SCHEMA_VERSION;

    /** Layer order by element kind, e.g. {@code ["icon", "text", "distance", "shape"]}. */
    public List<String> layerOrder = new ArrayList<>(List.of("icon", "text", "distance", "shape"));

    /**
     * All elements start null until assigned.
     */
    public IconElement icon = null;
    public TextElement text = null;
    public DistanceElement distance = null;
    public ShapeElement shape = null;

    /** Offset for the whole group. */
    public float groupOffsetX = 0.0f;
    public float groupOffsetY = 0.0f;

    /** Returns the element for the passed {@code kind} or null. */
    public Object elementForKind(String kind) {
        // A null kind throws NullPointerException here; an unknown kind returns null.
        return switch (kind) {
            case "icon" -> icon;
            case "text" -> text;
            case "distance" -> distance;
            case "shape" -> shape;
            default -> null;
        };
    }

    /** True if any element listed in the layer order has {@code visible = true}. */
    public boolean hasAnyVisible() {
        // Only kinds in layerOrder count: an element absent from the order is ignored, and an
        // empty order returns false.
        for (String kind : layerOrder) {
            Object el = elementForKind(kind);
            // A null or unknown element fails every instanceof test and is skipped.
            if (el instanceof IconElement ie && ie.visible) return true;
            if (el instanceof TextElement te && te.visible) return true;
            if (el instanceof DistanceElement de && de.visible) return true;
            if (el instanceof ShapeElement se && se.visible) return true;
        }
        return false;
    }
}
