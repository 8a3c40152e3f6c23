/*
 * Two choices for merge conflicts: keep current values or override conflicting ones.
 */
package com.rennotec.client.screen;

enum MergeConflictPolicy {
	KEEP_CURRENT,
	OVERRIDE_CONFLICTS
}
