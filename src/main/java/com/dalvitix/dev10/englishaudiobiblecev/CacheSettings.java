package com.dalvitix.dev10.englishaudiobiblecev;

// CONTRACT SKELETON (owner: cache helper).

public final class CacheSettings {
	private CacheSettings() { }

	public static boolean isCacheEnabled() { return false; }
	public static boolean isAutoDownloadEnabled() { return false; }
}
