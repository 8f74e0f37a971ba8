package com.dalvitix.dev10.englishaudiobiblecev;

// CONTRACT SKELETON (owner: audio-service helper).

import android.content.Context;

public final class PlaybackLabels {
	private PlaybackLabels() { }

	/** A label for the track at index, for the share text. */
	public static String getLabel(Context context, int trackIndex) { return ""; }
}
