/*
 * Load callback bound to one audio item. A successful load forwards the stream metadata to the
 * outer activity's showTrackInfo, which fills and shows the info dialog; errors only affect
 * lastInvalidHtml.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Load callback for one track; on success it shows the stream metadata for that item.
 */
final class Audio39373ResultListener implements MediaLoader.LoadCallback {
	final AudioItem item;
	final Audio39373 outer;

	Audio39373ResultListener(Audio39373 audio39373, AudioItem audioitem) {
		super();
		outer = audio39373;
		item = audioitem;
	}

	@Override
	public final void onLoaded(StreamMetadata streammetadata) {
		outer.showTrackInfo(item, streammetadata);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 store the message in lastInvalidHtml; other errors are ignored.
		if (i == -3 || i == -1)
			outer.lastInvalidHtml = s;
	}
}
