package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39437$16 implements MediaLoader.LoadCallback {
	final Audio39437 this$0;
	final AudioItem val$audioItem;

	Audio39437$16(Audio39437 audio, AudioItem audioItem) {
		this.this$0 = audio;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onStreamLoaded(StreamMetadata streamMetadata) {
		Audio39437.access$2900(this.this$0, this.val$audioItem, streamMetadata);
	}

	@Override
	public final void handleTracklistLoadError(String url, int network) {
		if ((network == -3) || (network == -1)) {
			this.this$0.lastInvalidHtml = url;
		}
	}
}
