/*
 * Mirrors KeyEvent field for field; equality compares key, scancode and modifiers.
 */
package com.rennotec.client.compat;

public record KeyEventCompat(int key, int scancode, int modifiers) {}
