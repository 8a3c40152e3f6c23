/*
 * Batches saves of label preset edits. save stamps the preset's lastModifiedMs and marks the
 * session dirty, and it writes through persist at once unless a drag started by begin is in
 * progress. finish ends the drag and writes once if anything changed.
 */
package com.rennotec.client.screen;

import com.rennotec.client.label.preset.LabelPreset;
import com.rennotec.client.label.preset.LabelPresetStore;

final class BlockPropertiesEditSession {
    private final Runnable persist;
    private boolean dragging;
    private boolean dirty;

    BlockPropertiesEditSession() {
        this(LabelPresetStore::save);
    }

    BlockPropertiesEditSession(Runnable persist) {
        this.persist = persist;
    }

    void begin() {
        dragging = true;
    }

    void save(LabelPreset preset) {
        if (preset == null) {
            return;
        }
        preset.lastModifiedMs = System.currentTimeMillis();
        dirty = true;
        if (!dragging) {
            flush();
        }
    }

    void finish() {
        dragging = false;
        flush();
    }

    private void flush() {
        if (!dirty) {
            return;
        }
        persist.run();
        // dirty is cleared only after persist returns, so a persist that throws leaves the change
        // pending for the next flush.
        dirty = false;
    }
}
