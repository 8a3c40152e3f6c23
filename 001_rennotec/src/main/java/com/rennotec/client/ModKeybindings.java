/*
 * Registers the mod's key mappings and keeps one create-waypoint mapping per saved label preset in
 * step with the preset store. register reads one saved key from options.txt, registers the core
 * mappings through the Fabric helper, then calls syncPresetCreateKeybindings, which adds a mapping
 * for each preset id not yet in presetCreateKeys. When the game options exist, preset mappings are
 * appended to their keyMappings array through the accessor mixin, so they can be added after
 * startup. reloadPresetCreateKeybindings removes the mappings of deleted presets from that array
 * before syncing. Each preset mapping's default key is looked up in options.txt under a per-id
 * name or a "Create … Waypoint" description.
 */
package com.rennotec.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;
import com.rennotec.client.mixin.OptionsKeyMappingsAccessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * All of the mod's keybindings, registered to the vanilla controls list under the mod's categories.
 *
 * <p>Preset quick-create bindings ({@link #presetCreateKeys()}) are added by
 * {@link #syncPresetCreateKeybindings()} for every preset that does not have one yet.
 */
public final class ModKeybindings {

    /**
     * Categories are registered when the class is first loaded. Core mappings go to KEY_CATEGORY
     * or KEY_CATEGORY_EXTRAS, and preset mappings go to KEY_CATEGORY_CREATE.
     */
    private static final KeyMapping.Category KEY_CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("rennotec", "rennotec"));

    private static final KeyMapping.Category KEY_CATEGORY_CREATE =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("rennotec", "create_waypoint"));

        private static final KeyMapping.Category KEY_CATEGORY_EXTRAS =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("rennotec", "extras"));

    private KeyMapping createWaypoint;

    private KeyMapping openWaypointMenu;
    private KeyMapping openWaypointSettings;
        private KeyMapping toggleSneak;
    private KeyMapping hideWaypoints;
    private KeyMapping clearUnlocked;
    private KeyMapping signGuiPopupToggle;
    /**
     * Maps preset id to its quick-create mapping in the order they were added. A key present here
     * means the preset is never given a second mapping by sync.
     */
    private final Map<String, KeyMapping> presetCreateKeys = new LinkedHashMap<>();
    /**
     * Default key for the default preset's mapping. register replaces it with the key stored for
     * key.rennotec.create_waypoint in options.txt, and keeps this value when there is no such line
     * or it can't be parsed.
     */
    private InputConstants.Key legacyCreateWaypointDefaultKey = InputConstants.Type.KEYBOARD.getOrCreate(17);

    /** Register the core keybindings. */
    public void register(int vanillaSneakOrder) {
        // This must run before syncPresetCreateKeybindings at the end of register, because
        // defaultCreateKeyForPreset reads this field for the default preset.
        legacyCreateWaypointDefaultKey = readOptionsKey("key.rennotec.create_waypoint", legacyCreateWaypointDefaultKey);

        this.openWaypointMenu = registerLoader(new KeyMapping(
            "key.rennotec.open_menu",
            InputConstants.Type.KEYBOARD,
            16,
            KEY_CATEGORY));

        this.openWaypointSettings = registerLoader(new KeyMapping(
            "key.rennotec.open_settings",
            InputConstants.Type.KEYBOARD,
            14,
            KEY_CATEGORY));

        this.toggleSneak = registerLoader(new KeyMapping(
            "key.rennotec.toggle_sneak",
            InputConstants.Type.KEYBOARD,
            InputConstants.UNKNOWN.getValue(),
            KEY_CATEGORY_EXTRAS));

        this.hideWaypoints = registerLoader(new KeyMapping(
            "key.rennotec.hide_waypoints",
            InputConstants.Type.KEYBOARD,
            InputConstants.UNKNOWN.getValue(),
            KEY_CATEGORY));

        this.clearUnlocked = registerLoader(new KeyMapping(
            "key.rennotec.clear_unlocked",
            InputConstants.Type.KEYBOARD,
            45,
            KEY_CATEGORY));

        this.signGuiPopupToggle = registerLoader(new KeyMapping(
            "key.rennotec.sign_gui_popup_toggle",
            InputConstants.Type.KEYBOARD,
            InputConstants.UNKNOWN.getValue(),
            KEY_CATEGORY_EXTRAS));

        // Preset mappings are created only after the core ones, so the first registrations of the
        // preset mappings happen once the preset store is loaded.
        syncPresetCreateKeybindings();
    }

    // ----- Accessors -----------------------------------------------------

    public KeyMapping createWaypoint() { return createWaypoint; }

    public KeyMapping openWaypointMenu() { return openWaypointMenu; }

    public KeyMapping openWaypointSettings() { return openWaypointSettings; }

    public KeyMapping toggleSneak() { return toggleSneak; }

    public KeyMapping hideWaypoints() { return hideWaypoints; }

    public KeyMapping clearUnlocked() { return clearUnlocked; }

    public KeyMapping signGuiPopupToggle() { return signGuiPopupToggle; }

    /**
     * Create one keybinding per saved preset so players can immediately create a waypoint
     * with a preset. Presets that already have a binding are skipped.
     */
    public void syncPresetCreateKeybindings() {
        LabelPresetStore.ensureLoaded();
        String defaultPresetId = LabelPresetStore.defaultPresetId();
        Map<String, Integer> nameCounts = presetNameCounts();
        // Starts with the names of the existing preset bindings, so a new description never
        // reuses one of them.
        Set<String> usedDescriptions = new HashSet<>();
        for (KeyMapping existing : presetCreateKeys.values()) usedDescriptions.add(existing.getName());

        // Presets with a null or blank id are skipped, as are ids that already have a mapping.
        // Calling sync repeatedly therefore only adds mappings for newly created presets.
        for (LabelPreset preset : LabelPresetStore.myPresets()) {
            if (preset == null || preset.id == null || preset.id.isBlank()) continue;
            if (presetCreateKeys.containsKey(preset.id)) continue;

            String description = createPresetKeyDescription(preset, nameCounts, usedDescriptions);
            InputConstants.Key defaultKey = defaultCreateKeyForPreset(preset, defaultPresetId,
                    legacyCreatePresetKeyDescription(preset, nameCounts));
            // registerKeyMapping may hand back an already registered mapping that has the same
            // name instead of this new one. It returns null when the mapping could not be added.
            KeyMapping mapping = registerKeyMapping(new KeyMapping(
                description,
                defaultKey.getType(),
                defaultKey.getValue(),
                KEY_CATEGORY_CREATE));

            // On null the preset stays without a mapping, and the next sync tries again.
            if (mapping != null) {
                presetCreateKeys.put(preset.id, mapping);
            }
        }
    }

    /**
     * Runs after the preset library was reloaded from disk: bindings of presets that are gone
     * leave the controls list, then every remaining preset gets its binding.
     */
    public void reloadPresetCreateKeybindings() {
        LabelPresetStore.ensureLoaded();
        // Blank ids are collected here too. A preset with a blank id never gets a mapping, so
        // including it has no effect on what is removed.
        Set<String> presetIds = new HashSet<>();
        for (LabelPreset preset : LabelPresetStore.myPresets()) {
            if (preset != null && preset.id != null) presetIds.add(preset.id);
        }
        List<KeyMapping> removed = new ArrayList<>();
        // Removes the entries of presets that no longer exist, and collects their mappings so they
        // can be taken out of the options array below.
        presetCreateKeys.entrySet().removeIf(entry -> {
            if (presetIds.contains(entry.getKey())) return false;
            removed.add(entry.getValue());
            return true;
        });
        Minecraft mc = Minecraft.getInstance();
        if (!removed.isEmpty() && mc != null && mc.options != null && mc.options.keyMappings != null) {
            // The options array is rebuilt without the removed mappings. resetMapping then
            // rebuilds the key lookup so the dropped mappings stop receiving presses.
            KeyMapping[] kept = Arrays.stream(mc.options.keyMappings)
                    .filter(mapping -> !removed.contains(mapping))
                    .toArray(KeyMapping[]::new);
            ((OptionsKeyMappingsAccessor) mc.options).rennotec$setKeyMappings(kept);
            KeyMapping.resetMapping();
        }
        // Runs even when nothing was removed, so presets that were added by the reload still get
        // their mappings.
        syncPresetCreateKeybindings();
    }

    /**
     * Returns null for a null or blank id, or for a preset that has no mapping yet.
     */
    public KeyMapping presetCreateKey(String presetId) {
        if (presetId == null || presetId.isBlank()) return null;
        return presetCreateKeys.get(presetId);
    }

    public Collection<Map.Entry<String, KeyMapping>> presetCreateKeys() {
        // Returns an unmodifiable list in insertion order, so callers cannot change
        // presetCreateKeys through it.
        return List.copyOf(presetCreateKeys.entrySet());
    }

    public Collection<KeyMapping> allMappings() {
        // The seven core fields come first (null fields are skipped), then the preset mappings in
        // insertion order.
        var out = new ArrayList<KeyMapping>(7 + presetCreateKeys.size());
        for (KeyMapping k : new KeyMapping[] {
            createWaypoint, openWaypointMenu, openWaypointSettings, toggleSneak, hideWaypoints, clearUnlocked, signGuiPopupToggle
        }) {
            if (k != null) out.add(k);
        }
        out.addAll(presetCreateKeys.values());
        return List.copyOf(out);
    }

    public Collection<KeyMapping> presetConflictMappings(KeyMapping target) {
        return selectPresetConflictMappings(target, presetCreateKeys.values());
    }

    /**
     * Matching is by identity. If target is one of the preset mappings, the whole preset set is
     * returned, target included. For any other mapping, or for null input, the result is empty.
     */
    static Collection<KeyMapping> selectPresetConflictMappings(KeyMapping target, Collection<KeyMapping> presetMappings) {
        if (target == null || presetMappings == null) return List.of();

        for (KeyMapping mapping : presetMappings) {
            if (mapping == target) return List.copyOf(presetMappings);
        }

        return List.of();
    }

    /** Reset all bindings to their default keys and save the options. */
    public void resetToDefaults() {
        Minecraft mc = Minecraft.getInstance();
        // Each reset is wrapped on its own, so a failure on one mapping does not stop the
        // remaining ones from being reset.
        for (KeyMapping k : new KeyMapping[] {
            createWaypoint, openWaypointMenu, openWaypointSettings, toggleSneak, hideWaypoints, clearUnlocked, signGuiPopupToggle
        }) {
            if (k == null) continue;

            try {
                k.setKey(k.getDefaultKey());
            } catch (Throwable ignored) {
            }
        }

        for (KeyMapping k : presetCreateKeys.values()) {
            if (k == null) continue;
            try {
                k.setKey(k.getDefaultKey());
            } catch (Throwable ignored) {
            }
        }

        // Rebuilds the key lookup after the keys change. It runs before the save, so the reset
        // keys are both active and written to the options.
        try {
            KeyMapping.resetMapping();
        } catch (Throwable ignored) {
        }

        try {
            if (mc != null && mc.options != null) {
                mc.options.save();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Counts how many presets with a non-blank id share each display name. A count above 1 makes
     * the descriptions add an id suffix.
     */
    private static Map<String, Integer> presetNameCounts() {
        Map<String, Integer> out = new HashMap<>();
        for (LabelPreset preset : LabelPresetStore.myPresets()) {
            if (preset == null || preset.id == null || preset.id.isBlank()) continue;
            String name = presetDisplayName(preset);
            out.put(name, out.getOrDefault(name, 0) + 1);
        }
        return out;
    }

    /**
     * Builds "<name> Waypoint", adding " (<first 8 chars of sanitized id>)" when the name is
     * shared. If the result is already used, it falls back to base plus " 2", " 3" and so on.
     * Example: two presets named Home with ids "AB-12" and "xy" give "Home Waypoint (ab_12)" and
     * "Home Waypoint (xy)". A third unnamed clash on "Home Waypoint" would give "Home Waypoint 2".
     */
    private static String createPresetKeyDescription(LabelPreset preset, Map<String, Integer> nameCounts, Set<String> usedDescriptions) {
        String name = presetDisplayName(preset);
        String base = name + " Waypoint";
        String description = base;
        if (nameCounts.getOrDefault(name, 0) > 1) {
            description = base + " (" + shortPresetId(preset.id) + ")";
        }

        int suffix = 2;
        while (usedDescriptions.contains(description)) {
            description = base + " " + suffix++;
        }

        usedDescriptions.add(description);
        return description;
    }

    /**
     * Recomputes the descriptions in preset order, starting from an empty used set. It returns the
     * index of the matching preset among those with a non-blank id, or -1 for a blank description
     * or when no preset matches.
     */
    public static int createPresetKeyOrder(String description) {
        if (description == null || description.isBlank()) return -1;

        LabelPresetStore.ensureLoaded();
        Map<String, Integer> nameCounts = presetNameCounts();
        Set<String> usedDescriptions = new HashSet<>();
        int order = 0;

        for (LabelPreset preset : LabelPresetStore.myPresets()) {
            if (preset == null || preset.id == null || preset.id.isBlank()) continue;
            if (description.equals(createPresetKeyDescription(preset, nameCounts, usedDescriptions))) {
                return order;
            }
            order++;
        }

        return -1;
    }

    /**
     * When the game options exist, an entry that is the same instance or has the same name is
     * returned instead of adding a duplicate. Otherwise the mapping is appended to a copy of the
     * array and the key lookup is rebuilt. With no options yet, registration goes through the
     * Fabric helper instead.
     */
    private static KeyMapping registerKeyMapping(KeyMapping mapping) {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.options != null) {
            // Null here means a preset gets no mapping on this pass.
            if (mc.options.keyMappings == null) return null;
            for (KeyMapping existing : mc.options.keyMappings) {
                if (existing == mapping || (existing != null && existing.getName().equals(mapping.getName()))) {
                    return existing;
                }
            }

            KeyMapping[] previous = mc.options.keyMappings;
            KeyMapping[] next = Arrays.copyOf(previous, previous.length + 1);
            next[previous.length] = mapping;
            try {
                ((OptionsKeyMappingsAccessor) mc.options).rennotec$setKeyMappings(next);
            } catch (Throwable ignored) {
                // Leave the mapping unregistered rather than failing.
                return null;
            }
            KeyMapping.resetMapping();
            return mapping;
        }

        return registerLoader(mapping);
    }

    private static KeyMapping registerLoader(KeyMapping mapping) {
        KeyMappingHelper.registerKeyMapping(mapping);
        return mapping;
    }

    /**
     * Display names that are null, blank or exactly "No presets" become "Preset". The result is
     * trimmed, so counts and descriptions treat " Home" and "Home" alike.
     */
    private static String presetDisplayName(LabelPreset preset) {
        String name = LabelPresetStore.displayName(preset);
        if (name == null || name.isBlank() || "No presets".equals(name)) name = "Preset";
        return name.trim();
    }

    /**
     * Default key lookup order: the key saved in options.txt under
     * "key.rennotec.create_preset.<sanitized id>", then the key saved under the legacy
     * description. After that, only the store's default preset falls back to
     * legacyCreateWaypointDefaultKey, and every other preset starts unbound.
     */
    private InputConstants.Key defaultCreateKeyForPreset(LabelPreset preset, String defaultPresetId, String legacyDescription) {
        InputConstants.Key migratedPresetKey = readOptionsKey(
                "key.rennotec.create_preset." + sanitizePresetKeyId(preset.id),
                null);
        if (migratedPresetKey != null) {
            return migratedPresetKey;
        }

        InputConstants.Key legacyDescriptionKey = readOptionsKey(legacyDescription, null);
        if (legacyDescriptionKey != null) {
            return legacyDescriptionKey;
        }

        if (preset.id.equals(defaultPresetId)) {
            return legacyCreateWaypointDefaultKey != null ? legacyCreateWaypointDefaultKey : unknownKey();
        }

        return unknownKey();
    }

    /**
     * Same id-suffix rule as createPresetKeyDescription, but with a "Create " prefix and without
     * the numeric fallback.
     */
    private static String legacyCreatePresetKeyDescription(LabelPreset preset, Map<String, Integer> nameCounts) {
        String name = presetDisplayName(preset);
        String base = "Create " + name + " Waypoint";
        if (nameCounts.getOrDefault(name, 0) > 1) {
            return base + " (" + shortPresetId(preset.id) + ")";
        }
        return base;
    }

    /**
     * Scans options.txt for a line starting with "key_<mappingName>:". For example,
     * "key.rennotec.open_menu" matches lines beginning "key_key.rennotec.open_menu:". The first
     * matching line decides the result. A blank value, a key that can't be parsed, a missing file
     * or any read failure gives the fallback.
     */
    private static InputConstants.Key readOptionsKey(String mappingName, InputConstants.Key fallback) {
        if (mappingName == null || mappingName.isBlank()) return fallback;
        Path optionsPath = ModPaths.gameDir().resolve("options.txt");
        String prefix = "key_" + mappingName + ":";
        try {
            if (!Files.isRegularFile(optionsPath)) return fallback;
            for (String line : Files.readAllLines(optionsPath)) {
                if (line == null || !line.startsWith(prefix)) continue;
                String raw = line.substring(prefix.length()).trim();
                if (raw.isBlank()) return fallback;
                InputConstants.Key key = InputConstants.getKey(raw);
                return key != null ? key : fallback;
            }
        } catch (Throwable ignored) {
        }
        return fallback;
    }

    private static InputConstants.Key unknownKey() {
        return InputConstants.UNKNOWN;
    }

    /**
     * Example: "AB-12cd34ef" sanitizes to "ab_12cd34ef", and cutting to 8 characters gives
     * "ab_12cd3".
     */
    private static String shortPresetId(String presetId) {
        String sanitized = sanitizePresetKeyId(presetId);
        return sanitized.length() > 8 ? sanitized.substring(0, 8) : sanitized;
    }

    /**
     * Lowercases the id and turns every character outside a–z and 0–9 into '_'. So "My Preset!"
     * becomes "my_preset_". An empty id yields "preset".
     */
    private static String sanitizePresetKeyId(String presetId) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < presetId.length(); i++) {
            char c = Character.toLowerCase(presetId.charAt(i));
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                out.append(c);
            } else {
                out.append('_');
            }
        }
        return out.isEmpty() ? "preset" : out.toString();
    }
}
