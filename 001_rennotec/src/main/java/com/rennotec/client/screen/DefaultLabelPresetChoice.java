/*
 * Pairs a label preset with a hidden-label flag; id() returns a fixed marker when hidden, else the
 * preset's id, or empty when null.
 */
package com.rennotec.client.screen;

import com.rennotec.client.label.preset.LabelPreset;

final class DefaultLabelPresetChoice {
    final LabelPreset preset;
    final boolean hiddenLabel;

    DefaultLabelPresetChoice(LabelPreset preset, boolean hiddenLabel) {
        this.preset = preset;
        this.hiddenLabel = hiddenLabel;
    }

    String id() {
        return hiddenLabel ? "__hidden_label__" : (preset != null ? preset.id : "");
    }
}
