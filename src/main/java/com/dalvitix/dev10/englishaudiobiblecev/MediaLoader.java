package com.dalvitix.dev10.englishaudiobiblecev;

// CONTRACT SKELETON (owner: track-info helper).

/** Reads a live stream's status page and parses it into StreamMetadata. */
public class MediaLoader extends TrackInfoTask<String, StreamMetadata> {

	public interface LoadCallback {
		void onLoaded(StreamMetadata metadata);
		/** code -1 or -3: the status page is not valid; message is the URL. */
		void onError(String message, int code);
	}

	public MediaLoader(LoadCallback callback) { }

	@Override
	protected StreamMetadata doInBackground(String... urls) { return null; }
}
