/*
 * Runs the start screen and the radio screen in one Robolectric host, where TestHost delivers
 * started services, binds AudioService and drains the main looper after each action. Setup reaches
 * the radio through its menu entry instead of building it directly. It then checks that the list
 * holds only the expanded live track and points that track at the local server, so every test
 * plays and queries a reachable address.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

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

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * The radio screen, opened from the start's shared menu: its live stream (the setting R.string.Radio59005_stream_url,
 * expanded by its playlist manager) plays and stops through AudioService, its track info shows the stream's status
 * page, and it sets no live stream as a ringtone. The status page comes from a server this test starts on 127.0.0.1:
 * on the setting's port when that is free, else on a free port, and then the test points the expanded track at it.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
	private TestHost host;
	private HttpServer server;
	private String streamUrl;
	private ActivityController<Audio39372> start;
	private ActivityController<Radio59005> controller;
	private Radio59005 radio;

	@Before
	public void openFromTheStart() throws Exception {
		host = new TestHost();
		final Uri setting = Uri.parse(host.app.getString(R.string.Radio59005_stream_url));
		try {
			// Binding the setting's own port lets the unmodified track address hit this server. If
			// that port is taken, port 0 lets the system pick a free one.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", setting.getPort()), 0);
		} catch (BindException portTaken) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		}
		// Only /7.html is served. By the field order that TrackInfoTaskTest asserts, these values
		// are 1 current listener, status 1, peak 5, maximum 100, 3 unique listeners and 128 kbps.
		server.createContext("/7.html", exchange -> {
			final byte[] page = "<html><body>1,1,5,100,3,128,Song Title</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		// Built from the port actually bound, so the address is right on either branch above.
		streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

		start = Robolectric.buildActivity(Audio39372.class).setup();
		host.run();
		final Menu menu = new MenuBuilder(start.get());
		start.get().onCreateOptionsMenu(menu);
		MenuItem toRadio = null;
		// The last item whose title equals the radio's activity title is the one chosen.
		for (int i = 0; i < menu.size(); i++) {
			if (start.get().getString(R.string.Radio59005_activity_title).equals(String.valueOf(menu.getItem(i).getTitle()))) {
				toRadio = menu.getItem(i);
			}
		}
		assertTrue(start.get().onOptionsItemSelected(toRadio));
		// The radio is built from the exact intent the start screen fired, so it receives whatever
		// extras the start passed.
		final Intent intent = shadowOf(start.get()).getNextStartedActivity();
		controller = Robolectric.buildActivity(Radio59005.class, intent).setup();
		radio = controller.get();
		host.run();

		assertEquals(Collections.singletonList("Radio59005 stream"), TestHost.rowTitles(recycler()));
		final AudioItem live = ((PlaylistAdapter) recycler().getAdapter()).getItem(0);
		assertTrue(live.type.isLiveStream());
		assertEquals(setting.toString(), live.uri);
		// The adapter hands out this item itself, so changing its uri changes what a row click
		// plays.
		live.uri = streamUrl;
	}

	@After
	public void close() {
		// Teardown runs in the reverse order of creation. host.close destroys the services and
		// unregisters the state receiver before the server stops.
		controller.pause().stop().destroy();
		start.pause().stop().destroy();
		host.close();
		server.stop(0);
	}

	private RecyclerView recycler() {
		return (RecyclerView) radio.findViewById(R.id.recycler);
	}

	private void click(int id) {
		radio.findViewById(id).performClick();
		host.run();
	}

	/** The track's context menu as a long press builds it. */
	private Menu contextMenu() {
		// Called for its layout, because findViewHolderForAdapterPosition returns null for rows
		// that are not yet laid out.
		TestHost.rowTitles(recycler());
		final ContextMenuBuilder menu = new ContextMenuBuilder(radio);
		recycler().findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
		return menu;
	}

	/**
	 * A RoboMenuItem with id 0 whose only meaningful value is the group id, which is all that
	 * these tests vary.
	 */
	private static MenuItem contextItem(int group) {
		return new RoboMenuItem(0) {
			@Override
			public int getGroupId() {
				return group;
			}
		};
	}

	@Test
	public void playsAndStopsTheLiveStream() {
		recycler().findViewHolderForAdapterPosition(0).itemView.performClick();
		host.run();
		assertTrue(host.audioService.isPlaying());
		assertEquals(streamUrl, host.audioService.getCurrentItem().uri);
		// states holds every broadcast state in order, so its last entry is the current one.
		assertEquals("Playing", host.states.get(host.states.size() - 1));

		click(R.id.stop);
		assertTrue(host.audioService.isStopped());
		assertEquals("Stopped", host.states.get(host.states.size() - 1));

		click(R.id.play);
		assertTrue(host.audioService.isPlaying());
		assertEquals(streamUrl, host.audioService.getCurrentItem().uri);
	}

	@Test
	public void notificationOpensTheRadioAfterItsPlaylistWasRebuilt() {
		// The list the radio plays came from its manager's EXPAND
		recycler().findViewHolderForAdapterPosition(0).itemView.performClick();
		host.run();
		final Notification notification = shadowOf(host.audioService).getLastForegroundNotification();
		assertEquals(Radio59005.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void trackInfoShowsTheStatusPage() {
		// Group 6 brings up the info dialog that is checked below, filled from the local /7.html.
		radio.onContextItemSelected(contextItem(6));
		host.run();
		final Dialog info = ShadowDialog.getLatestDialog();
		assertNotNull(info);
		// The expected texts join lines with the platform line separator.
		final String n = System.getProperty("line.separator");
		assertEquals("Radio59005 stream" + n + n + "Song Title", text(info, R.id.title_text));
		// From the page above, the listeners line pairs the first field with the fifth (1 of 3),
		// followed by peak 5, maximum 100 and 128 kbps.
		assertEquals("Stream is online" + n + "Listeners: 1 of 3" + n + "Peak listeners: 5" + n
				+ "Maximum listeners: 100" + n + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
	}

	@Test
	public void offersAndSetsNoLiveStreamAsRingtone() {
		final Menu menu = contextMenu();
		assertTrue(menu.size() > 0);
		for (int i = 0; i < menu.size(); i++) {
			final int group = menu.getItem(i).getGroupId();
			// No item in groups 1 to 3 may be offered for the live track.
			assertFalse(group >= 1 && group <= 3);
		}

		// Selecting group 1 directly must still start no service and show no toast.
		radio.onContextItemSelected(contextItem(1));
		host.run();
		assertNull(shadowOf(host.app).getNextStartedService());
		assertNull(ShadowToast.getLatestToast());
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
