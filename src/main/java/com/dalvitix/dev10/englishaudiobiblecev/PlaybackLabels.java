package com.dalvitix.dev10.englishaudiobiblecev;

import android.content.Context;

public final class PlaybackLabels {
	private PlaybackLabels() { }

	/** A label for the track at index, for the share text: the running AudioService's title, else "Track N". */
	public static String getLabel(Context context, int trackIndex) {
		AudioService service = AudioService.getRunningInstance();
		if (service != null && service.hasTrack()) {
			String title = service.getNowPlayingText();
			if (title != null && title.length() > 0) {
				return title;
			}
		}
		// Index -1 (no track) is clamped to 0, so the label is numbered 1. Index 4 gives 5.
		return context.getString(R.string.audio_track_label, Math.max(trackIndex, 0) + 1);
	}
}
