/*
 * Reconciles the vanilla sneak key with the mod's toggle mapping. Saved bindings are read from
 * options.txt, a pure plan function computes the target pair, and any change is written through
 * BackupKeybindings with a recovery file. tick runs a one-time migration once the toggle mapping
 * is registered, marks it done in ModConfig and retries after five seconds on failure.
 * restoreHoldIfNeeded moves the key the other way on demand and throws instead of retrying.
 */
package com.rennotec.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

/** Swaps existing sneak toggle/hold bindings when upgrading from vanilla toggle crouch. */
public final class SneakKeybindMigration {
	private static final String UNBOUND = "key.keyboard.unknown";
	private static long retryAfterMs;

	private SneakKeybindMigration() {}

	record Bindings(String hold, String toggle) {}

	/**
	 * With vanilla toggle crouch on, a bound hold key and an unbound toggle, the hold key moves to
	 * the toggle and hold becomes unbound; every other case returns the inputs unchanged.
	 */
	static Bindings plan(boolean vanillaToggle, String hold, String toggle) {
		if (vanillaToggle && !isUnbound(hold) && isUnbound(toggle)) return new Bindings(UNBOUND, hold);
		return new Bindings(hold, toggle);
	}

	/** Moves the toggle binding back to hold when the vanilla hold key is unbound. */
	static Bindings planHoldRestore(String hold, String toggle) {
		// Hold takes the toggle's key only when hold is unbound and toggle is bound, and toggle
		// keeps its key, so both then share it.
		return new Bindings(isUnbound(hold) && !isUnbound(toggle) ? toggle : hold, toggle);
	}

	/** Restores the vanilla sneak key before extra features are disabled; failures are thrown. */
	public static void restoreHoldIfNeeded(Minecraft client, KeyMapping toggle) {
		if (client == null || client.options == null || client.options.keyShift == null || toggle == null
				|| !client.options.keyShift.isUnbound() || toggle.isUnbound()) {
			return;
		}
		try {
			Path source = ModPaths.gameDir().resolve("options.txt");
			String original = Files.exists(source) ? Files.readString(source) : "";
			Bindings current = new Bindings(savedBinding(original, client.options.keyShift), savedBinding(original, toggle));
			Bindings next = planHoldRestore(current.hold(), current.toggle());
			// Nothing is written when the saved file already matches the planned pair.
			if (current.equals(next)) return;
			Path recovery = ModPaths.gameDir().resolve(
					"rennotec-backups/options-before-extras-disabled-" + UUID.randomUUID() + ".txt");
			Map<String, String> binding = Map.of(client.options.keyShift.getName(), next.hold());
			BackupKeybindings.applyBindings(client, binding, binding.keySet(), recovery);
		} catch (IOException | RuntimeException failure) {
			throw new IllegalStateException("Could not restore vanilla sneak before disabling extra features.", failure);
		}
	}

	private static boolean isUnbound(String key) {
		// Only the text before the first colon is compared, so anything after a colon is ignored.
		return key == null || key.isBlank() || UNBOUND.equals(key.split(":", 2)[0]);
	}

	public static void tick(Minecraft client, ModConfig config, KeyMapping toggle) {
		if (config == null || config.sneakKeybindsMigrated || client == null || client.options == null
				|| toggle == null || client.options.keyShift == null || System.currentTimeMillis() < retryAfterMs) return;
		// Wait until this toggle mapping is part of the live key list.
		if (client.options.keyMappings == null || Arrays.stream(client.options.keyMappings).noneMatch(key -> key == toggle)) {
			return;
		}
		Options options = client.options;
		try {
			Path source = ModPaths.gameDir().resolve("options.txt");
			String original = Files.exists(source) ? Files.readString(source) : "";
			Bindings current = new Bindings(
					savedBinding(original, options.keyShift), savedBinding(original, toggle));
			Bindings next = plan(options.toggleCrouch().get(), current.hold(), current.toggle());
			if (!current.equals(next)) {
				Path recovery = ModPaths.gameDir().resolve(
						"rennotec-backups/options-before-sneak-bindings.txt");
				Map<String, String> bindings = Map.of(
						options.keyShift.getName(), next.hold(), toggle.getName(), next.toggle());
				BackupKeybindings.applyBindings(client, bindings, bindings.keySet(), recovery);
			}
			// This is also reached when no change was needed, so the migration check runs only
			// once per config.
			config.sneakKeybindsMigrated = true;
			ConfigStorage.save(config);
		} catch (IOException | RuntimeException ignored) {
			// Leave the migration pending and retry later.
			retryAfterMs = System.currentTimeMillis() + 5_000L;
		}
	}

	/**
	 * Falls back to the mapping's in-memory saveString when options.txt is absent or has no
	 * "key_<name>:" line.
	 */
	private static String savedBinding(String original, KeyMapping mapping) {
		String prefix = "key_" + mapping.getName() + ":";
		return original.lines()
				.filter(line -> line.startsWith(prefix))
				.map(line -> line.substring(prefix.length()))
				.findFirst().orElseGet(mapping::saveString);
	}
}
