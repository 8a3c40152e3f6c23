/*
 * Decides waypoint colours from a label preset's colour rule. FIXED uses the preset's own colour,
 * and every other rule behaves as RANDOM, including INHERIT and a missing preset.
 */
package com.rennotec.client;

import com.rennotec.client.label.preset.LabelPreset;

import java.util.function.IntSupplier;

public final class LabelPresetColorService {
   public static final int RANDOM_PREVIEW_RGB = 0x4CAEFF;

   private LabelPresetColorService() {
   }

   public static ModConfig.DefaultColorRule normalizedRule(LabelPreset preset) {
      return preset != null && preset.colorRule != null && preset.colorRule != ModConfig.DefaultColorRule.INHERIT
            ? preset.colorRule
            : ModConfig.DefaultColorRule.RANDOM;
   }

   public static int previewRgb(LabelPreset preset) {
      return normalizedRule(preset) == ModConfig.DefaultColorRule.FIXED ? fixedRgb(preset) : RANDOM_PREVIEW_RGB;
   }

   /**
    * Random rules draw from the caller's supplier, and masking with 16777215 keeps only the low 24
    * RGB bits, so alpha or sign bits never leak in. Without a supplier the preview colour is
    * returned.
    */
   public static int assignmentRgb(LabelPreset preset, IntSupplier randomColorSupplier) {
      if (normalizedRule(preset) == ModConfig.DefaultColorRule.FIXED) {
         return fixedRgb(preset);
      }
      return randomColorSupplier != null
            ? randomColorSupplier.getAsInt() & 16777215
            : RANDOM_PREVIEW_RGB;
   }

   /**
    * Only FIXED presets recolour an existing waypoint; random rules leave its colour unchanged.
    */
   public static void applyToExistingWaypoint(Waypoint waypoint, LabelPreset preset) {
      if (waypoint != null && normalizedRule(preset) == ModConfig.DefaultColorRule.FIXED) {
         waypoint.setColor(fixedRgb(preset));
      }
   }

   private static int fixedRgb(LabelPreset preset) {
      return preset != null ? preset.fixedColorRgb & 16777215 : 16777215;
   }
}
