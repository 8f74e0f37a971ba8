package com.dalvitix.dev10.englishaudiobiblecev;

// CONTRACT SKELETON (owner: playlist-model helper).

import android.content.Context;

public final class PodcastPreferences {
	private PodcastPreferences() { }

	public static PlayerType getPlayerType(Context context) { return PlayerType.STREAM; }
}
