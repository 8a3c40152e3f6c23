/*
 * Builds the text and chat Components shown by the waypoint list screen: dropdown captions, the
 * breadcrumb trail for the navigation stack, icon captions, and labels for values that can be left
 * at default or overridden. Three dropdown and toggle helpers hand off to WaypointListStyleStatus,
 * WaypointListIconDropdownModel and WaypointListRules, and the rest format directly. The class
 * holds no state and every method is static. Number labels format with Locale.ROOT, so the decimal
 * separator does not change with the player's locale.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointIcons;
import com.rennotec.client.WaypointManager;
import com.rennotec.client.WaypointMenuNavigation;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.preset.LabelPreset;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

final class WaypointListDisplayText {

	private WaypointListDisplayText() {
	}

	static String labelPresetDropdownText(LabelPreset preset, String currentStatus) {
		return WaypointListStyleStatus.dropdownText(preset, currentStatus);
	}

	static String blockIconDropdownLabel(String iconId,
	                                   String multipleDropdownId,
	                                   String defaultDropdownId,
	                                   Supplier<String> defaultPreviewIconId,
	                                   String fallbackIconId) {
		return WaypointListIconDropdownModel.blockLabel(iconId,
				multipleDropdownId,
				defaultDropdownId,
				defaultPreviewIconId,
				fallbackIconId);
	}

	static String customIconDropdownLabel(String name, String multipleDropdownId) {
		return WaypointListIconDropdownModel.customLabel(name, multipleDropdownId);
	}

	/**
	 * Starts with "All Waypoints" and appends " > label" for each stack entry, skipping entries
	 * with a null id. For example, a stack of a folder named "Base" and an unnamed clump at 10,
	 * 64, -5 gives "All Waypoints > Base > (10, 64, -5)". For a dynamic-Y waypoint, the Y slot
	 * shows its dynamic label instead of a number.
	 */
	static String navigationCrumbText(WaypointMenuNavigation.State nav, WaypointManager manager) {
		if (nav == null || nav.stack().isEmpty()) {
			return "All Waypoints";
		}
		StringBuilder sb = new StringBuilder("All Waypoints");
		for (WaypointMenuNavigation.Entry entry : nav.stack()) {
			if (entry == null || entry.id() == null) {
				continue;
			}
			Waypoint waypoint = manager.getById(entry.id());
			String label = null;
			if (waypoint != null) {
				// A null name counts as empty, so unnamed and whitespace-only names both fall
				// through to the type-based fallback below.
				label = waypoint.getName() != null ? waypoint.getName().trim() : "";
				if (label.isBlank()) {
					if (waypoint.getType() == Waypoint.Type.NORMAL || waypoint.getType() == Waypoint.Type.CLUMP) {
						label = "("
								+ waypoint.getX()
								+ ", "
								+ (waypoint.isDynamicY() ? waypoint.getDynamicYLabel() : Integer.toString(waypoint.getY()))
								+ ", "
								+ waypoint.getZ()
								+ ")";
					} else if (waypoint.getType() == Waypoint.Type.FOLDER) {
						label = "Folder";
					} else if (waypoint.getType() == Waypoint.Type.GROUP) {
						label = "Group";
					} else {
						// Any other waypoint type shows the navigation entry's scope type name
						// instead.
						label = entry.type().name();
					}
				}
			}
			// Also covers an id that the manager no longer resolves: label is still null there, so
			// the entry's scope type name is shown.
			if (label == null || label.isBlank()) {
				label = entry.type().name();
			}
			sb.append(" > ").append(label);
		}
		return sb.toString();
	}

	static Component iconLabel(String iconId) {
		String iconName = WaypointIcons.displayName(iconId);
		return Component.literal("Icon: " + iconName);
	}

	/**
	 * A null icon gives a plain "Icon". A block icon with a blank id shows defaultIconId's display
	 * name. A custom icon shows its file name, or "(none)" if that is blank. Any other source
	 * shows the initial text.
	 */
	static Component quickIconValueLabel(IconElement icon, String initial, String defaultIconId) {
		if (icon == null) {
			return Component.literal("Icon");
		}
		if (icon.source == IconElement.Source.BLOCK) {
			String iconId = icon.iconId != null && !icon.iconId.isBlank() ? icon.iconId : defaultIconId;
			return Component.literal("Block: " + WaypointIcons.displayName(iconId));
		}
		if (icon.source == IconElement.Source.CUSTOM) {
			String name = icon.customIconFile != null && !icon.customIconFile.isBlank() ? icon.customIconFile : "(none)";
			return Component.literal(name);
		}
		return Component.literal("Initial: " + initial);
	}

	static Component onOffLabel(String prefix, boolean enabled) {
		return WaypointListRules.onOffLabel(prefix, enabled);
	}

	/**
	 * Shows whichever value is in effect, rounded to a whole number: for example, an override of
	 * 12.6 shows "13".
	 */
	static Component groupCollapseDistanceLabel(float global, float value, boolean overridden) {
		if (!overridden) {
			return Component.literal(String.format(java.util.Locale.ROOT, "%.0f", global));
		}
		return Component.literal(String.format(java.util.Locale.ROOT, "%.0f", value));
	}

	/**
	 * Values show to one decimal place. The non-overridden case is marked as the default, for
	 * example a global of 2.0 gives "Outline Thickness: Default (2.0)".
	 */
	static Component outlineThicknessLabel(float global, float value, boolean overridden) {
		if (!overridden) {
			return Component.literal(String.format(java.util.Locale.ROOT, "Outline Thickness: Default (%.1f)", global));
		}
		return Component.literal(String.format(java.util.Locale.ROOT, "Outline Thickness: %.1f", value));
	}

	static Component labelScaleOverrideLabel(float global, float value, boolean overridden) {
		if (!overridden) {
			return Component.literal(String.format(java.util.Locale.ROOT, "Label Scale: Default (%.1f)", global));
		}
		return Component.literal(String.format(java.util.Locale.ROOT, "Label Scale: %.1f", value));
	}
}
