/*
 * Load callback for one AudioItem of an Audio39437: success passes the StreamMetadata to
 * showTrackInfo, and error codes -3 or -1 store the string argument in lastInvalidHtml.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39437ResultListener implements MediaLoader.LoadCallback {
	final Audio39437 owner;
	final AudioItem item;

	Audio39437ResultListener(Audio39437 audio, AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(StreamMetadata streamMetadata) {
		this.owner.showTrackInfo(this.item, streamMetadata);
	}

	@Override
	public final void onError(String url, int network) {
		if ((network == -3) || (network == -1)) {
			this.owner.lastInvalidHtml = url;
		}
	}
}
