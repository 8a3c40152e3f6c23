/*
 * Defines the built-in tag ids, all sharing the "builtin:" prefix, and decides which tags a
 * waypoint carries. Built-in tags are computed from waypoint type, display mode and feature
 * switches in matchesBuiltin, while ids without the prefix are custom tags checked against the
 * waypoint's own tag list. The death and hoplite tags are gated by config switches through
 * isFeatureTagEnabled. The menu filter list, the full id list and display names join these
 * built-ins with WwConfig.customTags and names from WwTagRegistry.
 */
package com.rennotec.client;

import com.rennotec.rennoTecClient;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class WwTags {
	private WwTags() {}

	public static final String PREFIX_BUILTIN = "builtin:";
	public static final String BUILTIN_CLUMPS = "builtin:clumps";
	public static final String BUILTIN_NORMAL_WAYPOINTS = "builtin:normal-waypoints";
	public static final String BUILTIN_LABEL_ONLY = "builtin:label-only";
	public static final String BUILTIN_BLOCK_ONLY = "builtin:block-only";

	public static final String BUILTIN_HIDDEN = "builtin:hidden";

	public static final String BUILTIN_DEATH_WAYPOINTS = "builtin:death-waypoints";
	public static final String BUILTIN_HOPLITE = "builtin:hoplite";
	
	/**
	 * Every built-in id; allTagIds starts from this list and keeps its order.
	 */
	public static final List<String> BUILTIN_TAG_IDS = List.of(
		BUILTIN_NORMAL_WAYPOINTS,
		BUILTIN_CLUMPS,
		BUILTIN_LABEL_ONLY,
		BUILTIN_BLOCK_ONLY,
		BUILTIN_HIDDEN,
		BUILTIN_DEATH_WAYPOINTS,
		BUILTIN_HOPLITE
	);

	/**
	 * Same as BUILTIN_TAG_IDS without hidden; these are the tags autoTagsForWaypoint derives,
	 * while hidden is matched only through matches() with its group lookup.
	 */
	public static final List<String> AUTO_BUILTIN_TAG_IDS = List.of(
		BUILTIN_NORMAL_WAYPOINTS,
		BUILTIN_CLUMPS,
		BUILTIN_LABEL_ONLY,
		BUILTIN_BLOCK_ONLY,
		BUILTIN_DEATH_WAYPOINTS,
		BUILTIN_HOPLITE
	);

	/**
	 * Only the death and hoplite tags have switches; a null config counts as enabled, and every
	 * other id, custom ones included, is reported enabled.
	 */
	public static boolean isFeatureTagEnabled(WwConfig cfg, String tagId) {
		if (tagId == null) return false;
		if (tagId.equals(BUILTIN_DEATH_WAYPOINTS)) return cfg == null || cfg.deathWaypoints;
		if (tagId.equals(BUILTIN_HOPLITE)) return cfg == null || cfg.hopliteEnabled;
		return true;
	}

	public static boolean isBuiltinTag(String tagId) {
		return tagId != null && tagId.startsWith(PREFIX_BUILTIN);
	}

	/**
	 * Hidden matches an explicit hidden tag, a HIDDEN display mode, or a group (found through the
	 * waypoint manager) that is itself tagged or displayed hidden. Any exception during the group
	 * lookup is swallowed and treated as not hidden. Other prefixed ids go to matchesBuiltin;
	 * anything else is a custom tag id.
	 */
	public static boolean matches(Waypoint waypoint, String tagId) {
		if (waypoint == null || tagId == null || tagId.isBlank()) return false;
		if (tagId.equals(BUILTIN_HIDDEN)) {
			if (waypoint.hasCustomTagId(BUILTIN_HIDDEN)) return true;
			if (waypoint.getDisplayMode() == Waypoint.DisplayMode.HIDDEN) return true;
			try {
				WaypointManager wm = rennoTecClient.waypointManager;
				if (wm == null) return false;
				String groupId = wm.getGroupIdForWaypoint(waypoint.getId());
				if (groupId == null) return false;
				Waypoint group = wm.getById(groupId);
				return group != null && (group.hasCustomTagId(BUILTIN_HIDDEN) || group.getDisplayMode() == Waypoint.DisplayMode.HIDDEN);
			} catch (Throwable ignored) {
				return false;
			}
		}
		if (!isBuiltinTag(tagId)) return waypoint.hasCustomTagId(tagId);
		return matchesBuiltin(waypoint, tagId);
	}

	/**
	 * Unknown prefixed ids, hidden included, return false here.
	 */
	private static boolean matchesBuiltin(Waypoint waypoint, String tagId) {
		if (tagId.equals(BUILTIN_CLUMPS)) return waypoint.getType() == Waypoint.Type.CLUMP;
		if (tagId.equals(BUILTIN_NORMAL_WAYPOINTS)) return waypoint.getType() == Waypoint.Type.NORMAL;
		if (tagId.equals(BUILTIN_LABEL_ONLY)) return waypoint.getDisplayMode() == Waypoint.DisplayMode.LABEL_ONLY;
		if (tagId.equals(BUILTIN_BLOCK_ONLY)) return waypoint.getDisplayMode() == Waypoint.DisplayMode.BLOCK_ONLY;
		if (tagId.equals(BUILTIN_DEATH_WAYPOINTS)) {
			// Reads the global config on each call; with the switch off no waypoint matches, even
			// a real death waypoint.
			if (!isFeatureTagEnabled(rennoTecClient.getConfig(), tagId)) return false;
			return waypoint.isDeathWaypoint();
		}
		if (tagId.equals(BUILTIN_HOPLITE)) {
			if (!isFeatureTagEnabled(rennoTecClient.getConfig(), tagId)) return false;
			// Hoplite covers both auto supply drops and waypoints that
			// rennoTecClient.isAutoPickWaypoint accepts.
			return waypoint.isAutoSupplyDrop() || rennoTecClient.isAutoPickWaypoint(waypoint);
		}
		return false;
	}

	/**
	 * Result follows AUTO_BUILTIN_TAG_IDS order, e.g. a normal waypoint in label-only mode yields
	 * [builtin:normal-waypoints, builtin:label-only].
	 */
	public static List<String> autoTagsForWaypoint(Waypoint waypoint) {
		if (waypoint == null) return List.of();
		List<String> out = new ArrayList<>();
		WwConfig cfg = rennoTecClient.getConfig();
		for (String id : AUTO_BUILTIN_TAG_IDS) {
			if (!isFeatureTagEnabled(cfg, id)) continue;
			if (!matchesBuiltin(waypoint, id)) continue;
			out.add(id);
		}
		return out;
	}

	/**
	 * Order: the four display built-ins, each included when the config is null or its show flag is
	 * set, then the gated death and hoplite tags, then hidden, then enabled custom tags in config
	 * order; custom entries with blank ids are skipped.
	 */
	public static List<String> tagFilterIdsForWaypointMenu(WwConfig cfg) {
		List<String> out = new ArrayList<>();
		if (cfg == null || cfg.showBuiltinTagSingle) out.add(BUILTIN_NORMAL_WAYPOINTS);
		if (cfg == null || cfg.showBuiltinTagClumps) out.add(BUILTIN_CLUMPS);
		if (cfg == null || cfg.showBuiltinTagLabelOnly) out.add(BUILTIN_LABEL_ONLY);
		if (cfg == null || cfg.showBuiltinTagBlockOnly) out.add(BUILTIN_BLOCK_ONLY);
		if (isFeatureTagEnabled(cfg, BUILTIN_DEATH_WAYPOINTS)) out.add(BUILTIN_DEATH_WAYPOINTS);
		if (isFeatureTagEnabled(cfg, BUILTIN_HOPLITE)) out.add(BUILTIN_HOPLITE);

		// Hidden is always offered as a filter.
		out.add(BUILTIN_HIDDEN);

		if (cfg != null && cfg.customTags != null) {
			for (WwConfig.CustomTag t : cfg.customTags) {
				if (t == null) continue;
				if (t.id == null || t.id.isBlank()) continue;
				if (!t.enabled) continue;
				out.add(t.id);
			}
		}
		return out;
	}

	/**
	 * All built-ins regardless of flags, plus every custom tag with a non-blank id, enabled or
	 * not.
	 */
	public static List<String> allTagIds(WwConfig cfg) {
		List<String> out = new ArrayList<>(BUILTIN_TAG_IDS);
		if (cfg != null && cfg.customTags != null) {
			for (WwConfig.CustomTag t : cfg.customTags) {
				if (t == null) continue;
				if (t.id == null || t.id.isBlank()) continue;
				out.add(t.id);
			}
		}
		return out;
	}

	/**
	 * Known built-ins get fixed labels, an unknown "builtin:" id is shown raw, and custom ids
	 * resolve through the registry, falling back to "(missing tag)" once the tag is deleted or has
	 * no name.
	 */
	public static String displayName(WwConfig cfg, String tagId) {
		if (tagId == null || tagId.isBlank()) return "";
		if (tagId.equals(BUILTIN_CLUMPS)) return "Clumps";
		if (tagId.equals(BUILTIN_NORMAL_WAYPOINTS)) return "Single";
		if (tagId.equals(BUILTIN_LABEL_ONLY)) return "Label Only";
		if (tagId.equals(BUILTIN_BLOCK_ONLY)) return "Block Only";
		if (tagId.equals(BUILTIN_HIDDEN)) return "Hidden";
		if (tagId.equals(BUILTIN_DEATH_WAYPOINTS)) return "Deaths";
		if (tagId.equals(BUILTIN_HOPLITE)) return "Hoplite";
		if (isBuiltinTag(tagId)) return tagId;
		String name = WwTagRegistry.nameForId(cfg, tagId);
		return (name == null || name.isBlank()) ? "(missing tag)" : name;
	}
}
