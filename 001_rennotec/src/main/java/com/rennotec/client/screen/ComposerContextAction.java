package com.rennotec.client.screen;

/** Label, styling flags and callback for one composer action. */
final class ComposerContextAction {
    final String label;
    final boolean destructive;
    final boolean enabled;
    final Runnable action;

    /**
     * Arguments are stored as given, with no null checks on label or action.
     */
    ComposerContextAction(String label, boolean destructive, boolean enabled, Runnable action) {
        this.label = label;
        this.destructive = destructive;
        this.enabled = enabled;
        this.action = action;
    }
}
