package com.dalvitix.dev10.englishaudiobiblecev;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's choice of how remote tracks are played, kept in the default preferences. */
public final class PodcastPreferences {
	static final String PLAYER_TYPE = "com.dalvitix.dev10.englishaudiobiblecev.PLAYER_TYPE";

	private PodcastPreferences() { }

	/** The stored player type; STREAM when none (or an unknown one) is stored. */
	public static PlayerType getPlayerType(Context context) {
		final String value = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYER_TYPE, null);
		// Matching on name() instead of valueOf means a null or unknown stored value falls through
		// to STREAM without throwing.
		for (PlayerType type : PlayerType.values()) {
			if (type.name().equals(value))
				return type;
		}
		return PlayerType.STREAM;
	}
}
