/*
 * Draws an item icon with partial opacity by rendering it into a reusable offscreen target the
 * size of the main framebuffer, then blending that onto the main target. drawingTarget is set only
 * while that offscreen draw runs; render draws plainly when it is set, when opacity is 255 or
 * more, or when minecraft is null.
 */
package com.rennotec.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public final class LegacyItemAlphaRenderer
{
   private static RenderTarget scratch;
   private static RenderTarget drawingTarget;

   private LegacyItemAlphaRenderer()
   {
   }

   public static RenderTarget drawingTarget()
   {
      return drawingTarget;
   }

   public static void close()
   {
      if (scratch != null) scratch.destroyBuffers();
      scratch = null;
      drawingTarget = null;
   }

   static void render(GuiGraphics graphics, Minecraft minecraft, ItemStack icon, int x, int y, int opacity)
   {
      if (opacity < 255 && minecraft != null && drawingTarget == null)
      {
         // Draw the item into an offscreen target, then composite it onto the main target with the given opacity.
         graphics.flush();
         RenderTarget main = minecraft.getMainRenderTarget();
         try
         {
            // The scratch target is rebuilt whenever the main target's size changes, freeing the
            // old buffers first.
            if (scratch == null || scratch.width != main.width || scratch.height != main.height)
            {
               close();
               scratch = new TextureTarget("rennoTec item opacity", main.width, main.height, true);
            }

            // Clearing removes the previous icon so that only this item is composited.
            clear();
            drawingTarget = scratch;
            graphics.renderItem(icon, x, y);
            // Flushing before drawingTarget is reset sends the batched item draw to scratch.
            graphics.flush();
         }
         finally
         {
            // Resetting in finally keeps a failed draw from leaving every later call on the plain
            // path.
            drawingTarget = null;
         }
         LegacyItemAlphaComposite.draw(scratch, main, graphics.guiWidth(), graphics.guiHeight(), opacity);
      }
      else
      {
         graphics.renderItem(icon, x, y);
      }
   }

   private static void clear()
   {
      RenderSystem.getDevice().createCommandEncoder()
         .clearColorAndDepthTextures(scratch.getColorTexture(), 0, scratch.getDepthTexture(), 1.0);
   }
}
