/*
 * Lazily builds and caches six translucent render types for waypoint block outlines (line
 * topology) and fills (quad topology): x-ray, depth-tested and transparent-host variants. Each
 * getter uses double-checked locking on a volatile field, so each type is built at most once even
 * when threads race. Building goes through RenderPipelineBuilderCompat for the pipeline, then
 * tries to register that pipeline with the Iris shader API, then wraps it in a RenderSetup and a
 * RenderType. The Iris API is located by reflection once and cached; any failure there disables
 * further registration attempts for the rest of the run.
 */
package com.rennotec.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.rennotec.client.compat.LoaderPlatform;
import com.rennotec.client.mixin.RenderTypeInvoker;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.rendertype.LayeringTransform;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

final class WaypointBlockRenderTypes {
    /**
     * Null until the matching getter first runs; volatile so the unlocked fast-path read sees an
     * object fully built inside the synchronized block.
     */
    private static volatile RenderType xrayLines;
    private static volatile RenderType xrayFilled;
    private static volatile RenderType depthLines;
    private static volatile RenderType depthFilled;
    private static volatile RenderType transparentHostLines;
    private static volatile RenderType transparentHostFilled;

    /**
     * Set when Iris is not loaded or any reflective step throws; once true, tryAssignIrisProgram
     * returns at once.
     */
    private static volatile boolean irisRegistrationFailed;
    /**
     * Already bound to the IrisApi instance, so invoking it needs only the pipeline and the
     * program constant.
     */
    private static volatile MethodHandle irisAssignPipeline;
    private static volatile Class<?> irisProgramEnum;
    /**
     * Caches program enum constants by name; since computeIfAbsent records nothing for a null
     * result, an unknown name is looked up again on every call.
     */
    private static final ConcurrentHashMap<String, Object> IRIS_PROGRAM_CONSTANTS = new ConcurrentHashMap<>();

    private WaypointBlockRenderTypes() {
    }

    /**
     * The local copy avoids a second volatile read on the fast path; the recheck under the lock
     * stops two racing threads from each building a type.
     */
    static RenderType xrayLines(float lineWidth) {
        RenderType cached = xrayLines;
        if (cached != null) {
            return cached;
        }
        synchronized (WaypointBlockRenderTypes.class) {
            if (xrayLines == null) {
                // Only this type uses ALWAYS_PASS; the x-ray fill below is built by createFilled
                // with the same depth test as the other fills.
                xrayLines = createLines("xray_lines", CompareOp.ALWAYS_PASS);
            }
            return xrayLines;
        }
    }

    static RenderType xrayFilled() {
        RenderType cached = xrayFilled;
        if (cached != null) {
            return cached;
        }
        synchronized (WaypointBlockRenderTypes.class) {
            if (xrayFilled == null) {
                xrayFilled = createFilled("xray_filled");
            }
            return xrayFilled;
        }
    }

    static RenderType depthLines(float lineWidth) {
        RenderType cached = depthLines;
        if (cached != null) {
            return cached;
        }
        synchronized (WaypointBlockRenderTypes.class) {
            if (depthLines == null) {
                // Built the same way as the transparent-host lines apart from the name, so the two
                // are separate objects with identical pipeline state.
                depthLines = createLines("depth_lines", RenderPipelineBuilderCompat.visibleCompareOp());
            }
            return depthLines;
        }
    }

    static RenderType depthFilled() {
        RenderType cached = depthFilled;
        if (cached != null) {
            return cached;
        }
        synchronized (WaypointBlockRenderTypes.class) {
            if (depthFilled == null) {
                depthFilled = createFilled("depth_filled");
            }
            return depthFilled;
        }
    }

    static RenderType transparentHostLines(float lineWidth) {
        RenderType cached = transparentHostLines;
        if (cached != null) {
            return cached;
        }
        synchronized (WaypointBlockRenderTypes.class) {
            if (transparentHostLines == null) {
                transparentHostLines = createLines("transparent_host_lines", RenderPipelineBuilderCompat.visibleCompareOp());
            }
            return transparentHostLines;
        }
    }

    static RenderType transparentHostFilled() {
        RenderType cached = transparentHostFilled;
        if (cached != null) {
            return cached;
        }
        synchronized (WaypointBlockRenderTypes.class) {
            if (transparentHostFilled == null) {
                // The three filled types differ only in name and location.
                transparentHostFilled = createFilled("transparent_host_filled");
            }
            return transparentHostFilled;
        }
    }

    private static RenderType createLines(String name, CompareOp depthTest) {
        RenderPipeline pipeline = createLinePipeline(name, depthTest);
        tryAssignIrisProgram(pipeline, "LINES");
        return createRenderType(name, pipeline);
    }

    /**
     * Culling is off so both faces of each outline show, and depth writes are off so drawn lines
     * don't hide geometry drawn after them; the vertex format carries a per-vertex line width.
     */
    private static RenderPipeline createLinePipeline(String name, CompareOp depthTest) {
        return RenderPipelineBuilderCompat.builder()
            .withLocation("rennotec/pipeline/" + name)
            .withVertexShader("core/rendertype_lines")
            .withFragmentShader("core/rendertype_lines")
            .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
            .withUniform("Projection", UniformType.UNIFORM_BUFFER)
            .withUniform("Fog", UniformType.UNIFORM_BUFFER)
            .withUniform("Globals", UniformType.UNIFORM_BUFFER)
            .withBlend(BlendFunction.TRANSLUCENT)
            .withCull(false)
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR_NORMAL_LINE_WIDTH, PrimitiveTopology.LINES)
            .withCompareOp(depthTest)
            .withDepthWrite(false)
            .build();
    }

    /**
     * Fills use plain position-and-colour quads with the same blending, culling and depth settings
     * as the depth-tested lines.
     */
    private static RenderType createFilled(String name) {
        RenderPipeline pipeline = RenderPipelineBuilderCompat.builder()
            .withLocation("rennotec/pipeline/" + name)
            .withVertexShader("core/position_color")
            .withFragmentShader("core/position_color")
            .withUniform("DynamicTransforms", UniformType.UNIFORM_BUFFER)
            .withUniform("Projection", UniformType.UNIFORM_BUFFER)
            .withUniform("Fog", UniformType.UNIFORM_BUFFER)
            .withUniform("Globals", UniformType.UNIFORM_BUFFER)
            .withBlend(BlendFunction.TRANSLUCENT)
            .withCull(false)
            .withVertexFormat(DefaultVertexFormat.POSITION_COLOR, PrimitiveTopology.QUADS)
            .withCompareOp(RenderPipelineBuilderCompat.visibleCompareOp())
            .withDepthWrite(false)
            .build();
        // Registration happens before wrapping, so Iris receives the same pipeline object the
        // render type will use.
        tryAssignIrisProgram(pipeline, "BASIC");
        return createRenderType(name, pipeline);
    }

    private static RenderType createRenderType(String name, RenderPipeline pipeline) {
        RenderSetup setup = RenderSetup.builder(pipeline)
            .setLayeringTransform(LayeringTransform.VIEW_OFFSET_Z_LAYERING)
            .createRenderSetup();
        // The render type is named "rennotec_" plus the pipeline name, for example
        // "rennotec_xray_lines" for location "rennotec/pipeline/xray_lines".
        return RenderTypeInvoker.rennotec$create("rennotec_" + name, setup);
    }

    private static void tryAssignIrisProgram(RenderPipeline pipeline, String programName) {
        if (pipeline == null || programName == null || irisRegistrationFailed) {
            return;
        }
        try {
            MethodHandle assign = irisAssignPipeline;
            Class<?> programEnum = irisProgramEnum;
            // Resolution runs only until both cached values are set; it takes no lock, so racing
            // first callers may each resolve, with the last write kept.
            if (assign == null || programEnum == null) {
                // Without Iris the flag is set, so later pipelines skip the loader check entirely.
                if (!LoaderPlatform.isModLoaded("iris")) {
                    irisRegistrationFailed = true;
                    return;
                }
                // Iris is optional, so its API is resolved reflectively.
                Class<?> irisApiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                programEnum = Class.forName("net.irisshaders.iris.api.v0.IrisProgram");
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                MethodHandle getInstance = lookup.findStatic(irisApiClass, "getInstance", MethodType.methodType(irisApiClass));
                MethodHandle assignMethod = lookup.findVirtual(
                    irisApiClass,
                    "assignPipeline",
                    MethodType.methodType(void.class, RenderPipeline.class, programEnum)
                );
                // getInstance is called once here and its result bound, so later calls reuse that
                // instance.
                assign = assignMethod.bindTo((Object) getInstance.invoke());
                irisAssignPipeline = assign;
                irisProgramEnum = programEnum;
            }
            Object programValue = IRIS_PROGRAM_CONSTANTS.computeIfAbsent(programName, name -> enumConstant(name));
            // An unknown program name yields null and skips registration without setting the
            // failure flag.
            if (programValue != null) {
                assign.invoke(pipeline, programValue);
            }
        } catch (Throwable ignored) {
            irisRegistrationFailed = true;
        }
    }

    /**
     * The raw cast is needed because Enum.valueOf requires an enum class type that the reflective
     * Class<?> can't supply; irisProgramEnum is always set before the first lookup, and a name the
     * enum lacks throws and returns null.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object enumConstant(String name) {
        try {
            return Enum.valueOf((Class) irisProgramEnum, name);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
