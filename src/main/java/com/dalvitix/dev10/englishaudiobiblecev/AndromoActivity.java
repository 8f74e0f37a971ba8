package com.dalvitix.dev10.englishaudiobiblecev;

// CONTRACT SKELETON (owner: screen-base helper). Hook names are shared; bodies get replaced.

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/** Base of every screen: calls the layout hook in onCreate, sets the title and adds the shared menu. */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Per-screen option gate; each screen holds one and asks it with (this, "none"). */
	public static class ActivityHelper {
		public ActivityHelper() { }

		public boolean isEnabled(Context context, String option) { return false; }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout();
	}

	/** The screen's option gate (body: return helper.isEnabled(this, "none")). */
	protected boolean isHelperEnabled() { return false; }

	/** Fully qualified class names of every screen (R.array.activity_000_classes). */
	public abstract String[] getActivityClasses();

	/** "Audio" or "Radio"; also the analytics category. */
	protected String getActivityType() { return ""; }

	protected abstract String getActivityTitle();

	/** Calls setContentView; run by onCreate before the screen looks up its views. */
	protected abstract void setContentLayout();

	/** controlsColor -1 keeps the background; primaryColorOverride -1 takes the theme's colour. */
	protected void applyThemeColors(int controlsColor, int primaryColorOverride) { }

	public void refreshAds() { }

	/** The shared options menu: adds one item per screen; returns true. */
	protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) { return true; }

	protected void setActivityTitle(int titleResId) { }
}
