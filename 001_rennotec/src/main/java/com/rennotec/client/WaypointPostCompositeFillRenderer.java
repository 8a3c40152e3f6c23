/*
 * Lazily builds and caches two translucent position-colour render types, one culled and one
 * double-sided, for filled waypoint shapes. They are built with depth writes off and a depth bias
 * toward the camera. It also asks the Iris API, through method handles, whether a shader pack is
 * active, caching either the bound handle or a permanent failure. captureFrame reports false and
 * renderCapturedFrame has an empty body, so no captured frame is drawn through them.
 */
package com.rennotec.client;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.rennotec.client.compat.LoaderPlatform;
import com.rennotec.client.mixin.RenderTypeInvoker;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class WaypointPostCompositeFillRenderer {
    /**
     * Initial capacity is 256 * 1024 = 262,144 bytes.
     */
    private static final ByteBufferBuilder IMMEDIATE_BUILDER = new ByteBufferBuilder(256 * 1024);
    /**
     * Volatile so the unlocked fast-path read in renderType sees a fully published instance.
     */
    private static volatile RenderType renderType;
    private static volatile RenderType doubleSidedRenderType;
    private static volatile Matrix4f capturedModelView;
    private static volatile GpuBufferSlice capturedProjection;
    private static volatile ProjectionType capturedProjectionType;
    private static volatile Vec3 capturedCameraPos;
    private static volatile boolean capturedFrameReady;
    private static volatile MethodHandle irisShaderPackInUse;
    /**
     * Once set, Iris is never queried again and isIrisShaderPackInUse reports false.
     */
    private static volatile boolean irisApiLookupFailed;

    private WaypointPostCompositeFillRenderer() {
    }

    static boolean captureFrame() {
        return false;
    }

    static void renderCapturedFrame() {
    }

    /**
     * Double-checked locking: the first read skips the lock, and the re-read inside it ensures
     * that concurrent first callers build only one render type per variant.
     */
    static RenderType renderType(boolean doubleSided) {
        RenderType cached = doubleSided ? doubleSidedRenderType : renderType;
        if (cached != null) {
            return cached;
        }
        synchronized (WaypointPostCompositeFillRenderer.class) {
            cached = doubleSided ? doubleSidedRenderType : renderType;
            if (cached != null) {
                return cached;
            }

            // The suffix keeps the pipeline location and the render type name distinct, so both
            // variants can exist side by side.
            String suffix = doubleSided ? "_double_sided" : "";
            // Culling is disabled only for the double-sided variant. Depth writes are off, so
            // translucent fills do not hide geometry drawn after them, and the compare op and
            // depth bias come from the compat builder.
            RenderPipeline pipeline = RenderPipelineBuilderCompat.builder()
                    .withLocation("rennotec/pipeline/post_composite_filled" + suffix)
                    .withVertexShader("core/position_color")
                    .withFragmentShader("core/position_color")
                    .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
                    .withUniform("Projection", UniformType.UNIFORM_BUFFER)
                    .withUniform("Fog", UniformType.UNIFORM_BUFFER)
                    .withUniform("Globals", UniformType.UNIFORM_BUFFER)
                    .withBlend(BlendFunction.TRANSLUCENT)
                    .withCull(!doubleSided)
                    .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, PrimitiveTopology.QUADS)
                    .withCompareOp(RenderPipelineBuilderCompat.visibleCompareOp())
                    .withDepthBias(RenderPipelineBuilderCompat.towardCameraDepthBias(), RenderPipelineBuilderCompat.towardCameraDepthBias())
                    .withDepthWrite(false)
                    .build();
            RenderSetup setup = RenderSetup.builder(pipeline)
                    .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
                    .createRenderSetup();
            RenderType created = RenderTypeInvoker.rennotec$create("rennotec_post_composite_filled" + suffix, setup);
            if (doubleSided) {
                doubleSidedRenderType = created;
            } else {
                renderType = created;
            }
            return created;
        }
    }

    /**
     * Returns false when Iris is not loaded or an earlier lookup failed. Otherwise it invokes the
     * cached handle, building it on the first call.
     */
    private static boolean isIrisShaderPackInUse() {
        if (irisApiLookupFailed) {
            return false;
        }
        if (!LoaderPlatform.isModLoaded("iris")) {
            return false;
        }

        try {
            MethodHandle shaderPackInUse = irisShaderPackInUse;
            if (shaderPackInUse == null) {
                // The Iris API is resolved by name at runtime, so this code does not link against
                // Iris classes directly.
                Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                Object apiInstance = lookup.findStatic(apiClass, "getInstance", MethodType.methodType(apiClass)).invoke();
                // The handle is bound to the API singleton, so later calls need no receiver and
                // skip the lookup entirely.
                shaderPackInUse = lookup.findVirtual(apiClass, "isShaderPackInUse", MethodType.methodType(boolean.class))
                        .bindTo(apiInstance);
                irisShaderPackInUse = shaderPackInUse;
            }
            return (boolean) shaderPackInUse.invoke();
        } catch (Throwable ignored) {
            irisApiLookupFailed = true;
            return false;
        }
    }
}
