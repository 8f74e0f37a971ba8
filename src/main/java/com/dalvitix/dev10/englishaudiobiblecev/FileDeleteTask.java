/*
 * Deletes files by path on an AsyncTask background thread, then passes the single result to the
 * callback on the main thread.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports whether all of them are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onComplete(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			File file = new File(path);
			// A missing file counts as deleted; one failed delete makes the result false, but the
			// loop still tries the rest.
			if (file.exists() && !file.delete()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			callback.onComplete(success);
		}
	}
}
