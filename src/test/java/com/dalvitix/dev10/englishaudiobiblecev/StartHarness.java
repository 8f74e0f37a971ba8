/*
 * Picks the screen to launch from the system property or from the manifest's launcher entry. It
 * builds that screen with a TestHost so its services and the bound AudioService work. It then
 * applies each named press in order, running the host and printing a snapshot after every press.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The start: launches the LAUNCHER screen (or -Dscreen=Audio39373) under Robolectric, presses the controls named by
 * -Dpress=play,next,prev,pause,stop,row2 (rowN taps the N-th track) and prints what the screen shows after each step.
 * Not part of the test suite (its name is outside surefire's default test patterns): README "Start".
 */
@RunWith(RobolectricTestRunner.class)
public class StartHarness {

	@Test
	public void start() throws Exception {
		final TestHost host = new TestHost();
		String className = System.getProperty("screen", "");
		// With no screen given, the first launcher activity in this package is used, or Audio39372
		// if the query finds none.
		if (className.isEmpty()) {
			final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			final List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
			className = found.isEmpty() ? "com.dalvitix.dev10.englishaudiobiblecev.Audio39372" : found.get(0).activityInfo.name;
		} else if (!className.contains(".")) {
			className = "com.dalvitix.dev10.englishaudiobiblecev." + className;
		}
		final Activity activity = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class)).setup().get();
		host.run();
		show(activity, "start " + className);

		// Splitting an empty property yields one empty entry, which the check below skips.
		for (String press : System.getProperty("press", "").split(",")) {
			press = press.trim();
			if (press.isEmpty()) {
				continue;
			}
			if (press.startsWith("row")) {
				final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
				TestHost.rowTitles(recycler);
				// rowN is 1-based, so row2 clicks adapter position 1. rowTitles lays the list out
				// first so that the holder exists.
				recycler.findViewHolderForAdapterPosition(Integer.parseInt(press.substring(3)) - 1).itemView.performClick();
			} else if ("stop".equals(press)) {
				// stop is sent through the options menu handler as a menu item carrying the stop
				// id, not as a view click.
				activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.stop));
			} else {
				// Other names are looked up as view ids by resource name. An unknown name is
				// reported and skipped without running the host or printing a snapshot.
				final int id = activity.getResources().getIdentifier(press, "id", activity.getPackageName());
				if (id == 0 || activity.findViewById(id) == null) {
					System.out.println("no control named " + press);
					continue;
				}
				activity.findViewById(id).performClick();
			}
			host.run();
			show(activity, "after " + press);
		}
	}

	private static void show(Activity activity, String step) {
		final StringBuilder out = new StringBuilder("---- ").append(step).append('\n');
		final CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
				? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
		out.append("title: ").append(title).append('\n');
		final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		final List<String> rows = TestHost.rowTitles(recycler);
		for (int i = 0; i < rows.size(); i++) {
			// Child i matches row i because rowTitles reads the children in the same order, and
			// the activated row is marked with >.
			final boolean current = recycler.getChildAt(i).isActivated();
			out.append(current ? " > " : "   ").append(i + 1).append(". ").append(rows.get(i)).append('\n');
		}
		out.append("now playing: ").append(TestHost.text(activity, R.id.track_title)).append('\n');
		out.append("time: ").append(TestHost.text(activity, R.id.time_current)).append(" / ").append(TestHost.text(activity, R.id.time_total)).append('\n');
		out.append("button: ").append(TestHost.visible(activity, R.id.pause) ? "pause" : "play").append('\n');
		System.out.print(out);
	}
}
