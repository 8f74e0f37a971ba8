package com.dalvitix.dev10.englishaudiobiblecev;

// CONTRACT SKELETON (owner: screen-base helper).

import android.content.Context;

/** Reads colours from the app's themes. */
public final class ThemeUtils {
	private ThemeUtils() { }

	/** The resource id an attribute points to in the context's theme, 0 if none. */
	public static int getAttrResourceId(Context context, int attr) { return 0; }
	/** The context with the given theme laid over it. */
	public static Context getThemedContext(Context context, int themeResId) { return context; }
	/** The theme's primary (foreground) colour. */
	public static int getForegroundColor(Context themedContext) { return 0; }
	/** The theme's secondary colour, or defaultColor when it has none. */
	public static int getSecondaryColor(Context themedContext, int defaultColor) { return defaultColor; }
	/** The colour an attribute holds in the context's theme. */
	public static int getAttributeColor(Context context, int attr) { return 0; }
}
