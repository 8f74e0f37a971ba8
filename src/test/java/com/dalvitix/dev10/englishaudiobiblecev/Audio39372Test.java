/*
 * Drives the Audio39372 screen under Robolectric through its rows, buttons, seek bar, options menu
 * and context menus. It then checks the list, which controls are visible, the state of
 * host.audioService, and the intents, dialogs and toasts that result. Each action is followed by
 * host.run() before anything is asserted, so effects that pass through the host are in place when
 * checked. start() builds a fresh activity and can be called again within a test to check what
 * survives a restart.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio39372Test {
	/**
	 * Supplies the audio service, its recorded states and the application object that started
	 * services are read from.
	 */
	private TestHost host;
	private ActivityController<Audio39372> controller;
	private Audio39372 activity;

	@Before
	public void setUp() {
		host = new TestHost();
		start();
	}

	@After
	public void tearDown() {
		// Skips the lifecycle calls when a test has already destroyed its activity, and always
		// closes the host.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		host.close();
	}

	private void start() {
		controller = Robolectric.buildActivity(Audio39372.class).setup();
		activity = controller.get();
		host.run();
	}

	private RecyclerView recycler() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	private void clickRow(int position) {
		// The titles are read first and the result is dropped. findViewHolderForAdapterPosition
		// returns null for a row that is not laid out, and performClick would then throw.
		TestHost.rowTitles(recycler());
		recycler().findViewHolderForAdapterPosition(position).itemView.performClick();
		host.run();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.run();
	}

	private Menu optionsMenu() {
		// Calling both onCreateOptionsMenu and onPrepareOptionsMenu gives the checked states a
		// user would see, which the restart test relies on.
		final MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** The track's context menu as a long press builds it (through the row's listener). */
	private Menu contextMenu(int position) {
		TestHost.rowTitles(recycler());
		final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// createContextMenu runs the listener that PlaylistAdapter attaches in onCreateViewHolder,
		// so the screen's menu creator receives this position.
		recycler().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		return menu;
	}

	/**
	 * Returns the first item with the given group id, or null when the group is absent; a null
	 * result means the screen did not offer that entry.
	 */
	private MenuItem inGroup(Menu menu, int group) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private static MenuItem contextItem(int group, int trackIndex) {
		return new RoboMenuItem(trackIndex) {
			@Override
			public int getGroupId() {
				return group;
			}
		};
	}

	@Test
	public void listShowsTheScreensTracks() {
		// The playlist holds exactly two tracks; the out-of-range selection test further down
		// depends on that count.
		assertEquals(Arrays.asList("Audio39372 Track 1", "Audio39372 Track 2"), TestHost.rowTitles(recycler()));
		assertEquals(activity.getString(R.string.Audio39372_activity_title), activity.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void playAndPauseReachTheServiceAndTheControlsFollow() {
		clickRow(0);
		assertTrue(host.audioService.isPlaying());
		// The newest recorded state is the last element of host.states.
		assertEquals("Playing", host.states.get(host.states.size() - 1));
		assertTrue(TestHost.visible(activity, R.id.pause));
		assertFalse(TestHost.visible(activity, R.id.play));

		click(R.id.pause);
		assertTrue(host.audioService.isPaused());
		assertTrue(TestHost.visible(activity, R.id.play));
		assertFalse(TestHost.visible(activity, R.id.pause));

		click(R.id.play);
		assertTrue(host.audioService.isPlaying());
		assertTrue(TestHost.visible(activity, R.id.pause));
	}

	@Test
	public void nextAndPreviousMoveTheServiceThroughThePlaylist() {
		clickRow(0);
		click(R.id.next);
		assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
		assertEquals("Audio39372 Track 2", host.audioService.getCurrentItem().title);
		click(R.id.prev);
		assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());
		assertTrue(host.audioService.isPlaying());
	}

	@Test
	public void seekAndStopReachTheService() {
		clickRow(0);
		final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// 65000 ms is 65 s, which is 1 minute and 5 seconds, so the current-time label reads
		// "1:05". After stop, the label returns to "0:00".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65_000, true);
		host.run();
		assertEquals(65_000, host.audioService.getCurrentPosition());
		assertEquals("1:05", TestHost.text(activity, R.id.time_current));

		activity.onOptionsItemSelected(optionsMenu().findItem(R.id.stop));
		host.run();
		assertTrue(host.audioService.isStopped());
		assertEquals("0:00", TestHost.text(activity, R.id.time_current));
		assertTrue(TestHost.visible(activity, R.id.play));
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAreKeptAfterARestart() {
		final Menu menu = optionsMenu();
		activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
		activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
		// The activity is fully destroyed before start() builds a new one, so the checked menu
		// items and shuffle mode must come back from stored state.
		controller.pause().stop().destroy();

		start();
		final Menu restarted = optionsMenu();
		assertTrue(restarted.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(restarted.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaylist().shuffleMode);
	}

	@Test
	public void trackInfoDialogShowsAnAssetTrack() {
		// The first group-6 item of row 0's real menu is expected to open a dialog whose
		// description text is "Track 1".
		activity.onContextItemSelected(inGroup(contextMenu(0), 6));
		host.run();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(dialog.isShowing());
		assertEquals("Track 1", ((android.widget.TextView) dialog.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void ringtoneIsNotOfferedSinceTheScreenHasItSwitchedOff() {
		final Menu menu = contextMenu(0);
		// The entry is missing from the built menu. A forged group-1 selection is still consumed,
		// but it starts no activity and no service.
		assertNull(inGroup(menu, 1));
		assertTrue(activity.onContextItemSelected(contextItem(1, 0)));
		host.run();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void shareSendsTheTrackTitle() {
		// Row 1's group-4 item sends a plain-text ACTION_SEND with the listening_to text for the
		// second track's title.
		activity.onContextItemSelected(inGroup(contextMenu(1), 4));
		final Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(activity.getString(R.string.listening_to, "Audio39372 Track 2"), share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void cachingARemoteTrackStartsTheCacheDownload() throws Exception {
		final Playlist remote = new Playlist.PlaylistBuilder(activity).addTracks(new String[]{"http://127.0.0.1:9/a.mp3"},
				new String[]{"Remote"}, new String[]{""}, new String[]{"remote"}).build();
		// Reflection swaps the activity's private playlist field for a one-track remote playlist,
		// since the screen's own tracks come from assets.
		final Field playlist = Audio39372.class.getDeclaredField("playlist");
		playlist.setAccessible(true);
		playlist.set(activity, remote);

		// Group 12 with track 0 must start AudioCacheService with the DOWNLOAD action and the
		// track's uri as FROM_URI.
		assertTrue(activity.onContextItemSelected(contextItem(12, 0)));
		final Intent download = shadowOf(host.app).getNextStartedService();
		assertEquals("com.dalvitix.dev10.englishaudiobiblecev.AudioCache.action.DOWNLOAD", download.getAction());
		assertEquals(AudioCacheService.class.getName(), download.getComponent().getClassName());
		assertEquals("http://127.0.0.1:9/a.mp3", download.getStringExtra("com.dalvitix.dev10.englishaudiobiblecev.extra.FROM_URI"));
	}

	@Test
	public void theMenuMovesToAnotherScreen() {
		final Menu menu = optionsMenu();
		MenuItem target = null;
		for (int i = 0; i < menu.size(); i++) {
			// Matches the item by title; if several items matched, the last one would win.
			if (activity.getString(R.string.Audio39373_activity_title).equals(menu.getItem(i).getTitle().toString())) {
				target = menu.getItem(i);
			}
		}
		assertTrue(activity.onOptionsItemSelected(target));
		assertEquals("com.dalvitix.dev10.englishaudiobiblecev.Audio39373", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void anUnknownSelectionGivesTheErrorToast() {
		// Index 7 is beyond the screen's two tracks, so the selection is consumed, shows the
		// could-not-get-item toast and starts nothing.
		assertTrue(activity.onContextItemSelected(contextItem(4, 7)));
		assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
