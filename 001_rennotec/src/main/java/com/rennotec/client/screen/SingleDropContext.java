/*
 * Holds, in final fields set once by its constructor, the dragged and target list entries, their
 * waypoints, group and folder ids, a target top id, and the forceRoot and moveInto flags, so a
 * drop's inputs travel as one object. It has no behaviour of its own.
 */
package com.rennotec.client.screen;

import com.rennotec.client.Waypoint;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
final class SingleDropContext {
	final ListEntry dragged;
	final ListEntry target;
	final Waypoint draggedWaypoint;
	final Waypoint targetWaypoint;
	final String draggedGroupId;
	final String draggedFolderId;
	final String targetGroupId;
	final String targetFolderId;
	final String targetTopId;
	final boolean forceRoot;
	final boolean moveInto;

	SingleDropContext(ListEntry dragged,
					  ListEntry target,
					  Waypoint draggedWaypoint,
					  Waypoint targetWaypoint,
					  String draggedGroupId,
					  String draggedFolderId,
					  String targetGroupId,
					  String targetFolderId,
					  String targetTopId,
					  boolean forceRoot,
					  boolean moveInto) {
		this.dragged = dragged;
		this.target = target;
		this.draggedWaypoint = draggedWaypoint;
		this.targetWaypoint = targetWaypoint;
		this.draggedGroupId = draggedGroupId;
		this.draggedFolderId = draggedFolderId;
		this.targetGroupId = targetGroupId;
		this.targetFolderId = targetFolderId;
		this.targetTopId = targetTopId;
		this.forceRoot = forceRoot;
		this.moveInto = moveInto;
	}
}
