/*
 * Names the navigation group that a pill press belongs to.
 */
package com.rennotec.client.screen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
enum SettingsPillGroup {
	NONE,
	SIDEBAR,
	PRIMARY_TAB,
	SECONDARY_TAB
}
