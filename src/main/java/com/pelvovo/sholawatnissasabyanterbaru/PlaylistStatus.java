package com.pelvovo.sholawatnissasabyanterbaru;

/**
 * Status of a playlist manager's load, expand or save. Stored by name in the manager's
 * preferences and sent by name in its broadcasts, so the names must not change.
 */
public enum PlaylistStatus
{
	/**
	 * Only names are stored, so values may be reordered or added. Renaming or removing one breaks
	 * valueOf on a stored name.
	 */
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
