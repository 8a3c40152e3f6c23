/*
 * Converts mouse positions in an HSV picker into saturation and value for the square and into hue
 * for the vertical strip, clamping outside points to the edges.
 */
package com.rennotec.client;

import net.minecraft.util.Mth;

public final class HsvPickerMath {
   private HsvPickerMath() {
   }

   public static HsvPickerMath.SaturationValue saturationValue(double mouseX, double mouseY, double left, double top, double pixelSpan) {
      double span = Math.max(1.0, pixelSpan);
      float saturation = (float) Mth.clamp((mouseX - left) / span, 0.0, 1.0);
      float value = 1.0F - (float) Mth.clamp((mouseY - top) / span, 0.0, 1.0);
      return new HsvPickerMath.SaturationValue(saturation, value);
   }

   /**
    * Example: top 10, span 200 and mouseY 60 give 50/200 = 0.25, so 90 degrees; a span under 1
    * counts as 1.
    */
   public static float hueDegrees(double mouseY, double top, double pixelSpan) {
      double span = Math.max(1.0, pixelSpan);
      return (float) (Mth.clamp((mouseY - top) / span, 0.0, 1.0) * 360.0);
   }

   public record SaturationValue(float saturation, float value) {
   }
}
