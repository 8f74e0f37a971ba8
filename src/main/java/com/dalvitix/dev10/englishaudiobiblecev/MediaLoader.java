package com.dalvitix.dev10.englishaudiobiblecev;

import android.text.Html;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/** Reads a live stream's status page and parses it into StreamMetadata. */
public class MediaLoader extends TrackInfoTask<String, StreamMetadata> {
	private static final String TAG = "MediaLoader";
	private static final int TIMEOUT_MS = 5000;
	/** CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
	private static final int FIELD_COUNT = 7;

	public interface LoadCallback {
		void onLoaded(StreamMetadata metadata);
		/** code -1 or -3: the status page is not valid; message is the URL. */
		void onError(String message, int code);
	}

	private final LoadCallback callback;
	private String url;
	private int errorCode;

	public MediaLoader(LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		url = urls[0];
		try {
			// A network or runtime failure gives the empty metadata with errorCode left at 0, so
			// only onLoaded is called.
			return parse(fetch(url));
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "Unable to read the status page of " + url, e);
			return StreamMetadata.empty();
		}
	}

	@Override
	protected void deliver(StreamMetadata result) {
		// onError comes before onLoaded and does not replace it. The callback always gets
		// onLoaded, with the empty metadata after an error.
		if (errorCode != 0) {
			callback.onError(url, errorCode);
		}
		callback.onLoaded(result);
	}

	/** Fetches the server's status page: the stream URL with its path replaced by /7.html. */
	private static String fetch(String streamUrl) throws IOException {
		final URL server = new URL(streamUrl);
		final URL page = new URL(server.getProtocol(), server.getHost(), server.getPort(), "/7.html");
		// A non-HTTP URL makes this cast throw ClassCastException, which doInBackground catches.
		final HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Shoutcast servers send the audio instead of the page to clients that are not browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			final InputStream in = connection.getInputStream();
			try {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	/** Parses the body of a status page; an invalid page sets errorCode and gives the empty metadata. */
	@SuppressWarnings("deprecation") // fromHtml(String, int) needs API 24; the app runs from 21
	private StreamMetadata parse(String page) {
		// Lowercased only to find the tags whatever their case. The body is cut from the original
		// page, so the title keeps its case.
		final String lower = page.toLowerCase(Locale.US);
		final int bodyTag = lower.indexOf("<body>");
		final int end = lower.indexOf("</body>");
		// end < bodyTag also covers a missing </body>, where end is -1.
		if (bodyTag < 0 || end < bodyTag) {
			errorCode = -1;
			return StreamMetadata.empty();
		}
		final String body = page.substring(bodyTag + "<body>".length(), end).trim();
		if (body.length() == 0) {
			errorCode = -1;
			return StreamMetadata.empty();
		}
		// The song title is last and may itself hold commas.
		final String[] fields = body.split(",", FIELD_COUNT);
		// The limit of 7 keeps commas in the title: "3,1,5,100,4,128,Song, Part 2" gives the title
		// "Song, Part 2". A body like "3,1,5" has too few fields and gives -3.
		if (fields.length != FIELD_COUNT) {
			errorCode = -3;
			return StreamMetadata.empty();
		}
		final StreamMetadata metadata = new StreamMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.status = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			errorCode = -1;
			return StreamMetadata.empty();
		}
		// fromHtml decodes entities such as &amp; in the title.
		metadata.songTitle = Html.fromHtml(fields[6]).toString().trim();
		return metadata;
	}
}
