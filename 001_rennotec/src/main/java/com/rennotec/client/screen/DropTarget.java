/*
 * Immutable drop location: a list entry and which side of it the drop lands on.
 */
package com.rennotec.client.screen;

final class DropTarget {
    final ListEntry entry;
    final boolean dropAfter;

    DropTarget(ListEntry entry, boolean dropAfter) {
        this.entry = entry;
        this.dropAfter = dropAfter;
    }
}
