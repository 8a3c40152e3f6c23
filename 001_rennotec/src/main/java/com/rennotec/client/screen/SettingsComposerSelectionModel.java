/*
 * Holds the composer's selection logic: selected kinds are strings in an insertion-ordered
 * LinkedHashSet, and SelectedKind is a mutable holder for the primary kind. It maps the four kinds
 * "icon", "text", "distance" and "shape" to indices 0 to 3, which address the per-element screen
 * rect arrays, and to display labels. Layer rows list kinds in reverse of layerOrder. Selection
 * bounds are derived from the float rects, and a marquee commit either replaces the selection with
 * its hits or toggles them against a baseline.
 */
package com.rennotec.client.screen;

import com.rennotec.client.label.compose.LabelComposition;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntFunction;

import net.minecraft.util.Mth;

final class SettingsComposerSelectionModel {
    private SettingsComposerSelectionModel() {
    }

    /**
     * Normalizes layerOrder: entries whose element is missing are dropped, duplicates are removed,
     * and present elements not yet listed are appended. For example, [text, shape, text] with an
     * icon present and no distance becomes [text, shape, icon]. A null comp returns an empty list
     * and changes nothing.
     */
    static List<String> kinds(LabelComposition comp) {
        List<String> ordered = new ArrayList<>();
        if (comp == null) {
            return ordered;
        }
        if (comp.layerOrder == null) {
            comp.layerOrder = new ArrayList<>();
        }
        for (String kind : comp.layerOrder) {
            if (comp.elementForKind(kind) != null && !ordered.contains(kind)) {
                ordered.add(kind);
            }
        }
        if (comp.icon != null && !ordered.contains("icon")) {
            ordered.add("icon");
        }
        if (comp.text != null && !ordered.contains("text")) {
            ordered.add("text");
        }
        if (comp.distance != null && !ordered.contains("distance")) {
            ordered.add("distance");
        }
        if (comp.shape != null && !ordered.contains("shape")) {
            ordered.add("shape");
        }
        // The list is refilled in place, so any holder of comp.layerOrder sees the normalized
        // order.
        comp.layerOrder.clear();
        comp.layerOrder.addAll(ordered);
        return ordered;
    }

    static String label(String kind) {
        return switch (kind) {
            case "icon" -> "Icon";
            case "text" -> "Text";
            case "distance" -> "Distance";
            case "shape" -> "Shape";
            default -> "Element";
        };
    }

    static int index(String kind) {
        return switch (kind) {
            case "icon" -> 0;
            case "text" -> 1;
            case "distance" -> 2;
            case "shape" -> 3;
            default -> -1;
        };
    }

    /** Inverse of {@link #index(String)}; returns "" for an out-of-range index. */
    static String kindForIndex(int idx) {
        return switch (idx) {
            case 0 -> "icon";
            case 1 -> "text";
            case 2 -> "distance";
            case 3 -> "shape";
            default -> "";
        };
    }

    static String layerKindAtRow(List<String> kinds, int displayIdx) {
        // Row 0 is the last data entry; with [icon, text, shape], row 0 is shape and row 2 is
        // icon, and an out-of-range row gives "".
        return displayIdx >= 0 && displayIdx < kinds.size() ? kinds.get(kinds.size() - 1 - displayIdx) : "";
    }

    static int dataIdxFromDisplay(List<String> kinds, int displayIdx) {
        // Clamped inverse of the row mapping: with three kinds, display index 5 maps to clamp(-3)
        // = 0.
        return kinds.isEmpty() ? 0 : Mth.clamp(kinds.size() - 1 - displayIdx, 0, kinds.size() - 1);
    }

    static void clear(LinkedHashSet<String> selection, SelectedKind selectedKind) {
        selection.clear();
        selectedKind.value = "";
    }

    static void single(LinkedHashSet<String> selection, SelectedKind selectedKind, String kind) {
        selection.clear();
        if (kind != null && !kind.isEmpty()) {
            selection.add(kind);
            selectedKind.value = kind;
        } else {
            selectedKind.value = "";
        }
    }

    static void toggle(LinkedHashSet<String> selection, SelectedKind selectedKind, String kind) {
        if (kind == null || kind.isEmpty()) {
            return;
        }
        if (selection.contains(kind)) {
            selection.remove(kind);
        } else {
            selection.add(kind);
        }
        // The primary is recomputed as the first remaining kind in insertion order, so removing
        // the primary promotes the next one.
        selectedKind.value = primary(selection);
    }

    static void add(LinkedHashSet<String> selection, SelectedKind selectedKind, String kind) {
        if (kind == null || kind.isEmpty()) {
            return;
        }
        selection.add(kind);
        // Adding never replaces an existing primary.
        if (selectedKind.value.isEmpty()) {
            selectedKind.value = kind;
        }
    }

    static boolean contains(LinkedHashSet<String> selection, String kind) {
        return kind != null && !kind.isEmpty() && selection.contains(kind);
    }

    static String primary(LinkedHashSet<String> selection) {
        return selection.isEmpty() ? "" : selection.iterator().next();
    }

    /** Rounds float bounds outward to whole pixels, keeping at least a 1x1 box. */
    static int[] bounds(float[] precise) {
        // Example: [1.5, 2.2, 3.0, 0.3] floors the minimums to 1 and 2 and ceils the maximums 4.5
        // and 2.5 to 5 and 3, giving [1, 2, 4, 1].
        if (precise == null) return null;
        int minX = (int) Math.floor(precise[0]);
        int minY = (int) Math.floor(precise[1]);
        int maxX = (int) Math.ceil(precise[0] + precise[2]);
        int maxY = (int) Math.ceil(precise[1] + precise[3]);
        return new int[]{minX, minY, Math.max(1, maxX - minX), Math.max(1, maxY - minY)};
    }

    static float[] boundsF(LinkedHashSet<String> selection,
            float[] screenXF,
            float[] screenYF,
            float[] screenWF,
            float[] screenHF) {
        if (selection.isEmpty()) return null;
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        boolean any = false;
        for (String kind : selection) {
            int idx = index(kind);
            // The !(x > 0) tests also reject NaN sizes, and unknown kinds with index -1 are
            // skipped.
            if (idx < 0 || !(screenWF[idx] > 0) || !(screenHF[idx] > 0)) continue;
            any = true;
            minX = Math.min(minX, screenXF[idx]);
            minY = Math.min(minY, screenYF[idx]);
            maxX = Math.max(maxX, screenXF[idx] + screenWF[idx]);
            maxY = Math.max(maxY, screenYF[idx] + screenHF[idx]);
        }
        // Returns null when no selected kind has a measurable rect; width and height are floored
        // at 0.001.
        if (!any) return null;
        return new float[]{minX, minY, Math.max(0.001f, maxX - minX), Math.max(0.001f, maxY - minY)};
    }

    static String commitMarquee(int[] marqueeRect,
            float[] screenXF,
            float[] screenYF,
            float[] screenWF,
            float[] screenHF,
            boolean additive,
            Set<String> baseline,
            LinkedHashSet<String> selection,
            IntFunction<String> kindForIndex) {
        // Without a marquee rect the selection is left unchanged.
        if (marqueeRect == null) return primary(selection);
        int mx0 = marqueeRect[0];
        int my0 = marqueeRect[1];

        LinkedHashSet<String> hits = new LinkedHashSet<>();
        for (int i = 0; i < 4; i++) {
            if (!(screenWF[i] > 0) || !(screenHF[i] > 0)) continue;
            float ex0 = screenXF[i];
            float ey0 = screenYF[i];
            if (SettingsComposerCanvasModel.rectsOverlap(ex0, ey0, screenWF[i], screenHF[i], mx0, my0, marqueeRect[2], marqueeRect[3])) {
                hits.add(kindForIndex.apply(i));
            }
        }

        selection.clear();
        // The selection is cleared first, so the result depends only on the baseline and the
        // current hits. Additive mode takes their symmetric difference: a hit already in the
        // baseline is deselected, and any other hit is added.
        if (additive) {
            selection.addAll(baseline);
            for (String k : hits) {
                if (baseline.contains(k)) selection.remove(k);
                else selection.add(k);
            }
        } else {
            selection.addAll(hits);
        }
        return primary(selection);
    }

    static final class SelectedKind {
        String value;

        SelectedKind(String value) {
            // Null is normalized to "", so the isEmpty checks in add and elsewhere can rely on a
            // non-null value.
            this.value = value != null ? value : "";
        }
    }
}
