package com.dalvitix.dev10.englishaudiobiblecev;

// CONTRACT SKELETON (owner: screen-base helper). Stand-in for the ad network.

import android.app.Activity;
import android.view.ViewGroup;

public final class AdManager {
	private AdManager() { }

	public static void loadBanner(Activity activity, ViewGroup container) { }
	public static void refresh() { }
}
