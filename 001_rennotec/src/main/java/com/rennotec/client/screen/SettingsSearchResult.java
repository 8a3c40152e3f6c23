/*
 * Pairs a search entry with the score used to rank it.
 */
package com.rennotec.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
record SettingsSearchResult(SettingsSearchEntry entry, int score) {
}
