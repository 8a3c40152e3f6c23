/*
 * Answers, for WaypointListScreen, what its details editor is editing: a single selected waypoint,
 * a create draft when nothing is selected, or a bulk edit when more than one id is multi-selected.
 * Most helpers call back through screen methods such as currentBulkEditSelection,
 * currentBulkEditCollection and currentBulkEditProfile. The bulk answers therefore follow the
 * screen's multiSelectedIds and listEntries as they stand at each call. Config is read from
 * WaypointsClient.getConfig().
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.WaypointLabelPresetService;

import java.util.List;

final class WaypointListEditState {
  private WaypointListEditState() {
  }

  static boolean isCustomSortOrder() {
    return WaypointListRules.isCustomSortOrder(WaypointsClient.getConfig());
  }

  /**
   * Returns null when no config is loaded. UNIFIED mode uses the single-waypoint defaults for
   * every type; otherwise the normalized type picks the clump or group defaults, and any other
   * type gets the single-waypoint defaults.
   */
  static ModConfig.TypeDefaults quickDefaultsForType(Waypoint.Type type) {
    ModConfig cfg = WaypointsClient.getConfig();
    if (cfg == null) {
      return null;
    }
    if (cfg.defaultsMode == ModConfig.DefaultsMode.UNIFIED) {
      return cfg.singleWaypointDefaults;
    }
    type = WaypointTypeDefaultsUtil.normalizeType(type);
    return switch (type) {
      case CLUMP -> cfg.clumpDefaults;
      case GROUP -> cfg.groupDefaults;
      default -> cfg.singleWaypointDefaults;
    };
  }

  /**
   * There is no draft while a waypoint is selected. The first call builds a copy of the NORMAL
   * defaults and stores it on the screen, so later calls return the same object until the screen
   * clears the field.
   */
  static ModConfig.TypeDefaults createDraftDefaults(WaypointListScreen screen) {
    if (screen.selected != null) {
      return null;
    }
    if (screen.createDraftDefaults == null) {
      screen.createDraftDefaults = WaypointTypeDefaultsUtil.copyDefaults(
          quickDefaultsForType(Waypoint.Type.NORMAL));
    }
    return screen.createDraftDefaults;
  }

  /**
   * The icon is taken from the edit anchor, then from the draft defaults, then falls back to the
   * grass block; a blank id counts as missing at each step.
   */
  static String getCurrentEditIconId(WaypointListScreen screen) {
    Waypoint anchor = screen.currentEditAnchor();
    if (anchor != null) {
      String id = anchor.getIconId();
      return id == null || id.isBlank() ? "minecraft:grass_block" : id;
    }
    ModConfig.TypeDefaults d = screen.createDraftDefaults();
    if (d != null && d.iconId != null && !d.iconId.isBlank()) {
      return d.iconId;
    }
    return "minecraft:grass_block";
  }

  static List<Waypoint> currentBulkEditSelection(WaypointListScreen screen) {
    // Zero or one multi-selected id is not a bulk edit, so an empty list is returned.
    if (screen.multiSelectedIds.size() <= 1) {
      return List.of();
    }
    return WaypointMultiActionService.selectedWaypoints(
        screen.multiSelectedIds,
        WaypointsClient.waypointManager,
        screen.listEntries);
  }

  static EditCollection classifyBulkEditCollection(List<Waypoint> selection) {
    return WaypointBulkEditModel.classifyCollection(selection);
  }

  static EditCollection currentBulkEditCollection(WaypointListScreen screen) {
    return classifyBulkEditCollection(screen.currentBulkEditSelection());
  }

  /**
   * Bulk editing is on exactly when the current selection classifies into a non-null collection.
   */
  static boolean isBulkEditActive(WaypointListScreen screen) {
    return screen.currentBulkEditCollection() != null;
  }

  static BulkEditProfile currentBulkEditProfile(WaypointListScreen screen) {
    return WaypointBulkEditModel.profile(screen.currentBulkEditSelection());
  }

  static boolean bulkSelectionSupportsLabels(WaypointListScreen screen) {
    return WaypointBulkEditModel.supportsLabels(screen.currentBulkEditProfile());
  }

  static boolean bulkSelectionSupportsBlocks(WaypointListScreen screen) {
    return WaypointBulkEditModel.supportsBlocks(screen.currentBulkEditProfile());
  }

  static boolean mixedSelectionWideLabelEditorActive(WaypointListScreen screen) {
    return WaypointBulkEditModel.wideLabelEditorActive(screen.currentBulkEditProfile());
  }

  static boolean commonBulkFieldsEditorActive(WaypointListScreen screen) {
    return WaypointBulkEditModel.commonFieldsEditorActive(screen.currentBulkEditProfile());
  }

  /**
   * In bulk mode only the collection kind decides, and screen.selected is ignored.
   */
  static boolean groupEditorActive(WaypointListScreen screen) {
    EditCollection bulkCollection = screen.currentBulkEditCollection();
    if (bulkCollection != null) {
      return bulkCollection == EditCollection.GROUPS;
    }
    return screen.selected != null && screen.selected.getType() == Waypoint.Type.GROUP;
  }

  static boolean isWaypointLockedIncludingContainers(Waypoint waypoint) {
    return WaypointListLockActions.isLockedIncludingContainers(waypoint,
        WaypointsClient.waypointManager);
  }

  /**
   * In bulk mode, a single locked waypoint, including one locked through its containers, locks the
   * whole edit.
   */
  static boolean isCurrentEditLocked(WaypointListScreen screen) {
    EditCollection bulkCollection = screen.currentBulkEditCollection();
    if (bulkCollection != null) {
      return WaypointListLockActions.anyLockedIncludingContainers(screen.currentBulkEditSelection(),
          WaypointsClient.waypointManager);
    }
    return screen.isSelectedLockedIncludingContainers();
  }

  static boolean bulkSelectionAllType(WaypointListScreen screen, Waypoint.Type type) {
    return WaypointBulkEditModel.allType(screen.currentBulkEditSelection(), type);
  }

  /**
   * The anchor is the first bulk-selected waypoint while a bulk collection is active; otherwise it
   * is the single selection, which is null in draft mode.
   */
  static Waypoint currentEditAnchor(WaypointListScreen screen) {
    List<Waypoint> bulkSelection = screen.currentBulkEditSelection();
    if (!bulkSelection.isEmpty() && screen.currentBulkEditCollection() != null) {
      return bulkSelection.get(0);
    }
    return screen.selected;
  }

  /**
   * saveConfig is passed as the callback so the preset service can persist config changes.
   */
  static void applyDefaultLabelPreset(Waypoint waypoint, ModConfig.TypeDefaults defaults) {
    WaypointLabelPresetService.applyDefaultLabelPreset(waypoint, defaults,
        WaypointsClient::saveConfig);
  }
}
