package com.rennotec.client.mixin;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.rennotec.client.WaypointIconAlphaRegistry;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.render.state.GuiItemRenderState;
import net.minecraft.client.renderer.RenderPipelines;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

/**
 * Applies a per-waypoint alpha to GUI item icons registered in {@link WaypointIconAlphaRegistry}.
 */
@Environment(EnvType.CLIENT)
@Mixin(GuiRenderer.class)
public class GuiRendererItemAlphaMixin {

    /**
     * Premultiplied-alpha textured GUI pipeline used for faded waypoint icons.
     */
    private static RenderPipeline rennotec$premulGuiTexturedPipeline() {
        return RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA;
    }

    /**
     * Swaps the pipeline and colour of the item's draw-state constructor call when the item has a
     * registered alpha.
     */
    @ModifyArgs(method = "submitBlitFromItemAtlas",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/render/state/BlitRenderState;<init>(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;Lnet/minecraft/client/gui/render/TextureSetup;Lorg/joml/Matrix3x2f;IIIIFFFFILnet/minecraft/client/gui/navigation/ScreenRectangle;Lnet/minecraft/client/gui/navigation/ScreenRectangle;)V"))
    private void rennotec$applyWaypointIconAlpha(Args args,
            GuiItemRenderState item, float u0, float v0, int atlasX, int atlasY) {
        // The captured item can be null. Without an item there is nothing to look up, so the
        // arguments stay untouched.
        if (item == null) return;
        int a = WaypointIconAlphaRegistry.alphaFor(item.itemStackRenderState());
        // A negative value means no alpha is registered for this item, so it keeps its normal
        // pipeline and colour.
        if (a < 0) return;
        RenderPipeline premulQuads = rennotec$premulGuiTexturedPipeline();
        if (premulQuads != null) {
            // Premultiplied pipeline: every colour channel is scaled by the alpha.
            args.set(0, premulQuads);
            // Index 11 is the int colour in the constructor descriptor. a must be 0 to 255, or the
            // shifts bleed into neighbouring channels. For example, a = 0x80 gives 0x80808080.
            args.set(11, a << 24 | a << 16 | a << 8 | a);
        } else {
            // Straight alpha: white colour with only the alpha channel set.
            args.set(11, a << 24 | 0xFFFFFF);
        }
    }
}
