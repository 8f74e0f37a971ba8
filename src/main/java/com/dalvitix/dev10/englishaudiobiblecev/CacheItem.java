package com.dalvitix.dev10.englishaudiobiblecev;

// CONTRACT SKELETON (owner: cache helper). Signatures are shared; bodies get replaced.

/** One entry of the cache index: where a URL's file is kept and what is happening to it. */
public class CacheItem {
	public enum CacheState { NONE, QUEUED, DOWNLOADED, STREAMING, PLAYING, PAUSED, STOPPED }

	public CacheState state = CacheState.NONE;
	/** Path of the cached file. */
	public String fileName;
	/** Kept (pinned) in the cache. */
	public boolean cached;

	public static CacheItem empty() { return new CacheItem(); }
}
