package com.rennotec.client.screen;

import com.rennotec.client.WwConfig;
import com.rennotec.client.label.compose.AngleVisibility;
import com.rennotec.client.label.compose.DistanceElement;
import com.rennotec.client.label.compose.ElementStyle;
import com.rennotec.client.label.compose.IconElement;
import com.rennotec.client.label.compose.LabelComposition;
import com.rennotec.client.label.compose.ShapeElement;
import com.rennotec.client.label.compose.TextElement;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_3532;
import net.minecraft.class_437;
import net.minecraft.class_6382;

@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {

    // ── Composer state ───────────────────────────────────────────
    private final List<class_339> fixedWidgets = new ArrayList<>();
    private String composerSelectedKind = "";         // currently-selected element in the props pane
    private String composerDefaultTextDraft = "";
    private final LinkedHashSet<String> composerSelection = new LinkedHashSet<>();
    private int composerPropsPanelX, composerPropsPanelW;
    private double composerPropsScroll;
    private int composerPropsScrollTop, composerPropsScrollBottom, composerPropsScrollContentBottom;
    private final List<class_339> composerPropsScrollWidgets = new ArrayList<>();
    private final Map<class_339, Integer> composerPropsScrollBaseYByWidget = new IdentityHashMap<>();
    private final Map<class_339, Boolean> composerPropsScrollDesiredVisible = new IdentityHashMap<>();
    private final Map<class_339, Boolean> composerPropsScrollDesiredActive = new IdentityHashMap<>();
    private final List<RowText> composerPropRowTexts = new ArrayList<>();
    private final Map<String, ComposerDisclosureClip> composerDisclosureClips = new LinkedHashMap<>();
    private final Map<class_339, String> composerPropsDisclosureKeyByWidget = new IdentityHashMap<>();
    private final Map<RowText, String> composerPropsDisclosureKeyByRow = new IdentityHashMap<>();
    private String composerPropsActiveDisclosureKey;

    @Environment(EnvType.CLIENT)
    private record ComposerDisclosureClip(int startY, int fullBottom, int animatedBottom) {}

    @Environment(EnvType.CLIENT)
    private record RowText(int y, String label, String description, String meta, int boxHeight, int x, int w,
            int labelColor, int descColor, Runnable action) {}

    /** Text box whose typed value is written into the given slider. */
    private OffsetEditBox composerCreateValueBoxForSlider(class_339 control, int x, int y, int w, int h) {
        OffsetEditBox box = new OffsetEditBox(field_22793, x, y, w, h,
                class_2561.method_43470("Value"), 2);
        box.method_1880(8);
        // The initial text is the control's message with any "×" removed. With no message the box
        // starts empty.
        box.method_1852(control.method_25369() != null
                ? control.method_25369().getString().replace("×", "") : "");
        if (control instanceof RangedFloatSlider slider) {
            box.method_1863(s -> {
                try {
                    String cleaned = s != null ? s.replace("×", "").trim() : "";
                    // Empty or partly typed text leaves the slider unchanged. Unparsable text is
                    // dropped by the catch below.
                    if (cleaned.isEmpty()) return;
                    float v = Float.parseFloat(cleaned);
                    // Float.parseFloat accepts "NaN" and "Infinity", so non-finite results are
                    // rejected here.
                    if (!Float.isFinite(v)) return;
                    // Typed values are clamped to the slider range unless the slider allows typed
                    // values outside it.
                    if (!slider.allowTypedOutsideRange) {
                        v = class_3532.method_15363(v, slider.min, slider.max);
                    }
                    // Snapping to the step happens after clamping. Example: step 0.25 and 1.3 give
                    // 1.25.
                    if (slider.step > 0.0F) {
                        v = Math.round(v / slider.step) * slider.step;
                    }
                    slider.setter.accept(v);
                    slider.method_25346();
                } catch (NumberFormatException ignored) {}
            });
        } else if (control instanceof PercentSlider slider) {
            box.method_1863(s -> {
                try {
                    String cleaned = s != null ? s.replace("%", "").trim() : "";
                    if (cleaned.isEmpty()) return;
                    // The typed percentage is clamped before it is written to the slider.
                    int v = clampPercent(Integer.parseInt(cleaned));
                    slider.setPercentDirect(v);
                    slider.method_25346();
                } catch (NumberFormatException ignored) {}
            });
        } else if (control instanceof RangedIntSlider slider) {
            box.method_1863(s -> {
                try {
                    String cleaned = s != null ? s.trim() : "";
                    if (cleaned.isEmpty()) return;
                    int v = Integer.parseInt(cleaned);
                    v = Math.max(slider.min, Math.min(slider.max, v));
                    if (slider.step > 1) {
                        // Math.round on a double returns a long, hence the cast.
                        v = (int) Math.round((double) v / slider.step) * slider.step;
                        // Rounding to the step can leave the range, so the value is clamped again.
                        // Example: min 0, max 10, step 4 turns 10 into 12, which is clamped back
                        // to 10.
                        v = Math.max(slider.min, Math.min(slider.max, v));
                    }
                    slider.setter.accept(v);
                    slider.method_25346();
                } catch (NumberFormatException ignored) {}
            });
        }
        return box;
    }

    private void composerAddRowText(int y, String label, String description, int x, int w, int rowH) {
        if (label == null) label = "";
        // A blank description is stored as null, and a negative width is clamped to 0.
        if (description != null && description.isBlank()) description = null;
        recordSearchEntry(label, description);
        RowText row = new RowText(y, label, description, null, rowH, x, Math.max(0, w), 0xFFEAEAEA, 0xFF8FA0B3, null);
        composerPropRowTexts.add(row);
        // Rows inside a disclosure are tagged with its key and, like widgets, do not extend the
        // scrollable content bottom.
        if (composerPropsActiveDisclosureKey != null) {
            composerPropsDisclosureKeyByRow.put(row, composerPropsActiveDisclosureKey);
        } else {
            composerPropsScrollContentBottom = Math.max(composerPropsScrollContentBottom, y + rowH);
        }
    }

    private String composerDefaultTextFieldValue(WwConfig cfg) {
        String value = cfg != null && cfg.labelTextDefaultName != null ? cfg.labelTextDefaultName : "";
        // A stored value of exactly "t" is treated as cleared: it is rewritten as empty and saved.
        if ("t".equals(value)) {
            cfg.labelTextDefaultName = "";
            saveAfterStylistChange();
            value = "";
        }
        // The draft is resynced whenever it differs from the stored value, so this always returns
        // the stored value.
        if (composerDefaultTextDraft == null || composerDefaultTextDraft.isEmpty()
                || !composerDefaultTextDraft.equals(value)) {
            composerDefaultTextDraft = value;
        }
        return composerDefaultTextDraft;
    }

    private int composerAddDisabledLayerNotice(int y, int rowH, int rowGap,
                                               WwConfig cfg, LabelComposition comp,
                                               String kind) {
        int x = composerPropsPanelX + 12;
        int w = Math.max(1, composerPropsPanelW - 24);
        // The notice is at least 72 px tall. Example: rowH 20 gives 3*20+18 = 78.
        int h = Math.max(72, rowH * 3 + 18);
        class_339 notice = new class_339(x, y, w, h, class_2561.method_43473()) {
            @Override
            protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
                int bx = method_46426();
                int by = method_46427();
                int bw = method_25368();
                class_327 font = class_310.method_1551().field_1772;
                String label = "Enable this layer to edit its properties.";
                int textY = by + 14;
                g.method_27534(font, class_2561.method_43470(label),
                        bx + bw / 2, textY, 0xFFB8C4D0);
            }

            @Override
            protected void method_47399(class_6382 out) {}
        };
        // The snapshot taken at registration records this as inactive, so scrolling never makes
        // the notice interactive.
        notice.field_22763 = false;
        method_37063(notice);
        registerComposerPropsScrollWidget(notice);

        GlassyButton enable = new GlassyButton(0, 0, 10, rowH,
                class_2561.method_43470("Enable " + composerKindLabel(kind)),
                () -> {
                    composerSetVisible(comp, kind, true);
                    composerSave(cfg, comp);
                    method_25426();
                },
                false,
                GlassyButton.Style.PRIMARY);
        // The button width is kept between 96 and 160 px and centred. Example: a panel width of
        // 200 gives w 176, and w - 32 = 144 is used.
        int buttonW = Math.min(160, Math.max(96, w - 32));
        // The button is fully positioned and sized before registration, because registration
        // captures its base Y.
        enable.method_46421(x + (w - buttonW) / 2);
        // The button sits 12 px above the notice's bottom edge.
        enable.method_46419(y + h - rowH - 12);
        enable.method_25358(buttonW);
        enable.method_53533(rowH);
        method_37063(enable);
        registerComposerPropsScrollWidget(enable);
        // Returns the Y where the next row starts.
        return y + h + rowGap;
    }

    private void composerPrepareCompactEditBox(class_339 control) {
        if (!(control instanceof OffsetEditBox box) || !box.compactChrome) return;
        // A compact edit box is inset 2 px on each side. Its width never drops below 20 px.
        control.method_46421(control.method_46426() + 2);
        control.method_25358(Math.max(20, control.method_25368() - 4));
    }

    private int composerAddSectionHeader(int y, String title) {
        int x = composerPropsPanelX + 8;
        int w = Math.max(1, composerPropsPanelW - 16);
        // A header takes 9 px plus a 7 px gap, so the next row starts 16 px lower.
        int h = 9;
        class_339 divider = new class_339(x, y, w, h, class_2561.method_43473()) {
            @Override
            protected void method_48579(class_332 g, int mouseX, int mouseY, float deltaTicks) {
                int yy = method_46427() + (method_25364() / 2);
                g.method_25294(method_46426(), yy,
                        method_46426() + method_25368(), yy + 1, 0x30FFFFFF);
            }

            @Override
            protected void method_47399(class_6382 out) {}
        };
        // Registered as inactive, so the scroll update keeps the divider inactive.
        divider.field_22763 = false;
        method_37063(divider);
        registerComposerPropsScrollWidget(divider);
        return y + h + 7;
    }

    private void registerComposerPropsScrollWidget(class_339 widget) {
        if (widget == null) return;
        composerPropsScrollWidgets.add(widget);
        // The stored base Y and desired flags are what the scroll update uses from then on. A
        // later change to the widget's Y or flags is overwritten on the next update unless these
        // maps are updated too.
        composerPropsScrollBaseYByWidget.put(widget, widget.method_46427());
        composerPropsScrollDesiredVisible.put(widget, widget.field_22764);
        composerPropsScrollDesiredActive.put(widget, widget.field_22763);
        // Widgets inside a disclosure do not extend the scrollable content bottom; only unclipped
        // widgets count.
        if (composerPropsActiveDisclosureKey != null) {
            composerPropsDisclosureKeyByWidget.put(widget, composerPropsActiveDisclosureKey);
        } else {
            composerPropsScrollContentBottom = Math.max(composerPropsScrollContentBottom, widget.method_46427() + widget.method_25364());
        }
        // The same widget may be registered more than once, but it is added to fixedWidgets only
        // once.
        if (!fixedWidgets.contains(widget)) fixedWidgets.add(widget);
    }

    /**
     * Widget positions are rederived from the base Y captured at registration, so a widget must be
     * positioned before it is registered. The visible and active flags come from the registration
     * snapshot too. Example: top 100, bottom 300, content bottom 450 gives a 200 px viewport, 350
     * px of content and a max scroll of 150. At that scroll, a 20 px widget with base Y 260 lands
     * at 110 and is shown.
     */
    private void updateComposerPropsScrollPositions() {
        int viewportH = Math.max(1, composerPropsScrollBottom - composerPropsScrollTop);
        int contentH = Math.max(0, composerPropsScrollContentBottom - composerPropsScrollTop);
        double maxScroll = Math.max(0.0, contentH - viewportH);
        composerPropsScroll = class_3532.method_15350(composerPropsScroll, 0.0, maxScroll);
        for (class_339 widget : composerPropsScrollWidgets) {
            Integer baseY = composerPropsScrollBaseYByWidget.get(widget);
            if (baseY == null) continue;
            int yy = (int) Math.round(baseY - composerPropsScroll);
            boolean inViewport = yy + widget.method_25364() >= composerPropsScrollTop
                    && yy <= composerPropsScrollBottom;
            boolean desiredVisible = composerPropsScrollDesiredVisible.getOrDefault(widget, widget.field_22764);
            boolean desiredActive = composerPropsScrollDesiredActive.getOrDefault(widget, widget.field_22763);
            String disclosureKey = composerPropsDisclosureKeyByWidget.get(widget);
            if (disclosureKey != null) {
                ComposerDisclosureClip clip = composerDisclosureClips.get(disclosureKey);
                if (clip != null) {
                    // Clip bounds are stored in unscrolled content coordinates, so they are
                    // shifted by the same scroll as the widgets.
                    int clipTop = (int) Math.round(clip.startY - composerPropsScroll);
                    int clipBottom = (int) Math.round(clip.animatedBottom - composerPropsScroll);
                    // A clip whose bottom is at or above its top hides every widget in that
                    // disclosure.
                    boolean inDisclosure = clipBottom > clipTop && yy < clipBottom
                            && yy + widget.method_25364() > clipTop;
                    // A disclosure stays non-interactive until its animated bottom is within 1 px
                    // of its full bottom. Widgets can therefore be visible while it expands, but
                    // stay inactive.
                    boolean interactive = clip.animatedBottom >= clip.fullBottom - 1;
                    inViewport = inViewport && inDisclosure;
                    desiredActive = desiredActive && interactive;
                }
            }
            widget.method_46419(yy);
            widget.field_22764 = desiredVisible && inViewport;
            widget.field_22763 = desiredActive && inViewport;
        }
    }

    // ── Per-element selection + layer-order composer helpers ─────────
    private void composerEnsureSelection(LabelComposition comp) {
        // A null composition clears the selection.
        if (comp == null) { composerSelectClear(); return; }
        // prune dead entries
        composerSelection.removeIf(k -> composerElementForKind(comp, k) == null);
        if (composerSelection.isEmpty()) {
            composerSelectedKind = "";
        } else if (composerSelectedKind.isEmpty() || !composerSelection.contains(composerSelectedKind)) {
            composerSelectedKind = composerSelection.iterator().next();
        }
    }

    /**
     * Toggle an element's visibility while keeping every other element at its
     * position: the natural Y of each other element is compared before and after
     * the toggle and its offsetY is shifted by the difference.
     */
    private void composerToggleVisibilityPreserveY(WwConfig cfg, LabelComposition comp, String kind) {
        if (cfg == null || comp == null || kind == null || kind.isEmpty()) return;
        // Natural Y positions are taken before and after the toggle. Each other element's offsetY
        // is shifted by the difference. Example: pre 10 and post 4 add 6 to that element's
        // offsetY.
        Map<String, Float> preY = composerNaturalYWorld(cfg, comp);
        boolean nowVisible = !composerIsVisible(comp, kind);
        composerSetVisible(comp, kind, nowVisible);
        Map<String, Float> postY = composerNaturalYWorld(cfg, comp);
        for (Map.Entry<String, Float> e : preY.entrySet()) {
            String k = e.getKey();
            if (k.equals(kind)) continue; // toggled element handled by composerSetVisible
            Float post = postY.get(k);
            // Kinds that have no position after the toggle are left untouched.
            if (post == null) continue;
            float shift = e.getValue() - post;
            if (shift == 0f) continue;
            Object el = composerElementForKind(comp, k);
            if (el == null) continue;
            composerSetOffsets(el, composerOffsetX(el), composerOffsetY(el) + shift);
        }
        // Saved once, after all offsets are adjusted.
        composerSave(cfg, comp);
    }

    /**
     * Make sure every optional element block is non-null on the composition (default-
     * off), that the text element shows the waypoint name and that every kind is in the
     * layer order. Persists only when it actually had to mutate.
     */
    private void composerEnsureAllElements(WwConfig cfg) {
        if (cfg == null || cfg.defaultLabelComposition == null) return;
        LabelComposition comp = cfg.defaultLabelComposition;
        boolean changed = false;
        // Missing blocks are created hidden, so filling them in never changes what the label
        // shows.
        if (comp.icon == null) { comp.icon = new IconElement(); comp.icon.visible = false; changed = true; }
        if (comp.text == null) { comp.text = new TextElement();  comp.text.visible = false; changed = true; }
        if (comp.distance == null) { comp.distance = new DistanceElement(); comp.distance.visible = false; changed = true; }
        if (comp.shape == null) { comp.shape = new ShapeElement(); comp.shape.visible = false; changed = true; }
        // The text element's source is always forced to the waypoint name.
        if (comp.text != null && comp.text.source != TextElement.Source.WAYPOINT_NAME) {
            comp.text.source = TextElement.Source.WAYPOINT_NAME;
            changed = true;
        }
        // layerOrder: ensure every kind is present; missing ones are appended
        if (comp.layerOrder == null) { comp.layerOrder = new ArrayList<>(); changed = true; }
        // Missing kinds are appended after existing entries in this fixed order.
        for (String k : new String[]{"icon", "text", "distance", "shape"}) {
            if (!comp.layerOrder.contains(k)) { comp.layerOrder.add(k); changed = true; }
        }
        // Saves only if something was created, changed or appended.
        if (changed) composerSave(cfg, comp);
    }

    /** Element kinds in stored layer order, only those present; the stored order is rewritten to match. */
    private List<String> composerKinds(LabelComposition comp) {
        List<String> ordered = new ArrayList<>();
        if (comp == null) return ordered;
        if (comp.layerOrder == null) comp.layerOrder = new ArrayList<>();
        for (String k : comp.layerOrder) {
            if (composerElementForKind(comp, k) != null && !ordered.contains(k)) ordered.add(k);
        }
        // safety net: include any present-but-unlisted kinds (canonical order)
        if (comp.icon != null && !ordered.contains("icon")) ordered.add("icon");
        if (comp.text != null && !ordered.contains("text")) ordered.add("text");
        if (comp.distance != null && !ordered.contains("distance")) ordered.add("distance");
        if (comp.shape != null && !ordered.contains("shape")) ordered.add("shape");
        comp.layerOrder.clear();
        comp.layerOrder.addAll(ordered);
        return ordered;
    }

    private Object composerElementForKind(LabelComposition comp, String kind) {
        return comp != null ? comp.elementForKind(kind) : null;
    }

    private String composerKindLabel(String kind) {
        return switch (kind) {
            case "icon" -> "Icon";
            case "text" -> "Text";
            case "distance" -> "Distance";
            case "shape" -> "Shape";
            default -> "Element";
        };
    }

    private boolean composerIsVisible(LabelComposition comp, String kind) {
        Object element = composerElementForKind(comp, kind);
        if (element instanceof IconElement icon) return icon.visible;
        if (element instanceof TextElement text) return text.visible;
        if (element instanceof DistanceElement distance) return distance.visible;
        if (element instanceof ShapeElement shape) return shape.visible;
        return false;
    }

    private void composerSetVisible(LabelComposition comp, String kind, boolean visible) {
        Object element = composerElementForKind(comp, kind);
        // The previous visibility must be read before writing. Position normalization runs only on
        // an off-to-on change.
        boolean wasVisible = composerIsVisible(comp, kind);
        if (element instanceof IconElement icon) icon.visible = visible;
        if (element instanceof TextElement text) text.visible = visible;
        if (element instanceof DistanceElement distance) distance.visible = visible;
        if (element instanceof ShapeElement shape) shape.visible = visible;
        if (visible && !wasVisible) {
            composerNormalizeEnabledElementPosition(comp, element, false);
        }
    }

    private void composerNormalizeEnabledElementPosition(LabelComposition comp, Object element, boolean force) {
        if (comp == null || element == null) return;
        float x = composerOffsetX(element);
        float y = composerOffsetY(element);
        // Offsets within 0.001 of zero count as unset.
        boolean unset = Math.abs(x) <= 0.001F && Math.abs(y) <= 0.001F;
        boolean invalid = !Float.isFinite(x) || !Float.isFinite(y);
        // Unset, non-finite or forced offsets are replaced with the negated group offset.
        if (force || invalid || unset) {
            composerSetOffsets(element, -comp.groupOffsetX, -comp.groupOffsetY);
        }
    }

    private float composerElementContentScale(WwConfig cfg, String kind, Object element) {
        if (cfg == null || element == null) return 1.0F;
        // Distance uses its own base scale; every other kind uses the label scale.
        float base = "distance".equals(kind) ? cfg.distanceContentScale : cfg.labelContentScale;
        // The result is clamped to 0.1–8. Example: base 1.5 times element scale 2.0 gives 3.0.
        return class_3532.method_15363(base * composerElementScale(element), 0.1F, 8.0F);
    }

    private float composerElementScale(Object element) {
        if (element instanceof IconElement icon) return icon.scale;
        if (element instanceof TextElement text) return text.scale;
        if (element instanceof DistanceElement distance) return distance.scale;
        // Shapes report their X scale as the single scale value.
        if (element instanceof ShapeElement shape) return shape.scaleX;
        return 1.0F;
    }

    private float composerElementScaleY(Object element) {
        if (element instanceof ShapeElement shape) return shape.scaleY;
        return composerElementScale(element);
    }

    private void composerSetElementScale(Object element, float scale) {
        // Element scale is clamped to 0.25–2.0. Shapes get the same value on both axes.
        float clamped = class_3532.method_15363(scale, 0.25F, 2.0F);
        if (element instanceof IconElement icon) icon.scale = clamped;
        if (element instanceof TextElement text) text.scale = clamped;
        if (element instanceof DistanceElement distance) distance.scale = clamped;
        if (element instanceof ShapeElement shape) { shape.scaleX = clamped; shape.scaleY = clamped; }
    }

    private void composerSetShapeScale(ShapeElement shape, float sx, float sy) {
        shape.scaleX = class_3532.method_15363(sx, 0.25F, 2.0F);
        shape.scaleY = class_3532.method_15363(sy, 0.25F, 2.0F);
    }

    private float composerOffsetX(Object element) {
        if (element instanceof IconElement icon) return icon.offsetX;
        if (element instanceof TextElement text) return text.offsetX;
        if (element instanceof DistanceElement distance) return distance.offsetX;
        if (element instanceof ShapeElement shape) return shape.offsetX;
        return 0.0F;
    }

    private float composerOffsetY(Object element) {
        if (element instanceof IconElement icon) return icon.offsetY;
        if (element instanceof TextElement text) return text.offsetY;
        if (element instanceof DistanceElement distance) return distance.offsetY;
        if (element instanceof ShapeElement shape) return shape.offsetY;
        return 0.0F;
    }

    private void composerSetOffsets(Object element, float x, float y) {
        if (element instanceof IconElement icon) { icon.offsetX = x; icon.offsetY = y; }
        if (element instanceof TextElement text) { text.offsetX = x; text.offsetY = y; }
        if (element instanceof DistanceElement distance) { distance.offsetX = x; distance.offsetY = y; }
        if (element instanceof ShapeElement shape) { shape.offsetX = x; shape.offsetY = y; }
    }

    private ElementStyle composerStyle(Object element) {
        if (element instanceof IconElement icon) return icon.style;
        if (element instanceof TextElement text) return text.style;
        if (element instanceof DistanceElement distance) return distance.style;
        if (element instanceof ShapeElement shape) return shape.style;
        // An element of unknown type gets a fresh default style, never null.
        return new ElementStyle();
    }

    private boolean composerHasPreviewColorUsers(LabelComposition comp) {
        if (comp == null) return false;
        for (String kind : new String[]{"icon", "text", "distance"}) {
            Object el = composerElementForKind(comp, kind);
            ElementStyle style = el != null ? composerStyle(el) : null;
            if (style != null && (style.coloredFill || style.coloredOutline)) return true;
        }
        // Shapes are checked through their own colour flags, not through their style.
        ShapeElement shape = comp.shape;
        return shape != null && (shape.coloredFill || shape.coloredOutline);
    }

    private AngleVisibility composerAngleVisibility(Object element) {
        if (element instanceof IconElement icon) return icon.angleVisibility;
        if (element instanceof TextElement text) return text.angleVisibility;
        if (element instanceof DistanceElement distance) return distance.angleVisibility;
        if (element instanceof ShapeElement shape) return shape.angleVisibility;
        // An element of unknown type gets a fresh default angle visibility, never null.
        return new AngleVisibility();
    }

    private boolean composerHideWhenNear(Object element) {
        if (element instanceof IconElement icon) return icon.hideWhenNear;
        if (element instanceof TextElement text) return text.hideWhenNear;
        if (element instanceof DistanceElement distance) return distance.hideWhenNear;
        if (element instanceof ShapeElement shape) return shape.hideWhenNear;
        return false;
    }

    private void composerSetHideWhenNear(Object element, boolean value) {
        if (element instanceof IconElement icon) icon.hideWhenNear = value;
        if (element instanceof TextElement text) text.hideWhenNear = value;
        if (element instanceof DistanceElement distance) distance.hideWhenNear = value;
        if (element instanceof ShapeElement shape) shape.hideWhenNear = value;
    }

    private boolean composerShowOnlyWhenFacing(Object element) {
        if (element instanceof IconElement icon) return icon.showOnlyWhenFacing;
        if (element instanceof TextElement text) return text.showOnlyWhenFacing;
        if (element instanceof DistanceElement distance) return distance.showOnlyWhenFacing;
        if (element instanceof ShapeElement shape) return shape.showOnlyWhenFacing;
        return false;
    }

    private void composerSetShowOnlyWhenFacing(Object element, boolean value) {
        if (element instanceof IconElement icon) icon.showOnlyWhenFacing = value;
        if (element instanceof TextElement text) text.showOnlyWhenFacing = value;
        if (element instanceof DistanceElement distance) distance.showOnlyWhenFacing = value;
        if (element instanceof ShapeElement shape) shape.showOnlyWhenFacing = value;
    }

}
