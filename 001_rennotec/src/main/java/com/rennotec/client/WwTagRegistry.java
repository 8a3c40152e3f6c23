/*
 * Manages the user-defined tag list held in WwConfig.customTags: lookup by id, case-insensitive
 * name checks, creation with random UUID ids, an enabled flag, rename, delete and a sanitize pass.
 * Names go through normalizeName (trimmed, whitespace runs collapsed) before they are compared or
 * stored, so "  Ore   Veins " and "ore veins" count as the same name. tags() replaces a null list
 * with an empty one, and each mutator works on that live list or on its tag objects, so callers
 * see changes directly in the config; nothing here saves them.
 */
package com.rennotec.client;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class WwTagRegistry {
	private WwTagRegistry() {}

	/**
	 * Returns the live list, not a copy, storing a new empty list first if the config had none; a
	 * null config yields an immutable empty list.
	 */
	public static List<WwConfig.CustomTag> tags(WwConfig cfg) {
		if (cfg == null) return List.of();
		if (cfg.customTags == null) cfg.customTags = new ArrayList<>();
		return cfg.customTags;
	}

	/**
	 * Linear scan where the first entry with an exactly equal id wins, so duplicate ids resolve to
	 * the earliest one; blank ids match nothing.
	 */
	public static WwConfig.CustomTag getById(WwConfig cfg, String id) {
		if (cfg == null || id == null || id.isBlank()) return null;
		for (WwConfig.CustomTag t : tags(cfg)) {
			if (t == null) continue;
			if (id.equals(t.id)) return t;
		}
		return null;
	}

	/**
	 * Returns "" rather than null for an unknown id or a blank name; WwTags.displayName turns that
	 * into "(missing tag)".
	 */
	public static String nameForId(WwConfig cfg, String id) {
		WwConfig.CustomTag t = getById(cfg, id);
		if (t == null || t.name == null || t.name.isBlank()) return "";
		return t.name;
	}

	public static boolean existsById(WwConfig cfg, String id) {
		return getById(cfg, id) != null;
	}

	/**
	 * Compares normalized names ignoring case; null entries normalize to "" and are skipped.
	 */
	public static boolean existsByName(WwConfig cfg, String name) {
		String n = normalizeName(name);
		if (n.isEmpty()) return false;
		for (WwConfig.CustomTag t : tags(cfg)) {
			String tn = normalizeName(t != null ? t.name : null);
			if (tn.isEmpty()) continue;
			if (tn.equalsIgnoreCase(n)) return true;
		}
		return false;
	}

	/**
	 * Idempotent by name: if the normalized name already exists ignoring case, the existing tag's
	 * id comes back and nothing is added, e.g. create("Ores") then create(" ores ") both return
	 * the first id. New tags start enabled, and null is returned only for a blank name.
	 */
	public static String create(WwConfig cfg, String name) {
		String n = normalizeName(name);
		if (n.isEmpty()) return null;
		for (WwConfig.CustomTag t : tags(cfg)) {
			if (t == null) continue;
			String tn = normalizeName(t.name);
			if (tn.isEmpty()) continue;
			if (tn.equalsIgnoreCase(n)) return t.id;
		}

		WwConfig.CustomTag tag = new WwConfig.CustomTag();
		tag.id = UUID.randomUUID().toString();
		tag.name = n;
		tag.enabled = true;
		tags(cfg).add(tag);
		return tag.id;
	}

	public static boolean setEnabled(WwConfig cfg, String id, boolean enabled) {
		WwConfig.CustomTag tag = getById(cfg, id);
		if (tag == null) return false;
		tag.enabled = enabled;
		return true;
	}

	/**
	 * Fails for an unknown id, a blank new name, or a name another tag already holds ignoring
	 * case; the tag itself is skipped, so changing only the casing of its own name succeeds.
	 */
	public static boolean rename(WwConfig cfg, String id, String newName) {
		WwConfig.CustomTag tag = getById(cfg, id);
		if (tag == null) return false;
		String n = normalizeName(newName);
		if (n.isEmpty()) return false;
		for (WwConfig.CustomTag t : tags(cfg)) {
			if (t == null || t.id == null) continue;
			if (t.id.equals(id)) continue;
			String tn = normalizeName(t.name);
			if (tn.isEmpty()) continue;
			if (tn.equalsIgnoreCase(n)) return false;
		}
		tag.name = n;
		return true;
	}

	/**
	 * Removes every entry carrying that id and reports whether any was removed.
	 */
	public static boolean delete(WwConfig cfg, String id) {
		if (cfg == null || id == null || id.isBlank()) return false;
		return tags(cfg).removeIf(t -> t != null && id.equals(t.id));
	}

	/**
	 * Drops null entries, entries with a blank id or name, and later duplicates by trimmed id or
	 * by lowercased name, keeping the first occurrence; survivors get the trimmed id and
	 * normalized name written back. The existing list is refilled in place, so references to it
	 * stay valid.
	 */
	public static void sanitize(WwConfig cfg) {
		if (cfg == null) return;
		if (cfg.customTags == null) {
			cfg.customTags = new ArrayList<>();
			return;
		}

		Set<String> seenIds = new HashSet<>();
		Set<String> seenNamesLower = new HashSet<>();
		List<WwConfig.CustomTag> cleaned = new ArrayList<>();
		for (WwConfig.CustomTag t : cfg.customTags) {
			if (t == null) continue;
			String id = t.id != null ? t.id.trim() : "";
			String name = normalizeName(t.name);
			if (id.isEmpty() || name.isEmpty()) continue;
			String lower = name.toLowerCase(Locale.ROOT);
			// The id check comes first: an entry rejected as a duplicate id never records its
			// name, so a later entry with that name can still be kept.
			if (!seenIds.add(id)) continue;
			if (!seenNamesLower.add(lower)) continue;
			t.id = id;
			t.name = name;
			cleaned.add(t);
		}
		cfg.customTags.clear();
		cfg.customTags.addAll(cleaned);
	}

	/**
	 * For example "  Ore \t Veins " becomes "Ore Veins"; null and all-whitespace input both give
	 * "".
	 */
	private static String normalizeName(String name) {
		if (name == null) return "";
		String trimmed = name.trim();
		if (trimmed.isEmpty()) return "";
		// Collapse runs of whitespace into single spaces.
		return trimmed.replaceAll("\\s+", " ");
	}
}
