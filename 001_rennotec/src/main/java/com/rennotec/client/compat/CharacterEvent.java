/*
 * Immutable record pairing one char with an int modifiers value.
 */
package com.rennotec.client.compat;

public record CharacterEvent(char codepoint, int modifiers) {}
