package com.dalvitix.dev10.englishaudiobiblecev;

import java.io.Serializable;

/** One entry of the cache index: where a URL's file is kept and what is happening to it. */
public class CacheItem implements Serializable {
	/**
	 * Fixed at 1 so stored entries keep deserializing; change it when a field change breaks the
	 * stored form.
	 */
	private static final long serialVersionUID = 1L;

	public enum CacheState { NONE, QUEUED, DOWNLOADED, STREAMING, PLAYING, PAUSED, STOPPED, READY, DOWNLOADING, CANCELLED, ERROR }

	public CacheState state = CacheState.NONE;
	/** Path of the cached file. */
	public String fileName;
	/** Kept (pinned) in the cache. */
	public boolean cached;
	/** Resume position in milliseconds. */
	public int progress;

	public static CacheItem empty() { return new CacheItem(); }

	/**
	 * A field-by-field copy: changing the result never touches this entry.
	 */
	CacheItem copy() {
		CacheItem result = new CacheItem();
		result.state = state;
		result.fileName = fileName;
		result.cached = cached;
		result.progress = progress;
		return result;
	}
}
