/*
 * Edits the icon, text, distance and shape elements of a LabelComposition for the settings screen.
 * It can reset an element, restore one from the active preset's origin, toggle visibility while
 * keeping the other elements in place, fill in missing elements, and remove one. Elements are
 * handled as plain Objects chosen by a kind string, and are read and written through the
 * SettingsScreen composer accessors. The toggle, fill-in and remove paths end with
 * SettingsComposerChangeCoordinator.save (fill-in only when something changed). The two reset
 * methods leave saving to their caller.
 */
package com.rennotec.client.screen;

import com.rennotec.client.ModConfig;
import com.rennotec.client.label.compose.DistanceElement;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.ShapeElement;
import com.rennotec.client.label.compose.TextElement;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.util.ArrayList;
import java.util.Map;

final class SettingsComposerElementActions {
    private SettingsComposerElementActions() {
    }

    /**
     * Replaces the element of the given kind with a fresh, visible instance that carries the
     * defaults set below. Passing force=true to normalizeEnabledElementPosition puts it at the
     * group pivot whatever offsets it starts with. A null comp or kind, or an unknown kind, leaves
     * the composition untouched.
     */
    static void resetElement(SettingsScreen screen, LabelComposition comp, String kind) {
        if (comp == null || kind == null) return;
        switch (kind) {
            case "icon" -> {
                IconElement e = new IconElement();
                e.visible = true;
                e.source = IconElement.Source.FIRST_LETTER;
                e.capitalizeInitial = true;
                e.squareBackground = true;
                normalizeEnabledElementPosition(screen, comp, e, true);
                comp.icon = e;
            }
            case "text" -> {
                TextElement e = new TextElement();
                e.visible = true;
                e.source = TextElement.Source.WAYPOINT_NAME;
                normalizeEnabledElementPosition(screen, comp, e, true);
                comp.text = e;
            }
            case "distance" -> {
                DistanceElement e = new DistanceElement();
                e.visible = true;
                e.alwaysShow = true;
                normalizeEnabledElementPosition(screen, comp, e, true);
                comp.distance = e;
            }
            case "shape" -> {
                ShapeElement e = new ShapeElement();
                e.visible = true;
                normalizeEnabledElementPosition(screen, comp, e, true);
                comp.shape = e;
            }
            default -> {
            }
        }
    }

    /**
     * Restores one element from the origin composition of the screen's active label preset. It
     * returns false and changes nothing when there is no origin, the origin lacks that kind, or
     * the kind is unknown. It returns true once the element is replaced.
     */
    static boolean resetElementFromPresetOrigin(SettingsScreen screen, LabelComposition comp, String kind) {
        LabelComposition origin = LabelPresetStore.originCompositionForPreset(screen.activeLabelPreset);
        if (comp == null || origin == null || kind == null) return false;
        Object snapshot = screen.composerElementForKind(origin, kind);
        if (snapshot == null) return false;
        switch (kind) {
            // The Gson toJson/fromJson round trip builds a new element object, so later edits to
            // comp do not write into the origin composition.
            case "icon" -> comp.icon = SettingsScreen.COMPOSER_UNDO_GSON.fromJson(SettingsScreen.COMPOSER_UNDO_GSON.toJson(snapshot), IconElement.class);
            case "text" -> comp.text = SettingsScreen.COMPOSER_UNDO_GSON.fromJson(SettingsScreen.COMPOSER_UNDO_GSON.toJson(snapshot), TextElement.class);
            case "distance" -> comp.distance = SettingsScreen.COMPOSER_UNDO_GSON.fromJson(SettingsScreen.COMPOSER_UNDO_GSON.toJson(snapshot), DistanceElement.class);
            case "shape" -> comp.shape = SettingsScreen.COMPOSER_UNDO_GSON.fromJson(SettingsScreen.COMPOSER_UNDO_GSON.toJson(snapshot), ShapeElement.class);
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * A null cfg or a null name gives "". A stored value of exactly "t" is cleared in the config
     * and saved through the stylist save path, then treated as "".
     */
    static String defaultTextFieldValue(SettingsScreen screen, ModConfig cfg) {
        String value = (cfg == null || cfg.labelTextDefaultName == null) ? "" : cfg.labelTextDefaultName;
        if ("t".equals(value)) {
            cfg.labelTextDefaultName = "";
            SettingsStylistPreviewColorController.saveAfterStylistChange(screen);
            value = "";
        }
        // A draft that is null, empty or different from value is overwritten, so the returned
        // draft always equals value; a matching non-empty draft is kept.
        if (screen.composerDefaultTextDraft == null || screen.composerDefaultTextDraft.isEmpty() || !screen.composerDefaultTextDraft.equals(value)) {
            screen.composerDefaultTextDraft = value;
        }
        return screen.composerDefaultTextDraft;
    }

    /**
     * Drops selected kinds whose element no longer exists in comp. If the primary kind is empty or
     * no longer selected, it falls back to the first kind in the selection's iteration order. An
     * empty selection leaves the primary kind as "".
     */
    static void ensureSelection(SettingsScreen screen, LabelComposition comp) {
        if (comp == null) {
            screen.composerSelectClear();
            return;
        }
        screen.composerSelection.removeIf(kind -> screen.composerElementForKind(comp, kind) == null);
        if (screen.composerSelection.isEmpty()) {
            screen.composerSelectedKind = "";
            return;
        }
        if (screen.composerSelectedKind.isEmpty() || !screen.composerSelection.contains(screen.composerSelectedKind)) {
            screen.composerSelectedKind = screen.composerSelection.iterator().next();
        }
    }

    /**
     * Returns without change for a null cfg or comp, or a null or empty kind. The flip goes
     * through setVisible, so an element turned on with unset or non-finite offsets is moved to the
     * group pivot before the second snapshot is taken.
     */
    static void toggleVisibilityPreserveY(SettingsScreen screen, ModConfig cfg, LabelComposition comp, String kind) {
        if (cfg == null || comp == null || kind == null || kind.isEmpty()) return;
        // Snapshot every element's natural Y before the toggle so the other
        // elements can be shifted back after the stack re-lays out.
        Map<String, Float> preY = SettingsComposerChangeCoordinator.naturalYWorld(screen, cfg, comp);
        boolean nowVisible = !screen.composerIsVisible(comp, kind);
        setVisible(screen, comp, kind, nowVisible);
        // Recompute after the layout change and nudge each peer that wasn't
        // the element we just toggled so its Y stays where it was.
        Map<String, Float> postY = SettingsComposerChangeCoordinator.naturalYWorld(screen, cfg, comp);
        for (Map.Entry<String, Float> e : preY.entrySet()) {
            String otherKind = e.getKey();
            if (otherKind.equals(kind)) continue;
            Float post = postY.get(otherKind);
            if (post == null) continue;
            // Example: if text had natural Y 10 before the icon was hidden and 4 after, shift is 6
            // and its offsetY grows by 6.
            float shift = e.getValue() - post;
            if (shift == 0f) continue;
            Object other = screen.composerElementForKind(comp, otherKind);
            if (other == null) continue;
            float cx = screen.composerOffsetX(other);
            float cy = screen.composerOffsetY(other);
            screen.composerSetOffsets(other, cx, cy + shift);
        }
        SettingsComposerChangeCoordinator.save(screen, cfg, comp);
    }

    /**
     * Gives the default composition all four elements. Any missing element is created hidden, the
     * text source is forced to WAYPOINT_NAME, and layerOrder gets each missing kind appended in
     * the order icon, text, distance, shape. It saves only when a step changed something, so calls
     * after the first do nothing.
     */
    static void ensureAllElements(SettingsScreen screen, ModConfig cfg) {
        if (cfg == null || cfg.defaultLabelComposition == null) return;
        LabelComposition comp = cfg.defaultLabelComposition;
        boolean changed = false;
        if (comp.icon == null) {
            comp.icon = new IconElement();
            comp.icon.visible = false;
            changed = true;
        }
        if (comp.text == null) {
            comp.text = new TextElement();
            comp.text.visible = false;
            changed = true;
        }
        if (comp.distance == null) {
            comp.distance = new DistanceElement();
            comp.distance.visible = false;
            changed = true;
        }
        if (comp.shape == null) {
            comp.shape = new ShapeElement();
            comp.shape.visible = false;
            changed = true;
        }
        if (comp.text != null && comp.text.source != TextElement.Source.WAYPOINT_NAME) {
            comp.text.source = TextElement.Source.WAYPOINT_NAME;
            changed = true;
        }
        if (comp.layerOrder == null) {
            comp.layerOrder = new ArrayList<>();
            changed = true;
        }
        for (String kind : new String[]{"icon", "text", "distance", "shape"}) {
            if (!comp.layerOrder.contains(kind)) {
                comp.layerOrder.add(kind);
                changed = true;
            }
        }
        if (changed) {
            SettingsComposerChangeCoordinator.save(screen, cfg, comp);
        }
    }

    /**
     * wasVisible is read before the change, so normalizing happens only on a hidden-to-visible
     * transition. Because force is false, it also happens only for unset or non-finite offsets.
     */
    static void setVisible(SettingsScreen screen, LabelComposition comp, String kind, boolean visible) {
        Object element = screen.composerElementForKind(comp, kind);
        boolean wasVisible = screen.composerIsVisible(comp, kind);
        SettingsComposerElementModel.setVisible(element, visible);
        if (visible && !wasVisible) normalizeEnabledElementPosition(screen, comp, element, false);
    }

    static void normalizeEnabledElementPosition(SettingsScreen screen, LabelComposition comp, Object element, boolean force) {
        if (comp == null || element == null) return;
        float x = screen.composerOffsetX(element);
        float y = screen.composerOffsetY(element);
        // Unset (0, 0) or non-finite offsets are replaced by the inverse of the
        // group offset, which places the element at the group pivot.
        boolean unset = Math.abs(x) <= 0.001F && Math.abs(y) <= 0.001F;
        boolean invalid = !Float.isFinite(x) || !Float.isFinite(y);
        // Example: with group offset (12, -5), an element at (0, 0) becomes (-12, 5). Offsets
        // within 0.001 of zero on both axes count as unset.
        if (force || invalid || unset) {
            screen.composerSetOffsets(element, -comp.groupOffsetX, -comp.groupOffsetY);
        }
    }

    /**
     * Nulls the element in the default composition, removes the kind from layerOrder and from the
     * selection, re-picks the primary selection, then saves. Unknown kinds return before anything
     * is touched.
     */
    static void removeElement(SettingsScreen screen, ModConfig cfg, String kind) {
        if (cfg == null || kind == null || kind.isBlank() || cfg.defaultLabelComposition == null) return;
        LabelComposition comp = cfg.defaultLabelComposition;
        switch (kind) {
            case "icon" -> comp.icon = null;
            case "text" -> comp.text = null;
            case "distance" -> comp.distance = null;
            case "shape" -> comp.shape = null;
            default -> {
                return;
            }
        }
        comp.layerOrder.remove(kind);
        screen.composerSelection.remove(kind);
        ensureSelection(screen, comp);
        SettingsComposerChangeCoordinator.save(screen, cfg, comp);
    }
}
