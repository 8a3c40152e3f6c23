/*
 * Export destination as a mode plus label, with a check for the all-worlds mode.
 */
package com.rennotec.client.screen;

record ExportTarget(TargetMode mode, String label) {
    boolean isAllWorlds() {
        return mode == TargetMode.ALL_WORLDS;
    }
}
