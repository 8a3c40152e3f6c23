package com.rennotec.client.sharing;

/** Initial presentation requested for a text label received from the sharing service. */
public enum ReceivedLabelAppearance {
	EXACT,

	BEST_FIT
}
