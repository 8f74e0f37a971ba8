/*
 * Robolectric tests that drive AudioCacheService through downloads, merges and deletes. After each
 * call the tests run the IntentServices it queued by hand, then check the collected local
 * broadcasts, the cache items' state and the files on disk. A loopback HttpServer serves a fast
 * track and a slow one whose body pauses on a latch, so a download can be cancelled mid-stream.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dalvitix.dev10.englishaudiobiblecev.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The cache service with its downloader and index services, against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Package prefix used to build the full action and extra names.
	 */
	private static final String P = "com.dalvitix.dev10.englishaudiobiblecev.";
	/**
	 * Body served for the tracks; only its bytes are compared, so it need not be real audio.
	 */
	private static final byte[] AUDIO = "ID3 not really audio, but bytes to keep".getBytes();

	private HttpServer server;
	/**
	 * Counted down by the slow handler once its first 4 bytes are flushed, so a test knows the
	 * download is under way.
	 */
	private final CountDownLatch slowRequested = new CountDownLatch(1);
	/**
	 * Holds the slow handler until the test releases it or 10 seconds pass; tearDown also releases
	 * it so the server can stop.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	/**
	 * Every broadcast the receiver got, in arrival order; setUp clears it after the initial load.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/track.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO);
			}
		});
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				// Only 4 of the declared bytes go out before the pause, so the download stays open
				// until slowRelease is counted down.
				out.write(AUDIO, 0, 4);
				out.flush();
				slowRequested.countDown();
				slowRelease.await(10, TimeUnit.SECONDS);
				out.write(AUDIO, 4, AUDIO.length - 4);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		// AsyncTasks run inline on the calling thread, so their results are there by the next
		// looper idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// Listens for every AudioCache action the tests check, plus the downloader's own CANCELLED
		// action.
		for (String name : new String[] {"ALREADY_IN_CACHE", "CANCELLED", "DELETED", "DOWNLOADED", "DOWNLOADING", "ERROR", "LOADED", "SAVED", "STATUS_CHANGE"}) {
			filter.addAction(P + "AudioCache.broadcast." + name);
		}
		filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
		// An intent matches only if all its categories are in the filter, so this lets intents
		// carrying CATEGORY_DEFAULT through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		// Any services this queues run here and their broadcasts are cleared afterwards, so each
		// test sees only its own.
		service.selectCacheFile("Test_cache.dat");
		runStartedServices();
		received.clear();
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager is a process-wide singleton: no receiver may outlive its test.
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		slowRelease.countDown();
		server.stop(0);
		// Clearing the static cache map entry keeps one test's index from showing up in the next.
		AudioCacheService.putCacheMap("Test_cache.dat", null);
		ShadowPausedAsyncTask.reset();
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Runs the services started so far (downloader, loader, saver, updater) as the system would. */
	@SuppressWarnings("unchecked")
	private void runStartedServices() throws Exception {
		Intent intent;
		// Idle the main looper first so pending broadcasts and posted work run before the queue is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Each started intent runs in a fresh instance of its component class, one at a time;
			// services started meanwhile are picked up by the same loop until none remain.
			Class<? extends IntentService> cls = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildIntentService(cls, intent).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Short names of the AudioCache broadcasts received, in order, without STATUS_CHANGE; for
	 * example an action ending in broadcast.DOWNLOADED becomes DOWNLOADED.
	 */
	private List<String> actions() {
		List<String> result = new ArrayList<>();
		for (Intent intent : received) {
			if (intent.getAction().startsWith(P + "AudioCache.") && !intent.getAction().endsWith("STATUS_CHANGE")) {
				result.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
			}
		}
		return result;
	}

	/**
	 * Latest intent with the given AudioCache action, or null if none arrived.
	 */
	private Intent last(String name) {
		Intent result = null;
		for (Intent intent : received) {
			if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) {
				result = intent;
			}
		}
		return result;
	}

	/**
	 * Counts intents with exactly this full action, which covers the FileDownloader action that
	 * actions() leaves out.
	 */
	private int countOf(String action) {
		int result = 0;
		for (Intent intent : received) {
			if (intent.getAction().equals(action)) {
				result++;
			}
		}
		return result;
	}

	/**
	 * Queues a download, runs every service it started, and returns the path the service maps the
	 * url to.
	 */
	private String download(String url) throws Exception {
		assertTrue(service.downloadFile(url));
		runStartedServices();
		return service.getPath(url);
	}

	@Test
	public void trackDownloadsIntoCacheAndTheIndexLoadsIntoANewService() throws Exception {
		String url = url("/track.mp3");
		String path = download(url);

		assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), actions());
		assertEquals(path, last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(path.startsWith(app.getCacheDir().getAbsolutePath()));
		CacheItem item = service.getCacheItem(url);
		assertEquals(CacheState.DOWNLOADED, item.state);
		assertTrue(item.cached);
		assertEquals(path, service.getFilePath(item.fileName));

		// The service is destroyed and the static map cleared, so the new service can only learn
		// the url from the saved index file.
		controller.destroy();
		AudioCacheService.putCacheMap("Test_cache.dat", null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		AudioCacheService fresh = controller.get();
		fresh.selectCacheFile("Test_cache.dat");
		runStartedServices();
		assertTrue(fresh.isKnown(url));
		assertEquals(CacheState.DOWNLOADED, fresh.getCacheItem(url).state);
		assertEquals(path, fresh.getPath(url));
	}

	@Test
	public void theSharedIndexIsMergedIntoTheScreenIndexAndDeleted() throws Exception {
		String url = url("/track.mp3");
		// An index written under the shared name audio_cache.dat with one entry, for loadAndMerge
		// to pick up.
		AudioCacheMap shared = new AudioCacheMap(null);
		shared.setPath(url, new File(app.getCacheDir(), "old.mp3").getAbsolutePath());
		shared.setState(url, CacheState.DOWNLOADED);
		AudioCacheSaver.write(app, "audio_cache.dat", shared);

		service.loadAndMerge("audio_cache.dat");
		runStartedServices();

		assertEquals(List.of("LOADED"), actions());
		assertEquals(CacheState.DOWNLOADED, service.getCacheItem(url).state);
		assertFalse(app.getFileStreamPath("audio_cache.dat").exists());
	}

	@Test
	public void aUrlAlreadyInTheCacheIsNotFetchedAgain() throws Exception {
		String url = url("/track.mp3");
		String path = download(url);
		received.clear();

		assertTrue(service.downloadFile(url));
		// Only the looper is idled and no started service is run; the assertions below check that
		// no FileDownloader intent was queued.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("ALREADY_IN_CACHE"), actions());
		assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		Intent started = shadowOf(app).getNextStartedService();
		assertFalse(started != null && started.getComponent().getClassName().equals(FileDownloader.class.getName()));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aCachedFileIsDeleted() throws Exception {
		String url = url("/track.mp3");
		String path = download(url);
		received.clear();

		assertTrue(service.deleteFile(url));
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(new File(path).exists());
		assertTrue(actions().contains("DELETED"));
		assertFalse(service.getCacheItem(url).cached);
	}

	@Test
	public void aMissingUrlGivesAnError() throws Exception {
		String url = url("/missing.mp3");
		String path = download(url);

		assertTrue(actions().contains("ERROR"));
		assertEquals(CacheState.ERROR, service.getCacheItem(url).state);
		assertFalse(new File(path).exists());
	}

	@Test
	public void aRunningDownloadIsCancelledAndTheQueuedOneStillRuns() throws Exception {
		String url = url("/slow.mp3");
		String queued = url("/track.mp3");
		assertTrue(service.downloadFile(url));
		assertTrue(service.downloadFile(queued));
		Intent downloadIntent = shadowOf(app).getNextStartedService();
		Intent queuedIntent = shadowOf(app).getNextStartedService();
		// The downloader is driven by hand so all intents reach one instance: start ids 1 and 2
		// carry the slow and the queued download, and 3 carries the cancel.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, downloadIntent).create();
		downloader.get().onStartCommand(downloadIntent, 0, 1);
		downloader.get().onStartCommand(queuedIntent, 0, 2);
		// Waits until the slow response has sent its first bytes, so the cancel arrives
		// mid-download.
		assertTrue(slowRequested.await(10, TimeUnit.SECONDS));

		service.cancelDownload(url);
		Intent cancelIntent = shadowOf(app).getNextStartedService();
		downloader.get().onStartCommand(cancelIntent, 0, 3);
		// Releasing the slow handler lets the server finish the response, so the worker is no
		// longer held waiting for bytes.
		slowRelease.countDown();
		String path = service.getPath(url);
		// The cancel itself and then the worker, once it has stopped, report CANCELLED; then the queued one downloads.
		for (int i = 0; i < 200 && (countOf(P + "FileDownloader.broadcast.CANCELLED") < 2 || last("DOWNLOADED") == null); i++) {
			// Each pass sleeps 50 ms and idles the looper so broadcasts from the worker are
			// delivered; 200 passes cap the wait near 10 seconds.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(2, countOf(P + "FileDownloader.broadcast.CANCELLED"));
		assertEquals(CacheState.CANCELLED, service.getCacheItem(url).state);
		assertFalse(new File(path).exists());
		assertFalse(new File(path + ".part").exists());
		assertFalse(actions().contains("ERROR"));
		assertEquals(CacheState.DOWNLOADED, service.getCacheItem(queued).state);
		downloader.destroy();
	}
}
