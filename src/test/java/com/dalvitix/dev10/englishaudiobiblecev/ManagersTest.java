/*
 * Runs the same checks against every *_PlaylistManager service found in the source tree, with one
 * parameter per manager prefix. setUp starts the manager through TestHost, listens for its ERROR
 * broadcast, and injects a fresh empty playlist into each static Playlist field of the manager by
 * reflection, so every test starts from the same playlist. Tests then send EXPAND or CANCEL
 * intents built from the prefix and read the outcome through the manager's static PlaylistStatus
 * getter or the collected error broadcasts.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class ManagersTest {
	private static final String PKG = "com.dalvitix.dev10.englishaudiobiblecev";
	private final String name;
	/**
	 * ERROR broadcasts from the manager, in arrival order; tearDown unregisters the receiver that
	 * fills this list.
	 */
	private final List<Intent> errors = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			errors.add(intent);
		}
	};
	private TestHost host;
	private IntentService manager;
	private Playlist playlist;

	public ManagersTest(String name) {
		this.name = name;
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		final List<Object[]> names = new ArrayList<>();
		for (String file : new TreeSet<>(Arrays.asList(new File("src/main/java/" + PKG.replace('.', '/')).list())))
			if (file.endsWith("_PlaylistManager.java"))
				names.add(new Object[] {file.replace("_PlaylistManager.java", "")});
		return names;
	}

	@Before
	public void setUp() throws Exception {
		host = new TestHost();
		manager = (IntentService) host.service(PKG + "." + name + "_PlaylistManager");
		// The action carries the manager prefix; CATEGORY_DEFAULT is added so that a broadcast
		// sent with that category still matches the filter.
		final IntentFilter filter = new IntentFilter(PKG + "." + name + ".PlaylistManager.broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
		playlist = new Playlist.PlaylistBuilder(name, "Book").build();
		// Every static field of type Playlist is overwritten, whatever its name, so each test
		// starts from the same empty playlist.
		for (Field field : manager.getClass().getDeclaredFields()) {
			if (field.getType() == Playlist.class && Modifier.isStatic(field.getModifiers())) {
				field.setAccessible(true);
				field.set(null, playlist);
			}
		}
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
		host.close();
	}

	private Intent intent(String action) {
		// Actions include the manager prefix, while the extras in expand() use the shared PKG +
		// ".PlaylistManager.extra." names without it.
		return new Intent(PKG + "." + name + ".PlaylistManager.action." + action, null, host.app, manager.getClass());
	}

	private void expand() {
		final Intent expand = intent("EXPAND");
		// Each of the four resource ids points at the string array named <prefix>_track_<suffix>;
		// getIdentifier gives 0 when that array does not exist.
		for (String[] extra : new String[][] {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}})
			expand.putExtra(PKG + ".PlaylistManager.extra." + extra[0] + "_RES_ID", array(extra[1]));
		host.app.startService(expand.putExtra(PKG + ".PlaylistManager.extra.FILENAME", name + "_playlist.json")
				.putExtra(PKG + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
		// The assertions made after expand() rely on host.run() having processed the EXPAND
		// intent.
		host.run();
	}

	private int array(String suffix) {
		return host.app.getResources().getIdentifier(name + "_track_" + suffix, "array", PKG);
	}

	private PlaylistStatus status() throws Exception {
		// Uses the first static method that returns PlaylistStatus and passes the manager as its
		// single argument; a manager without such a method fails the test.
		for (Method method : manager.getClass().getDeclaredMethods()) {
			if (method.getReturnType() == PlaylistStatus.class && Modifier.isStatic(method.getModifiers())) {
				method.setAccessible(true);
				return (PlaylistStatus) method.invoke(null, manager);
			}
		}
		throw new AssertionError("no status getter in " + name);
	}

	// Expanding the playlist AudioService holds hands the service the expanded tracks.
	@Test
	public void expandReachesAudioService() {
		host.audioService.setPlaylist(playlist);
		expand();
		assertEquals(host.app.getResources().getStringArray(array("files")).length, host.audioService.getPlaylist().size());
	}

	// A cancel just before an expand ends it as cancelled, with one error broadcast.
	@Test
	public void cancelBeforeExpandReportsOneCancel() throws Exception {
		// CANCEL goes straight to onStartCommand and all loopers are idled, so it is fully handled
		// before EXPAND is even started.
		manager.onStartCommand(intent("CANCEL"), 0, 1);
		for (Looper looper : ShadowLooper.getAllLoopers())
			shadowOf(looper).idle();
		expand();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		// Exactly one error is expected, and it carries the status name in its STATUS extra.
		assertEquals(1, errors.size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), errors.get(0).getStringExtra(PKG + ".PlaylistManager.extra.STATUS"));
	}
}
