/*
 * Single-method hook that receives a mouse button release event.
 */
package com.rennotec.client.screen;

import net.minecraft.client.input.MouseButtonEvent;

interface WaypointMouseReleaseFallback {
    boolean mouseReleased(MouseButtonEvent event);
}
