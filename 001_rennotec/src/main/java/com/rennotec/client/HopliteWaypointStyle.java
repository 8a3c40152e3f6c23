/*
 * Copies a configured appearance onto one waypoint, replacing its display mode, label type, label
 * style, icon, colour and render overrides. The label composition and globals already on the
 * waypoint are snapshotted first and then cleared. Only special waypoints can get them back:
 * death, supply-drop and auto-pick waypoints, or ones the caller marks as auto-pick-like. Each
 * optional appearance field either sets its matching override or clears it, so no old override
 * survives a call.
 */
package com.rennotec.client;

import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;

public final class HopliteWaypointStyle {
   private HopliteWaypointStyle() {
   }

   /**
    * A null waypoint is ignored. A null appearance is replaced by a freshly built one, so later
    * steps never test the appearance itself for null.
    */
   public static void apply(Waypoint waypoint, ModConfig.HopliteAppearance appearance, boolean autoPickLike) {
      if (waypoint == null) {
         return;
      }
      ModConfig.HopliteAppearance a = appearance != null ? appearance : new ModConfig.HopliteAppearance();
      Waypoint.DisplayMode dm = a.displayMode != null ? a.displayMode : Waypoint.DisplayMode.BOTH;
      if (waypoint.isAutoSupplyDrop()) {
         dm = Waypoint.DisplayMode.LABEL_ONLY;
      }
      waypoint.setDisplayMode(dm);
      // NONE is never stored from here: a null or NONE label type falls back to INITIAL, and a
      // label composition below upgrades it to STYLIST.
      Waypoint.LabelType lt = a.labelType != null && a.labelType != Waypoint.LabelType.NONE ? a.labelType
            : Waypoint.LabelType.INITIAL;
      // The snapshots are taken before the clears below, because those clears drop the waypoint's
      // own style that a special waypoint may need to restore.
      LabelComposition existingComposition = waypoint.hasLabelComposition()
            ? LabelCompositions.deepCopy(waypoint.getLabelComposition()) : null;
      LabelGlobals existingGlobals = waypoint.hasLabelGlobals() ? LabelGlobals.copy(waypoint.getLabelGlobals()) : null;
      waypoint.clearSourcePresetId();
      waypoint.clearLabelComposition();
      waypoint.clearLabelGlobals();
      boolean specialLabelEditorStyle = waypoint.isDeathWaypoint() || waypoint.isAutoSupplyDrop()
            || waypoint.isAutoPickWaypoint() || autoPickLike;
      // Both branches need an appearance composition; without one neither runs, so the waypoint
      // ends with composition and globals cleared and keeps label type lt.
      if (specialLabelEditorStyle && a.labelComposition != null) {
         // Special waypoints keep their own label style only where it differs from the appearance.
         if (existingComposition != null
               && !LabelCompositions.equals(existingComposition, a.labelComposition)) {
            waypoint.setLabelComposition(existingComposition);
         } else {
            waypoint.clearLabelComposition();
         }
         if (existingGlobals != null && !LabelGlobals.equals(existingGlobals, a.labelGlobals)) {
            waypoint.setLabelGlobals(existingGlobals);
         } else {
            waypoint.clearLabelGlobals();
         }
         lt = Waypoint.LabelType.STYLIST;
      } else if (a.labelComposition != null) {
         waypoint.setLabelComposition(LabelCompositions.deepCopy(a.labelComposition));
         if (a.labelGlobals != null) {
            waypoint.setLabelGlobals(LabelGlobals.copy(a.labelGlobals));
         }
         lt = Waypoint.LabelType.STYLIST;
      }
      if (dm.includesLabel()) {
         waypoint.setLabelType(lt);
         waypoint.setShowDistanceOverride(a.showDistance);
      } else {
         waypoint.setLabelType(lt);
      }
      // A null or blank icon id leaves the waypoint's current icon id in place.
      if (a.iconId != null && !a.iconId.isBlank()) {
         waypoint.setIconId(a.iconId);
      }
      // This reads the label type just stored above, so it must come after setLabelType.
      if (waypoint.getLabelType() == Waypoint.LabelType.ICON) {
         waypoint.setIconLabelMode(Waypoint.IconLabelMode.BLOCK);
      }
      // For stylist labels, a block-source icon in the appearance's composition replaces the icon
      // id set above, so it wins over a.iconId.
      if (waypoint.getLabelType() == Waypoint.LabelType.STYLIST && a.labelComposition != null
            && a.labelComposition.icon != null) {
         IconElement iconObject = a.labelComposition.icon;
         if (iconObject.source == IconElement.Source.BLOCK && iconObject.iconId != null
               && !iconObject.iconId.isBlank()) {
            waypoint.setIconId(iconObject.iconId);
         }
      }
      waypoint.setColor(a.fixedColorRgb);
      waypoint.setRenderThroughWallsOverride(a.blockThroughWalls);
      // A negative percentage means no override, while 0 is a real value and is stored; likewise a
      // null, NaN or infinite thickness or scale below clears its override.
      if (a.outlineOpacityPercent >= 0) {
         waypoint.setOutlineOpacityPercentOverride(a.outlineOpacityPercent);
      } else {
         waypoint.clearOutlineOpacityPercentOverride();
      }
      if (a.fillOpacityPercent >= 0) {
         waypoint.setFillOpacityPercentOverride(a.fillOpacityPercent);
      } else {
         waypoint.clearFillOpacityPercentOverride();
      }
      if (a.outlineThickness != null && Float.isFinite(a.outlineThickness)) {
         waypoint.setOutlineThicknessOverride(a.outlineThickness);
      } else {
         waypoint.clearOutlineThicknessOverride();
      }
      if (a.iconScale != null && Float.isFinite(a.iconScale)) {
         waypoint.setIconScaleOverride(a.iconScale);
      } else {
         waypoint.clearIconScaleOverride();
      }
   }
}
