/*
 * Opens each book screen, loads its playlist, picks the info item from the first row's context
 * menu and inspects the dialog that ends up showing. Each test first arranges what the info lookup
 * will find: metadata registered on the shadow metadata retriever for the asset, a uri that does
 * not open, or a local HTTP server answering the status page of a live item. trackInfo() is the
 * shared path: it builds the context menu, selects the item, runs the host and requires a showing
 * dialog that is not the progress dialog. open(), loaded() and close() wrap the activity lifecycle
 * around that path.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Track info on each screen, through the helpers the screen creates: the tags of an asset track show in the dialog,
 * an asset that cannot be opened closes the progress dialog and shows the track's own title and description, and a
 * live item shows its status page (or, when that page is invalid, the dialog without it).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoDialogTest {

	/** Every book screen (the radio's one live item has no tags to read and no asset to miss). */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() throws Exception {
		final List<Object[]> screens = new ArrayList<>();
		// Reuses the list of screens in the build from ScreensTest, drops Radio59005 and keeps
		// simple names, which open() resolves in this test's package.
		for (Object[] screen : ScreensTest.screens()) {
			final String className = (String) screen[0];
			if (!className.endsWith(".Radio59005")) {
				screens.add(new Object[]{className.substring(className.lastIndexOf('.') + 1)});
			}
		}
		return screens;
	}

	private final String screen;

	public TrackInfoDialogTest(String screen) {
		this.screen = screen;
	}

	@Test
	public void tagsOfAnAssetTrackShowInTheDialog() throws Exception {
		// The screen opens the asset again, so its tags are keyed by the asset's place in the apk, not by descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		final TestHost host = new TestHost();
		final ActivityController<? extends Activity> controller = open();
		try {
			final RecyclerView recycler = loaded(host, controller.get());
			// Opens the same asset that the first row names, so the DataSource built from its
			// descriptor, offset and length is the key the screen's retriever will look up.
			final AssetFileDescriptor asset = controller.get().getAssets().openFd(((PlaylistAdapter) recycler.getAdapter()).getItem(0).uri);
			final DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Genesis");
			ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1995");

			final Dialog dialog = trackInfo(host, controller.get(), recycler);
			assertEquals("Reader", text(dialog, R.id.artist_text));
			assertEquals("Genesis", text(dialog, R.id.album_text));
			assertEquals("1995", text(dialog, R.id.year_text));
			assertEquals("Track 1", text(dialog, R.id.description_text));
		} finally {
			close(host, controller);
		}
	}

	@Test
	public void anAssetThatCannotBeOpenedGivesTheFallback() throws Exception {
		final TestHost host = new TestHost();
		final ActivityController<? extends Activity> controller = open();
		try {
			final RecyclerView recycler = loaded(host, controller.get());
			((PlaylistAdapter) recycler.getAdapter()).getItem(0).uri = "missing.wav";

			// With the first item's uri pointing at missing.wav, opening the asset fails, yet the
			// dialog must still show the title and description of the playlist item.
			final Dialog dialog = trackInfo(host, controller.get(), recycler);
			assertEquals(screen + " Track 1", text(dialog, R.id.title_text));
			assertEquals("Track 1", text(dialog, R.id.description_text));
			// The progress dialog (3) is removed (Robolectric's removeDialog forgets it without dismissing it).
			assertNull(shadowOf(controller.get()).getDialogById(3));
		} finally {
			close(host, controller);
		}
	}

	@Test
	public void aLiveItemShowsItsStatusPage() throws Exception {
		// Port 0 binds a free ephemeral port on the loopback interface; the item uri is the server
		// root, and the screen is expected to request /7.html beneath it.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// A fixed page body whose comma-separated values the dialog turns into the listener
			// line checked below.
			final byte[] page = "<html><body>1,1,5,100,3,128,Song Title</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		final TestHost host = new TestHost();
		final ActivityController<? extends Activity> controller = open();
		try {
			final RecyclerView recycler = loaded(host, controller.get());
			final AudioItem item = ((PlaylistAdapter) recycler.getAdapter()).getItem(0);
			// Changing the adapter's item in place makes the next track-info request treat row 0
			// as a live stream at the local server.
			item.type = AudioItem.Type.LIVE_STREAM;
			item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

			final Dialog dialog = trackInfo(host, controller.get(), recycler);
			// current of unique listeners
			assertTrue(text(dialog, R.id.shoutcast_text).contains("Listeners: 1 of 3"));
		} finally {
			close(host, controller);
			server.stop(0);
		}
	}

	@Test
	public void aLiveItemWhoseStatusPageIsInvalidShowsTheDialogOnce() throws Exception {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// This page has no body text, so it carries no status values.
			final byte[] page = "<html><head></head></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		final TestHost host = new TestHost();
		final ActivityController<? extends Activity> controller = open();
		try {
			final RecyclerView recycler = loaded(host, controller.get());
			final AudioItem item = ((PlaylistAdapter) recycler.getAdapter()).getItem(0);
			item.type = AudioItem.Type.LIVE_STREAM;
			item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

			final Dialog dialog = trackInfo(host, controller.get(), recycler);
			assertEquals(screen + " Track 1", text(dialog, R.id.title_text));
			// The progress dialog is gone here as well, just as in the missing-asset case.
			assertNull(shadowOf(controller.get()).getDialogById(3));
			// MediaLoader reports the invalid page (onError), then the empty status (onLoaded): one dialog, one event.
			int shown = 0;
			// Counts the log lines under the Analytics tag whose message contains "Show Track
			// Info", as ShadowLog keeps them per tag.
			for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Analytics")) {
				if (log.msg.contains("Show Track Info")) {
					shown++;
				}
			}
			assertEquals(1, shown);
		} finally {
			close(host, controller);
			server.stop(0);
		}
	}

	private ActivityController<? extends Activity> open() throws ClassNotFoundException {
		return Robolectric.buildActivity(
				Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class)).setup();
	}

	/**
	 * Ends the activity lifecycle before closing the host, in the same order that ScreensTest
	 * uses.
	 */
	private static void close(TestHost host, ActivityController<? extends Activity> controller) {
		controller.pause().stop().destroy();
		host.close();
	}

	/**
	 * Runs the host so the playlist reaches the list, then calls TestHost.rowTitles before rows
	 * are looked up by position.
	 */
	private static RecyclerView loaded(TestHost host, Activity activity) {
		host.run();
		final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		TestHost.rowTitles(recycler);
		return recycler;
	}

	/** Chooses "Track information" in the first row's context menu and returns the info dialog. */
	private static Dialog trackInfo(TestHost host, Activity activity, RecyclerView recycler) {
		// ContextMenuBuilder is the platform's internal menu class; it collects the items the row
		// adds when asked for its context menu.
		final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		recycler.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
		MenuItem trackInfo = null;
		// Keeps the last item in group 6 if several share that group; if none is found, the
		// assertion below fails.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == 6) {
				trackInfo = menu.getItem(i);
			}
		}
		assertNotNull(trackInfo);
		activity.onContextItemSelected(trackInfo);
		host.run();

		final Dialog dialog = ShadowDialog.getLatestDialog();
		// Requiring a dialog that is not a ProgressDialog checks that the loading dialog has been
		// replaced by the info dialog rather than left on top.
		assertTrue(dialog.isShowing());
		assertFalse(dialog instanceof ProgressDialog);
		return dialog;
	}

	private static String text(Dialog dialog, int id) {
		// Fails with a NullPointerException if the dialog has no view with that id.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
