package com.dalvitix.dev10.englishaudiobiblecev;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** Base of every screen: calls the layout hook in onCreate, sets the title and adds the shared menu. */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Menu group of the items that move to another screen. */
	private static final int SCREENS_MENU_GROUP = 67;

	/**
	 * Per-screen option gate; each screen holds one and asks it with (this, "none").
	 * Stand-in for the ad network's gate: this build has no ad network, so no option is enabled and no ad is shown.
	 */
	public static class ActivityHelper {
		public ActivityHelper() { }

		public boolean isEnabled(Context context, String option) {
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout();
		Analytics.logEvent(getActivityType(), "Open", getActivityTitle());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isHelperEnabled()) {
			refreshAds();
		}
	}

	/** The screen's option gate (body: return helper.isEnabled(this, "none")). */
	protected boolean isHelperEnabled() { return false; }

	/** Fully qualified class names of every screen (R.array.activity_000_classes). */
	public abstract String[] getActivityClasses();

	/** "Audio" or "Radio"; also the analytics category. */
	protected String getActivityType() { return "Audio"; }

	protected abstract String getActivityTitle();

	/** Calls setContentView; run by onCreate before the screen looks up its views. */
	protected abstract void setContentLayout();

	/** controlsColor -1 keeps the background; primaryColorOverride -1 takes the theme's colour. */
	protected void applyThemeColors(int controlsColor, int primaryColorOverride) { }

	/** Screens call super and then load the banner into their ad layout. */
	public void refreshAds() { }

	/** The shared options menu: one item per screen, titled with its <Cls>_activity_title; returns true. */
	protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
		final String[] classNames = getActivityClasses();
		if (classNames != null) {
			for (int i = 0; i < classNames.length; i++) {
				final String className = classNames[i];
				final String simpleName = className.substring(className.lastIndexOf('.') + 1);
				final int titleRes = getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName());
				final MenuItem item = titleRes != 0 ? menu.add(SCREENS_MENU_GROUP, Menu.NONE, Menu.CATEGORY_SECONDARY + i, titleRes)
						: menu.add(SCREENS_MENU_GROUP, Menu.NONE, Menu.CATEGORY_SECONDARY + i, simpleName);
				item.setIntent(new Intent().setClassName(this, className));
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getGroupId() == SCREENS_MENU_GROUP && item.getIntent() != null) {
			startActivity(item.getIntent());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void setActivityTitle(int titleResId) {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		} else {
			setTitle(titleResId);
		}
	}
}
