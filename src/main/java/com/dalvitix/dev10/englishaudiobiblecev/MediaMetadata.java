package com.dalvitix.dev10.englishaudiobiblecev;

/** Tags read from an audio file. */
public class MediaMetadata {
	public String title;
	public String artist;
	public String album;
	public String year;
	/** A description carried by the tags; none of the platform's tag keys holds one, so the screens fall back to the item's. */
	public String description;
}
