/*
 * Drives MediaLoader, AssetTrackInfoTask and RemoteMetadataTask against a local HTTP server and
 * Robolectric's metadata retriever shadow. Each test sets the page text, runs a task to completion
 * and drains the main looper so that its callback fires. Both callbacks append to one reports list
 * in arrival order, with errors recorded as the message and code joined by a space. The assertions
 * pin down the status page's field order, the error codes for bad pages and the rule that a
 * cancelled task reports nothing.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track info tasks: live stream status page (7.html), asset and remote tags, cancelling. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private HttpServer server;
	/**
	 * The server handler reads this at request time, so a test sets it before running the loader.
	 */
	private String page;
	private final List<Object> reports = new ArrayList<>();

	private final MediaLoader.LoadCallback streamCallback = new MediaLoader.LoadCallback() {
		@Override
		public void onLoaded(StreamMetadata metadata) {
			reports.add(metadata);
		}

		@Override
		public void onError(String message, int code) {
			reports.add(message + " " + code);
		}
	};

	private final MetadataCallback tagCallback = new MetadataCallback() {
		@Override
		public void onMetadata(MediaMetadata metadata) {
			reports.add(metadata);
		}
	};

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		// Every path gets the same body, with 200 only for /7.html and 404 for everything else.
		server.createContext("/", exchange -> {
			final byte[] body = page.getBytes(StandardCharsets.UTF_8);
			final int code = exchange.getRequestURI().getPath().equals("/7.html") ? 200 : 404;
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String streamUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream;";
	}

	/** Runs the task's background part, then the main looper that delivers its result. */
	@SafeVarargs
	private final <P> void run(TrackInfoTask<P, ?> task, P... params) throws Exception {
		// get waits up to 10 s for the background result, but onPostExecute still waits for the
		// main looper, which idle then runs.
		task.execute(params);
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private StreamMetadata load(String statusPage) throws Exception {
		page = statusPage;
		reports.clear();
		run(new MediaLoader(streamCallback), streamUrl());
		// The last report is the metadata, and any error report comes before it.
		return (StreamMetadata) reports.get(reports.size() - 1);
	}

	@Test
	public void streamStatusPageIsParsed() throws Exception {
		// The fields in order are current listeners, status, peak, maximum, unique listeners and
		// bitrate, followed by the title. Everything after the sixth comma, commas included, is
		// the title, with &amp; decoded.
		StreamMetadata online = load("<html><body>12,1,40,100,9,128,Psalm 23 &amp; more, read</body></html>");
		assertEquals(1, reports.size());
		assertEquals(1, online.status);
		assertEquals(12, online.currentListeners);
		assertEquals(40, online.peakListeners);
		assertEquals(100, online.maxListeners);
		assertEquals(9, online.uniqueListeners);
		assertEquals(128, online.bitrate);
		assertEquals("Psalm 23 & more, read", online.getSongTitle());
		assertEquals("Psalm 23 & more, read", online.getDescription());

		// Markup before BODY and upper-case tags are tolerated, and an empty title gives an empty
		// description.
		StreamMetadata offline = load("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>0,0,3,50,0,64,</BODY></HTML>");
		assertEquals(0, offline.status);
		assertEquals(3, offline.peakListeners);
		assertEquals(64, offline.bitrate);
		assertEquals("", offline.getDescription());
	}

	@Test
	public void invalidStatusPageReportsItsCodeThenEmpty() throws Exception {
		// A page without a body and a page with a non-numeric field both give -1, while a page
		// with four fields gives -3. Each reports the error first, then the shared empty metadata.
		for (String[] c : new String[][]{{"<html><head></head></html>", "-1"}, {"<html><body>up,1,2,3,4,5,x</body></html>", "-1"},
				{"<html><body>1,1,40,100</body></html>", "-3"}}) {
			assertSame(c[0], StreamMetadata.empty(), load(c[0]));
			assertEquals(c[0], streamUrl() + " " + c[1], reports.get(0));
			assertEquals(2, reports.size());
		}
	}

	@Test
	public void unreachableServerGivesEmptyWithoutError() throws Exception {
		final String url = streamUrl();
		// Stopping the server makes the connection fail, which yields only the shared empty
		// instance and no error report.
		server.stop(0);
		run(new MediaLoader(streamCallback), url);
		assertEquals(1, reports.size());
		assertSame(StreamMetadata.empty(), reports.get(0));
	}

	@Test
	public void assetTagsComeBackThroughTheAssetTask() throws Exception {
		final AssetFileDescriptor track1 = RuntimeEnvironment.getApplication().getAssets().openFd("track1.wav");
		// Tags are registered against the asset's descriptor, offset and length.
		final DataSource source = DataSource.toDataSource(track1.getFileDescriptor(), track1.getStartOffset(), track1.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Genesis 1");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Genesis");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1995");
		run(new AssetTrackInfoTask(tagCallback), track1);
		final MediaMetadata tags = (MediaMetadata) reports.get(0);
		assertEquals("Genesis 1", tags.title);
		assertEquals("Reader", tags.artist);
		assertEquals("Genesis", tags.album);
		assertEquals("1995", tags.year);

		// An asset without tags gives null, so the screen falls back to the item's title.
		run(new AssetTrackInfoTask(tagCallback), RuntimeEnvironment.getApplication().getAssets().openFd("track2.wav"));
		assertEquals(2, reports.size());
		assertNull(reports.get(1));
	}

	@Test
	public void remoteTagsComeBackThroughTheRemoteTask() throws Exception {
		final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Exodus 2");
		// The ?gone address is set to throw when used as a data source, and the task turns that
		// into a null report.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url + "?gone", null), new IllegalArgumentException("gone"));
		run(new RemoteMetadataTask(tagCallback), url);
		run(new RemoteMetadataTask(tagCallback), url + "?gone");
		assertEquals("Exodus 2", ((MediaMetadata) reports.get(0)).title);
		assertNull(reports.get(1));
	}

	@Test
	public void cancelledTaskReportsNothing() throws Exception {
		page = "<html><body>12,1,40,100,9,128,Song</body></html>";
		final MediaLoader task = new MediaLoader(streamCallback);
		task.execute(streamUrl());
		task.get(10, TimeUnit.SECONDS);
		// At this point the background part is done but onPostExecute has not run. Cancelling now
		// makes AsyncTask call onCancelled instead, so nothing is reported.
		task.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
		assertEquals(0, reports.size());
	}
}
