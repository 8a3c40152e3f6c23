/*
 * Single-method hook that receives a mouse button event and drag deltas.
 */
package com.rennotec.client.screen;

import net.minecraft.client.input.MouseButtonEvent;

interface WaypointMouseDragFallback {
    boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY);
}
