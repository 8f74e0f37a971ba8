package com.dalvitix.dev10.englishaudiobiblecev;

/** Told when the state of a cache entry changes. */
public interface CacheStatusCallback {
	/**
	 * fromUri is the URL that keys the entry in the cache index.
	 */
	void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
