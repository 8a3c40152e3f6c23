/*
 * Two target scopes: the current world only, or all worlds.
 */
package com.rennotec.client.screen;

enum TargetMode {
    CURRENT_WORLD,
    ALL_WORLDS
}
