/*
 * A modal dialog that edits the block display settings of the owner list screen's current edit.
 * The toggles and sliders read their values through suppliers on each use. They write through
 * WaypointListBlockLabelEditActions and WaypointListBlockOpacityController, then refresh the
 * owner's action buttons. "Apply to All" copies the dialog's current values onto every unlocked
 * waypoint that is not a group or folder. It stores per-waypoint overrides only where a value
 * differs from the global config. It pushes one undo state first and saves once if anything
 * changed.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

final class WaypointBlockPropertiesScreen extends ScaledModalScreen {
    private final WaypointListScreen owner;
    private ToggleRowWidget blockDisplayToggle;
    private ToggleRowWidget throughWallsToggle;
    private PercentSlider fillOpacitySlider;
    private PercentSlider outlineOpacitySlider;

    WaypointBlockPropertiesScreen(WaypointListScreen owner) {
        super(owner, Component.literal("Block Properties"), 360, 198, 184);
        this.owner = owner;
    }

    @Override
    protected void initModal() {
        int rowH = 22;
        int gap = 8;
        int x = panelX + padding;
        int y = panelY + 34;
        int w = panelWidth - padding * 2;

        // After toggling, refreshState runs so the dependent controls' active state follows the
        // new block setting.
        blockDisplayToggle = new ToggleRowWidget(x, y, w, rowH, "Block Display", this::blockDisplayEnabled, () -> {
            WaypointListBlockLabelEditActions.toggleBlockEnabled(owner);
            refreshState();
        });
        addModalWidget(blockDisplayToggle);
        y += rowH + gap;

        throughWallsToggle = new ToggleRowWidget(
            x,
            y,
            w,
            rowH,
            "Render Through Walls",
            this::renderThroughWalls,
            () -> {
                WaypointListBlockLabelEditActions.toggleRenderThroughBlocks(owner);
                refreshState();
            }
        );
        addModalWidget(throughWallsToggle);
        y += rowH + gap;

        // The slider's getter and setter both go through the owner, so moving it edits the current
        // waypoint live; the setter also refreshes the owner's buttons.
        fillOpacitySlider = new PercentSlider(
            x,
            y,
            w,
            rowH,
            () -> WaypointListBlockOpacityController.getFillOpacityHeaderPercent(owner),
            value -> {
                WaypointListBlockOpacityController.setFillOpacityHeaderPercent(owner, value, true);
                owner.updateActionButtons();
            },
            value -> Component.literal("Fill Opacity: " + value + "%"),
            WaypointsClient.getConfig().fillOpacityPercent
        );
        addModalWidget(fillOpacitySlider);
        y += rowH + gap;

        outlineOpacitySlider = new PercentSlider(
            x,
            y,
            w,
            rowH,
            () -> WaypointListBlockOpacityController.getOutlineOpacityHeaderPercent(owner),
            value -> {
                WaypointListBlockOpacityController.setOutlineOpacityHeaderPercent(owner, value, true);
                owner.updateActionButtons();
            },
            value -> Component.literal("Outline Opacity: " + value + "%"),
            WaypointsClient.getConfig().outlineOpacityPercent
        );
        addModalWidget(outlineOpacitySlider);

        int buttonW = 104;
        // The buttons sit on a bottom row anchored to the panel's lower edge: Apply to All at the
        // left padding, Done flush with the right padding.
        int bottomY = panelY + panelHeight - padding - buttonHeight;
        addModalWidget(new UiButton(panelX + padding, bottomY, buttonW, buttonHeight, Component.literal("Apply to All"), this::applyToAll));
        addModalWidget(new UiButton(panelX + panelWidth - padding - 78, bottomY, 78, buttonHeight, Component.literal("Done"), this::closeToParent));

        // Called after every control exists, because refreshState passes all four of them to
        // BlockPropertiesUi.setActive.
        refreshState();
    }

    @Override
    protected void renderModalContent(GuiGraphics graphics, int mouseX, int mouseY, float delta) {
        BlockPropertiesUi.renderDisabledOverlay(this, graphics, blockDisplayEnabled(), throughWallsToggle, outlineOpacitySlider);
    }

    @Override
    protected int modalPanelBackground() {
        return 0xEE11161C;
    }

    @Override
    protected int modalHeaderBackground() {
        return 0xD0202020;
    }

    /**
     * Passes editable for the block toggle itself, and editable && blockEnabled for through-walls
     * and both sliders. Turning block display off therefore affects those three controls but not
     * the toggle.
     */
    private void refreshState() {
        boolean blockEnabled = blockDisplayEnabled();
        boolean editable = blockEditable();
        BlockPropertiesUi.setActive(blockDisplayToggle, editable, editable && blockEnabled, throughWallsToggle, fillOpacitySlider, outlineOpacitySlider);
        owner.updateActionButtons();
    }

    private boolean blockDisplayEnabled() {
        return WaypointListBlockLabelEditActions.isBlockEnabled(owner);
    }

    private boolean renderThroughWalls() {
        return WaypointListBlockLabelEditActions.getCurrentEditRenderThroughWallsEffective(owner);
    }

    /**
     * False when there is no owner, when the current edit is locked, or when it is locked by
     * dynamic Y.
     */
    private boolean blockEditable() {
        return owner != null && !owner.isCurrentEditLocked() && !WaypointListBlockLabelEditActions.isDynamicYLocked(owner);
    }

    private void applyToAll() {
        if (owner == null || WaypointsClient.waypointManager == null) {
            return;
        }

        boolean blockEnabled = blockDisplayEnabled();
        boolean throughWalls = renderThroughWalls();
        // Values are clamped to 0..100 before being compared with the config or written as
        // overrides.
        int fillOpacity = Mth.clamp(WaypointListBlockOpacityController.getFillOpacityHeaderPercent(owner), 0, 100);
        int outlineOpacity = Mth.clamp(WaypointListBlockOpacityController.getOutlineOpacityHeaderPercent(owner), 0, 100);
        ModConfig cfg = WaypointsClient.getConfig();
        // Without a config, the comparison falls back to through-walls off, 10% fill and 100%
        // outline.
        boolean globalThroughWalls = cfg != null && cfg.renderThroughWalls;
        int globalFillOpacity = cfg != null ? cfg.fillOpacityPercent : 10;
        int globalOutlineOpacity = cfg != null ? cfg.outlineOpacityPercent : 100;
        // The snapshot is pushed before any change, so one undo reverts the whole batch. It is
        // pushed even if nothing ends up changing.
        owner.pushUndoState();
        boolean changed = false;

        // Waypoints from the manager's internal list are changed in place.
        for (Waypoint waypoint : WaypointsClient.waypointManager.getInternal()) {
            if (!supportsBlockProperties(waypoint) || waypoint.isLocked()) {
                continue;
            }

            Waypoint.DisplayMode nextMode = displayModeWithBlock(waypoint.getDisplayMode(), blockEnabled);
            if (waypoint.getDisplayMode() != nextMode) {
                waypoint.setDisplayMode(nextMode);
                changed = true;
            }

            // The same rule is used for each of the three settings. If the dialog value equals the
            // global one, any override is cleared so the waypoint follows the config again.
            // Otherwise the override is set unless it already matches. Example with global fill
            // 10: a dialog value of 10 clears an override; 40 leaves an existing 40 alone and
            // replaces a 25.
            if (throughWalls == globalThroughWalls) {
                if (waypoint.hasRenderThroughWallsOverride()) {
                    waypoint.clearRenderThroughWallsOverride();
                    changed = true;
                }
            } else if (!waypoint.hasRenderThroughWallsOverride() || !Boolean.valueOf(throughWalls).equals(waypoint.getRenderThroughWallsOverride())) {
                waypoint.setRenderThroughWallsOverride(throughWalls);
                changed = true;
            }

            if (fillOpacity == globalFillOpacity) {
                if (waypoint.hasFillOpacityPercentOverride()) {
                    waypoint.clearFillOpacityPercentOverride();
                    changed = true;
                }
            } else if (!waypoint.hasFillOpacityPercentOverride() || waypoint.getFillOpacityPercentOverride() != fillOpacity) {
                waypoint.setFillOpacityPercentOverride(fillOpacity);
                changed = true;
            }

            if (outlineOpacity == globalOutlineOpacity) {
                if (waypoint.hasOutlineOpacityPercentOverride()) {
                    waypoint.clearOutlineOpacityPercentOverride();
                    changed = true;
                }
            } else if (!waypoint.hasOutlineOpacityPercentOverride() || waypoint.getOutlineOpacityPercentOverride() != outlineOpacity) {
                waypoint.setOutlineOpacityPercentOverride(outlineOpacity);
                changed = true;
            }
        }

        // Saving and the button refresh happen only when at least one waypoint actually changed.
        if (changed) {
            WaypointsClient.saveWaypoints();
            owner.updateActionButtons();
        }
    }

    private static boolean supportsBlockProperties(Waypoint waypoint) {
        return waypoint != null && waypoint.getType() != Waypoint.Type.GROUP && waypoint.getType() != Waypoint.Type.FOLDER;
    }

    /**
     * Keeps the label half of the normalized current mode and sets only the block half. LABEL_ONLY
     * with block on becomes BOTH, BOTH with block off becomes LABEL_ONLY, and BLOCK_ONLY with
     * block off becomes HIDDEN.
     */
    private static Waypoint.DisplayMode displayModeWithBlock(Waypoint.DisplayMode current, boolean blockEnabled) {
        Waypoint.DisplayMode mode = WaypointListRules.normalizeDisplayMode(current);
        boolean labelEnabled = mode.includesLabel();
        if (blockEnabled) {
            return labelEnabled ? Waypoint.DisplayMode.BOTH : Waypoint.DisplayMode.BLOCK_ONLY;
        }
        return labelEnabled ? Waypoint.DisplayMode.LABEL_ONLY : Waypoint.DisplayMode.HIDDEN;
    }
}
