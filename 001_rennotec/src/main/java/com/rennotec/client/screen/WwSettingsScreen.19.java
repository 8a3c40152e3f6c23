package com.rennotec.client.screen;

import com.google.gson.Gson;
import com.rennotec.client.WwConfig;
import com.rennotec.client.label.compose.DistanceElement;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.compose.ShapeElement;
import com.rennotec.client.label.compose.TextElement;
import com.rennotec.render.WaypointOverlayLabelRenderer;
import com.rennotec.rennoTecClient;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {
    private static final Gson COMPOSER_UNDO_GSON = new Gson();

    @Environment(EnvType.CLIENT)
    private enum Page {
        GENERAL("General"),
        KEYBINDS("Keybinds"),
        WAYPOINTS_LABEL_STYLIST("Waypoint Presets"),
        /**
         * WAYPOINTS and DEFAULTS share the label "Defaults".
         */
        WAYPOINTS("Defaults"),
        DEFAULTS("Defaults"),
        DEFAULTS_SINGLE("Single"),
        DEFAULTS_CLUMP("Clumps"),
        DEFAULTS_GROUP("Groups"),
        QUICK_SETTINGS("Quick Settings"),
        TEMPLATES("Templates"),
        HOPLITE("Hoplite"),
        HOPLITE_EXTRAS("Extras"),
        IMPORT("Import / Export"),
        WORLD_MAP("World Map");
        final String label;
        Page(String label){this.label = label;}
    }

    private Page page = Page.GENERAL;

    private final LinkedHashSet<String> composerSelection = new LinkedHashSet<>();
    private final Deque<LabelComposition> composerUndoStack = new ArrayDeque<>();
    private final Deque<LabelComposition> composerRedoStack = new ArrayDeque<>();
    private LabelComposition composerUndoBaseline;
    private String composerUndoBaselineKey = "";
    private boolean composerUndoTransactionActive;
    private LabelComposition composerUndoTransactionBefore;
    private String composerUndoTransactionBeforeKey = "";

    private int composerCanvasX;
    private int composerCanvasY;
    private int composerCanvasW;
    private int composerCanvasH;

    /**
     * Returns the y for the next row. Each toggle saves at once, so every flip is its own undo
     * step unless a transaction is open.
     */
    private int composerAddVisibilityRules(int y, int rowH, int rowGap, WwConfig cfg, LabelComposition comp,
        Object element) {
        y += 4;
        y = composerAddSectionHeader(y, "Visibility");
        y = composerAddControlRow(y, rowH, rowGap, "Hide when near", null,
            new ComposerSquareToggle(0, 0, rowH, rowH,
                () -> composerHideWhenNear(element),
                v -> {
                    composerSetHideWhenNear(element, v);
                    composerSave(cfg, comp);
                }));
        y = composerAddControlRow(y, rowH, rowGap, "Show only when facing", null,
            new ComposerSquareToggle(0, 0, rowH, rowH,
                () -> composerShowOnlyWhenFacing(element),
                v -> {
                    composerSetShowOnlyWhenFacing(element, v);
                    composerSave(cfg, comp);
                }));
        return y;
    }
    /**
     * An existing element is kept as is, so adding a kind again keeps its settings. Unknown kinds
     * return before layerOrder or the selection are touched.
     */
    private void composerAddElement(WwConfig cfg, String kind) {
        if (cfg == null) return;
        cfg.ensureLabelComposition();
        LabelComposition comp = cfg.defaultLabelComposition;
        if (comp == null) {
            comp = LabelCompositions.defaultComposition();
            cfg.defaultLabelComposition = comp;
        }

        switch (kind) {
            case "icon" -> { if (comp.icon == null) comp.icon = new IconElement(); }
            case "text" -> { if (comp.text == null) comp.text = new TextElement(); }
            case "distance" -> { if (comp.distance == null) comp.distance = new DistanceElement(); }
            case "shape" -> { if (comp.shape == null) comp.shape = new ShapeElement(); }
            default -> { return; }
        }
        if (!comp.layerOrder.contains(kind)) comp.layerOrder.add(kind);
        composerSelectSingle(kind);
        composerSave(cfg, comp);
    }

    /**
     * Unknown kinds change nothing. The selection is rebuilt after dropping the removed kind.
     */
    private void composerRemoveElement(WwConfig cfg, String kind) {
        if (cfg == null || kind == null || kind.isBlank() || cfg.defaultLabelComposition == null) return;
        LabelComposition comp = cfg.defaultLabelComposition;
        switch (kind) {
            case "icon" -> comp.icon = null;
            case "text" -> comp.text = null;
            case "distance" -> comp.distance = null;
            case "shape" -> comp.shape = null;
            default -> { return; }
        }
        comp.layerOrder.remove(kind);
        composerSelection.remove(kind);
        composerEnsureSelection(comp);
        composerSave(cfg, comp);
    }

    /**
     * Only the sign of delta matters, so any other value moves exactly one step. No change in
     * position means no save and no undo step.
     */
    private void composerMoveLayer(WwConfig cfg, String kind, int delta) {
        if (cfg == null || cfg.defaultLabelComposition == null || kind == null || kind.isBlank() || delta == 0) return;
        LabelComposition comp = cfg.defaultLabelComposition;
        List<String> kinds = composerKinds(comp);
        int idx = kinds.indexOf(kind);
        if (idx < 0) return;
        int next;
        // Integer.MAX_VALUE / MIN_VALUE move the layer straight to the last / first position.
        if (delta == Integer.MAX_VALUE) {
            next = kinds.size() - 1;
        } else if (delta == Integer.MIN_VALUE) {
            next = 0;
        } else {
            next = class_3532.method_15340(idx + Integer.signum(delta), 0, kinds.size() - 1);
        }
        if (next == idx) return;
        composerReorderPreservingY(cfg, comp, () -> {
            // remove(int) removes by position, not by value.
            kinds.remove(idx);
            kinds.add(next, kind);
            comp.layerOrder.clear();
            comp.layerOrder.addAll(kinds);
        });
        composerSave(cfg, comp);
    }

    private void composerMoveLayerToIndex(WwConfig cfg, String kind, int targetIdx) {
        if (composerMoveLayerToIndexNoSave(cfg, kind, targetIdx) && cfg != null && cfg.defaultLabelComposition != null) {
            composerSave(cfg, cfg.defaultLabelComposition);
        }
    }

    /**
     * Returns true only when the order actually changed, and leaves saving to the caller.
     */
    private boolean composerMoveLayerToIndexNoSave(WwConfig cfg, String kind, int targetIdx) {
        if (cfg == null || cfg.defaultLabelComposition == null || kind == null || kind.isBlank()) return false;
        LabelComposition comp = cfg.defaultLabelComposition;
        List<String> kinds = composerKinds(comp);
        int idx = kinds.indexOf(kind);
        if (idx < 0) return false;
        int target = class_3532.method_15340(targetIdx, 0, kinds.size() - 1);
        if (target == idx) return false;
        composerReorderPreservingY(cfg, comp, () -> {
            kinds.remove(idx);
            kinds.add(target, kind);
            comp.layerOrder.clear();
            comp.layerOrder.addAll(kinds);
        });
        return true;
    }

    /**
     * Reordering layers changes where each element naturally stacks. This records every element's
     * natural centre Y before and after the change and adds the difference to its Y offset, so
     * elements keep their on-screen position. Example: text at natural Y 10 before and 2 after
     * gets +8 on its offset. Kinds missing from either layout are left alone.
     */
    private void composerReorderPreservingY(WwConfig cfg, LabelComposition comp, Runnable mutate) {
        Map<String, Float> preY = composerNaturalYWorld(cfg, comp);
        mutate.run();
        Map<String, Float> postY = composerNaturalYWorld(cfg, comp);
        for (Map.Entry<String, Float> e : preY.entrySet()) {
            Float post = postY.get(e.getKey());
            if (post == null) continue;
            float shift = e.getValue() - post;
            if (shift == 0f) continue;
            Object el = composerElementForKind(comp, e.getKey());
            if (el != null) composerSetOffsets(el, composerOffsetX(el), composerOffsetY(el) + shift);
        }
    }

    private Map<String, Float> composerNaturalYWorld(WwConfig cfg, LabelComposition comp) {
        LinkedHashMap<String, Float> out = new LinkedHashMap<>();
        WaypointOverlayLabelRenderer.CompositionLayout layout = composerLayout(cfg, comp);
        if (layout == null) return out;
        for (WaypointOverlayLabelRenderer.CompositionElementLayout element : layout.elements) {
            out.put(element.kind, element.naturalCenterY);
        }
        return out;
    }

    /**
     * Centres the union of all element background rects on 0 by shifting only the group offset, so
     * elements keep their spacing. Example: minX -10 and maxX 30 give centre 10, so groupOffsetX
     * drops by 10.
     */
    private boolean composerCenterCompositionBounds(WwConfig cfg, LabelComposition comp,
            boolean horizontal, boolean vertical) {
        if (cfg == null || comp == null || (!horizontal && !vertical)) return false;
        WaypointOverlayLabelRenderer.CompositionLayout layout = composerLayout(cfg, comp);
        if (layout == null || layout.elements.isEmpty()) return false;

        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;

        for (WaypointOverlayLabelRenderer.CompositionElementLayout element : layout.elements) {
            if (element == null || element.bgRect == null) continue;
            minX = Math.min(minX, element.bgRect.x);
            minY = Math.min(minY, element.bgRect.y);
            maxX = Math.max(maxX, element.bgRect.right());
            maxY = Math.max(maxY, element.bgRect.bottom());
        }

        // Non-finite bounds mean no element had a background rect, so there is nothing to centre.
        if (!Float.isFinite(minX) || !Float.isFinite(minY) || !Float.isFinite(maxX) || !Float.isFinite(maxY)) {
            return false;
        }

        boolean changed = false;
        if (horizontal) {
            float centerX = (minX + maxX) * 0.5f;
            // Shifts under 0.001 are treated as already centred, so float noise does not count as
            // a change.
            if (Math.abs(centerX) > 0.001f) {
                comp.groupOffsetX -= centerX;
                changed = true;
            }
        }
        if (vertical) {
            float centerY = (minY + maxY) * 0.5f;
            if (Math.abs(centerY) > 0.001f) {
                comp.groupOffsetY -= centerY;
                changed = true;
            }
        }
        // Rects are recomputed only after a real change, so callers can read fresh bounds.
        if (changed) composerComputeElementRects(cfg, comp);
        return changed;
    }

    /**
     * Moves the chosen kinds together by one dx/dy, keeping their layout relative to each other,
     * and leaves the group offset as is. Duplicate kinds are merged and kinds with no element are
     * skipped.
     */
    private boolean composerCenterElementKindsBounds(WwConfig cfg, LabelComposition comp,
            Collection<String> kinds, boolean horizontal, boolean vertical) {
        if (cfg == null || comp == null || kinds == null || kinds.isEmpty() || (!horizontal && !vertical)) return false;
        WaypointOverlayLabelRenderer.CompositionLayout layout = composerLayout(cfg, comp);
        if (layout == null || layout.elements.isEmpty()) return false;

        Set<String> targets = new LinkedHashSet<>(kinds);
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;

        for (WaypointOverlayLabelRenderer.CompositionElementLayout element : layout.elements) {
            if (element == null || element.bgRect == null || !targets.contains(element.kind)) continue;
            minX = Math.min(minX, element.bgRect.x);
            minY = Math.min(minY, element.bgRect.y);
            maxX = Math.max(maxX, element.bgRect.right());
            maxY = Math.max(maxY, element.bgRect.bottom());
        }

        if (!Float.isFinite(minX) || !Float.isFinite(minY) || !Float.isFinite(maxX) || !Float.isFinite(maxY)) {
            return false;
        }

        float dx = horizontal ? -((minX + maxX) * 0.5f) : 0f;
        float dy = vertical ? -((minY + maxY) * 0.5f) : 0f;
        if (Math.abs(dx) <= 0.001f && Math.abs(dy) <= 0.001f) return false;

        boolean changed = false;
        for (String kind : targets) {
            Object el = composerElementForKind(comp, kind);
            if (el == null) continue;
            composerSetOffsets(el, composerOffsetX(el) + dx, composerOffsetY(el) + dy);
            changed = true;
        }

        if (changed) composerComputeElementRects(cfg, comp);
        return changed;
    }

    /**
     * Same bounds test and 0.001 tolerance as composerCenterElementKindsBounds, without changing
     * anything; the two must stay in step or the button state will disagree with the action.
     */
    private boolean composerElementNeedsCentering(WwConfig cfg, LabelComposition comp,
            Collection<String> kinds, boolean horizontal, boolean vertical) {
        if (cfg == null || comp == null || kinds == null || kinds.isEmpty() || (!horizontal && !vertical)) return false;
        WaypointOverlayLabelRenderer.CompositionLayout layout = composerLayout(cfg, comp);
        if (layout == null || layout.elements.isEmpty()) return false;

        Set<String> targets = new LinkedHashSet<>(kinds);
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;

        for (WaypointOverlayLabelRenderer.CompositionElementLayout element : layout.elements) {
            if (element == null || element.bgRect == null || !targets.contains(element.kind)) continue;
            minX = Math.min(minX, element.bgRect.x);
            minY = Math.min(minY, element.bgRect.y);
            maxX = Math.max(maxX, element.bgRect.right());
            maxY = Math.max(maxY, element.bgRect.bottom());
        }

        if (!Float.isFinite(minX) || !Float.isFinite(minY) || !Float.isFinite(maxX) || !Float.isFinite(maxY)) {
            return false;
        }

        return (horizontal && Math.abs((minX + maxX) * 0.5f) > 0.001f)
                || (vertical && Math.abs((minY + maxY) * 0.5f) > 0.001f);
    }

    /**
     * Centres each kind on its own rather than as one block, by calling the block version once per
     * kind over a copy of the list.
     */
    private boolean composerCenterElementKindsIndividuallyX(WwConfig cfg, LabelComposition comp, Collection<String> kinds) {
        if (kinds == null || kinds.isEmpty()) return false;
        boolean changed = false;
        for (String kind : new ArrayList<>(kinds)) {
            changed |= composerCenterElementKindsBounds(cfg, comp, List.of(kind), true, false);
        }
        return changed;
    }

    private boolean composerCenterAllElementKindsX(WwConfig cfg, LabelComposition comp) {
        return composerCenterElementKindsIndividuallyX(cfg, comp, composerKinds(comp));
    }

    /**
     * Keeps each element's world position across a change that may move the natural layout or the
     * group offset. World X is groupOffsetX + offsetX and world Y is natural Y + groupOffsetY +
     * offsetY; after the change the offsets are solved back from them. Example: natural 4, group
     * 2, offset 1 gives world 7; if natural becomes 10 and group stays 2, the offset becomes -5.
     * With a null cfg or comp the change still runs, just without this correction.
     */
    private void composerMutatePreservingCenters(WwConfig cfg, LabelComposition comp, Runnable mutate) {
        if (cfg == null || comp == null || mutate == null) {
            if (mutate != null) mutate.run();
            return;
        }

        Map<String, Float> preNat = composerNaturalYWorld(cfg, comp);
        float[] worldX = new float[4];
        float[] worldY = new float[4];
        boolean[] seen = new boolean[4];

        for (int i = 0; i < 4; i++) {
            String kind = composerKindForIndex(i);
            Object el = composerElementForKind(comp, kind);
            Float nat = preNat.get(kind);
            if (el == null || nat == null) continue;
            seen[i] = true;
            worldX[i] = comp.groupOffsetX + composerOffsetX(el);
            worldY[i] = nat + comp.groupOffsetY + composerOffsetY(el);
        }

        mutate.run();

        Map<String, Float> postNat = composerNaturalYWorld(cfg, comp);
        for (int i = 0; i < 4; i++) {
            // Only elements that existed before the change are restored; ones the change added
            // keep their own offsets.
            if (!seen[i]) continue;
            String kind = composerKindForIndex(i);
            Object el = composerElementForKind(comp, kind);
            Float nat = postNat.get(kind);
            if (el == null || nat == null) continue;
            composerSetOffsets(el, worldX[i] - comp.groupOffsetX, worldY[i] - nat - comp.groupOffsetY);
        }
    }

    private void composerSyncLegacyConfig(WwConfig cfg, LabelComposition comp) {
    }

    /**
     * Undo is recorded first, against the baseline, before any persistence. The detached waypoint
     * style takes priority; the active preset is written only on the stylist page.
     */
    private void composerSave(WwConfig cfg, LabelComposition comp) {
        composerRecordUndoIfChanged(comp);
        composerSyncLegacyConfig(cfg, comp);
        if (detachedStylistActive()) {
            persistDetachedWaypointStyle(cfg, comp);
        } else if (page == Page.WAYPOINTS_LABEL_STYLIST) {
            persistActiveLabelPreset(cfg, comp);
        }
        refreshComposerPresetActionButtons(cfg, comp);
        saveAfterStylistChange();
    }

    /**
     * A begin while a transaction is already open is ignored, so the first snapshot stays the
     * "before" state for the whole gesture.
     */
    private void composerBeginUndoTransaction(WwConfig cfg) {
        LabelComposition comp = cfg == null ? null : cfg.defaultLabelComposition;
        if (comp == null || composerUndoTransactionActive) return;
        composerEnsureUndoBaseline(comp);
        composerUndoTransactionActive = true;
        composerUndoTransactionBefore = LabelCompositions.deepCopy(comp);
        composerUndoTransactionBeforeKey = composerSnapshotKey(comp);
    }

    /**
     * An unchanged transaction only refreshes the baseline and adds no undo step. A changed one
     * pushes the pre-transaction state, drops the oldest past 80 and clears redo. The baseline is
     * moved to the current state so the next composerSave does not record the same change again.
     */
    private void composerEndUndoTransaction(WwConfig cfg) {
        LabelComposition comp = cfg == null ? null : cfg.defaultLabelComposition;
        if (!composerUndoTransactionActive) return;

        LabelComposition before = composerUndoTransactionBefore;
        String beforeKey = composerUndoTransactionBeforeKey;
        composerUndoTransactionActive = false;
        composerUndoTransactionBefore = null;
        composerUndoTransactionBeforeKey = "";

        if (comp == null || before == null || beforeKey == null || beforeKey.isEmpty()) return;
        String currentKey = composerSnapshotKey(comp);
        if (currentKey.equals(beforeKey)) {
            composerUndoBaseline = LabelCompositions.deepCopy(comp);
            composerUndoBaselineKey = currentKey;
            return;
        }

        composerUndoStack.push(LabelCompositions.deepCopy(before));
        while (composerUndoStack.size() > 80) composerUndoStack.removeLast();
        composerRedoStack.clear();
        composerUndoBaseline = LabelCompositions.deepCopy(comp);
        composerUndoBaselineKey = currentKey;
    }

    private void composerCancelUndoTransaction() {
        composerUndoTransactionActive = false;
        composerUndoTransactionBefore = null;
        composerUndoTransactionBeforeKey = "";
    }

    /**
     * Sets a baseline only when none exists; a null composition clears it.
     */
    private void composerEnsureUndoBaseline(LabelComposition comp) {
        if (comp == null) {
            composerUndoBaseline = null;
            composerUndoBaselineKey = "";
            return;
        }
        String key = composerSnapshotKey(comp);
        if (composerUndoBaseline == null || composerUndoBaselineKey == null || composerUndoBaselineKey.isEmpty()) {
            composerUndoBaseline = LabelCompositions.deepCopy(comp);
            composerUndoBaselineKey = key;
        }
    }

    /**
     * Compares JSON snapshots, not object identity. The pushed entry is the baseline, which is the
     * state before this change.
     */
    private void composerRecordUndoIfChanged(LabelComposition comp) {
        if (comp == null) return;

        // While a transaction is open, the undo step is recorded when the transaction ends.
        if (composerUndoTransactionActive) return;
        composerEnsureUndoBaseline(comp);
        String currentKey = composerSnapshotKey(comp);
        if (currentKey.equals(composerUndoBaselineKey)) return;
        composerUndoStack.push(LabelCompositions.deepCopy(composerUndoBaseline));
        while (composerUndoStack.size() > 80) composerUndoStack.removeLast();
        composerRedoStack.clear();
        composerUndoBaseline = LabelCompositions.deepCopy(comp);
        composerUndoBaselineKey = currentKey;
    }

    /**
     * Cancels any open transaction so its stale "before" snapshot cannot be recorded after the
     * undo. This persists directly instead of calling composerSave, so the undo is not recorded as
     * a new step. Everything moved between stacks and config is deep-copied so no stack entry
     * shares state with the live composition.
     */
    private boolean composerUndo(WwConfig cfg) {
        if (cfg == null || cfg.defaultLabelComposition == null) return false;
        composerCancelUndoTransaction();
        composerEnsureUndoBaseline(cfg.defaultLabelComposition);
        if (composerUndoStack.isEmpty()) return false;
        LabelComposition current = LabelCompositions.deepCopy(cfg.defaultLabelComposition);
        LabelComposition previous = composerUndoStack.pop();
        composerRedoStack.push(current);
        cfg.defaultLabelComposition = LabelCompositions.deepCopy(previous);
        composerUndoBaseline = LabelCompositions.deepCopy(cfg.defaultLabelComposition);
        composerUndoBaselineKey = composerSnapshotKey(cfg.defaultLabelComposition);
        if (detachedStylistActive()) {
            persistDetachedWaypointStyle(cfg, cfg.defaultLabelComposition);
        } else if (page == Page.WAYPOINTS_LABEL_STYLIST) {
            persistActiveLabelPreset(cfg, cfg.defaultLabelComposition);
        }
        refreshComposerPresetActionButtons(cfg, cfg.defaultLabelComposition);
        saveAfterStylistChange();
        return true;
    }

    /**
     * Undo plus redo entries never exceed 80: redo only receives entries popped from undo, and new
     * edits clear it.
     */
    private boolean composerRedo(WwConfig cfg) {
        if (cfg == null || cfg.defaultLabelComposition == null) return false;
        composerCancelUndoTransaction();
        composerEnsureUndoBaseline(cfg.defaultLabelComposition);
        if (composerRedoStack.isEmpty()) return false;
        LabelComposition current = LabelCompositions.deepCopy(cfg.defaultLabelComposition);
        LabelComposition next = composerRedoStack.pop();
        composerUndoStack.push(current);
        while (composerUndoStack.size() > 80) composerUndoStack.removeLast();
        cfg.defaultLabelComposition = LabelCompositions.deepCopy(next);
        composerUndoBaseline = LabelCompositions.deepCopy(cfg.defaultLabelComposition);
        composerUndoBaselineKey = composerSnapshotKey(cfg.defaultLabelComposition);
        if (detachedStylistActive()) {
            persistDetachedWaypointStyle(cfg, cfg.defaultLabelComposition);
        } else if (page == Page.WAYPOINTS_LABEL_STYLIST) {
            persistActiveLabelPreset(cfg, cfg.defaultLabelComposition);
        }
        refreshComposerPresetActionButtons(cfg, cfg.defaultLabelComposition);
        saveAfterStylistChange();
        return true;
    }

    /**
     * Gson JSON serves as the equality key; null gives "", which elsewhere means "no baseline".
     */
    private String composerSnapshotKey(LabelComposition comp) {
        return comp == null ? "" : COMPOSER_UNDO_GSON.toJson(comp);
    }

    /**
     * Only acts when field_1755 holds a WwSettingsScreen on the stylist page with search inactive;
     * otherwise nothing happens.
     */
    private static void composerBeginUndoTransactionForActiveScreen() {
        class_310 mc = class_310.method_1551();
        if (mc == null || !(mc.field_1755 instanceof WwSettingsScreen screen)) return;
        if (screen.page != Page.WAYPOINTS_LABEL_STYLIST || screen.isSearchActive()) return;
        screen.composerBeginUndoTransaction(rennoTecClient.getConfig());
    }

    /**
     * Uses the same conditions as the begin call. If the page or search state changed between
     * them, the transaction stays open until undo or redo cancels it.
     */
    private static void composerEndUndoTransactionForActiveScreen() {
        class_310 mc = class_310.method_1551();
        if (mc == null || !(mc.field_1755 instanceof WwSettingsScreen screen)) return;
        if (screen.page != Page.WAYPOINTS_LABEL_STYLIST || screen.isSearchActive()) return;
        screen.composerEndUndoTransaction(rennoTecClient.getConfig());
    }

    /**
     * Edges are inclusive, so a canvas W wide accepts W + 1 pixel columns.
     */
    private boolean composerCanvasContains(double mouseX, double mouseY) {
        return mouseX >= composerCanvasX
            && mouseX <= composerCanvasX + composerCanvasW
            && mouseY >= composerCanvasY
            && mouseY <= composerCanvasY + composerCanvasH;
    }

}
