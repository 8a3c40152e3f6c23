/*
 * Default wheel handling that the settings scroll handler calls when no settings area takes the
 * event.
 */
package com.rennotec.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
interface SettingsScrollFallback {
    boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY);
}
