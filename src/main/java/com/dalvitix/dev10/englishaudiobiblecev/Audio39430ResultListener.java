package com.dalvitix.dev10.englishaudiobiblecev;

final class Audio39430ResultListener implements MediaLoader.LoadCallback {
	Audio39430ResultListener(Audio39430 this_$outer, AudioItem audioItem) {
		this$0 = this_$outer;
		val$audioItem = audioItem;
	}

	@Override
	public final void onLoaded(StreamMetadata paramStreamMetadata) {
		this$0.showTrackInfo(val$audioItem, paramStreamMetadata);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only error codes -3 and -1 record the page as bad; other load errors are ignored.
		if ((paramInt == -3) || (paramInt == -1))
			this$0.lastBadPage = paramString;
	}

	final AudioItem val$audioItem;
	final Audio39430 this$0;
}
