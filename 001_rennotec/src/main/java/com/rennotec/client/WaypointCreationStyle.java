/*
 * Holds the editable style settings a new waypoint is created with, starting from the field
 * defaults. fromPreset maps a label preset onto those fields, and copy and copyFrom duplicate them
 * field by field. fromPreset never sets iconId, iconScale or either label fade distance, so these
 * keep their defaults after it.
 */
package com.rennotec.client;

import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

public final class WaypointCreationStyle {
  public Waypoint.DisplayMode displayMode = Waypoint.DisplayMode.BOTH;
  public Waypoint.LabelType labelType = Waypoint.LabelType.INITIAL;
  public String iconId = WaypointIcons.DEFAULT_BLOCK_ICON_ID;
  public String presetId = "";
  public boolean hiddenLabel = false;
  public boolean showDistance = true;
  public boolean blockThroughWalls = false;
  public int outlineOpacityPercent = -1;
  public int fillOpacityPercent = -1;
  /**
   * Null here means no value was given; of these Float fields, only outlineThickness is filled by
   * fromPreset.
   */
  public Float outlineThickness = null;
  public Float iconScale = null;
  public Float labelFadeStartBlocks = null;
  public Float labelFadeEndBlocks = null;

  public WaypointCreationStyle() {
  }

  public WaypointCreationStyle(WaypointCreationStyle source) {
    copyFrom(source);
  }

  public WaypointCreationStyle copy() {
    return new WaypointCreationStyle(this);
  }

  public void copyFrom(WaypointCreationStyle source) {
    // A null source leaves every field as it is, so new WaypointCreationStyle(null) keeps the
    // defaults; copying onto itself is skipped.
    if (source == null || source == this) {
      return;
    }
    displayMode = source.displayMode;
    labelType = source.labelType;
    // Strings and Float objects are shared, not cloned; both are immutable, so later changes to
    // the source cannot reach this copy.
    iconId = source.iconId;
    presetId = source.presetId;
    hiddenLabel = source.hiddenLabel;
    showDistance = source.showDistance;
    blockThroughWalls = source.blockThroughWalls;
    outlineOpacityPercent = source.outlineOpacityPercent;
    fillOpacityPercent = source.fillOpacityPercent;
    outlineThickness = source.outlineThickness;
    iconScale = source.iconScale;
    labelFadeStartBlocks = source.labelFadeStartBlocks;
    labelFadeEndBlocks = source.labelFadeEndBlocks;
  }

  public static WaypointCreationStyle fromPreset(LabelPreset preset) {
    WaypointCreationStyle style = new WaypointCreationStyle();
    // With no preset, the style stays at the defaults: BOTH, INITIAL, the default block icon and
    // an empty preset id.
    if (preset == null) {
      return style;
    }
    style.presetId = preset.id;
    style.labelType = Waypoint.LabelType.STYLIST;
    style.hiddenLabel = LabelPresetStore.isBlockOnlyPreset(preset);
    // A block-only preset gives BLOCK_ONLY whatever blockRender says; otherwise blockRender true
    // gives BOTH and false gives LABEL_ONLY.
    style.displayMode = style.hiddenLabel
        ? Waypoint.DisplayMode.BLOCK_ONLY
        : preset.blockRender ? Waypoint.DisplayMode.BOTH : Waypoint.DisplayMode.LABEL_ONLY;
    // A preset without globals keeps the distance shown.
    style.showDistance = preset.globals == null || preset.globals.showDistance;
    style.blockThroughWalls = preset.blockThroughWalls;
    style.outlineOpacityPercent = preset.outlineOpacityPercent;
    style.fillOpacityPercent = preset.fillOpacityPercent;
    style.outlineThickness = preset.outlineThickness;
    return style;
  }
}
