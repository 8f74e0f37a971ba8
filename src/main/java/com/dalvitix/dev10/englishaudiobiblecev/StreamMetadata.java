package com.dalvitix.dev10.englishaudiobiblecev;

// CONTRACT SKELETON (owner: track-info helper). Signatures are shared; bodies get replaced.

/** A live stream's status page (the server's 7.html), parsed. */
public class StreamMetadata {
	/** 1 when the stream is up, 0 when it is down. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	public String getSongTitle() { return ""; }
	public String getDescription() { return ""; }

	public static StreamMetadata empty() { return new StreamMetadata(); }
}
