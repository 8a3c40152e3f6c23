/*
 * Keeps one QuickWaypointController for each preset that currently has a create keybinding, and
 * ticks each of them on every client tick. Controllers for presets whose key has gone away are
 * dropped. Each controller gets its own Context adapter. The adapter forwards most calls to this
 * service's Context but fixes the preset id, so the preset's key, colour and label defaults apply
 * to waypoints it creates. Presets are looked up in LabelPresetStore when a call is made, not
 * cached, so later preset edits are picked up.
 */
package com.rennotec.client;

import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;
import com.rennotec.client.sharing.PartyNewWaypointPlacement;
import com.rennotec.client.sharing.WaypointSharingService;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

import org.slf4j.Logger;

public final class PresetQuickWaypointService {
	private final Context context;
	/**
	 * Preset id to controller, kept in insertion order; tick rebuilds the set of live ids each
	 * time and removes any controller not in it.
	 */
	private final Map<String, QuickWaypointController> controllers = new LinkedHashMap<>();

	public PresetQuickWaypointService(Context context) {
		this.context = context;
	}

	public void tick(Minecraft client) {
		ModKeybindings keybindings = context.keybindings();
		// Keybindings are synced before they are read, so the loop below sees the current preset
		// keys rather than last tick's.
		keybindings.syncPresetCreateKeybindings();
		HashSet<String> activePresetIds = new HashSet<>();
		for (Map.Entry<String, KeyMapping> entry : keybindings.presetCreateKeys()) {
			String presetId = entry.getKey();
			// A skipped entry never reaches activePresetIds, so an existing controller under a
			// blank id or null mapping is removed below.
			if (presetId == null || presetId.isBlank() || entry.getValue() == null) {
				continue;
			}
			activePresetIds.add(presetId);
			controllerFor(presetId).tick(client);
		}
		// A removed controller is discarded together with its state; if the preset's key comes
		// back, controllerFor builds a fresh one.
		controllers.keySet().removeIf(id -> !activePresetIds.contains(id));
		KeyMapping legacyCreate = keybindings.createWaypoint();
		// Drains every queued click of the general create key; consumeClick does the consuming, so
		// the loop needs no body and those presses are dropped here without acting.
		while (legacyCreate != null && legacyCreate.consumeClick()) {
		}
	}

	/** Forgets the waypoints a tap removed, so a new session cannot bring them back. */
	public void clearQuickWaypointSessionCaches() {
		// Each controller holds its own session cache, so all of them are cleared together.
		controllers.values().forEach(QuickWaypointController::clearSessionCache);
	}

	private QuickWaypointController controllerFor(String presetId) {
		// The controller is built once per id; the adapter captures id, so every delegated call
		// below resolves against that same preset.
		return controllers.computeIfAbsent(
			presetId,
			id -> new QuickWaypointController(
				new QuickWaypointController.Context() {
					@Override
					public WaypointManager waypointManager() {
						return PresetQuickWaypointService.this.context.waypointManager();
					}

					@Override
					public ModConfig config() {
						return PresetQuickWaypointService.this.context.config();
					}

					@Override
					public KeyMapping createWaypointKey() {
						// The key is fetched on each call rather than stored, so a rebind made
						// after the controller was created still takes effect.
						return PresetQuickWaypointService.this.context.keybindings().presetCreateKey(id);
					}

					@Override
					public String foldedContextKeyForCurrent() {
						return PresetQuickWaypointService.this.context.foldedContextKey();
					}

					@Override
					public String defaultIconId() {
						return PresetQuickWaypointService.this.context.defaultIconId();
					}

					@Override
					public boolean allowsWaypointInWaypointMenuNavigationScope(String waypointId) {
						return PresetQuickWaypointService.this.context.allowsWaypoint(waypointId);
					}

					@Override
					public int pickNewWaypointColor(Waypoint.Type type) {
						return colorForPreset(id, type);
					}

					@Override
					public void applyDefaultsToNewWaypoint(BlockPos pos, Waypoint waypoint) {
						// The preset is fetched at creation time; if findById gives null,
						// applyPreset returns early and the waypoint keeps its defaults.
						applyPreset(waypoint, LabelPresetStore.findById(id));
					}

					@Override
					public void placeNewUserWaypointInParty(Waypoint waypoint) {
						PartyNewWaypointPlacement.placeCurrent(
							PresetQuickWaypointService.this.context.waypointManager(),
							PresetQuickWaypointService.this.context.config(),
							waypoint
						);
					}

					@Override
					public void saveWaypoints() {
						PresetQuickWaypointService.this.context.saveWaypoints();
					}

					@Override
					public void notifyWaypointsChanged() {
						WaypointSharingService.get().onLocalWaypointsChanged();
					}

					@Override
					public void notifyWaypointMenuNavigationChangedIfOpen() {
						PresetQuickWaypointService.this.context.notifyNavigationChanged();
					}

					@Override
					public Logger logger() {
						return PresetQuickWaypointService.this.context.logger();
					}
				}
			)
		);
	}

	private int colorForPreset(String presetId, Waypoint.Type type) {
		LabelPreset preset = LabelPresetStore.findById(presetId);
		// The fallback is passed as a supplier, so context.fallbackColor(type) is evaluated only
		// if assignmentRgb asks for it.
		return LabelPresetColorService.assignmentRgb(preset, () -> context.fallbackColor(type));
	}

	private static void applyPreset(Waypoint waypoint, LabelPreset preset) {
		if (waypoint == null || preset == null) {
			return;
		}
		WaypointLabelPresetService.applyPresetBlockProperties(waypoint, preset);
		// Block properties are applied in both branches. A block-only preset then drops the preset
		// link and label data and shows only the block. Any other preset links its id, uses the
		// STYLIST label and shows BOTH when blockRender is set, otherwise LABEL_ONLY.
		if (LabelPresetStore.isBlockOnlyPreset(preset)) {
			waypoint.clearSourcePresetId();
			waypoint.clearLabelComposition();
			waypoint.clearLabelGlobals();
			waypoint.setDisplayMode(Waypoint.DisplayMode.BLOCK_ONLY);
			return;
		}
		waypoint.setSourcePresetId(preset.id);
		waypoint.clearLabelComposition();
		waypoint.clearLabelGlobals();
		waypoint.setLabelType(Waypoint.LabelType.STYLIST);
		waypoint.setDisplayMode(preset.blockRender ? Waypoint.DisplayMode.BOTH : Waypoint.DisplayMode.LABEL_ONLY);
	}

	/**
	 * Services the host must supply; the per-preset adapter built in controllerFor is assembled
	 * from these.
	 */
	public interface Context {
		WaypointManager waypointManager();

		ModConfig config();

		ModKeybindings keybindings();

		String foldedContextKey();

		String defaultIconId();

		boolean allowsWaypoint(String waypointId);

		int fallbackColor(Waypoint.Type type);

		void saveWaypoints();

		void notifyNavigationChanged();

		Logger logger();
	}
}
