package com.dalvitix.dev10.englishaudiobiblecev;

/** A live stream's status page (the server's 7.html), parsed. */
public class StreamMetadata {
	/**
	 * Shared by every caller of empty(), so changing its public fields changes what all of them
	 * see.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata();

	/** 1 when the stream is up, 0 when it is down. */
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	/**
	 * Starts empty rather than null, so getDescription gives empty text when no song is known.
	 */
	String songTitle = "";

	public String getSongTitle() { return songTitle; }

	/** The text shown under the track title: the song now playing, or empty. */
	public String getDescription() { return songTitle; }

	/** The one instance that stands for "no status" (callers compare with ==). */
	public static StreamMetadata empty() { return EMPTY; }
}
