/*
 * Immutable bundle describing one resolved drop: mode, target, row y, containing entry, a reason
 * string and a green-active flag. Each value is set once in the constructor and read directly by
 * package code.
 */
package com.rennotec.client.screen;

final class ResolvedDropTarget {
    final DropMode mode;
    final DropTarget target;
    final int rowY;
    final ListEntry containerEntry;
    final String invalidReason;
    final boolean greenActive;

    ResolvedDropTarget(DropMode mode,
                       DropTarget target,
                       int rowY,
                       ListEntry containerEntry,
                       String invalidReason,
                       boolean greenActive) {
        this.mode = mode;
        this.target = target;
        this.rowY = rowY;
        this.containerEntry = containerEntry;
        this.invalidReason = invalidReason;
        this.greenActive = greenActive;
    }
}
