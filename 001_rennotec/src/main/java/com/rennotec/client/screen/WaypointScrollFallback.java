/*
 * Declares one scroll callback that takes the pointer position and the horizontal and vertical
 * scroll amounts.
 */
package com.rennotec.client.screen;

interface WaypointScrollFallback {
    boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY);
}
