package com.dalvitix.dev10.englishaudiobiblecev;

// STAND-IN for the ad network: this build fetches and shows no ad; the ad layout stays empty.

import android.app.Activity;
import android.view.ViewGroup;

public final class AdManager {
	private AdManager() { }

	/** Would load a banner into the container; the stand-in shows none. */
	public static void loadBanner(Activity activity, ViewGroup container) { }

	/** Would reload the shown banners; the stand-in has none. */
	public static void refresh() { }
}
