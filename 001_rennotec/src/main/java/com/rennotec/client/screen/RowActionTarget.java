package com.rennotec.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A clickable row region and the action a click on it runs. */
@Environment(EnvType.CLIENT)
record RowActionTarget(int x, int y, int w, int h, Runnable action) {}
