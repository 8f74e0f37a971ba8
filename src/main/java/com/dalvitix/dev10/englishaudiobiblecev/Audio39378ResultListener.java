/*
 * MediaLoader callback tied to one AudioItem: onLoaded forwards the item and its StreamMetadata to
 * showTrackInfo, and onError may store the URL in lastInvalidUrl.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Shows stream metadata for the item once it loads and remembers URLs that failed with certain
 * codes.
 */
final class Audio39378ResultListener implements MediaLoader.LoadCallback {
	final Audio39378 owner;
	final AudioItem item;

	Audio39378ResultListener(Audio39378 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadatainfo) {
		// The captured item is passed along; this listener holds no other state.
		owner.showTrackInfo(item, metadatainfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 record the URL; other errors are ignored.
		if(i == -3 || i == -1)
			owner.lastInvalidUrl = s;
	}

}
