package com.dalvitix.dev10.englishaudiobiblecev;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** Base of the three track info tasks, so one field can hold whichever runs. */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

	/** Hands the result to the task's callback on the main thread. */
	protected abstract void deliver(R result);

	/**
	 * Final so that every subclass reports only through deliver.
	 */
	@Override
	protected final void onPostExecute(R result) {
		// A cancelled task goes to onCancelled instead, so it reports nothing.
		deliver(result);
	}

	/** Reads the tags of the retriever's data source; null when it has none of them. */
	protected static MediaMetadata readTags(MediaMetadataRetriever retriever) {
		final MediaMetadata metadata = new MediaMetadata();
		metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// A file with no tags gives null rather than an empty object, so callers only test for
		// null.
		if (metadata.title == null && metadata.artist == null && metadata.album == null && metadata.year == null) {
			return null;
		}
		return metadata;
	}

	/**
	 * Errors from release are swallowed so that, in a finally block, they cannot replace the
	 * read's result or exception.
	 */
	protected static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			// nothing more to free
		}
	}
}
