/*
 * Places a reset-to-default button right after a settings row's label. Rows whose widget has a
 * default give up label width. The add methods find the row's recorded text by label, measure the
 * fitted label, and register the button with a tooltip and an active condition.
 */
package com.rennotec.client.screen;

import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

final class SettingsRowReverts {
    static final int LABEL_SPACE = 24;

    private SettingsRowReverts() {
    }

    static boolean supports(AbstractWidget widget) {
        return widget instanceof DefaultSetting setting && setting.hasDefault();
    }

    static SettingsContentLayout.RowLayout reserveLabelSpace(SettingsContentLayout.RowLayout row, boolean reserve) {
        if (!reserve) return row;
        // Takes LABEL_SPACE from the label width but keeps at least 1, so a labelW of 100 becomes
        // 76 and one of 20 becomes 1.
        return new SettingsContentLayout.RowLayout(row.pad(), row.innerX(), row.innerW(), row.gap(),
                Math.max(1, row.labelW() - LABEL_SPACE), row.controlX(), row.controlW(), row.stackControl());
    }

    static SettingsRevertButton besideLabel(AbstractWidget owner, DefaultSetting setting, String label,
                                            int labelX, int labelY, int renderedLabelWidth) {
        // The button starts where the rendered label ends and sits 5 pixels above the label's y.
        return new SettingsRevertButton(owner, setting, label, labelX + renderedLabelWidth, labelY - 5);
    }

    static void add(SettingsScreen screen, AbstractWidget owner, String label) {
        if (!supports(owner) || screen.searchIndexingMode) return;
        add(screen, owner, (DefaultSetting) owner, label);
    }

    static void add(SettingsScreen screen, AbstractWidget owner, DefaultSetting setting, String label) {
        if (screen.searchIndexingMode || screen.screenFont() == null) return;
        // If several rows share the label, reduce keeps the last one added.
        RowText row = screen.rowTexts.stream().filter(r -> Objects.equals(r.label, label)).reduce((previous, current) -> current).orElse(null);
        if (row == null) return;
        Font font = screen.screenFont();
        // Meta text lines push the label down, so their wrapped count feeds labelOffset; blank
        // meta counts as zero.
        int metaLines = row.meta == null || row.meta.isBlank() ? 0 : font.split(Component.literal(row.meta), Math.max(1, row.w)).size();
        Component source = row.labelComponent != null ? row.labelComponent : Component.literal(label != null ? label : "");
        int labelWidth = font.width(SettingsRowTextRenderer.fitLabel(font, source, row.w));
        var button = besideLabel(owner, setting, label, row.x, row.y + SettingsRowTextRenderer.labelOffset(metaLines), labelWidth);
        screen.addSettingsWidget(button);
        screen.putTip(button, "Reset to default");
        // The button is enabled only while the owning widget is active and its value differs from
        // the default.
        SettingsContentRows.bindContentWidgetActive(screen, button, () -> owner.active && setting.differsFromDefault());
    }
}
