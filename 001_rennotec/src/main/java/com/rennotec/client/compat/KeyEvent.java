/*
 * Immutable record holding three ints (key, scancode, modifiers), with no validation.
 */
package com.rennotec.client.compat;

public record KeyEvent(int key, int scancode, int modifiers) {}
