/*
 * Builds the widgets and actions of the label composer's preset controls for SettingsScreen, in
 * two modes: the primary mode, which edits a preset directly, and the detached mode, which styles
 * one waypoint (screen.detachedStylistWaypoint) against the preset it came from or against a
 * special kind's preset. The bar builders add a preset dropdown or rename box and a navigation
 * button, and addPresetResetControls adds Reset/Restore and Apply buttons. actionState decides
 * which of those buttons are enabled, and refreshActionButtons recomputes that later without
 * rebuilding. The reset and apply actions change the waypoint or preset, save, and then call
 * screen.init() so the next build reads the new state.
 */
package com.rennotec.client.screen;

import com.rennotec.WaypointsClient;
import com.rennotec.client.LabelPresetColorService;
import com.rennotec.client.ModConfig;
import com.rennotec.client.Waypoint;
import com.rennotec.client.compat.CompatAbstractWidget;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.LabelCompositions;
import com.rennotec.client.label.preset.LabelGlobals;
import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Holds only static helpers that read and write fields of the SettingsScreen passed in; the
 * private constructor keeps it from being instantiated.
 */
final class SettingsComposerPresetActions {
    private SettingsComposerPresetActions() {}

    /**
     * Builds the primary-mode bar: a preset selector on the left, or a rename box while renaming,
     * and a fixed-width "Back to List" button on the right. The store is loaded before its presets
     * are read.
     */
    static void buildLabelPresetBar(SettingsScreen screen, ModConfig cfg, int x, int y, int w, int h) {
        LabelPresetStore.ensureLoaded();
        List<LabelPreset> presets = LabelPresetStore.visiblePresets();
        LabelPreset preset = screen.activeLabelPreset;

        int barX = x - 6;
        int barW = w + 12;
        // The manage button takes 28% of w, held between 210 and 260 pixels. For w=600:
        // round(168)=168 is raised to 210, so selectorW = 612-210-8 = 394, and the selector ends 8
        // pixels before manageX = x+396. For w=1000 the button is capped at 260.
        int manageW = Math.min(260, Math.max(210, Math.round(w * 0.28f)));
        int gap = 8;
        int selectorW = Math.max(140, barW - manageW - gap);
        int selectorX = barX;
        int manageX = barX + barW - manageW;

        // Rename mode needs an active preset; if none exists, the dropdown branch runs even when
        // the rename flag is set.
        if (screen.composerPresetRenameActive && preset != null) {
            screen.composerPresetRenameBox = new OffsetEditBox(screen.composerFont(), selectorX, y, selectorW, h, Component.literal("Preset name"), 2)
                    .withUiChrome()
                    .withCompactChrome();
            screen.composerPresetRenameBox.setMaxLength(64);
            screen.composerPresetRenameBox.setBordered(false);
            screen.composerPresetRenameBox.setValue(preset.name != null ? preset.name : "");
            // The responder renames on every keystroke. Blank or unchanged text is ignored, so
            // clearing the box never stores an empty name. The in-memory preset is updated along
            // with the store so the label matches before the next load.
            screen.composerPresetRenameBox.setResponder(v -> {
                LabelPreset current = screen.activeLabelPreset;
                String n = v != null ? v.trim() : "";
                if (current == null || n.isEmpty() || n.equals(current.name)) return;
                LabelPresetStore.renamePreset(current.id, n);
                current.name = n;
            });
            screen.composerAddRenderableWidget(screen.composerPresetRenameBox);
            // The box gets focus both directly and through the screen, so typing goes to it at
            // once. The cursor goes to the end with the highlight anchor at 0, which selects the
            // whole existing name.
            screen.composerPresetRenameBox.setFocused(true);
            screen.focusSettingsWidget(screen.composerPresetRenameBox);
            screen.composerPresetRenameBox.moveCursorToEnd(false);
            screen.composerPresetRenameBox.setHighlightPos(0);
        } else {
            // Clearing the field outside rename mode keeps the screen from holding a box from an
            // earlier build.
            screen.composerPresetRenameBox = null;
            UiDropdown<LabelPreset> presetDropdown = new UiDropdown<>(
                    selectorX, y, selectorW, h,
                    presets, preset,
                    LabelPresetStore::displayName,
                    p -> {
                        if (p == null) return;
                        screen.switchActivePresetForEditing(p.id);
                    }
            );
            // With no visible presets the dropdown is shown but disabled.
            presetDropdown.active = !presets.isEmpty();
            if (preset != null) {
                // Double-clicking the header sets the rename flag and re-runs init(), and this
                // method reads that flag to build the rename box instead of the dropdown.
                presetDropdown.onHeaderDoubleClick(() -> {
                    screen.composerPresetRenameActive = true;
                    screen.init();
                });
            }
            screen.composerAddRenderableWidget(presetDropdown);
        }

        // Leaves the composer for the preset list page, clearing the forced-stylist flag and the
        // scroll offset before re-running init().
        UiButton library = new UiButton(manageX, y, manageW, h, Component.literal("← Back to List"), () -> {
            screen.forceComposerStylist = false;
            screen.page = SettingsScreen.Page.WAYPOINTS_LABEL_STYLIST;
            screen.contentScroll = 0;
            screen.init();
        });
        screen.putTip(library, "Return to Waypoint Presets");
        screen.composerAddRenderableWidget(library);
    }

    static void buildDetachedLabelPresetBar(SettingsScreen screen,
                                                    ModConfig cfg,
                                                    int x,
                                                    int y,
                                                    int w,
                                                    int h) {
        LabelPresetStore.ensureLoaded();
        List<LabelPreset> presets = LabelPresetStore.visiblePresets();
        Waypoint waypoint = screen.detachedStylistWaypoint;
        // A waypoint with a source preset id selects that preset. If findById finds none, preset
        // is null and the dropdown has no selection. Waypoints without an id keep the screen's
        // current active preset.
        LabelPreset preset = waypoint != null && waypoint.hasSourcePresetId()
                ? LabelPresetStore.findById(waypoint.getSourcePresetId())
                : screen.activeLabelPreset;
        // Writing the choice back keeps screen.activeLabelPreset equal to what the dropdown shows,
        // which actionState and the reset controls read later.
        screen.activeLabelPreset = preset;

        int barX = x - 6;
        int barW = w + 12;
        int manageW = Math.min(260, Math.max(210, Math.round(w * 0.28f)));
        int gap = 8;
        int selectorW = Math.max(140, barW - manageW - gap);
        int selectorX = barX;
        int manageX = barX + barW - manageW;

        // Computed once per build. The dropdown labels therefore show the customized state at
        // build time, and an edit shows up only after the next init().
        boolean waypointCustomized = waypoint != null
                && preset != null
                && !screen.detachedWaypointMatchesPreset();
        // Only the entry whose id equals the selected preset's id gets the " [Customized]" suffix;
        // all other entries keep their plain display name.
        java.util.function.Function<LabelPreset, String> detachedPresetLabel = p -> {
            String label = LabelPresetStore.displayName(p);
            return waypointCustomized && p != null && preset != null && p.id.equals(preset.id)
                    ? label + " [Customized]"
                    : label;
        };
        // Picking an entry, including the one already selected, copies that preset onto the
        // waypoint through the screen's applyDetachedWaypointPreset.
        UiDropdown<LabelPreset> presetDropdown = new UiDropdown<>(selectorX, y, selectorW, h, presets, preset, detachedPresetLabel, p -> {
            if (p == null) return;
            screen.applyDetachedWaypointPreset(p);
        });
        presetDropdown.active = !presets.isEmpty();
        screen.composerAddRenderableWidget(presetDropdown);

        UiButton library = new UiButton(manageX, y, manageW, h, Component.literal("Manage Presets"),
                () -> ScreenPopupHost.open(
                        screen,
                        new PresetLibraryScreen(screen)
                ));

                screen.composerAddRenderableWidget(library);
    }

    static void buildSpecialLabelPresetBar(SettingsScreen screen,
                                                   HopliteAppearanceScreen.Kind kind,
                                                   int x,
                                                   int y,
                                                   int w,
                                                   int h) {
        // Each special kind gets a fixed heading. Any other kind falls back to the plain "Preset"
        // text.
        String label = switch (kind) {
            case DEATH -> "Preset: Death";
            case SUPPLY_DROP -> "Preset: Supply Drop";
            case AUTO_PICK -> "Preset: Autopick";
            default -> "Preset";
        };
        // A display-only widget: it draws its own box and label, gives no narration, and is set
        // inactive below, so special kinds cannot switch presets here.
        AbstractWidget locked = new CompatAbstractWidget(x, y, w, h, Component.literal(label)) {
            @Override
            public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
                int bx = getX();
                int by = getY();
                int bw = getWidth();
                int bh = getHeight();
                // Fills the whole widget rectangle first, then draws one-pixel strips on the top,
                // bottom, left and right edges over it.
                g.fill(bx, by, bx + bw, by + bh, 0x30101010);
                g.fill(bx, by, bx + bw, by + 1, 0x804C9AFF);
                g.fill(bx, by + bh - 1, bx + bw, by + bh, 0x404C9AFF);
                g.fill(bx, by, bx + 1, by + bh, 0x404C9AFF);
                g.fill(bx + bw - 1, by, bx + bw, by + bh, 0x404C9AFF);
                // The y offset centres a text line of 8 pixels; for h=20 the text starts 6 pixels
                // below the top.
                g.drawString(screen.composerFont(), getMessage(), bx + 8, by + (bh - 8) / 2, 0xFFEAEAEA, false);
            }

            @Override
            protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
                // no-op
            }
        };
        locked.active = false;
        screen.composerAddRenderableWidget(locked);
    }

    /**
     * Copies a preset onto the detached waypoint and rebuilds the composer from it. It does
     * nothing if the waypoint, the preset or the client config is missing.
     */
    static void applyDetachedWaypointPreset(SettingsScreen screen, LabelPreset preset) {
        Waypoint waypoint = screen.detachedStylistWaypoint;
        ModConfig cfg = WaypointsClient.getConfig();
        if (waypoint == null || preset == null || cfg == null) {
            return;
        }
        // The source id is set first, so the matching checks run after this compare against this
        // preset.
        waypoint.setSourcePresetId(preset.id);
        LabelPresetColorService.applyToExistingWaypoint(waypoint, preset);
        // The waypoint stores the objects returned by LabelCompositions.deepCopy and
        // LabelGlobals.copy, not the preset's own fields.
        waypoint.setLabelComposition(LabelCompositions.deepCopy(preset.composition));
        waypoint.setLabelGlobals(LabelGlobals.copy(preset.globals));
        waypoint.setLabelType(Waypoint.LabelType.STYLIST);
        // A preset with blockRender shows the label and the block (BOTH). Otherwise the waypoint
        // shows only its label.
        waypoint.setDisplayMode(preset.blockRender ? Waypoint.DisplayMode.BOTH : Waypoint.DisplayMode.LABEL_ONLY);
        // Order matters: the waypoints are saved before the caller's onSave callback runs. Then
        // the composer state is reloaded from the waypoint, the undo history is cleared because
        // the old steps refer to the replaced composition, and init() rebuilds the widgets.
        WaypointsClient.saveWaypoints();
        if (screen.detachedStylistOnSave != null) {
            screen.detachedStylistOnSave.run();
        }
        screen.loadDetachedComposerStateFromWaypoint(cfg);
        screen.composerUndoModel.reset();
        screen.init();
    }

    /**
     * Places the Reset/Restore button near the bottom of the properties panel and, in detached
     * non-special mode without a selection, an "Apply Changes to Preset" button one row above it.
     */
    static void addPresetResetControls(SettingsScreen screen, ModConfig cfg, LabelComposition comp, int rowH) {
        // A non-empty element selection turns reset into a per-element action. With no selection
        // the reset covers the whole preset.
        boolean hasSelectionForReset = !screen.composerSelection.isEmpty();
        boolean detachedMode = screen.detachedStylistActive();
        // "Customized" here ignores fields that equalsIgnoringSourcedFields leaves out, and it is
        // only computed for whole-preset detached resets.
        boolean detachedPresetCustomized = detachedMode
                && !hasSelectionForReset
                && !screen.detachedWaypointMatchesPresetIgnoringSourcedFields();
        ActionState actionState = actionState(
                detachedMode,
                hasSelectionForReset,
                screen.specialStylistActive(),
                screen.detachedStylistWaypoint,
                screen.activeLabelPreset,
                detachedPresetCustomized,
                detachedMode && hasSelectionForReset && detachedSelectionMatchesPreset(screen),
                !detachedMode && hasSelectionForReset && screen.primaryComposerSelectionMatchesPresetOrigin(comp),
                !detachedMode && !hasSelectionForReset && screen.primaryComposerPresetMatchesResetSource(cfg, comp)
        );
        // The button is at most 240 pixels wide and at least 8 pixels narrower than the panel on
        // each side. It is centred horizontally and placed 8 pixels above the panel bottom.
        int resetPropW = Math.min(240, screen.composerPropsPanelW - 16);
        int resetPropX = screen.composerPropsPanelX + (screen.composerPropsPanelW - resetPropW) / 2;
        int resetPropY = screen.composerPropsPanelY + screen.composerPropsPanelH - rowH - 8;
        String resetPropLabel = resetLabel(detachedMode, screen.composerSelection, screen::composerKindLabel);
        Runnable resetPropsAction = detachedMode
                ? detachedResetAction(screen, cfg, comp, hasSelectionForReset)
                : primaryResetAction(screen, cfg, comp, hasSelectionForReset);
        // Special kinds have no preset that could take the changes, so Apply is offered only for
        // regular presets.
        if (detachedMode && !hasSelectionForReset && !screen.specialStylistActive()) {
            int applyY = resetPropY - rowH - 6;
            AbstractWidget applyPresetBtn = new ComposerResetButton(resetPropX, applyY, resetPropW, rowH, Component.literal("Apply Changes to Preset"), () -> {
                if (screen.applyDetachedWaypointChangesToPreset(cfg, comp)) {
                    screen.init();
                }
            }, true, SettingsScreen.APPLY_TO_ALL_ICON);
            applyPresetBtn.active = actionState.applyActive();
            screen.composerApplyPresetButton = applyPresetBtn;
            screen.composerAddRenderableWidget(applyPresetBtn);
            screen.putTip(applyPresetBtn, "Save changes to this preset.");
        }
        // Detached mode uses the ComposerResetButton constructor with the extra true flag; primary
        // mode uses the shorter one.
        AbstractWidget resetPropsBtn = detachedMode
                ? new ComposerResetButton(resetPropX, resetPropY, resetPropW, rowH, Component.literal(resetPropLabel), resetPropsAction, true)
                : new ComposerResetButton(resetPropX, resetPropY, resetPropW, rowH, Component.literal(resetPropLabel), resetPropsAction);
        resetPropsBtn.active = actionState.resetActive();
        screen.composerPresetResetButton = resetPropsBtn;
        screen.composerAddRenderableWidget(resetPropsBtn);
        screen.putTip(resetPropsBtn, detachedMode
                ? (hasSelectionForReset ? "Restore selected properties." : "Restore from preset.")
                : (hasSelectionForReset ? "Resets the selected element's properties to defaults." : "Resets this preset's composition and globals to its saved source."));
    }

    /**
     * Picks the button text: "Restore" wording in detached mode and "Reset" wording in primary
     * mode. The text names the element kind when exactly one element is selected. A null selection
     * counts as empty.
     */
    static String resetLabel(boolean detachedMode,
                                     Set<String> selection,
                                     java.util.function.Function<String, String> kindLabeler) {
        int selectionSize = selection != null ? selection.size() : 0;
        boolean hasSelection = selectionSize > 0;
        // For example, detached mode with the selection {"x"} gives "Restore " + kindLabel + "
        // Properties", and with two kinds it gives "Restore Selected Properties".
        if (detachedMode && !hasSelection) return "Restore Preset";
        if (detachedMode && selectionSize == 1) {
            return "Restore " + kindLabel(kindLabeler, selection) + " Properties";
        }
        if (detachedMode) return "Restore Selected Properties";
        if (!hasSelection) return "Reset Preset";
        if (selectionSize == 1) {
            return "Reset " + kindLabel(kindLabeler, selection) + " Properties";
        }
        return "Reset Selected Properties";
    }

    /**
     * Reports true only if every selected element equals the matching element of its preset. An
     * empty selection falls back to the screen's whole-waypoint check.
     */
    static boolean detachedSelectionMatchesPreset(SettingsScreen screen) {
        // This early return means an empty selection is never judged element by element.
        if (screen.composerSelection.isEmpty()) return screen.detachedWaypointMatchesPreset();
        for (String kind : screen.composerSelection) {
            if (!detachedWaypointElementMatchesPreset(screen, kind)) return false;
        }
        return true;
    }

    /**
     * Collects the waypoint, the config's default label composition and any special-kind preset
     * composition, then hands them to the static overload. A missing waypoint, config or kind
     * gives false.
     */
    static boolean detachedWaypointElementMatchesPreset(SettingsScreen screen, String kind) {
        Waypoint waypoint = screen.detachedStylistWaypoint;
        ModConfig cfg = WaypointsClient.getConfig();
        if (waypoint == null || cfg == null || kind == null) return false;
        // The special composition is asked for only when the waypoint is of a special kind;
        // otherwise null is passed and the source-preset path is used.
        HopliteAppearanceScreen.Kind specialKind = screen.detachedSpecialWaypointKind();
        return detachedWaypointElementMatchesPreset(
                waypoint,
                cfg.defaultLabelComposition,
                kind,
                specialKind,
                specialKind != null ? screen.specialPresetComposition(specialKind) : null,
                SettingsScreen.COMPOSER_UNDO_GSON
        );
    }

    /**
     * Re-evaluates the enabled state of the buttons that addPresetResetControls stored on the
     * screen, without rebuilding them. Its inputs must stay the same as in that method, or the
     * buttons would change state after a refresh.
     */
    static void refreshActionButtons(SettingsScreen screen, ModConfig cfg, LabelComposition comp) {
        // Nothing to update if neither button was built, for example before the properties panel
        // exists.
        if (screen.composerPresetResetButton == null && screen.composerApplyPresetButton == null) return;
        boolean hasSelectionForReset = !screen.composerSelection.isEmpty();
        boolean detachedMode = screen.detachedStylistActive();
        boolean detachedPresetCustomized = detachedMode
                && !hasSelectionForReset
                && !screen.detachedWaypointMatchesPresetIgnoringSourcedFields();
        ActionState actionState = actionState(
                detachedMode,
                hasSelectionForReset,
                screen.specialStylistActive(),
                screen.detachedStylistWaypoint,
                screen.activeLabelPreset,
                detachedPresetCustomized,
                detachedMode && hasSelectionForReset && detachedSelectionMatchesPreset(screen),
                !detachedMode && hasSelectionForReset && screen.primaryComposerSelectionMatchesPresetOrigin(comp),
                !detachedMode && !hasSelectionForReset && screen.primaryComposerPresetMatchesResetSource(cfg, comp)
        );
        if (screen.composerApplyPresetButton != null) {
            screen.composerApplyPresetButton.active = actionState.applyActive();
        }
        // Apply may exist without Reset having been built yet, so each button is checked for null
        // on its own.
        if (screen.composerPresetResetButton == null) return;
        screen.composerPresetResetButton.active = actionState.resetActive();
    }

    /**
     * Returns the detached reset action. hasSelectionForReset is captured when the button is
     * built, but the selected kinds are read when the button is clicked.
     */
    static Runnable detachedResetAction(SettingsScreen screen, ModConfig cfg, LabelComposition comp, boolean hasSelectionForReset) {
        return () -> {
            Waypoint waypoint = screen.detachedStylistWaypoint;
            if (waypoint == null) return;
            // With a selection, each kind is restored from its preset. Non-short-circuit |= makes
            // sure every kind is restored even after one reports a change, and init() runs only if
            // at least one changed.
            if (hasSelectionForReset) {
                boolean changed = false;
                for (String kind : screen.composerSelection) {
                    changed |= screen.restoreDetachedWaypointElementFromPreset(cfg, comp, kind);
                }
                if (changed) {
                    screen.init();
                }
            } else {
                restoreDetachedPresetState(screen, cfg, waypoint);
            }
        };
    }

    /**
     * Returns the primary reset action. Selected elements are reset to the preset origin, and the
     * whole preset is reset when nothing is selected.
     */
    static Runnable primaryResetAction(SettingsScreen screen, ModConfig cfg, LabelComposition comp, boolean hasSelectionForReset) {
        return () -> {
            if (hasSelectionForReset) {
                for (String kind : screen.composerSelection) {
                    // If restoring an element from the preset origin reports false, the element is
                    // reset to its defaults instead, so every selected element gets reset one way
                    // or the other.
                    if (!screen.composerResetElementFromPresetOrigin(comp, kind)) {
                        screen.composerResetElement(comp, kind);
                    }
                }
                // The edited composition is saved before init() rebuilds the widgets from it.
                SettingsComposerChangeCoordinator.save(screen, cfg, comp);
                screen.init();
                return;
            }
            screen.resetActiveLabelPreset(cfg);
            screen.init();
        };
    }

    /**
     * Restores the detached waypoint from its preset or special defaults through the static
     * overload, then runs the caller's onSave callback, resets the canvas view, reloads the
     * composer state and rebuilds.
     */
    static void restoreDetachedPresetState(SettingsScreen screen, ModConfig cfg, Waypoint waypoint) {
        HopliteAppearanceScreen.Kind specialKind = screen.detachedSpecialWaypointKind();
        restoreDetachedPresetState(
                waypoint,
                specialKind,
                screen.specialStylistActive(),
                WaypointsClient.getConfig()
        );
        // The callback runs before the composer reloads, so the caller sees the restored waypoint
        // first.
        if (screen.detachedStylistOnSave != null) {
            screen.detachedStylistOnSave.run();
        }
        SettingsComposerCanvasViewport.resetCanvasView(screen);
        screen.loadDetachedComposerStateFromWaypoint(cfg);
        screen.init();
    }

    /**
     * Pure decision function: both SettingsScreen paths pass in precomputed flags, and the result
     * holds the enabled state of the Apply and Reset buttons.
     */
    static ActionState actionState(boolean detachedMode,
                                           boolean hasSelectionForReset,
                                           boolean specialStylistActive,
                                           Waypoint detachedWaypoint,
                                           LabelPreset activePreset,
                                           boolean detachedPresetCustomized,
                                           boolean detachedSelectionMatchesPreset,
                                           boolean primarySelectionMatchesPresetOrigin,
                                           boolean primaryPresetMatchesResetSource) {
        // Apply needs detached mode, no selection, a non-special waypoint that still has a source
        // preset id, and a customized state. Any missing condition disables it.
        boolean applyActive = detachedMode
                && !hasSelectionForReset
                && !specialStylistActive
                && detachedWaypoint != null
                && detachedWaypoint.hasSourcePresetId()
                && detachedPresetCustomized;
        boolean resetActive;
        if (detachedMode) {
            // Detached reset needs a waypoint that is special or has a source preset. With a
            // selection it is enabled when the selection differs from the preset; without one,
            // when the waypoint is customized.
            resetActive = detachedWaypoint != null
                    && (specialStylistActive || detachedWaypoint.hasSourcePresetId())
                    && (hasSelectionForReset ? !detachedSelectionMatchesPreset : detachedPresetCustomized);
        } else if (hasSelectionForReset) {
            // In primary mode, per-element reset is enabled only for built-in presets whose
            // selected elements differ from the preset origin. For a user preset the button stays
            // disabled even when elements were edited.
            resetActive = activePreset != null
                    && activePreset.isBuiltIn()
                    && !primarySelectionMatchesPresetOrigin;
        } else {
            // Whole-preset reset is enabled for any active preset that no longer matches its reset
            // source. For example, if only the globals in the config changed,
            // primaryPresetMatchesResetSource is false and the button turns on.
            resetActive = activePreset != null
                    && !primaryPresetMatchesResetSource;
        }
        return new ActionState(applyActive, resetActive);
    }

    private static String kindLabel(java.util.function.Function<String, String> kindLabeler, Set<String> selection) {
        // Takes the first element the set's iterator returns. resetLabel calls this only for
        // single-element selections, so the choice is exact there. An empty or null set gives ""
        // and is passed to the labeler unchanged.
        String kind = selection != null && !selection.isEmpty() ? selection.iterator().next() : "";
        return kindLabeler != null ? kindLabeler.apply(kind) : kind;
    }

    /**
     * Checks whether the waypoint's stored label composition and globals equal those of its
     * preset. A null waypoint, or a regular waypoint whose source preset cannot be found, gives
     * false.
     */
    static boolean detachedWaypointMatchesPreset(
            Waypoint waypoint,
            HopliteAppearanceScreen.Kind specialKind,
            LabelComposition specialComposition,
            LabelGlobals specialGlobals
    ) {
        if (waypoint == null) {
            return false;
        }
        // For special kinds, a composition or globals the waypoint does not have is compared as
        // null against the special values. It is not filled in from them.
        if (specialKind != null) {
            LabelComposition comp = waypoint.hasLabelComposition() ? waypoint.getLabelComposition() : null;
            LabelGlobals globals = waypoint.hasLabelGlobals() ? waypoint.getLabelGlobals() : null;
            return LabelCompositions.equals(comp, specialComposition)
                    && LabelGlobals.equals(globals, specialGlobals);
        }

        LabelPreset preset = waypoint.hasSourcePresetId()
                ? LabelPresetStore.findById(waypoint.getSourcePresetId())
                : null;
        if (preset == null) {
            return false;
        }
        LabelComposition sourceComp = preset.composition;
        LabelGlobals sourceGlobals = preset.globals;
        // For regular presets, a composition or globals the waypoint does not have is taken from
        // the preset, so an unset part always counts as matching.
        LabelComposition wpComp = waypoint.hasLabelComposition()
                ? waypoint.getLabelComposition()
                : preset.composition;
        LabelGlobals wpGlobals = waypoint.hasLabelGlobals()
                ? waypoint.getLabelGlobals()
                : preset.globals;
        return LabelCompositions.equals(wpComp, sourceComp)
                && LabelGlobals.equals(wpGlobals, sourceGlobals);
    }

    /**
     * Same shape as detachedWaypointMatchesPreset, but compositions are compared with
     * equalsIgnoringSourcedFields; globals are still compared in full.
     */
    static boolean detachedWaypointMatchesPresetIgnoringSourcedFields(
            Waypoint waypoint,
            HopliteAppearanceScreen.Kind specialKind,
            LabelComposition specialComposition,
            LabelGlobals specialGlobals
    ) {
        if (waypoint == null) {
            return false;
        }
        if (specialKind != null) {
            LabelComposition comp = waypoint.hasLabelComposition() ? waypoint.getLabelComposition() : null;
            LabelGlobals globals = waypoint.hasLabelGlobals() ? waypoint.getLabelGlobals() : null;
            return LabelCompositions.equalsIgnoringSourcedFields(comp, specialComposition)
                    && LabelGlobals.equals(globals, specialGlobals);
        }

        LabelPreset preset = waypoint.hasSourcePresetId()
                ? LabelPresetStore.findById(waypoint.getSourcePresetId())
                : null;
        if (preset == null) {
            return false;
        }
        LabelComposition wpComp = waypoint.hasLabelComposition()
                ? waypoint.getLabelComposition()
                : preset.composition;
        LabelGlobals wpGlobals = waypoint.hasLabelGlobals()
                ? waypoint.getLabelGlobals()
                : preset.globals;
        return LabelCompositions.equalsIgnoringSourcedFields(wpComp, preset.composition)
                && LabelGlobals.equals(wpGlobals, preset.globals);
    }

    /**
     * Compares one element kind of the composition with the same kind in the reference
     * composition, which is the special preset's composition for special kinds and otherwise the
     * waypoint's source preset composition.
     */
    static boolean detachedWaypointElementMatchesPreset(
            Waypoint waypoint,
            LabelComposition currentComposition,
            String kind,
            HopliteAppearanceScreen.Kind specialKind,
            LabelComposition specialComposition,
            com.google.gson.Gson gson
    ) {
        // Missing inputs give false, which counts as "differs" and so leaves the detached Restore
        // button enabled.
        if (waypoint == null || currentComposition == null || kind == null) {
            return false;
        }
        // A special kind with no special composition gives false, and the source-preset lookup is
        // skipped.
        if (specialKind != null) {
            if (specialComposition == null) {
                return false;
            }
            return elementsEqual(currentComposition, specialComposition, kind, gson);
        }
        if (!waypoint.hasSourcePresetId()) {
            return false;
        }
        LabelPreset preset = LabelPresetStore.findById(waypoint.getSourcePresetId());
        if (preset == null || preset.composition == null) {
            return false;
        }
        return elementsEqual(currentComposition, preset.composition, kind, gson);
    }

    /**
     * Compares the primary composition with the preset's origin composition: the whole composition
     * when nothing is selected, otherwise each selected element by its JSON form. A missing
     * preset, composition or origin gives false.
     */
    static boolean primarySelectionMatchesPresetOrigin(
            LabelPreset preset,
            LabelComposition comp,
            Set<String> selection,
            com.google.gson.Gson gson
    ) {
        if (preset == null || comp == null) {
            return false;
        }
        LabelComposition source = LabelPresetStore.originCompositionForPreset(preset);
        if (source == null) {
            return false;
        }
        // A null or empty selection switches to equalsPresetOrigin for the whole composition.
        if (selection == null || selection.isEmpty()) {
            return LabelCompositions.equalsPresetOrigin(comp, source);
        }
        for (String kind : selection) {
            if (!elementsEqual(comp, source, kind, gson)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds globals from the config and compares them with the preset's origin globals. A missing
     * preset, config or origin gives false.
     */
    static boolean primaryGlobalsMatchPresetOrigin(LabelPreset preset, ModConfig cfg) {
        if (preset == null || cfg == null) {
            return false;
        }
        LabelGlobals origin = LabelPresetStore.originGlobalsForPreset(preset);
        if (origin == null) {
            return false;
        }
        return LabelGlobals.equals(LabelGlobals.fromConfig(cfg), origin);
    }

    /**
     * Unlike the other checks, a missing origin composition or origin globals counts as matching
     * for that part. A preset with neither origin therefore always matches, and its whole-preset
     * reset stays disabled.
     */
    static boolean primaryPresetMatchesResetSource(LabelPreset preset, ModConfig cfg, LabelComposition comp) {
        if (preset == null || cfg == null) {
            return false;
        }
        LabelComposition originComp = LabelPresetStore.originCompositionForPreset(preset);
        LabelGlobals originGlobals = LabelPresetStore.originGlobalsForPreset(preset);
        // For example, originComp present and equal while originGlobals is null gives true && true
        // = true.
        boolean compositionMatches = originComp == null || LabelCompositions.equalsPresetOrigin(comp, originComp);
        boolean globalsMatches = originGlobals == null || LabelGlobals.equals(LabelGlobals.fromConfig(cfg), originGlobals);
        return compositionMatches && globalsMatches;
    }

    /**
     * Restores the waypoint without touching the screen. For a special kind it rebuilds the
     * composition and globals from the special-appearance model; for a regular preset it clears
     * the waypoint's own composition and globals.
     */
    static void restoreDetachedPresetState(
            Waypoint waypoint,
            HopliteAppearanceScreen.Kind specialKind,
            boolean specialStylistActive,
            ModConfig config
    ) {
        // Only while the special stylist is active are the appearance defaults copied into the
        // config's appearance and the waypoint's name, color, display mode and distance flag taken
        // from it. A null target keeps the current color, uses LABEL_ONLY, and shows distance.
        if (specialKind != null) {
            if (specialStylistActive) {
                ModConfig.HopliteAppearance defaults = SettingsSpecialAppearanceModel.defaultAppearance(specialKind);
                ModConfig.HopliteAppearance target = SettingsSpecialAppearanceModel.appearance(specialKind, config);
                SettingsSpecialAppearanceModel.copyInto(defaults, target);
                waypoint.setName(SettingsSpecialAppearanceModel.previewName(specialKind,
                        target != null ? target.waypointName : ""));
                waypoint.setColor(target != null ? target.fixedColorRgb : waypoint.getColor());
                waypoint.setDisplayMode(target != null && target.displayMode != null
                        ? target.displayMode
                        : Waypoint.DisplayMode.LABEL_ONLY);
                waypoint.setShowDistanceOverride(target == null || target.showDistance);
            }
            // Special waypoints lose any source preset id, and their composition and globals are
            // set from the special presets. This branch returns before the save call at the end.
            waypoint.clearSourcePresetId();
            waypoint.setLabelComposition(SettingsSpecialAppearanceModel.presetComposition(
                    specialKind,
                    specialStylistActive,
                    SettingsSpecialAppearanceModel.appearance(specialKind, config),
                    config
            ));
            waypoint.setLabelGlobals(SettingsSpecialAppearanceModel.presetGlobals(
                    specialKind,
                    specialStylistActive,
                    SettingsSpecialAppearanceModel.appearance(specialKind, config),
                    config
            ));
            waypoint.setLabelType(Waypoint.LabelType.STYLIST);
            return;
        }

        // A waypoint without a source preset, or with one that is no longer found, is left
        // untouched and nothing is saved.
        LabelPreset preset = waypoint.hasSourcePresetId()
                ? LabelPresetStore.findById(waypoint.getSourcePresetId())
                : null;
        if (preset == null) {
            return;
        }
        // Clearing the waypoint's own composition and globals makes the matching checks above fall
        // back to the preset's values, so the waypoint counts as matching afterwards.
        waypoint.clearLabelComposition();
        waypoint.clearLabelGlobals();
        waypoint.setLabelType(Waypoint.LabelType.STYLIST);
        WaypointsClient.saveWaypoints();
    }

    /**
     * Compares the element of one kind in two compositions by their Gson JSON text, so any
     * difference in a serialized field counts as a mismatch.
     */
    private static boolean elementsEqual(LabelComposition current,
                                                 LabelComposition source,
                                                 String kind,
                                                 com.google.gson.Gson gson) {
        Object currentElement = current != null ? current.elementForKind(kind) : null;
        Object sourceElement = source != null ? source.elementForKind(kind) : null;
        // Gson serializes null as "null", so an element missing from both compositions counts as
        // equal, while one missing from only one side counts as different.
        return gson.toJson(currentElement).equals(gson.toJson(sourceElement));
    }

    /**
     * The two button states that actionState returns: whether Apply is enabled and whether
     * Reset/Restore is enabled.
     */
    record ActionState(boolean applyActive, boolean resetActive) {
    }

}
