/*
 * Client-only choice of details column: BLOCK, LABEL or FULL.
 */
package com.rennotec.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
enum DetailsColumn {
    BLOCK,
    LABEL,
    FULL
}
