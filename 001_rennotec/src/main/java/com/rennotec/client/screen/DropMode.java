/*
 * Four drop outcomes: none, reorder, move into, or invalid.
 */
package com.rennotec.client.screen;

enum DropMode {
    NONE,
    REORDER,
    MOVE_INTO,
    INVALID
}
