/*
 * Holds at most one projected WaypointManager, together with the world and the canonical source
 * and target dimensions it was built for. create builds a projection without storing it, and
 * activate stores one. renderManager hands out the projection only while valid() still holds for
 * the current world and dimension; otherwise it clears the projection and falls back to the
 * default manager. foldedContextKeyForRendering lets the projected view reuse the fold state of
 * the source dimension's context.
 */
package com.rennotec.client;

import java.util.function.BiFunction;
import java.util.function.UnaryOperator;

public final class WaypointRenderProjectionService {
    private WaypointManager projectedManager;
    private String projectedWorldId;
    private String sourceDimensionId;
    private String targetDimensionId;

    /**
     * Returns the projection only while it still matches; on a mismatch the stored projection is
     * discarded, so later calls return the default until activate runs again.
     */
    public WaypointManager renderManager(WaypointManager defaultManager, String currentWorldId,
                                         String currentDimensionId, UnaryOperator<String> canonicalize) {
        if (projectedManager == null) {
            return defaultManager;
        }
        if (!valid(currentWorldId, currentDimensionId, canonicalize)) {
            clear();
            return defaultManager;
        }
        return projectedManager;
    }

    public boolean valid(String currentWorldId, String currentDimensionId,
                         UnaryOperator<String> canonicalize) {
        if (projectedManager == null) {
            return false;
        }
        // canonicalize must return non-null for the current dimension, since its result is
        // dereferenced. canProject is rechecked on every call, not only when the projection was
        // activated.
        String current = canonicalize.apply(currentDimensionId);
        return current.equals(targetDimensionId)
                && currentWorldId != null
                && currentWorldId.equals(projectedWorldId)
                && WaypointDimensionProjectionService.canProject(sourceDimensionId, targetDimensionId);
    }

    public void clear() {
        projectedManager = null;
        projectedWorldId = null;
        sourceDimensionId = null;
        targetDimensionId = null;
    }

    /**
     * Both ids are canonicalized before the check; an unsupported pair yields null, which activate
     * treats as a request to clear.
     */
    public WaypointManager create(WaypointManager sourceManager, String sourceDimensionId,
                                  String targetDimensionId, UnaryOperator<String> canonicalize) {
        String source = canonicalize.apply(sourceDimensionId);
        String target = canonicalize.apply(targetDimensionId);
        if (!WaypointDimensionProjectionService.canProject(source, target)) {
            return null;
        }
        return WaypointDimensionProjectionService.projectManager(sourceManager, source, target);
    }

    public void activate(String currentWorldId, String sourceDimensionId, String targetDimensionId,
                         WaypointManager projected, UnaryOperator<String> canonicalize) {
        // A null projection or world id clears any earlier projection instead of leaving a stale
        // one active.
        if (projected == null || currentWorldId == null) {
            clear();
            return;
        }
        this.projectedManager = projected;
        this.projectedWorldId = currentWorldId;
        // Stored in canonical form, so valid() compares a canonical current dimension with a
        // canonical target.
        this.sourceDimensionId = canonicalize.apply(sourceDimensionId);
        this.targetDimensionId = canonicalize.apply(targetDimensionId);
    }

    public String sourceDimensionId() {
        return sourceDimensionId;
    }

    /**
     * While projecting, fold state is keyed by the projected world and the source dimension, so
     * folding matches the source view. Otherwise the caller's default key is used.
     */
    public String foldedContextKeyForRendering(String currentWorldId, String currentDimensionId,
                                               UnaryOperator<String> canonicalize,
                                               BiFunction<String, String, String> contextKey,
                                               String defaultContextKey) {
        if (valid(currentWorldId, currentDimensionId, canonicalize)) {
            return contextKey.apply(projectedWorldId, sourceDimensionId);
        }
        return defaultContextKey;
    }
}
