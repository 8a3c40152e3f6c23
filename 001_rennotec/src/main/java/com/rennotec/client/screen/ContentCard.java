/*
 * Immutable record of a card's vertical span and its title.
 */
package com.rennotec.client.screen;

record ContentCard(int top, int bottom, String title) {}
