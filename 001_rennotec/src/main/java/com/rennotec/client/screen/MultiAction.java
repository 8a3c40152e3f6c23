/*
 * Two actions on several waypoints, each holding the label text it is constructed with.
 */
package com.rennotec.client.screen;

enum MultiAction {
	CONNECT("Connect Waypoints"),
	GROUP("Group Waypoints");

	final String label;
	MultiAction(String label) {
		this.label = label;
	}
}
