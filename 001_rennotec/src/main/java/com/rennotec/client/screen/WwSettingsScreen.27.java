package com.rennotec.client.screen;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public class WwSettingsScreen extends class_437 implements PresetLibraryScreen.PresetLibraryParent {
    private Page page = Page.GENERAL;

    private final List<RowText> rowTexts = new ArrayList<>();
    private final List<RowText> stylistRowTexts = new ArrayList<>();

    /** Button for each rebindable mapping, so its label can be refreshed after a rebind. */
    private final Map<class_304, GlassyButton> keybindButtons = new IdentityHashMap<>();
    private final List<SearchJumpTarget> searchJumpTargets = new ArrayList<>();

    private int panelLeft;
    private int panelWidth;
    private int panelRight;

    private int contentTop;
    private int contentBottom;
    private int contentScroll;
    private boolean searchFilterMode;
    private boolean searchRowTextAllowed;
    private String currentSectionHeader;

    // Bounds of the row that the settings search jumped to; -1 means none.
    private int jumpHighlightBaseX = -1;
    private int jumpHighlightBaseY = -1;
    private int jumpHighlightW;
    private int jumpHighlightH;

    @Environment(EnvType.CLIENT)
    private record RowText(int y, String label, String description, String meta, int boxHeight, int x, int w, int labelColor, int descColor, Runnable action) {}

    @Environment(EnvType.CLIENT)
    private record SearchJumpTarget(Page page, String section, String label,
                                    int x, int y, int w, int h) {}

    private int addKeybindRow(int y, int rowH, int rowGap, String label, String description,
                              class_304 mapping, Runnable labelAction) {
        // The button starts at 0,0 with width 10 and is handed to addSettingRow with the row text.
        GlassyButton button = new GlassyButton(0, 0, 10, rowH, keybindButtonLabel(mapping),
                () -> beginKeybindCapture(mapping));
        // Stored so the label can be refreshed after a rebind. A later row with the same mapping
        // replaces this entry.
        keybindButtons.put(mapping, button);
        putTip(button, "Click, then press a key or mouse button to bind it.",
                "Press Esc while rebinding to clear it to Unbound.");
        return addSettingRow(y, rowH, rowGap, label, description, button, labelAction);
    }

    private int addToggleRow(int y, int rowH, int rowGap, String label, String description,
                             BooleanSupplier getter, Consumer<Boolean> setter, boolean enabled) {
        // A row that fails the search filter returns y unchanged, so it takes no space and creates
        // no widgets.
        if (!matchesSearchRow(label, description)) return y;
        // Pending section headers are placed before this row's widgets, so they sit above the
        // first matching row.
        y = flushSearchHeaders(y);

        int pad = searchFilterMode ? 20 : 14;
        int innerX = panelLeft + pad;
        int innerW = Math.max(1, panelWidth - pad * 2);
        int toggleW = Math.max(42, rowH * 2);
        int toggleH = Math.max(14, rowH - 2);
        int controlW = searchFilterMode ? toggleW : Math.max(toggleW, controlWidthForRows());
        int gap = searchFilterMode ? 18 : 12;
        // Stacking applies only outside filter mode. It kicks in when the inner width cannot fit
        // the control, the gap and 160 px of label.
        boolean stackControl = !searchFilterMode && innerW < controlW + gap + 160;
        // Label width is clamped to 200..380. For example, innerW 600, controlW 42 and gap 12 give
        // 546, which is cut to 380.
        int labelW = Math.min(380, Math.max(200, innerW - controlW - gap));
        int controlX = innerX + labelW + gap;
        // If the clamped label pushes the control past the right padding, the control is pulled
        // back inside. The label then shrinks, possibly to 0.
        if (controlX + controlW > panelRight - pad) {
            controlX = panelRight - pad - controlW;
            labelW = Math.max(0, controlX - innerX - gap);
        }
        if (stackControl) {
            labelW = innerW;
            controlX = innerX;
        }

        GlassyToggle toggle = new GlassyToggle(controlX, y + (rowH - toggleH) / 2, toggleW, toggleH,
                getter, setter);
        toggle.field_22763 = enabled;
        method_37063(toggle);

        searchRowTextAllowed = true;
        // The flag lets addRowText record this row while search filter mode is on. It must be
        // reset right after, or later stray text would also be listed as results.
        int extra = addRowText(y, label, description, innerX, labelW, rowH);
        searchRowTextAllowed = false;
        int rowHeight = rowH + extra;
        if (stackControl) {
            // A stacked toggle goes below the wrapped label text. The row height then runs to the
            // toggle's bottom edge.
            toggle.method_46419(y + rowH + extra + 4 + (rowH - toggleH) / 2);
            rowHeight = toggle.method_46427() + toggleH - y;
        }
        if (searchFilterMode) {
            // In filter mode the toggle is re-centred on the full row height, replacing its
            // earlier y.
            toggle.method_46419(y + Math.max(0, (rowHeight - toggleH) / 2));
            String meta = currentSearchMetaLine();
            int targetY = y + searchTitleOffset(meta, labelW);
            searchJumpTargets.add(new SearchJumpTarget(page, currentSectionHeader, label,
                    innerX, targetY, Math.max(18, labelW), field_22793 != null ? 13 : rowH));
        } else if (matchesJumpHighlight(label)) {
            // The highlight box extends 6 px left and 3 px above the row. It spans from the label
            // to 6 px past the control's right edge.
            jumpHighlightBaseX = innerX - 6;
            jumpHighlightBaseY = y - 3;
            jumpHighlightW = Math.max(1, controlX + controlW - innerX + 12);
            jumpHighlightH = rowHeight + 6;
        }
        // This uses rowHeight, not rowH+extra, so a stacked toggle's height is included.
        return y + rowHeight + rowGap + searchResultExtraGap();
    }

    /** Toggle row with an extra GUI button to the right of the toggle. */
    private int addToggleRowWithButton(int y, int rowH, int rowGap,
                                       String label, String description,
                                       BooleanSupplier getter, Consumer<Boolean> setter, boolean enabled,
                                       String buttonLabel, Runnable buttonAction) {
        if (!matchesSearchRow(label, description)) return y;
        y = flushSearchHeaders(y);

        int pad = searchFilterMode ? 20 : 14;
        int innerX = panelLeft + pad;
        int innerW = Math.max(1, panelWidth - pad * 2);
        int toggleW = Math.max(42, rowH * 2);
        int toggleH = Math.max(14, rowH - 2);
        // In filter mode the button is sized to its text plus 34, clamped to 92..164. With
        // field_22793 null, 48+34 = 82 is raised to 92.
        int preferredButtonW = searchFilterMode
                ? Math.max(92, Math.min(164, (field_22793 != null ? field_22793.method_27525(class_2561.method_43470(buttonLabel != null ? buttonLabel : "Edit")) : 48) + 34))
                : 74;
        int controlW = searchFilterMode ? toggleW + 12 + preferredButtonW : Math.max(controlWidthForRows(), toggleW + 8 + preferredButtonW);
        int gap = searchFilterMode ? 18 : 12;
        int labelW = Math.min(380, Math.max(200, innerW - controlW - gap));
        int controlX = innerX + labelW + gap;
        if (controlX + controlW > panelRight - pad) {
            controlX = panelRight - pad - controlW;
            labelW = Math.max(0, controlX - innerX - gap);
        }
        int buttonX = controlX + toggleW + (searchFilterMode ? 12 : 8);
        // Button width stays within 54..96 whatever space is left after the toggle.
        int buttonW = Math.max(54, Math.min(96, controlX + controlW - buttonX));

        // The toggle's setter refreshes the button's enabled state once the button exists.
        final GlassyButton[] buttonRef = new GlassyButton[1];
        GlassyToggle toggle = new GlassyToggle(controlX, y + (rowH - toggleH) / 2, toggleW, toggleH, getter, v -> {
            if (setter != null) setter.accept(v);
            GlassyButton linkedButton = buttonRef[0];
            if (linkedButton != null) {
                // The button is enabled only while the row is enabled and the toggle reads true,
                // so it follows every flip of the toggle.
                linkedButton.field_22763 = enabled && getter != null && getter.getAsBoolean();
            }
        });
        toggle.field_22763 = enabled;
        method_37063(toggle);

        GlassyButton btn = new GlassyButton(buttonX, y, buttonW, rowH,
                class_2561.method_43470(buttonLabel != null ? buttonLabel : "Edit"), buttonAction != null ? buttonAction : () -> {});
        btn.field_22763 = enabled && getter.getAsBoolean();
        buttonRef[0] = btn;
        method_37063(btn);

        searchRowTextAllowed = true;
        int extra = addRowText(y, label, description, innerX, labelW, rowH);
        searchRowTextAllowed = false;
        if (searchFilterMode) {
            int rowHeight = rowH + extra;
            // The rowH-tall button, and the toggle inside it, are centred on the row height
            // including wrapped text.
            int centeredY = y + Math.max(0, (rowHeight - rowH) / 2);
            toggle.method_46419(centeredY + (rowH - toggleH) / 2);
            btn.method_46419(centeredY);
            String meta = currentSearchMetaLine();
            int targetY = y + searchTitleOffset(meta, labelW);
            searchJumpTargets.add(new SearchJumpTarget(page, currentSectionHeader, label,
                    innerX, targetY, Math.max(18, labelW), field_22793 != null ? 13 : rowH));
        } else if (matchesJumpHighlight(label)) {
            int rowHeight = rowH + extra;
            jumpHighlightBaseX = innerX - 6;
            jumpHighlightBaseY = y - 3;
            jumpHighlightW = Math.max(1, controlX + controlW - innerX + 12);
            jumpHighlightH = rowHeight + 6;
        }

        return y + rowH + rowGap + extra + searchResultExtraGap();
    }

    /** Toggle row with a dedicated keybind button on the right. */
    private int addToggleRowWithKeybindButton(int y, int rowH, int rowGap,
                                              String label, String description,
                                              BooleanSupplier getter, Consumer<Boolean> setter, boolean enabled,
                                              class_304 mapping) {
        if (!matchesSearchRow(label, description)) return y;
        y = flushSearchHeaders(y);

        int pad = searchFilterMode ? 20 : 14;
        int innerX = panelLeft + pad;
        int innerW = Math.max(1, panelWidth - pad * 2);
        int toggleW = Math.max(42, rowH * 2);
        int toggleH = Math.max(14, rowH - 2);
        int preferredButtonW = searchFilterMode
                ? Math.max(92, Math.min(164, (field_22793 != null ? field_22793.method_27525(keybindButtonLabel(mapping)) : 48) + 34))
                : 74;
        int controlW = searchFilterMode ? toggleW + 12 + preferredButtonW : Math.max(controlWidthForRows(), toggleW + 8 + preferredButtonW);
        int gap = searchFilterMode ? 18 : 12;
        int labelW = Math.min(380, Math.max(200, innerW - controlW - gap));
        int controlX = innerX + labelW + gap;
        if (controlX + controlW > panelRight - pad) {
            controlX = panelRight - pad - controlW;
            labelW = Math.max(0, controlX - innerX - gap);
        }
        int buttonX = controlX + toggleW + (searchFilterMode ? 12 : 8);
        int buttonW = Math.max(54, Math.min(96, controlX + controlW - buttonX));

        GlassyToggle toggle = new GlassyToggle(controlX, y + (rowH - toggleH) / 2, toggleW, toggleH, getter, setter);
        toggle.field_22763 = enabled;
        method_37063(toggle);

        GlassyButton btn = new GlassyButton(buttonX, y, buttonW, rowH,
                keybindButtonLabel(mapping), () -> beginKeybindCapture(mapping));
        // The map is keyed by mapping identity, so a second row for the same mapping replaces the
        // first. Only the latest button is relabelled after a rebind.
        keybindButtons.put(mapping, btn);
        btn.field_22763 = enabled;
        method_37063(btn);
        putTip(btn, "Click, then press a key or mouse button to bind it.",
                "Press Esc while rebinding to clear it to Unbound.");

        searchRowTextAllowed = true;
        int extra = addRowText(y, label, description, innerX, labelW, rowH);
        searchRowTextAllowed = false;
        if (searchFilterMode) {
            int rowHeight = rowH + extra;
            int centeredY = y + Math.max(0, (rowHeight - rowH) / 2);
            toggle.method_46419(centeredY + (rowH - toggleH) / 2);
            btn.method_46419(centeredY);
            String meta = currentSearchMetaLine();
            int targetY = y + searchTitleOffset(meta, labelW);
            searchJumpTargets.add(new SearchJumpTarget(page, currentSectionHeader, label,
                    innerX, targetY, Math.max(18, labelW), field_22793 != null ? 13 : rowH));
        } else if (matchesJumpHighlight(label)) {
            int rowHeight = rowH + extra;
            jumpHighlightBaseX = innerX - 6;
            jumpHighlightBaseY = y - 3;
            jumpHighlightW = Math.max(1, controlX + controlW - innerX + 12);
            jumpHighlightH = rowHeight + 6;
        }

        return y + rowH + rowGap + extra + searchResultExtraGap();
    }

    /** Toggle row with explicit title/description colors. */
    private int addToggleRowColored(int y, int rowH, int rowGap,
                                    String label, String description,
                                    BooleanSupplier getter, Consumer<Boolean> setter, boolean enabled,
                                    int labelColor, int descColor) {
        if (!matchesSearchRow(label, description)) return y;
        y = flushSearchHeaders(y);
        int pad = searchFilterMode ? 20 : 14;
        int innerX = panelLeft + pad;
        int innerW = Math.max(1, panelWidth - pad * 2);
        int toggleW = Math.max(42, rowH * 2);
        int toggleH = Math.max(14, rowH - 2);
        int controlW = searchFilterMode ? toggleW : Math.max(toggleW, controlWidthForRows());
        int gap = searchFilterMode ? 18 : 12;
        int labelW = Math.min(380, Math.max(200, innerW - controlW - gap));
        int controlX = innerX + labelW + gap;
        if (controlX + controlW > panelRight - pad) {
            controlX = panelRight - pad - controlW;
            labelW = Math.max(0, controlX - innerX - gap);
        }

        GlassyToggle toggle = new GlassyToggle(controlX, y + (rowH - toggleH) / 2, toggleW, toggleH,
                getter, setter);
        toggle.field_22763 = enabled;
        method_37063(toggle);

        searchRowTextAllowed = true;
        int extra = addRowText(y, label, description, innerX, labelW, labelColor, descColor, rowH);
        searchRowTextAllowed = false;
        int rowHeight = rowH + extra;
        if (searchFilterMode) {
            toggle.method_46419(y + Math.max(0, (rowHeight - toggleH) / 2));
            String meta = currentSearchMetaLine();
            int targetY = y + searchTitleOffset(meta, labelW);
            searchJumpTargets.add(new SearchJumpTarget(page, currentSectionHeader, label,
                    innerX, targetY, Math.max(18, labelW), field_22793 != null ? 13 : rowH));
        } else if (matchesJumpHighlight(label)) {
            jumpHighlightBaseX = innerX - 6;
            jumpHighlightBaseY = y - 3;
            jumpHighlightW = Math.max(1, controlX + controlW - innerX + 12);
            jumpHighlightH = rowHeight + 6;
        }
        return y + rowH + rowGap + extra + searchResultExtraGap();
    }

    private int addRowText(int y, String label, String description, int x, int w, int rowH) {
        return addRowText(y, label, description, x, w, -1381654, -7364429, rowH, null);
    }

    private int addRowText(int y, String label, String description, int x, int w,
                           int labelColor, int descColor, int rowH) {
        return addRowText(y, label, description, x, w, labelColor, descColor, rowH, null);
    }

    private int addRowText(int y, String label, String description, int x, int w, int rowH, Runnable action) {
        return addRowText(y, label, description, x, w, -1381654, -7364429, rowH, action);
    }

    private int addRowText(int y, String label, String description, int x, int w,
                           int labelColor, int descColor, int rowH, Runnable action) {
        // A null label is drawn and recorded as empty. A blank description is treated as none.
        if (label == null) label = "";
        if (description != null && description.isBlank()) description = null;
        // In search filter mode, text added without searchRowTextAllowed is dropped. It takes no
        // height and is not recorded for search, so only the row helpers that set the flag produce
        // results.
        if (searchFilterMode && !searchRowTextAllowed) {
            return 0;
        }
        recordSearchEntry(label, description);
        int width = Math.max(0, w);
        String meta = currentSearchMetaLine();
        int extra = computeRowTextExtraHeight(meta, description, width, rowH);
        // boxHeight is rowH plus the wrapped extra. It sizes the result card in filter mode.
        rowTexts.add(new RowText(y, label, description, meta, rowH + extra, x, width, labelColor, descColor, action));
        return extra;
    }

    /**
     * Adds only the label and description text; the caller creates and positions the widget.
     */
    private void addRowText(int y, String label, String description, int x, int w) {
        // Default row height 20. The extra height is discarded, so the caller must space rows
        // itself.
        addRowText(y, label, description, x, w, 20);
    }

    private void addRowText(int y, String label, String description, int x, int w,
                            int labelColor, int descColor) {
        addRowText(y, label, description, x, w, labelColor, descColor, 20);
    }

    // Stylist-page row text; it is still recorded for the settings search.
    private int addStylistRowText(int y, String label, String description, int x, int w, int rowH) {
        if (label == null) label = "";
        if (description != null && description.isBlank()) description = null;
        if (searchFilterMode && !searchRowTextAllowed) {
            return 0;
        }
        recordSearchEntry(label, description);
        int width = Math.max(0, w);
        String meta = currentSearchMetaLine();
        int extra = computeRowTextExtraHeight(meta, description, width, rowH);
        // Stylist rows always use the default colours and carry no action.
        stylistRowTexts.add(new RowText(y, label, description, meta, rowH + extra, x, width, -1381654, -7364429, null));
        return extra;
    }

    private void addStylistRowText(int y, String label, String description, int x, int w) {
        addStylistRowText(y, label, description, x, w, 20);
    }

    private int computeRowTextExtraHeight(String meta, String description, int w, int rowH) {
        // With no description and no meta, or with field_22793 null, the row keeps exactly rowH.
        if (((description == null || description.isBlank()) && (meta == null || meta.isBlank())) || field_22793 == null) {
            return 0;
        }
        int base = Math.max(1, rowH);
        int width = Math.max(1, w);
        int lineH = 9;
        int lineGap = 1;
        int padTop = 2;
        // Worked example: rowH 20, no meta, and a description wrapping to 2 lines. That needs
        // 2+9+2 = 13, plus 2*9+1+2 = 21, so 34 in all. The extra height is 34-20 = 14.
        int needed = padTop + lineH + 2;
        if (meta != null && !meta.isBlank()) {
            List<class_5481> metaLines = field_22793.method_1728(class_2561.method_43470(meta), width);
            int metaCount = Math.max(1, metaLines.size());
            needed += metaCount * lineH + Math.max(0, metaCount - 1) * lineGap + 3;
        }
        if (description != null && !description.isBlank()) {
            List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(description), width);
            int n = Math.max(1, lines.size());
            needed += n * lineH + Math.max(0, n - 1) * lineGap + 2;
        }
        // Never negative. Text that fits inside rowH adds nothing.
        return Math.max(0, needed - base);
    }

    /**
     * This must use the same lineH, lineGap and padTop as computeRowTextExtraHeight. Otherwise the
     * drawn text outgrows the height reserved at layout time and overlaps the next row.
     */
    private void renderRowTextsWrapped(class_332 guiGraphics) {
        if (guiGraphics == null || field_22793 == null) return;
        String ellipsis = "...";
        int lineH = 9;
        int lineGap = 1;
        int padTop = 2;

        for (RowText row : rowTexts) {
            int yy = row.y - contentScroll;
            // h is measured before drawing only to cull rows outside the content area.
            int h = 14; // minimum row height; meta and description lines may grow this
            int cursorY = yy + padTop;
            int labelY = yy + padTop;
            List<class_5481> metaLines = List.of();
            if (row.meta != null && !row.meta.isBlank()) {
                metaLines = field_22793.method_1728(class_2561.method_43470(row.meta), Math.max(1, row.w));
                int metaCount = Math.max(1, metaLines.size());
                h = Math.max(h, padTop + metaCount * lineH + Math.max(0, metaCount - 1) * lineGap);
            }
            if (!metaLines.isEmpty()) {
                // With meta lines present, the label moves below them plus 3 px.
                labelY = cursorY + metaLines.size() * lineH + Math.max(0, metaLines.size() - 1) * lineGap + 3;
                h = Math.max(h, labelY - yy);
            }
            // The description starts one line plus 1 px below the label.
            int descStartOff = (labelY - yy) + lineH + 1;
            if (row.description != null && !row.description.isBlank()) {
                List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(row.description), Math.max(1, row.w));
                int n = Math.max(1, lines.size());
                h = Math.max(h, descStartOff + n * lineH + Math.max(0, n - 1) * lineGap + 2);
            }

            // Rows partly inside the content area are still drawn.
            if (yy + h < contentTop || yy > contentBottom) continue;

            int x = row.x;
            int w = row.w;

            // Result cards are drawn only in filter mode. They are at least 10 px taller than the
            // measured text.
            if (searchFilterMode && row.boxHeight > 0) {
                int cardX = resultCardX();
                int cardW = resultCardW();
                int cardY = yy - 6;
                int cardH = Math.max(row.boxHeight, h) + 10;
                guiGraphics.method_25294(cardX, cardY, cardX + cardW, cardY + cardH, 639048482);
                guiGraphics.method_73198(cardX, cardY, cardW, cardH, 911301736);
                guiGraphics.method_51738(cardX + 1, cardX + cardW - 2, cardY + 1, 419430399);
            }

            for (int i = 0; i < metaLines.size(); i++) {
                guiGraphics.method_51430(field_22793, metaLines.get(i), x, cursorY + i * (lineH + lineGap), -4208688, false);
            }

            String label = row.label != null ? row.label : "";
            // The label is truncated with an ellipsis only when the width exceeds the ellipsis
            // width. Otherwise it is drawn in full.
            if (w > 0 && field_22793.method_1727(label) > w && w > field_22793.method_1727(ellipsis)) {
                label = field_22793.method_27523(label, w - field_22793.method_1727(ellipsis)) + ellipsis;
            }
            SearchJumpTarget jumpTarget = searchFilterMode ? findSearchJumpTargetForRow(row) : null;
            class_2561 labelComponent = searchFilterMode
                    ? class_2561.method_43470(label).method_27692(class_124.field_1073)
                    : class_2561.method_43470(label);
            // Rows with a search jump target use a fixed label colour instead of the row's own.
            int labelColor = jumpTarget != null ? -1381654 : row.labelColor;
            guiGraphics.method_51439(field_22793, labelComponent, x, labelY, labelColor, false);

            if (row.description != null && !row.description.isBlank()) {
                List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(row.description), Math.max(1, w));
                int ty = yy + descStartOff;
                int dy = lineH + lineGap;
                for (int i = 0; i < lines.size(); i++) {
                    guiGraphics.method_51430(field_22793, lines.get(i), x, ty + i * dy, row.descColor, false);
                }
            }
        }
    }

}
