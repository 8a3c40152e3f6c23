/*
 * Three plain constants, SINGLE, CLUMP and GROUP, with no fields or behavior.
 */
package com.rennotec.client.screen;

enum DefaultsKind {
    SINGLE,
    CLUMP,
    GROUP
}
