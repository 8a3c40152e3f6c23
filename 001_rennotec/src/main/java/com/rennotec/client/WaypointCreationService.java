package com.rennotec.client;

import com.rennotec.client.label.preset.LabelPresetStore;

import java.util.function.Function;

import net.minecraft.core.BlockPos;

/**
 * Applies the default label preset to a freshly-created waypoint, optionally
 * overriding its icon with one resolved from the world position.
 */
public final class WaypointCreationService {
  private WaypointCreationService() {
  }

  /**
   * Changes the waypoint in place and ignores a null waypoint. Folders have all label styling
   * cleared. Other types get the default preset, then an optional world icon, and a new clump
   * starts open.
   */
  public static void initializeNewWaypoint(BlockPos pos, Waypoint waypoint, WaypointManager manager,
      Function<BlockPos, String> worldIconResolver) {
    if (waypoint == null) {
      return;
    }

    if (waypoint.getType() == Waypoint.Type.FOLDER) {
      // Folders carry no label styling.
      waypoint.clearSourcePresetId();
      waypoint.clearLabelComposition();
      waypoint.clearLabelGlobals();
      return;
    }

    // Start from the default style...
    var style = WaypointCreationStyle.fromPreset(LabelPresetStore.defaultPreset());

    // The world-icon override must come after this call so that it wins.
    WaypointLabelPresetService.applyCreationPreset(waypoint, style);

    // A resolved world icon replaces the preset's icon.
    if (pos != null && worldIconResolver != null) {
      String customIcon = worldIconResolver.apply(pos);
      // A null or blank result keeps the icon the preset gave.
      if (customIcon != null && !customIcon.isBlank()) {
        waypoint.setIconId(customIcon);
      }
    }

    if (waypoint.getType() == Waypoint.Type.CLUMP && manager != null) {
      manager.setClumpOpen(waypoint.getId(), true);
    }
  }
}
