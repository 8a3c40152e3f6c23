package com.rennotec.client.screen;

/** Label, styling and callback for one card action. */
final class ContextAction {
    final String label;
    final boolean destructive;
    /**
     * Optional 0xAARRGGBB label colour. {@code -1} (the default) means
     * no override.
     */
    final int colorOverride;
    final Runnable action;

    ContextAction(String label, boolean destructive, Runnable action) {
        this(label, destructive, -1, action);
    }

    ContextAction(String label, boolean destructive, int colorOverride, Runnable action) {
        this.label = label;
        this.destructive = destructive;
        this.colorOverride = colorOverride;
        this.action = action;
    }
}
