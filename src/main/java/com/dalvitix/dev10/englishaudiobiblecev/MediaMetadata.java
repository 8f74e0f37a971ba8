package com.dalvitix.dev10.englishaudiobiblecev;

/** Tags read from an audio file. */
public class MediaMetadata {
	/**
	 * Public fields, set directly by whoever reads the tags.
	 */
	public String title;
	public String artist;
	public String album;
	public String year;
}
