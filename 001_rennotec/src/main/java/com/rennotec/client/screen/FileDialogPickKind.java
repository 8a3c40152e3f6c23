/*
 * The three file dialog outcomes: picked, canceled, or failed.
 */
package com.rennotec.client.screen;

enum FileDialogPickKind {
    PICKED,
    CANCELED,
    FAILED
}
