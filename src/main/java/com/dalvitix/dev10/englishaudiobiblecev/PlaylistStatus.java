package com.dalvitix.dev10.englishaudiobiblecev;

/** Where a playlist manager stands with its playlist; kept by name in the manager's preferences. */
public enum PlaylistStatus {
	/**
	 * Kept by name, so renaming a constant loses any status already saved under the old name.
	 */
	UNKNOWN, LOADING, CANCELLED_LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, EXPANDING, CANCELLED_EXPANDING,
	ERROR_EXPANDING, EXPANDED, SAVING, SAVED, ERROR_SAVING
}
