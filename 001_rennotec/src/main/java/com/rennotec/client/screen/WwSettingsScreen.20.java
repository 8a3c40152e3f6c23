package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;
import com.rennotec.client.WwConfig;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;
import com.rennotec.rennoTecClient;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_437;

/**
 * Layers are listed top-down in the layer panel but stored bottom-up, so display rows and data
 * indices are reversed throughout this screen.
 */
@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {

    // Layer/selection state
    private String composerSelectedKind = "";
    /**
     * Insertion order matters: the first element of this set is the primary selection, so the
     * oldest selected layer stays primary.
     */
    private final java.util.LinkedHashSet<String> composerSelection = new java.util.LinkedHashSet<>();
    private boolean composerDragActive = false;
    private double composerDragStartMx = 0;
    private double composerDragStartMy = 0;
    /**
     * Indexed by composerKindIndex, so every kind index must be below 4, and the same holds for
     * the other per-kind arrays.
     */
    private final float[] composerDragStartOffX = new float[4];
    private final float[] composerDragStartOffY = new float[4];

    // Context menu
    private boolean composerContextMenuOpen = false;
    private int composerContextMenuX = 0;
    private int composerContextMenuY = 0;
    private final java.util.List<ComposerContextAction> composerContextMenuActions = new java.util.ArrayList<>();

    // Canvas display toggles
    private boolean composerCheckerboard = true;
    private boolean composerCenterGuides = true;

    // Context menu open/close animation
    private long composerContextMenuOpenedAtMs = 0L;
    private boolean composerContextMenuClosing = false;
    private long composerContextMenuClosingAtMs = 0L;
    /**
     * The open-animation progress captured when closing begins, so the close animation shrinks
     * from the menu's current size instead of jumping to full size.
     */
    private float composerContextMenuClosingFromEased = 1.0f;

    private LabelPreset activeLabelPreset;
    private Waypoint detachedStylistWaypoint;
    private Runnable detachedStylistOnSave;

    @Environment(EnvType.CLIENT)
    private static final class ComposerContextAction {
        final String label;
        final boolean destructive;
        final boolean enabled;
        final Runnable action;

        ComposerContextAction(String label, boolean destructive, boolean enabled, Runnable action) {
            this.label = label;
            this.destructive = destructive;
            this.enabled = enabled;
            this.action = action;
        }
    }

    /**
     * Layer rows are never shorter than 26 px, whatever this value is.
     */
    private int composerRowH = 20;
    // Layers panel bounds
    private int composerLayersPanelX, composerLayersPanelY, composerLayersPanelW, composerLayersPanelH;

    // Screen-space bounds of each element, indexed by kind
    private final float[] composerElScreenXF = new float[4];
    private final float[] composerElScreenYF = new float[4];
    private final float[] composerElScreenWF = new float[4];
    private final float[] composerElScreenHF = new float[4];

    // Snap lock state for dragging
    private int composerSnapLockAnchorX = 0;
    private int composerSnapLockAnchorY = 0;
    private int composerSnapLockTierX = 1;
    private int composerSnapLockTierY = 1;
    /**
     * NaN means no snap lock is held on that axis.
     */
    private float composerSnapLockTargetX = Float.NaN;
    private float composerSnapLockTargetY = Float.NaN;
    private float composerSnapStartL;
    private float composerSnapStartCX;
    private float composerSnapStartR;
    private float composerSnapStartT;
    private float composerSnapStartCY;
    private float composerSnapStartB;

    // ── Layer panel geometry (render + hit-test share this) ──
    private int composerLayerIndexAt(double mouseY) {
        // These constants must match composerBlockRenderRowY and the layer rendering, or clicks
        // land on the wrong row.
        int baseY = composerLayersPanelY + 30;
        int layerRowH = Math.max(26, composerRowH + 6);
        int layerRowGap = 8;
        // The gap below a row counts toward that row. With composerRowH 20 the stride is 26 + 8 =
        // 34, so baseY + 40 gives row 1. There is no upper bound, so callers must range-check the
        // result.
        int rel = (int)(mouseY - baseY);
        if (rel < 0) return -1;
        int stride = layerRowH + layerRowGap;
        return rel / stride;
    }

    // ── BLOCK-RENDER LAYER-ROW HELPERS ─────────────────────────────────
    // The Block Render row sits below the layer rows, but no higher than the panel's bottom slot.
    private int composerBlockRenderRowY(LabelComposition comp) {
        final int baseY = composerLayersPanelY + 30;
        final int layerRowH = Math.max(26, composerRowH + 6);
        final int layerRowGap = 8;
        int n = composerKinds(comp).size();
        // Example: panel at y 0, height 300, 3 layers, row height 26. naturalY is 30 + 3 * 34 + 10
        // = 142 and bottomY is 300 - 26 - 14 = 260, so the row sits at 260 until the layers reach
        // past it.
        int naturalY = baseY + (n * (layerRowH + layerRowGap)) + 10;
        int bottomY = composerLayersPanelY + composerLayersPanelH - layerRowH - 14;
        return Math.max(naturalY, bottomY);
    }

    private boolean composerBlockRenderAvailable() {
        // A detached stylist needs a waypoint and otherwise a preset is needed; without one the
        // row can't be clicked.
        return detachedStylistActive() ? detachedStylistWaypoint != null : activeLabelPreset != null;
    }

    private boolean composerBlockRenderRowContains(LabelComposition comp, double mx, double my) {
        if (!composerBlockRenderAvailable()) return false;
        int layerRowH = Math.max(26, composerRowH + 6);
        int y = composerBlockRenderRowY(comp);
        int rowLeft = composerLayersPanelX + 2;
        int rowRight = composerLayersPanelX + composerLayersPanelW - 2;
        // The 2 px margin above and below makes the row slightly easier to hit than it is drawn.
        return mx >= rowLeft && mx <= rowRight && my >= y - 2 && my <= y + layerRowH + 2;
    }

    private boolean composerBlockRenderCheckContains(LabelComposition comp, double mx, double my) {
        if (!composerBlockRenderRowContains(comp, mx, my)) return false;
        int rowRight = composerLayersPanelX + composerLayersPanelW - 2;
        int checkSize = 14;
        // The 14 px checkbox sits 8 px in from the row's right edge, and the hit area adds 4 px on
        // each side.
        int checkX = rowRight - checkSize - 8;
        return mx >= checkX - 4 && mx <= checkX + checkSize + 4;
    }

    private boolean composerCurrentBlockRender() {
        if (detachedStylistActive()) {
            Waypoint waypoint = detachedStylistWaypoint;
            return waypoint != null && waypoint.getDisplayMode() != null
                    && waypoint.getDisplayMode().includesBlock();
        }
        LabelPreset preset = activeLabelPreset;
        // With no preset loaded, block rendering counts as on.
        return preset == null || preset.blockRender;
    }

    private void composerSetBlockRender(boolean visible) {
        if (detachedStylistActive()) {
            Waypoint waypoint = detachedStylistWaypoint;
            if (waypoint == null) return;
            // A missing display mode is treated as BOTH, so turning the block off leaves
            // LABEL_ONLY.
            Waypoint.DisplayMode current = waypoint.getDisplayMode() != null
                    ? waypoint.getDisplayMode() : Waypoint.DisplayMode.BOTH;
            boolean labelVisible = current.includesLabel();
            // Only the block half of the mode changes; whether the label is shown is kept.
            waypoint.setDisplayMode(visible
                    ? (labelVisible ? Waypoint.DisplayMode.BOTH : Waypoint.DisplayMode.BLOCK_ONLY)
                    : (labelVisible ? Waypoint.DisplayMode.LABEL_ONLY : Waypoint.DisplayMode.HIDDEN));
            rennoTecClient.saveWaypoints();
            // Runs after the waypoints are saved, so the callback sees the stored state.
            if (detachedStylistOnSave != null) detachedStylistOnSave.run();
            return;
        }

        LabelPreset preset = activeLabelPreset;
        if (preset == null) return;
        preset.blockRender = visible;
        preset.lastModifiedMs = System.currentTimeMillis();
        LabelPresetStore.save();
        // Re-read by id after saving, so the field holds whatever instance the store now has.
        activeLabelPreset = LabelPresetStore.findById(preset.id);
    }

    private boolean composerIsOverLayerPanel(double mx, double my) {
        return mx >= composerLayersPanelX && mx <= composerLayersPanelX + composerLayersPanelW
                && my >= composerLayersPanelY && my <= composerLayersPanelY + composerLayersPanelH;
    }

    private String composerLayerKindAtRow(LabelComposition comp, int displayIdx) {
        java.util.List<String> kinds = composerKinds(comp);
        // Display row 0 is the last kind, the front-most layer. Out-of-range rows give "" rather
        // than throwing.
        return (displayIdx >= 0 && displayIdx < kinds.size()) ? kinds.get(kinds.size() - 1 - displayIdx) : "";
    }

    private int composerDataIdxFromDisplay(LabelComposition comp, int displayIdx) {
        java.util.List<String> kinds = composerKinds(comp);
        // Clamped rather than rejected. With 3 kinds, display 0 maps to 2, and display 5 clamps to
        // 0. An empty list gives 0.
        return kinds.isEmpty() ? 0 : class_3532.method_15340(kinds.size() - 1 - displayIdx, 0, kinds.size() - 1);
    }

    private void openComposerContextMenu(int x, int y, List<ComposerContextAction> actions) {
        // Ensure only one popup exists at a time.
        closeComposerContextMenuImmediate();

        // Because of the immediate close above, an empty or null list leaves no menu open at all.
        if (actions == null || actions.isEmpty()) return;
        composerContextMenuOpen = true;
        composerContextMenuX = x;
        composerContextMenuY = y;
        composerContextMenuActions.addAll(actions);
        composerContextMenuOpenedAtMs = System.currentTimeMillis();
    }

    private void closeComposerContextMenu() {
        if (!composerContextMenuOpen) return;
        // A second close request must not restart the animation already running.
        if (composerContextMenuClosing) return;
        if (!WwAnimations.enabled()) {
            closeComposerContextMenuImmediate();
            return;
        }
        long now = System.currentTimeMillis();
        long dtMs = Math.max(0L, now - composerContextMenuOpenedAtMs);
        float t = Math.min(1f, dtMs / 150f);
        // The same ease-out curve as opening, over 150 ms. Closing at 75 ms gives t 0.5 and 1 -
        // 0.5^5 = 0.96875.
        composerContextMenuClosingFromEased = 1f - (float)Math.pow(1f - t, 5.0);
        composerContextMenuClosing = true;
        composerContextMenuClosingAtMs = System.currentTimeMillis();
    }

    private void closeComposerContextMenuImmediate() {
        composerContextMenuOpen = false;
        composerContextMenuClosing = false;
        composerContextMenuActions.clear();
    }

    /**
     * A menu that is animating closed still draws but takes no input.
     */
    private boolean composerContextMenuActive() {
        return composerContextMenuOpen && !composerContextMenuClosing;
    }

    private int composerContextMenuWidth() {
        int w = 0;
        for (ComposerContextAction a : composerContextMenuActions) {
            // Without a font, labels can't be measured and the width falls back to 140.
            if (a == null || field_22793 == null) continue;
            w = Math.max(w, field_22793.method_1727(a.label));
        }
        return Math.max(140, w + 24);
    }

    private int composerContextMenuHeight() {
        int pad = 4;
        int rowHH = 18;
        // Example: 3 actions give 4 * 2 + 3 * 18 = 62 px.
        return pad * 2 + composerContextMenuActions.size() * rowHH;
    }

    private boolean isMouseOverComposerContextMenu(double mx, double my) {
        if (!composerContextMenuActive() || composerContextMenuActions.isEmpty()) return false;
        int w = composerContextMenuWidth();
        int h = composerContextMenuHeight();
        return mx >= composerContextMenuX && mx <= composerContextMenuX + w
                && my >= composerContextMenuY && my <= composerContextMenuY + h;
    }

    private boolean handleComposerContextMenuClick(double mx, double my) {
        if (!composerContextMenuActive() || composerContextMenuActions.isEmpty()) return false;
        if (!isMouseOverComposerContextMenu(mx, my)) return false;

        int rowHH = 18;
        int pad = 4;
        // The top padding also maps to row 0, because the cast truncates toward zero. The bottom
        // padding gives an index past the last row.
        int idx = (int)((my - composerContextMenuY - pad) / rowHH);
        // A click inside the menu but off any row still closes it and is consumed.
        if (idx < 0 || idx >= composerContextMenuActions.size()) {
            closeComposerContextMenu();
            return true;
        }

        ComposerContextAction a = composerContextMenuActions.get(idx);
        // Disabled actions do nothing, yet the menu still closes below.
        if (a != null && a.enabled && a.action != null) {
            a.action.run();
        }
        // The action runs first, so anything it opens or changes happens before the close
        // animation begins.
        closeComposerContextMenu();
        return true;
    }

    private void renderComposerContextMenu(class_332 g, int mouseX, int mouseY) {
        // Unlike input handling, drawing goes on while the menu is closing.
        if (!composerContextMenuOpen || composerContextMenuActions.isEmpty() || field_22793 == null) return;

        int w = composerContextMenuWidth();
        int h = composerContextMenuHeight();
        int x = composerContextMenuX;
        int y = composerContextMenuY;

        long now = System.currentTimeMillis();
        float eased;
        if (!WwAnimations.enabled()) {
            eased = 1f;
        } else if (composerContextMenuClosing) {
            long dtMs = Math.max(0L, now - composerContextMenuClosingAtMs);
            float t = Math.min(1f, dtMs / 150f);
            // Scales down from the captured open progress to 0 over 150 ms.
            float closeEase = (float)Math.pow((1 - t), 5.0);
            eased = composerContextMenuClosingFromEased * closeEase;
            // Rendering is what finishes the close. A screen that stops rendering leaves the menu
            // marked open and closing.
            if (t >= 1f) {
                closeComposerContextMenuImmediate();
                return;
            }
        } else {
            long dtMs = Math.max(0L, now - composerContextMenuOpenedAtMs);
            float t = Math.min(1f, dtMs / 150f);
            eased = 1f - (float)Math.pow(1f - t, 5.0);
        }

        // At least 1 px tall, so the clip never has zero height.
        int visibleH = Math.max(1, Math.round(h * eased));
        int alpha = Math.round(224f * eased);
        // Drawing is limited to the top visibleH rows of the menu, so it unrolls downward while
        // the background is laid out at full height.
        g.method_44379(x - 2, y - 2, x + w + 2, y + visibleH + 2);
        // Background alpha peaks at 224, so even a fully open menu is slightly translucent.
        g.method_25294(x - 1, y - 1, x + w + 1, y + h + 1, (alpha & 0xFF) << 24);
        g.method_25294(x, y, x + w, y + h, (alpha & 0xFF) << 24);
        g.method_73198(x, y, w, h, (Math.round(255f * eased) << 24) | 0x4C9AFF);
        g.method_25294(x, y, x + w, y + 1, (Math.round(255f * eased) << 24) | 0x4C9AFF);

        int pad = 4;
        int rowHH = 18;
        int rowY = y + pad;
        int textA = Math.round(255f * eased);
        for (int i = 0; i < composerContextMenuActions.size(); i++) {
            ComposerContextAction a = composerContextMenuActions.get(i);
            if (a == null) continue;
            // Disabled rows get no hover highlight. The lower edge is exclusive, so two rows are
            // never both hovered.
            boolean hovered = a.enabled && mouseX >= x && mouseX <= x + w && mouseY >= rowY && mouseY < rowY + rowHH;
            if (hovered) {
                g.method_25294(x + 1, rowY, x + w - 1, rowY + rowHH, (Math.round(51f * eased) << 24) | 0x4C9AFF);
            }
            int rgb = a.enabled ? (a.destructive ? 0xDD6B6B : 0xE6E6E6) : 0x555555;
            g.method_51439(field_22793, class_2561.method_43470(a.label), x + 10, rowY + 5, (textA << 24) | rgb, false);
            rowY += rowHH;
        }
        g.method_44380();
    }

    private java.util.List<ComposerContextAction> composerBuildLayerContextMenu(WwConfig cfg, LabelComposition comp, String kind) {
        java.util.List<ComposerContextAction> actions = new java.util.ArrayList<>();
        // The group menu is used only when the clicked layer is part of a selection of two or
        // more. Otherwise the actions apply to the clicked layer alone.
        boolean multi = composerSelectionSize() >= 2 && composerSelection.contains(kind);

        if (!multi) {
            // The extreme integers are passed as the target position for front and back.
            actions.add(new ComposerContextAction("Bring to Front", false, true, () -> {
                composerMoveLayer(cfg, kind, Integer.MAX_VALUE);
            }));
            actions.add(new ComposerContextAction("Send to Back", false, true, () -> {
                composerMoveLayer(cfg, kind, Integer.MIN_VALUE);
            }));

            // The label and the enabled flags below are computed once when the menu is built and
            // are not refreshed while it stays open.
            actions.add(new ComposerContextAction(composerIsVisible(comp, kind) ? "Hide" : "Show", false, true, () -> {
                composerToggleVisibilityPreserveY(cfg, comp, kind);
                this.method_25426();
            }));

            Object elH = composerElementForKind(comp, kind);
            boolean hEnabledSingle = (elH != null) && composerElementNeedsCentering(cfg, comp, java.util.List.of(kind), true, false);
            // When the config always centers horizontally, Center X is left out rather than shown
            // disabled.
            if (!(cfg != null && cfg.labelStylistAlwaysCenterHorizontally)) {
                actions.add(new ComposerContextAction("Center X", false, hEnabledSingle, () -> {
                    if (composerCenterElementKindsBounds(cfg, comp, java.util.List.of(kind), true, false)) {
                        composerSave(cfg, comp);
                        this.method_25426();
                    }
                }));
            }
            boolean vEnabledSingle = (elH != null) && composerElementNeedsCentering(cfg, comp, java.util.List.of(kind), false, true);
            actions.add(new ComposerContextAction("Center Y", false, vEnabledSingle, () -> {
                if (composerCenterElementKindsBounds(cfg, comp, java.util.List.of(kind), false, true)) {
                    composerSave(cfg, comp);
                    this.method_25426();
                }
            }));

            actions.add(new ComposerContextAction("Reset transforms", false, true, () -> {
                Object el = composerElementForKind(comp, kind);
                if (el != null) {
                    composerSetOffsets(el, 0f, 0f);
                    composerSetElementScale(el, 1f);
                    composerSave(cfg, comp);
                }
            }));

            return actions;
        }

        // Copied now, so later changes to the selection don't alter which layers these actions
        // affect.
        java.util.List<String> group = new java.util.ArrayList<>(composerSelection);
        // Hide if any are visible; otherwise Show.
        boolean anyVisible = false;
        for (String g : group) {
            if (composerIsVisible(comp, g)) {
                anyVisible = true;
                break;
            }
        }
        // Hide wins if any member is visible. A mixed group ends fully hidden, and a fully hidden
        // group is shown.
        final boolean targetHide = anyVisible;
        actions.add(new ComposerContextAction(targetHide ? "Hide selected" : "Show selected", false, true, () -> {
            for (String g : group) {
                // Only members not already in the target state are toggled, since toggling is not
                // idempotent.
                if (composerIsVisible(comp, g) == targetHide) {
                    composerToggleVisibilityPreserveY(cfg, comp, g);
                }
            }
            this.method_25426();
        }));

        boolean hEnabled = composerElementNeedsCentering(cfg, comp, group, true, false);
        boolean vEnabled = composerElementNeedsCentering(cfg, comp, group, false, true);
        if (!(cfg != null && cfg.labelStylistAlwaysCenterHorizontally)) {
            actions.add(new ComposerContextAction("Center X", false, hEnabled, () -> {
                if (composerCenterElementKindsBounds(cfg, comp, group, true, false)) {
                    composerSave(cfg, comp);
                    this.method_25426();
                }
            }));
        }
        actions.add(new ComposerContextAction("Center Y", false, vEnabled, () -> {
            if (composerCenterElementKindsBounds(cfg, comp, group, false, true)) {
                composerSave(cfg, comp);
                this.method_25426();
            }
        }));

        actions.add(new ComposerContextAction("Reset transforms", false, true, () -> {
            for (String g : group) {
                Object el = composerElementForKind(comp, g);
                if (el != null) {
                    composerSetOffsets(el, 0f, 0f);
                    composerSetElementScale(el, 1f);
                }
            }
            // Saved once after all members are reset, not once per element.
            composerSave(cfg, comp);
        }));
        return actions;
    }

    private java.util.List<ComposerContextAction> composerBuildCanvasContextMenu(WwConfig cfg, LabelComposition comp) {
        java.util.List<ComposerContextAction> actions = new java.util.ArrayList<>();
        boolean hasSelection = !composerSelection.isEmpty();

        actions.add(new ComposerContextAction("Select All", false, true, () -> {
            java.util.List<String> kinds = composerKinds(comp);
            composerSelection.clear();
            for (String k : kinds) composerSelection.add(k);
            // The primary becomes the first kind in composerKinds order.
            composerSelectedKind = composerSelection.isEmpty() ? "" : composerSelection.iterator().next();
            this.method_25426();
        }));
        actions.add(new ComposerContextAction("Clear Selection", false, hasSelection, () -> {
            composerSelectClear();
            this.method_25426();
        }));
        boolean viewChanged = composerCanvasViewChanged();
        actions.add(new ComposerContextAction("Reset view", false, viewChanged, this::composerResetCanvasView));
        // The label reflects the state when the menu was built. The action simply flips the
        // current state.
        actions.add(new ComposerContextAction((composerCenterGuides ? "Hide" : "Show") + " guides", false, true, () -> {
            composerCenterGuides = !composerCenterGuides;
        }));
        actions.add(new ComposerContextAction((composerCheckerboard ? "Hide" : "Show") + " checker", false, true, () -> {
            composerCheckerboard = !composerCheckerboard;
        }));
        return actions;
    }

    // ── Selection helpers ──
    private void composerSelectClear() {
        composerSelection.clear();
        composerSelectedKind = "";
    }

    private void composerSelectSingle(String kind) {
        composerSelection.clear();
        if (kind != null && !kind.isEmpty()) {
            composerSelection.add(kind);
            composerSelectedKind = kind;
        } else {
            composerSelectedKind = "";
        }
    }

    private void composerSelectToggle(String kind) {
        if (kind == null || kind.isEmpty()) return;
        if (composerSelection.contains(kind)) composerSelection.remove(kind);
        else composerSelection.add(kind);
        // Removing the primary promotes the oldest remaining selected kind.
        composerSelectedKind = composerSelection.isEmpty() ? "" : composerSelection.iterator().next();
    }

    private void composerSelectAdd(String kind) {
        if (kind == null || kind.isEmpty()) return;
        composerSelection.add(kind);
        // Adding never replaces an existing primary.
        if (composerSelectedKind.isEmpty()) composerSelectedKind = kind;
    }

    private boolean composerSelectionContains(String kind) {
        return kind != null && !kind.isEmpty() && composerSelection.contains(kind);
    }

    private int composerSelectionSize() {
        return composerSelection.size();
    }

    private String composerSelectionPrimary() {
        return composerSelection.isEmpty() ? "" : composerSelection.iterator().next();
    }

    // Group selection bounds (pixel space)
    private int[] composerSelectionBounds() {
        float[] precise = composerSelectionBoundsF();
        if (precise == null) return null;
        int minX = (int)Math.floor(precise[0]);
        int minY = (int)Math.floor(precise[1]);
        // floor and ceil so the integer box encloses the float box. Example: x 10.4 and w 5.2 give
        // minX 10, maxX ceil(15.6) = 16, width 6.
        int maxX = (int)Math.ceil(precise[0] + precise[2]);
        int maxY = (int)Math.ceil(precise[1] + precise[3]);
        // Width and height are at least 1 px.
        return new int[]{minX, minY, Math.max(1, maxX - minX), Math.max(1, maxY - minY)};
    }

    // Floating-point group selection bounds in screen space: {x, y, w, h}
    private float[] composerSelectionBoundsF() {
        if (composerSelection.isEmpty()) return null;
        float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;
        boolean any = false;
        for (String kind : composerSelection) {
            int idx = composerKindIndex(kind);
            // Unknown kinds and elements with no positive screen size add nothing. If no element
            // remains, the result is null.
            if (idx < 0) continue;
            if (composerElScreenWF[idx] <= 0f || composerElScreenHF[idx] <= 0f) continue;
            any = true;
            minX = Math.min(minX, composerElScreenXF[idx]);
            minY = Math.min(minY, composerElScreenYF[idx]);
            maxX = Math.max(maxX, composerElScreenXF[idx] + composerElScreenWF[idx]);
            maxY = Math.max(maxY, composerElScreenYF[idx] + composerElScreenHF[idx]);
        }
        if (!any) return null;
        // Keeps the width and height positive even when all edges coincide.
        return new float[]{minX, minY, Math.max(0.001f, maxX - minX), Math.max(0.001f, maxY - minY)};
    }

    // Whether the mouse is on one of the handles of the group selection box
    private boolean composerHitGroupHandle(double mx, double my) {
        int[] b = composerSelectionBounds();
        if (b == null) return false;
        // Handles sit on the selection bounds expanded by this pad
        int pad = 2;
        // The handle centers come back as flat x, y pairs.
        int[] c = composerHandleCenters(b[0] - pad, b[1] - pad, b[2] + pad * 2, b[3] + pad * 2);
        int handle = composerHandleHit();
        for (int i = 0; i < c.length; i += 2) {
            // A square hit test, composerHandleHit pixels on each axis around each center.
            if (Math.abs(mx - c[i]) <= handle && Math.abs(my - c[i + 1]) <= handle) return true;
        }
        return false;
    }

    private void composerBeginGroupDrag(LabelComposition comp, double mx, double my) {
        composerDragActive = true;
        composerDragStartMx = mx;
        composerDragStartMy = my;
        // Reset snap lock state
        composerSnapLockAnchorX = 0;
        composerSnapLockAnchorY = 0;
        composerSnapLockTierX = 1;
        composerSnapLockTierY = 1;
        composerSnapLockTargetX = Float.NaN;
        composerSnapLockTargetY = Float.NaN;
        float[] b = composerSelectionBoundsF();
        // With no measurable selection the snap start edges keep their values from the previous
        // drag.
        if (b != null) {
            composerSnapStartL = b[0];
            composerSnapStartCX = b[0] + b[2] / 2f;
            composerSnapStartR = b[0] + b[2];
            composerSnapStartT = b[1];
            composerSnapStartCY = b[1] + b[3] / 2f;
            composerSnapStartB = b[1] + b[3];
        }
        // Cache the starting offsets of the selected elements so the same delta can be applied
        for (int i = 0; i < 4; i++) {
            // Zeroing all four slots leaves unselected kinds at 0 rather than at stale values.
            composerDragStartOffX[i] = 0f;
            composerDragStartOffY[i] = 0f;
        }
        for (String kind : composerSelection) {
            int idx = composerKindIndex(kind);
            if (idx >= 0) {
                Object el = composerElementForKind(comp, kind);
                if (el != null) {
                    composerDragStartOffX[idx] = composerOffsetX(el);
                    composerDragStartOffY[idx] = composerOffsetY(el);
                }
            }
        }
    }

}
