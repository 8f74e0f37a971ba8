/*
 * Sends a media loader's result to its owning Audio39406, showing track info on success.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class LoadResultListener implements MediaLoader.LoadCallback {
	final Audio39406 outer;
	final AudioItem item;
	LoadResultListener(Audio39406 outer, AudioItem item) { this.outer = outer; this.item = item; }
	
	@Override
	public final void onLoaded(StreamMetadata metadata) {
		outer.showTrackInfo(this.item, metadata);
	}
	
	@Override
	public final void onError(String body, int resultCode) {
		// Only result codes -3 and -1 keep the error body; other errors are dropped.
		if (resultCode == -3 || resultCode == -1) {
			outer.lastInvalidHtml = body;
		}
	}
}
