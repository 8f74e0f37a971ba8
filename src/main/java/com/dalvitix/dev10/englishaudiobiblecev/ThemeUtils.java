package com.dalvitix.dev10.englishaudiobiblecev;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours from the app's themes. */
public final class ThemeUtils {
	private ThemeUtils() { }

	/** The resource id an attribute points to in the context's theme, 0 if none. */
	public static int getAttrResourceId(Context context, int attr) {
		final TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed, so resourceId is that of the final
		// resource.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** The context with the given theme laid over it. */
	public static Context getThemedContext(Context context, int themeResId) {
		return new ContextThemeWrapper(context, themeResId);
	}

	/** The theme's primary (foreground) colour. */
	public static int getForegroundColor(Context themedContext) {
		// Gives 0, fully transparent, when the theme has no colorPrimary.
		return resolveColor(themedContext, R.attr.colorPrimary, 0);
	}

	/** The theme's secondary colour, or defaultColor when it has none. */
	public static int getSecondaryColor(Context themedContext, int defaultColor) {
		return resolveColor(themedContext, R.attr.colorAccent, defaultColor);
	}

	/** The colour an attribute holds in the context's theme. */
	public static int getAttributeColor(Context context, int attr) {
		return resolveColor(context, attr, 0);
	}

	private static int resolveColor(Context context, int attr, int defaultColor) {
		final TypedValue value = new TypedValue();
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return defaultColor;
		}
		// A colour literal keeps its ARGB value in data, with no resource behind it.
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		// Otherwise the attribute points to a colour resource, which ContextCompat reads on every
		// API level.
		return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : defaultColor;
	}
}
