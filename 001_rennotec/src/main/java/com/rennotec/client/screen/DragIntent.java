/*
 * Four drag outcomes: none, reorder, drop into an entry, or invalid.
 */
package com.rennotec.client.screen;

enum DragIntent {
    NONE,
    REORDER,
    DROP_INTO,
    INVALID
}
