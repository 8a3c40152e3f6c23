/*
 * Single-method hook that receives a mouse button event and a double-click flag.
 */
package com.rennotec.client.screen;

import net.minecraft.client.input.MouseButtonEvent;

interface WaypointMouseClickFallback {
    boolean mouseClicked(MouseButtonEvent event, boolean doubleClick);
}
