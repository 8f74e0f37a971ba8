/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent checks that the
 * item is a file track. copyToMediaStore creates a MediaStore audio entry in the directory that
 * matches the sound type and streams the asset or HTTP body into it. RingtoneManager then makes
 * that entry's URI the default. Any exception along the way turns the reply into ERROR, and both
 * replies carry the requested type back.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track (asset or remote file) into the device's shared audio storage, registers it with MediaStore
 * and makes it the default ringtone, notification or alarm sound. Answers with a local RINGTONE_SET or ERROR
 * broadcast.
 */
public class SetRingtoneService extends IntentService {

	public static final String AUDIO_ITEM = "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.AUDIO_FOLDER";
	/**
	 * Read as an input extra and echoed in the reply; defaults to TYPE_RINGTONE when absent.
	 */
	public static final String RINGTONE_TYPE = "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.dalvitix.dev10.englishaudiobiblecev.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		final String folder = intent.getStringExtra(AUDIO_FOLDER);
		final int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		try {
			// Live streams, and items without a uri or type, are rejected before anything is
			// written.
			if (item == null || item.uri == null || item.type == null || item.type.isLiveStream()) {
				throw new IOException("Not a file track");
			}
			final Uri uri = copyToMediaStore(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = new Intent(RINGTONE_SET);
		} catch (Exception e) {
			result = new Intent(ERROR);
		}
		result.putExtra(RINGTONE_TYPE, type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
		// For example, a uri ending in "/books/01.mp3" gives "01.mp3"; a uri with no path segment
		// falls back to "track".
		String fileName = Uri.parse(item.uri).getLastPathSegment();
		if (fileName == null || fileName.isEmpty()) {
			fileName = "track";
		}
		// Notification and alarm have their own directories; any other value, including
		// TYPE_RINGTONE, goes to Ringtones.
		final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		final ContentResolver resolver = getContentResolver();
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : fileName);
		// The MIME type comes from the extension only: .wav, .ogg, and otherwise MP3.
		values.put(MediaStore.MediaColumns.MIME_TYPE, fileName.endsWith(".wav") ? "audio/x-wav"
				: fileName.endsWith(".ogg") ? "audio/ogg" : "audio/mpeg");
		// For the three known types exactly one flag is true; for any other value all three are
		// false.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		final Uri uri;
		final OutputStream out;
		// From API 29 the entry is inserted first, with a relative path, and the bytes go through
		// the resolver. Below that, the file is opened directly in public storage and its absolute
		// path is stored in DATA.
		if (Build.VERSION.SDK_INT >= 29) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			out = uri != null ? resolver.openOutputStream(uri) : null;
		} else {
			final File dir = Environment.getExternalStoragePublicDirectory(directory);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Cannot create " + dir);
			}
			final File file = new File(dir, fileName);
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			out = new FileOutputStream(file);
			uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		}
		// Both branches meet here. A stream that did open is closed before the error is thrown.
		if (uri == null || out == null) {
			if (out != null) {
				out.close();
			}
			throw new IOException("MediaStore refused " + fileName);
		}
		// try-with-resources closes both streams. If the copy fails, the partly written entry is
		// deleted before the error is passed up.
		try (InputStream in = openTrack(item, folder); OutputStream o = out) {
			final byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				o.write(buffer, 0, n);
			}
		} catch (IOException e) {
			resolver.delete(uri, null, null);
			throw e;
		}
		return uri;
	}

	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Asset paths are relative to the folder: folder "bible" and uri "01.mp3" open
			// "bible/01.mp3". A null or empty folder opens the uri as it is.
			return getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
		}
		final HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
		// Any code other than 200 is refused, other 2xx codes included; the connection is released
		// before throwing.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + connection.getResponseCode());
		}
		return connection.getInputStream();
	}
}
