/*
 * Immutable value holding three id strings and a forceRoot flag; it only stores what its
 * constructor receives.
 */
package com.rennotec.client.screen;

final class MultiDropTarget {
	final String groupId;
	final String folderId;
	final String topId;
	final boolean forceRoot;

	MultiDropTarget(String groupId, String folderId, String topId, boolean forceRoot) {
		this.groupId = groupId;
		this.folderId = folderId;
		this.topId = topId;
		this.forceRoot = forceRoot;
	}
}
