/*
 * Runs SetRingtoneService's handler directly against an in-memory MediaStore provider and collects
 * the local broadcasts it sends. Each call to set builds a one-track playlist, hands its item to
 * the service, drains the main looper and expects exactly one broadcast, either RINGTONE_SET or
 * ERROR. The provider numbers rows from 1 in insert order and maps each row id to a file of that
 * name in a temp folder. The tests can therefore check the inserted flags, the default ringtone
 * URIs and the bytes written.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/** The host's part: the device's MediaStore, keeping rows in memory and files in a temp folder. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static so the tests can read what the service inserted. setUp clears the rows and
		 * replaces dir before each test.
		 */
		static final List<ContentValues> rows = new ArrayList<>();
		static File dir;

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// The new row's id is its 1-based position, so the first insert returns .../1 and the
			// third returns .../3.
			return ContentUris.withAppendedId(uri, rows.size());
		}
		@Override public String getType(Uri uri) { return "audio/x-wav"; }
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Opens the file named by the last path segment, which is the row id, in the mode
			// requested, so the service's writes land in dir.
			return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
		}
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
	}

	private final Application context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private SetRingtoneService service;

	@Before
	public void setUp() throws Exception {
		MediaStoreProvider.rows.clear();
		MediaStoreProvider.dir = Files.createTempDirectory("media").toFile();
		// Registered under the MediaStore authority so that the service's MediaStore inserts and
		// file opens reach this provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		// The service is only created here, and each test calls onHandleIntent itself on the test
		// thread.
		service = Robolectric.buildService(SetRingtoneService.class).create().get();
	}

	private String set(String uri, String type, int ringtoneType) {
		Playlist playlist = new Playlist.PlaylistBuilder("p", "Test")
				.addTracks(new String[] { uri }, new String[] { "Tone" }, new String[0], new String[] { type }).build();
		Intent intent = new Intent(context, SetRingtoneService.class)
				.putExtra(SetRingtoneService.AUDIO_ITEM, playlist.getItem(0))
				.putExtra(SetRingtoneService.AUDIO_FOLDER, "")
				.putExtra(SetRingtoneService.RINGTONE_TYPE, ringtoneType);
		broadcasts.clear();
		service.onHandleIntent(intent);
		// LocalBroadcastManager delivers on the main looper, so the broadcast reaches the list
		// only after idle.
		shadowOf(Looper.getMainLooper()).idle();
		// Each request must produce exactly one result broadcast, and a second broadcast or none
		// at all fails here.
		assertEquals(1, broadcasts.size());
		return broadcasts.get(0).getAction();
	}

	@Test
	public void assetBecomesRingtoneNotificationAndAlarm() throws Exception {
		byte[] asset;
		try (InputStream in = context.getAssets().open("track1.wav")) {
			asset = in.readAllBytes();
		}
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
		for (int i = 0; i < types.length; i++) {
			// Round i is the i-th insert. For NOTIFICATION, i = 1, so row 1 has only
			// IS_NOTIFICATION true and the default notification URI ends in 2.
			assertEquals(SetRingtoneService.RINGTONE_SET, set("track1.wav", "asset", types[i]));
			ContentValues row = MediaStoreProvider.rows.get(i);
			for (int f = 0; f < flags.length; f++) {
				assertEquals(flags[f], f == i, row.getAsBoolean(flags[f]));
			}
			Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
			assertEquals(String.valueOf(i + 1), uri.getLastPathSegment());
			// The file behind the URI must hold the asset's bytes unchanged.
			assertArrayEquals(asset, Files.readAllBytes(new File(MediaStoreProvider.dir, uri.getLastPathSegment()).toPath()));
		}
	}

	@Test
	public void remoteTrackIsDownloaded() throws Exception {
		byte[] body = "RIFF remote tone".getBytes("US-ASCII");
		// Port 0 lets the system choose a free port, and the URL below is built from it.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.wav", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav";
			assertEquals(SetRingtoneService.RINGTONE_SET, set(url, "remote", RingtoneManager.TYPE_ALARM));
			// Row 1's file holds the downloaded body, and the display name comes from the URL's
			// last segment.
			assertArrayEquals(body, Files.readAllBytes(new File(MediaStoreProvider.dir, "1").toPath()));
			assertEquals("tone.wav", MediaStoreProvider.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
			// A missing remote file is an error
			assertEquals(SetRingtoneService.ERROR, set(url.replace("tone", "gone"), "remote", RingtoneManager.TYPE_ALARM));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void liveStreamIsRefused() {
		// The live type is turned away before anything is written, leaving no row and no default
		// ringtone.
		assertEquals(SetRingtoneService.ERROR, set("http://127.0.0.1:9/live", "live", RingtoneManager.TYPE_RINGTONE));
		assertTrue(MediaStoreProvider.rows.isEmpty());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
	}
}
