package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Shows stream metadata for the item once it loads and remembers URLs that failed with certain
 * codes.
 */
final class Audio39378ResultListener implements MediaLoader.LoadCallback {
	final Audio39378 this$0;
	final AudioItem val$item;

	Audio39378ResultListener(Audio39378 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadatainfo) {
		this$0.showTrackInfo(val$item, metadatainfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 record the URL; other errors are ignored.
		if(i == -3 || i == -1)
			this$0.lastInvalidUrl = s;
	}

}
