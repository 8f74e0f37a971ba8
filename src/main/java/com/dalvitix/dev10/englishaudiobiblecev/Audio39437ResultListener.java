package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39437ResultListener implements MediaLoader.LoadCallback {
	final Audio39437 this$0;
	final AudioItem val$audioItem;

	Audio39437ResultListener(Audio39437 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onLoaded(StreamMetadata streamMetadata) {
		this.this$0.showTrackInfo(this.val$audioItem, streamMetadata);
	}

	@Override
	public final void onError(String url, int network) {
		if ((network == -3) || (network == -1)) {
			this.this$0.lastInvalidHtml = url;
		}
	}
}
