package com.dalvitix.dev10.englishaudiobiblecev;

/**
 * Result callback for a metadata lookup on one item. Results go to the outer activity.
 */
final class Audio39399ResultListener implements MediaLoader.LoadCallback {
	final /* synthetic */ Audio39399 this$0;
	final /* synthetic */ AudioItem val$item;

	Audio39399ResultListener(final Audio39399 audio39399, final AudioItem item) {
		super();
		this$0 = audio39399;
		val$item = item;
	}

	@Override
	public final void onLoaded(final StreamMetadata streamMetadata) {
		this$0.showTrackInfo(val$item, streamMetadata);
	}

	@Override
	public final void onError(final String page, final int errorCode) {
		// Only codes -3 and -1 record the page as invalid. Any other error is ignored here.
		if (errorCode == -3 || errorCode == -1) {
			this$0.lastInvalidInfoPage = page;
		}
	}
}
