/*
 * Same shape as CharacterEvent: an immutable char plus int modifiers pair.
 */
package com.rennotec.client.compat;

public record CharacterEventCompat(char codepoint, int modifiers) {}
