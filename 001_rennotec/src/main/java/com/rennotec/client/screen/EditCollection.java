/*
 * Kinds of edited collection, each with the singular and plural noun used in labels; MIXED uses
 * "item" and "items".
 */
package com.rennotec.client.screen;

enum EditCollection {
    WAYPOINTS("waypoint", "waypoints"),
    GROUPS("group", "groups"),
    FOLDERS("folder", "folders"),
    MIXED("item", "items");

    final String singularLabel;
    final String pluralLabel;

    EditCollection(String singularLabel, String pluralLabel) {
        this.singularLabel = singularLabel;
        this.pluralLabel = pluralLabel;
    }
}
