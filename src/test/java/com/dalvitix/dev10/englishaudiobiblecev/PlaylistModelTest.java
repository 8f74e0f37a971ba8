/*
 * Exercises the playlist layer without any UI, calling the playlist manager service's expand,
 * save, load and cancel actions straight through onHandleIntent and onStartCommand, then covers
 * Playlist navigation, the expandable check and AudioItem parceling. The manager keeps its current
 * playlist in static state, which setCurrentPlaylist and getCurrentPlaylist reach, and getStatus
 * reports the outcome of the last action. The helpers set that state before each action and read
 * it afterwards, and the load tests age, corrupt and delete the saved JSON file.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistModelTest {
	/**
	 * This is the file name the manager saves to and loads from under getFilesDir, and every
	 * intent built here carries it.
	 */
	private static final String FILE = "Audio39372.json";
	private Context context;
	private Audio39372_PlaylistManager manager;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		manager = Robolectric.buildService(Audio39372_PlaylistManager.class).create().get();
	}

	private Intent intent(String action) {
		return new Intent(action, null, context, Audio39372_PlaylistManager.class)
				.putExtra(Audio39372_PlaylistManager.EXTRA_FILENAME, FILE);
	}

	/**
	 * Runs ACTION_LOAD synchronously. The tests below show that maxAge is compared with the file's
	 * age and that 0 accepts a file of any age.
	 */
	private PlaylistStatus load(long maxAge) {
		manager.onHandleIntent(intent(Audio39372_PlaylistManager.ACTION_LOAD)
				.putExtra(Audio39372_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge));
		return Audio39372_PlaylistManager.getStatus(manager);
	}

	/**
	 * Seeds the static current playlist with an empty one before EXPAND, which fills it from the
	 * four resource arrays. The result keeps the seed's id, and the save flag makes EXPAND write
	 * the file that load reads back.
	 */
	private Playlist expandAndSave() {
		Audio39372_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("Audio39372", "Book").build());
		manager.onHandleIntent(intent(Audio39372_PlaylistManager.ACTION_EXPAND)
				.putExtra(Audio39372_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio39372_track_files)
				.putExtra(Audio39372_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio39372_track_titles)
				.putExtra(Audio39372_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio39372_track_descriptions)
				.putExtra(Audio39372_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio39372_track_types)
				.putExtra(Audio39372_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
		return Audio39372_PlaylistManager.getCurrentPlaylist();
	}

	@Test
	public void managerExpandsSavesAndLoadsBack() {
		final Playlist expanded = expandAndSave();
		final String[] files = context.getResources().getStringArray(R.array.Audio39372_track_files);
		assertEquals(files.length, expanded.size());
		assertEquals(files[0], expanded.getUri(0));
		assertEquals("Audio39372", expanded.id);
		assertEquals(PlaylistStatus.SAVED, Audio39372_PlaylistManager.getStatus(manager));

		// Clearing the static playlist ensures that the later getCurrentPlaylist returns what LOAD
		// read from the file, not the expanded object.
		Audio39372_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(PlaylistStatus.FRESH, load(60_000L));
		final Playlist loaded = Audio39372_PlaylistManager.getCurrentPlaylist();
		assertNotNull(loaded);
		assertTrue(loaded.matches(expanded));
	}

	@Test
	public void loadStatusFollowsFileAgeAndPresence() throws Exception {
		expandAndSave();
		final File file = new File(context.getFilesDir(), FILE);
		// Two days back is 2 × 24 × 3,600,000 = 172,800,000 ms, which is older than the one-day
		// limit of 86,400,000 ms, so the load is STALE. With a limit of 0 the same file is FRESH.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600_000L));
		assertEquals(PlaylistStatus.STALE, load(24 * 3600_000L));
		assertEquals(PlaylistStatus.FRESH, load(0L));
		// A modification time an hour in the future also counts as STALE under the one-day limit.
		assertTrue(file.setLastModified(System.currentTimeMillis() + 3600_000L));
		assertEquals(PlaylistStatus.STALE, load(24 * 3600_000L));

		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("{not json".getBytes("UTF-8"));
		}
		assertEquals(PlaylistStatus.ERROR_LOADING, load(0L));

		assertTrue(file.delete());
		assertEquals(PlaylistStatus.NOT_FOUND, load(0L));
	}

	@Test
	public void cancelEndsTheNextLoad() {
		expandAndSave();
		// Unlike the other actions, the cancel goes through onStartCommand, and the load that
		// follows reports CANCELLED_LOADING.
		manager.onStartCommand(new Intent(Audio39372_PlaylistManager.ACTION_CANCEL, null, context,
				Audio39372_PlaylistManager.class), 0, 1);
		assertEquals(PlaylistStatus.CANCELLED_LOADING, load(0L));

		final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		assertTrue(file.isCancelled());
		assertFalse(file.isFailed());
	}

	/**
	 * Builds a playlist whose uris, titles and descriptions are all t0.wav, t1.wav and so on, with
	 * an empty track-type array. The repeat mode is set after build.
	 */
	private static Playlist playlist(Playlist.RepeatMode repeat, int tracks) {
		final String[] files = new String[tracks];
		for (int i = 0; i < tracks; i++)
			files[i] = "t" + i + ".wav";
		final Playlist p = new Playlist.PlaylistBuilder("p", "P").addTracks(files, files, files, new String[0]).build();
		p.repeatMode = repeat;
		return p;
	}

	@Test
	public void nextAndPreviousAtBothEndsUnderEachRepeatMode() {
		final Playlist off = playlist(Playlist.RepeatMode.OFF, 3);
		off.setCurrentIndex(2);
		assertFalse(off.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, off.getCurrentIndex());
		off.setCurrentIndex(0);
		assertFalse(off.previous());
		assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, off.getCurrentIndex());

		// Under ONE_TRACK an automatic advance stays on the same index yet returns true, while a
		// manual next still moves on and fails at the last track.
		final Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, 3);
		one.setCurrentIndex(1);
		assertTrue(one.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(1, one.getCurrentIndex());
		assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(2, one.getCurrentIndex());
		assertFalse(one.next(Playlist.AdvanceReason.MANUAL));

		// Under ALL_TRACKS both directions wrap, going from 2 to 0 on next and from 0 to 2 on
		// previous.
		final Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, 3);
		all.setCurrentIndex(2);
		assertTrue(all.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(0, all.getCurrentIndex());
		assertTrue(all.previous());
		assertEquals(2, all.getCurrentIndex());
	}

	@Test
	public void shuffledOrderVisitsEveryTrackOnceFromTheCurrentOne() {
		final Playlist p = playlist(Playlist.RepeatMode.OFF, 8);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.setCurrentIndex(3);
		// Setting index 3 before shuffling makes it the start of the shuffled order. Seven manual
		// nexts then reach each of the other seven tracks once, and seven previous calls lead back
		// to 3.
		p.shuffle();
		final boolean[] seen = new boolean[8];
		seen[3] = true;
		for (int i = 1; i < 8; i++) {
			assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
			assertFalse(seen[p.getCurrentIndex()]);
			seen[p.getCurrentIndex()] = true;
		}
		assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
		for (int i = 1; i < 8; i++)
			assertTrue(p.previous());
		assertEquals(3, p.getCurrentIndex());
		assertFalse(p.previous());
		assertFalse(p.hasSameOrder(playlist(Playlist.RepeatMode.OFF, 7)));
	}

	@Test
	public void expandableOnlyWithRemoteOrLiveTracks() {
		assertFalse(Playlist.isExpandable(context, R.array.Audio39372_track_types, R.array.Audio39372_track_files));
		// The radio's arrays are expandable, and RadioTest shows that its single track is a live
		// stream. The audio book's arrays are not expandable.
		assertTrue(Playlist.isExpandable(context, R.array.Radio59005_track_types, R.array.Radio59005_track_files));
	}

	@Test
	public void audioItemSurvivesParcel() {
		final AudioItem item = new AudioItem();
		item.title = "T";
		item.description = "D";
		item.artist = "A";
		item.album = "B";
		item.year = "2001";
		item.uri = "https://127.0.0.1/x.mp3";
		item.type = AudioItem.Type.REMOTE;
		final Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinding to position 0 lets CREATOR read the fields from the start of what
		// writeToParcel wrote.
		parcel.setDataPosition(0);
		final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertTrue(AudioItem.areSame(item, copy));
		assertEquals("2001", copy.year);
		assertEquals("A", copy.artist);
		assertTrue(copy.isDownloadable() && copy.hasShareableUri());
		assertFalse(AudioItem.areSame(copy, null));
	}
}
