/*
 * Runs each screen under Robolectric alongside a TestHost, drives it through its RecyclerView
 * rows, play and pause buttons and options menu, and checks what AudioService and the screen
 * report back. Each test builds the host before the activity and runs host.run() after every user
 * action so that service work and broadcasts settle. In finally, each test takes the activity
 * through pause, stop and destroy before closing the host. Rows are looked up by adapter position
 * only after TestHost.rowTitles has been called on the recycler.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Every screen listed in R.array.activity_000_classes that is in the build: it opens, its playlist loads into the
 * list, its first track plays through AudioService and the play state comes back to the screen; "Go to current track"
 * brings the playing row into view.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Reads activity_000_classes straight from the XML file, relative to the working directory,
	 * and keeps only the class names that load; loading with initialize set to false checks that a
	 * class is present without running its static initializers.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() throws Exception {
		// The parameters are made before Robolectric starts, so the array is read from its resource file.
		final NodeList arrays = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/res/values/arrays.xml")).getElementsByTagName("string-array");
		final List<Object[]> screens = new ArrayList<>();
		for (int i = 0; i < arrays.getLength(); i++) {
			final Element array = (Element) arrays.item(i);
			if ("activity_000_classes".equals(array.getAttribute("name"))) {
				final NodeList items = array.getElementsByTagName("item");
				for (int j = 0; j < items.getLength(); j++) {
					final String className = items.item(j).getTextContent().trim();
					try {
						Class.forName(className, false, ScreensTest.class.getClassLoader());
						screens.add(new Object[]{className});
					} catch (ClassNotFoundException notInTheBuildYet) {
						// not in the build yet
					}
				}
			}
		}
		return screens;
	}

	private final String className;

	public ScreensTest(String className) {
		this.className = className;
	}

	@Test
	public void opensLoadsPlaysAndShowsThePlayState() throws Exception {
		final TestHost host = new TestHost();
		final ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class)).setup();
		final Activity activity = controller.get();
		try {
			opensLoadsPlays(host, activity);
		} finally {
			controller.pause().stop().destroy();
			host.close();
		}
	}

	private void opensLoadsPlays(TestHost host, Activity activity) {
		host.run();

		// The simple class name keys the screen's resources; for example, a screen class a.b.Y
		// reads the array Y_track_titles.
		final String simpleName = className.substring(className.lastIndexOf('.') + 1);
		final String[] titles = activity.getResources().getStringArray(
				activity.getResources().getIdentifier(simpleName + "_track_titles", "array", activity.getPackageName()));
		final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// The rows are taken before any click, and findViewHolderForAdapterPosition returns null
		// for rows that have not been laid out.
		final List<String> rows = TestHost.rowTitles(recycler);
		assertEquals(titles.length, recycler.getAdapter().getItemCount());
		assertEquals(titles[0], rows.get(0));

		// Clicking the first row is expected to start it in AudioService; host.run() lets the
		// start and the state broadcast reach the screen.
		recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
		host.run();

		assertTrue(host.audioService.isPlaying());
		assertEquals(titles[0], host.audioService.getCurrentItem().title);
		assertTrue(host.states.contains("Playing"));
		assertTrue(TestHost.visible(activity, R.id.pause));
		assertFalse(TestHost.visible(activity, R.id.play));
		// Live streams have no total time, so the 1:30 total label is checked only for other item
		// types.
		if (!host.audioService.getCurrentItem().type.isLiveStream()) {
			assertEquals("1:30", TestHost.text(activity, R.id.time_total));
		}
	}

	@Test
	public void goToCurrentTrackBringsThePlayingRowIntoView() throws Exception {
		final TestHost host = new TestHost();
		final ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class)).setup();
		final Activity activity = controller.get();
		try {
			host.run();
			final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
			// Only the call matters here; the row list it returns is discarded.
			TestHost.rowTitles(recycler);
			final int last = recycler.getAdapter().getItemCount() - 1;
			recycler.findViewHolderForAdapterPosition(last).itemView.performClick();
			host.run();

			// Back at row 0 with the recycler one pixel high, only rows near the top can be laid
			// out, so the last row's holder exists afterwards only if the menu command scrolled to
			// it.
			recycler.scrollToPosition(0);
			layOutOneRowHigh(recycler);
			shadowOf(activity).clickMenuItem(R.id.goto_current_track);
			layOutOneRowHigh(recycler);
			assertNotNull(recycler.findViewHolderForAdapterPosition(last));
			assertNull(ShadowToast.getLatestToast());
		} finally {
			controller.pause().stop().destroy();
			host.close();
		}
	}

	@Test
	public void anAutoPlayTrackIsNotRestartedWhenTheScreenIsRecreated() throws Exception {
		final TestHost host = new TestHost();
		final Class<? extends Activity> screen = Class.forName(className).asSubclass(Activity.class);
		// The start intent asks for track 0 to autoplay through the same AutoPlayTrack extra that
		// the service's notification puts on its content intent.
		final ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen,
				new Intent(host.app, screen).putExtra("AutoPlayTrack", 0)).setup();
		try {
			host.run();
			assertTrue(host.audioService.isPlaying());
			final RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
			assertEquals(((PlaylistAdapter) recycler.getAdapter()).getItem(0).title, host.audioService.getCurrentItem().title);
			TestHost.rowTitles(recycler);
			// The user then picks another track (the last one) and turns the device
			final int last = recycler.getAdapter().getItemCount() - 1;
			recycler.findViewHolderForAdapterPosition(last).itemView.performClick();
			host.run();
			final AudioItem playing = host.audioService.getCurrentItem();
			// Three seconds of playback; the state count taken next marks where the broadcasts
			// caused by the recreation begin.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
			final int statesBefore = host.states.size();

			// Recreation delivers the same AutoPlayTrack 0 intent again; the assertions require
			// the last track to keep playing, with no Preparing state after the count.
			controller.recreate();
			host.run();
			assertTrue(host.audioService.isPlaying());
			assertEquals(playing.title, host.audioService.getCurrentItem().title);
			assertFalse(host.states.subList(statesBefore, host.states.size()).contains("Preparing"));
		} finally {
			controller.pause().stop().destroy();
			host.close();
		}
	}

	@Test
	public void theCurrentTimeBlinksOnlyWhilePaused() throws Exception {
		final TestHost host = new TestHost();
		final ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class)).setup();
		final Activity activity = controller.get();
		try {
			host.run();
			final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
			TestHost.rowTitles(recycler);
			recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
			host.run();
			activity.findViewById(R.id.pause).performClick();
			host.run();
			assertEquals(AudioService.PlaybackState.Paused, host.audioService.getState());
			boolean blinked = false;
			// The blink must appear within three 500 ms ticks (1.5 s) of pausing; the loop stops
			// at the first frame where the time is hidden.
			for (int tick = 0; tick < 3 && !blinked; tick++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				blinked = !TestHost.visible(activity, R.id.time_current);
			}
			assertTrue(blinked);
			activity.findViewById(R.id.play).performClick();
			host.run();
			assertTrue(host.audioService.isPlaying());
			// Six ticks cover 3 s of playback, and the time must be visible at every check.
			for (int tick = 0; tick < 6; tick++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
				assertTrue(TestHost.visible(activity, R.id.time_current));
			}
		} finally {
			controller.pause().stop().destroy();
			host.close();
		}
	}

	/**
	 * Measures and lays out the recycler at exactly 1080 px wide and 1 px high, so at most one row
	 * is on screen and findViewHolderForAdapterPosition finds only rows near the scroll position.
	 */
	private static void layOutOneRowHigh(RecyclerView recycler) {
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1080, 1);
	}
}
