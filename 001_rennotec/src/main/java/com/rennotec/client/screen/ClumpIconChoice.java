package com.rennotec.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Immutable result of an icon pick: the chosen id and whether the current icon already appeared
 * among the members.
 */
@Environment(EnvType.CLIENT)
final class ClumpIconChoice {
    final String iconId;
    final boolean containsCurrent;

    ClumpIconChoice(String iconId, boolean containsCurrent) {
        this.iconId = iconId;
        this.containsCurrent = containsCurrent;
    }
}
