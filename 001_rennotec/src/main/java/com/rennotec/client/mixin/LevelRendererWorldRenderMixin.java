package com.rennotec.client.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.rennotec.client.WaypointWorldRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_4604;
import net.minecraft.class_761;
import net.minecraft.class_9909;
import net.minecraft.class_9916;
import net.minecraft.class_9960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Appends the add-on's waypoint pass to the frame graph at {@code method_62199} TAIL, after the
 * core passes have been added.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public final class LevelRendererWorldRenderMixin {
    @Shadow
    private class_9960 field_53081;

    /**
     * TAIL runs after the method has added the core passes, so this pass is added last.
     */
    @Inject(method = "method_62199", at = @At("TAIL"))
    private void rennotec$addLateDebugPass(
            class_9909 frameGraphBuilder,
            class_243 vec3,
            GpuBufferSlice gpuBufferSlice,
            class_4604 frustum,
            CallbackInfo ci) {
        class_9916 pass = frameGraphBuilder.method_61911("rennotec");
        // The handle returned by the pass replaces the stored one, so later users of field_53091
        // get this pass's version.
        field_53081.field_53091 = pass.method_61933(field_53081.field_53091);
        // Runs only when the graph executes this pass, not while it is being built.
        pass.method_61929(WaypointWorldRenderer::renderWorldPassImmediate);
    }
}
