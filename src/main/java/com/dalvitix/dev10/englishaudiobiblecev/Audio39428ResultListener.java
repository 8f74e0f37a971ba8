/*
 * Load callback for one item of Audio39428. A successful load goes to showStreamTrackInfo together
 * with the item, while a failure may keep the error text.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39428ResultListener implements MediaLoader.LoadCallback {
	
	Audio39428ResultListener(Audio39428 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	Audio39428 activity;
	AudioItem item;
	
	@Override
	public final void onLoaded(StreamMetadata metadata) {
		activity.showStreamTrackInfo(item, metadata);
	}
	
	@Override
	public final void onError(String err, int code) {
		// Only codes -3 and -1 keep the error text, as the last bad page HTML. Other codes are
		// ignored.
		if (code == -3 || code == -1) {
			activity.lastBadPageHtml = err;
		}
		
	}
}
